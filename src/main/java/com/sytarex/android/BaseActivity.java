/*
 * Shared base for plain activities: it inflates layouts, puts the logo on the title bar, shows a
 * progress dialog the user cannot cancel, delays work until a service connection is ready, and
 * sends Umeng analytics sessions and events. Subclasses ask for work with callAfterReady and
 * receive it in an overridden afterServiceReady, keyed by callId. showProgress puts its message in
 * a Bundle that onPrepareDialog reads on each show. setNoTitle must run before setContentView,
 * because window features cannot be requested once content is set.
 */
package com.sytarex.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarex.android.api.SytarexApiDefines;
import com.sytarex.android.model.OfflineInterviewDefines;
import com.sytarex.android.service.AbsCallback;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.views.CustomDialog;
import com.sytarex.utils.IReportDefines;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity implements
        OfflineInterviewDefines, IReportDefines {
    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    public String LOG_TAG = this.getClass().getName();
    protected final static boolean sInternal = SytarexApiDefines.REQUEST_INTERNAL;

    private static final String EXTRA_MESSAGE = "extra_message";
    private boolean mNoTitle = false;

    protected static final String EXTRA_CODE = "extra_code";
    /**
     * Call id for refreshing the signed-in user: HomeActivity passes it to callAfterReady and
     * matches it in afterServiceReady.
     */
    protected static final int ACTION_UPDATE_USER = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setContentView(int layoutResId,boolean useTint) {
        // With a null parent, the layout params on the layout's root element are not applied.
        View view = getLayoutInflater().inflate(layoutResId, null);
        super.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(layoutResId,true);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // Sets the logo again on every title change, and it goes through getActionBar directly.
        getActionBar().setIcon(R.drawable.icon_logo_title);
    }

    protected void toast(final String s) {
        // Posts to the UI thread so it can be called from worker threads, such as service
        // callbacks.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, s, Toast.LENGTH_SHORT)
                        .show();
            }

        });
    }

    protected void toast(final int resId) {
        toast(getString(resId));
    }

    protected void setNoTitle() {
        mNoTitle = true;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    protected void callAfterReady(final int callId, final Object... args) {
        ServiceCaller.call(new AbsCallback() {

            @Override
            public void onServiceReady() {
                // mCaller is the callback's own ServiceCaller. It is forwarded with the callId and
                // the original args so the subclass can tell requests apart.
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
     * Managed-dialog id shared by showProgress, onCreateDialog, onPrepareDialog and
     * dismissProgressDialog.
     */
    private static final int DIALOG_PROGRESS = 2000;

    public void showProgress(String message) {
        Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        showDialog(DIALOG_PROGRESS, args);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // showDialog calls this only the first time for an id and then reuses the cached dialog,
        // so the message is set in onPrepareDialog instead.
        Dialog dialog;
        switch (id) {
        case DIALOG_PROGRESS:
            View view = getLayoutInflater().inflate(
                    R.layout.dialog_progress_bar, null);

            dialog = new CustomDialog.Builder(this).setTitle(R.string.app_name)
                    .setContentView(view).create();
            // Back cannot close it, so every showProgress needs a matching dismissProgressDialog.
            dialog.setCancelable(false);
            break;
        default:
            dialog = super.onCreateDialog(id, args);
        }

        return dialog;
    }

    protected void dismissProgressDialog() {
        // dismissDialog throws IllegalArgumentException if showDialog was never called for this
        // id, so call this only after showProgress.
        dismissDialog(DIALOG_PROGRESS);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

        switch (id) {
        case DIALOG_PROGRESS:
            TextView progressMessage = (TextView) dialog
                    .findViewById(R.id.progress_message);
            // args is the Bundle given to showDialog, so the message is the one from the latest
            // showProgress call.
            String message = args.getString(EXTRA_MESSAGE);
            progressMessage.setText(message);

            break;

        default:
            break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below so Umeng can measure each visit to the screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up finishes the activity. Every item returns true, so any other item is consumed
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

    /**
     * reportId names the Umeng event. The overload below also sends a tag value with it.
     */
    public void report(String reportId) {
        MobclickAgent.onEvent(this, reportId);
    }

    public void report(String reportId, String tag) {
        MobclickAgent.onEvent(this, reportId, tag);
    }

}
