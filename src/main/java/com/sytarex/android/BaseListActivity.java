/*
 * Shared base for list screens built on ListActivity. It provides layout inflation, the title
 * logo, a progress dialog the user cannot cancel, deferred service calls and Umeng session
 * tracking. Subclasses queue work with callAfterReady and handle it by overriding
 * afterServiceReady keyed by callId. setNoTitle has to come before any setContentView, since
 * window features cannot be requested after content exists.
 */
package com.sytarex.android;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sytarex.android.model.OfflineInterviewDefines;
import com.sytarex.android.service.AbsCallback;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.views.CustomDialog;
import com.sytarex.utils.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseListActivity extends ListActivity implements
        OfflineInterviewDefines {
    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    public String LOG_TAG = this.getClass().getName();

    private static final String EXTRA_MESSAGE = "extra_message";
    private boolean mNoTitle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setContentView(int layoutResId, boolean useTint) {
        // ListActivity expects a custom layout to contain a ListView with the id
        // android.R.id.list.
        View view = getLayoutInflater().inflate(layoutResId, null);
        super.setContentView(view);

        // status bar tinting is switched off for list screens
        if (false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.bg_action_bar);
            view.setPadding(0, tintManager.getConfig().getPixelInsetTop(!mNoTitle), 0, 0);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // Goes through the two-argument form, so every layout set here is inflated the same way.
        setContentView(layoutResId, true);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // Sets the logo again on each title change, going through getActionBar directly.
        getActionBar().setIcon(R.drawable.icon_logo_title);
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
                // Forwards the callback's mCaller together with callId and the original args.
                afterServiceReady(callId, mCaller, args);
            }
        });
    }

    /**
     * Does nothing by default. Subclasses override it and dispatch on callId.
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
        Dialog dialog;
        // Runs only on the first show for this id, and the dialog is reused after that, so the
        // text is filled in by onPrepareDialog.
        switch (id) {
        case DIALOG_PROGRESS:
            View view = getLayoutInflater().inflate(
                    R.layout.dialog_progress_bar, null);

            dialog = new CustomDialog.Builder(this).setTitle(R.string.app_name)
                    .setContentView(view).create();
            // Cannot be cancelled by the user; dismissProgressDialog is the only way out.
            dialog.setCancelable(false);
            break;
        default:
            dialog = super.onCreateDialog(id, args);
        }

        return dialog;
    }

    protected void dismissProgressDialog() {
        // dismissDialog throws IllegalArgumentException if showDialog was never called for this
        // id.
        dismissDialog(DIALOG_PROGRESS);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

        switch (id) {
        case DIALOG_PROGRESS:
            TextView progressMessage = (TextView) dialog
                    .findViewById(R.id.progress_message);
            // args is the Bundle given to showDialog, so the message comes from the latest
            // showProgress.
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
        // Paired with onPause so Umeng can measure each visit to the screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
