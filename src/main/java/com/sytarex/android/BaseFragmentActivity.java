/*
 * Shared base for fragment-based activities. It offers layout inflation, the title logo, a
 * progress dialog the user cannot cancel, deferred service calls, Umeng session tracking and
 * soft-keyboard helpers. Its content setup can also tint the status bar on KitKat and later and
 * push the content down below the bars. The padding depends on mNoTitle, so a subclass that hides
 * the title must call setNoTitle before setContentView; the window feature request also has to
 * come first.
 */
package com.sytarex.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sytarex.android.model.OfflineInterviewDefines;
import com.sytarex.android.service.AbsCallback;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.views.CustomDialog;
import com.sytarex.utils.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentActivity extends FragmentActivity implements
        OfflineInterviewDefines {
    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    public String LOG_TAG = this.getClass().getName();

    private static final String EXTRA_MESSAGE = "extra_message";
    /**
     * Set by setNoTitle and read when working out the top padding for a tinted status bar.
     */
    private boolean mNoTitle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        getActionBar().setIcon(R.drawable.icon_logo_title);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Tinting is on by default for every layout set through this overload.
        setContentView(layoutResId,true);
    }

    public void setContentView(int layoutResId, boolean useTint) {

        View view = getLayoutInflater().inflate(layoutResId, null);
        super.setContentView(view);
        // Devices below API 19 skip both the tint and the padding.
        if (useTint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.bg_action_bar);

            // The top padding is the status-bar height, plus the action-bar height when a title is
            // shown, so content does not sit under the bars. It also sets to zero any padding that
            // the inflated root declared on its other three sides.
            view.setPadding(0, tintManager.getConfig().getPixelInsetTop(!mNoTitle), 0, 0);
        }
    }

    protected void setNoTitle() {
        mNoTitle = true;
        // Must run before any content is set, or requestFeature throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    protected void callAfterReady(final int callId, final Object... args) {
        ServiceCaller.call(new AbsCallback() {

            @Override
            public void onServiceReady() {
                // mCaller is the callback's ServiceCaller, forwarded together with callId and the
                // original args.
                afterServiceReady(callId, mCaller, args);
            }
        });
    }

    /**
     * Does nothing by default. Subclasses override it and switch on callId.
     */
    public void afterServiceReady(int callId, ServiceCaller caller,
            Object... args) {

    }

    /**
     * Managed-dialog id shared by the show, create, prepare and dismiss methods below.
     */
    private static final int DIALOG_PROGRESS = 2000;

    public void showProgress(String message) {
        Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        showDialog(DIALOG_PROGRESS, args);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Runs only on the first showDialog for an id, and the dialog is then reused, so the
        // message text is set in onPrepareDialog.
        Dialog dialog;
        switch (id) {
        case DIALOG_PROGRESS:
            View view = getLayoutInflater().inflate(
                    R.layout.dialog_progress_bar, null);

            dialog = new CustomDialog.Builder(this).setTitle(R.string.app_name)
                    .setContentView(view).create();
            // Not cancelable, so the caller must dismiss it with dismissProgressDialog.
            dialog.setCancelable(false);
            break;
        default:
            dialog = super.onCreateDialog(id, args);
        }

        return dialog;
    }

    protected void dismissProgressDialog() {
        // dismissDialog throws IllegalArgumentException if the dialog was never shown, so pair it
        // with an earlier showProgress.
        dismissDialog(DIALOG_PROGRESS);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

        switch (id) {
        case DIALOG_PROGRESS:
            TextView progressMessage = (TextView) dialog
                    .findViewById(R.id.progress_message);
            // args is the Bundle given to showDialog, so the text is the latest showProgress
            // message.
            String message = args.getString(EXTRA_MESSAGE);
            progressMessage.setText(message);

            break;

        default:
            break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    public void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // The input method normally shows the keyboard only for a view that has focus.
            manager.showSoftInput(view, 0);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Only the view's window token is used, so any view attached to this window works.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below so Umeng can track each visit to the screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity. True is returned for every item, so other items are consumed
        // without any action.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return true;
    }
}
