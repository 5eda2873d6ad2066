/*
 * Drives the help web page and the feedback conversation screens under Robolectric and checks what
 * a user would see. No page really loads here, so the help tests reach the page's WebView through
 * its shadow and call the screen's own WebViewClient, WebChromeClient and DownloadListener by
 * hand. They then read progress, title and history back from the views and the shadow. The
 * conversation test sends a message and then launches fresh screens, which shows that the message
 * is stored beyond the screen that sent it. Each test starts the app's service before its first
 * screen.
 */
package com.sytarex.android;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytarex.android.model.OfflineInterviewDefines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The help page and its menu, the feedback conversation. */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {

    @Test
    public void helpButtonOpensThePageWithItsTitleAndProgressAndMenuLeadsToFeedback() {
        startService();
        OfflineInputActivity input = launch(OfflineInputActivity.class, new Intent()).get();
        input.findViewById(R.id.help).performClick();
        // next returns the activity that the click started, so the help page is checked as opened
        // from the input screen, not launched directly.
        WebViewActivity help = next(input, WebViewActivity.class);
        ShadowWebView web = shadowOf((android.webkit.WebView) help.findViewById(R.id.web_view));
        ProgressBar progress = help.findViewById(R.id.web_progress);
        // The input screen was launched with an empty intent, so the address checked here comes
        // from the intent the help button builds.
        assertEquals("http://help.app.example", web.getLastLoadedUrl());
        assertEquals(help.getString(R.string.help), help.getTitle().toString());

        // The start callback gets a null view because no real WebView drives it, so the screen's
        // clients must work from their arguments alone.
        web.getWebViewClient().onPageStarted(null, web.getLastLoadedUrl(), null);
        web.getWebChromeClient().onProgressChanged(null, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // At 40 the bar is shown and holds the same value as the callback.
        assertEquals(40, progress.getProgress());
        // A title from the page replaces the help title that was set at launch.
        web.getWebChromeClient().onReceivedTitle(null, "Interview help");
        assertEquals("Interview help", help.getTitle().toString());
        // Reaching 100 hides the bar again.
        web.getWebChromeClient().onProgressChanged(null, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // clickMenuItem returns true only when the screen handled the item, so feedback must be in
        // the help screen's options menu.
        assertTrue(shadowOf(help).clickMenuItem(R.id.feedback));
        nextStarted(help, ConversationActivity.class);
        // The help page stays open under the conversation, so leaving feedback returns to it.
        assertFalse(help.isFinishing());
    }

    @Test
    public void backAndDownloadsStepBackThroughThePageHistoryFirst() {
        startService();
        // Launched directly with the address in the extra, the way other screens open it.
        WebViewActivity help = launch(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, OfflineInterviewDefines.URL_HELP)).get();
        ShadowWebView web = shadowOf((android.webkit.WebView) help.findViewById(R.id.web_view));
        assertEquals("http://help.sample-app.example", web.getLastLoadedUrl());
        // The shadow reports no history by default, so back would finish the screen; with history,
        // back must step back instead.
        web.setCanGoBack(true);
        help.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(help.isFinishing());

        // A download first leaves the page the link was on, which is why goBack now counts 2, and
        // then hands the file's address on as the data of the next started intent.
        web.getDownloadListener().onDownloadStart("http://help.sample-app.example/guide.pdf", "", "",
                "application/pdf", 10);
        assertEquals(2, web.getGoBackInvocations());
        assertEquals("http://help.sample-app.example/guide.pdf",
                shadowOf(help).getNextStartedActivity().getDataString());
        // With no history left, back finishes the screen as usual.
        web.setCanGoBack(false);
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void sentMessageShowsInTheDefaultConversationAndAgainWhenReopened() {
        startService();
        ConversationActivity first = launch(ConversationActivity.class,
                new Intent(app(), ConversationActivity.class)).get();
        ListView list = first.findViewById(R.id.umeng_fb_reply_list);
        // The default conversation starts with no messages.
        assertEquals(0, list.getAdapter().getCount());
        ((TextView) first.findViewById(R.id.umeng_fb_send_content)).setText("  The camera stays black  ");
        // The typed text has spaces at both ends; after reopening, the row shows it trimmed.
        first.findViewById(R.id.umeng_fb_send_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // Sending clears the input field.
        assertEquals("", text(first, R.id.umeng_fb_send_content));
        // A second click with the field empty adds no row, so empty text is not sent.
        first.findViewById(R.id.umeng_fb_send_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());

        // A new screen instance reads the conversation back, so the message outlives the first
        // activity.
        ConversationActivity again = launch(ConversationActivity.class,
                new Intent(app(), ConversationActivity.class)).get();
        ListView shown = again.findViewById(R.id.umeng_fb_reply_list);
        // A ListView creates no child views without a layout pass; a 480 by 800 layout builds the
        // first row so that its text can be read.
        shown.layout(0, 0, 480, 800);
        assertEquals(1, shown.getAdapter().getCount());
        assertEquals("The camera stays black", ((TextView) shown.getChildAt(0)
                .findViewById(R.id.umeng_fb_reply_content)).getText().toString());

        // Turned, then opened again from a notice: the restored conversation refreshes.
        ActivityController<ConversationActivity> turned = launch(ConversationActivity.class,
                new Intent(app(), ConversationActivity.class)).recreate();
        // recreate rebuilds the screen from its saved state. newIntent then delivers an intent
        // again, as reopening from a notice would, and the list must still hold exactly the one
        // message.
        turned.newIntent(new Intent(app(), ConversationActivity.class));
        assertEquals(1, ((ListView) turned.get().findViewById(R.id.umeng_fb_reply_list))
                .getAdapter().getCount());
    }
}
