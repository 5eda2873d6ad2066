/*
 * Home screen that routes the user to an offline interview or an online meeting. The route comes
 * from a button or from a scanned link delivered as intent data. It also shows a profile or login
 * entry depending on whether a user is signed in. Each onStart asks the service layer for the
 * current user through callAfterReady; afterServiceReady then updates the label and stores the
 * user that onClick checks.
 */
package com.sytarex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sytarex.android.model.User;
import com.sytarex.android.online.OnlineInputActivity;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.utils.UriDecoder;
import com.umeng.update.UmengUpdateAgent;

public class HomeActivity extends BaseActivity {

    TextView mProfile;
    View mUserContainer;
    TextView mUserName;
    private User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView because window features must be requested before content
        // exists.
        setNoTitle();
        setContentView(R.layout.activity_home);
        mProfile = (TextView) findViewById(R.id.profile);
        mUserContainer = findViewById(R.id.user_container);
        mUserName = (TextView) findViewById(R.id.name);

        // Checks for an app update each time this screen is created.
        UmengUpdateAgent.update(this);

        // Sends the launch intent down the same path as later intents, so a link that starts the
        // app is handled too.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            Log.i("sytarex_OfflineInput", "onNewIntent" + uri.toString());
            UriDecoder.CodeItem code = UriDecoder.decodeUri(uri);
            // A missing or empty code is shown as an invalid QR code; only a code with text starts
            // a screen.
            if (code != null && !TextUtils.isEmpty(code.sytarex_code)) {
                boolean isInterview = true;
                // Only the action "meeting" picks the online screen. For example, action "meeting"
                // with a code gives isInterview false, while any other or missing action opens the
                // offline interview.
                if (TextUtils.equals(code.action, "meeting")){
                    isInterview = false;
                }
                startInterview(isInterview,code.sytarex_code);
            } else {
                toast(R.string.invalid_qrcode);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from login or profile refreshes the label.
        callAfterReady(ACTION_UPDATE_USER);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.video_interview:
            startInterview(true,null);
            break;
        case R.id.conference:
            startInterview(false,null);
            break;
        case R.id.profile:
            // mUser is null until the first update and whenever no one is signed in, so in those
            // cases the click goes to login.
            if (mUser == null) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                report("VIEW_PROFILE");
            }
            break;

        default:
            break;
        }
    }

    private void startInterview(boolean isInterview,String code) {
        Intent intent;
        if (isInterview) {
            intent = new Intent(this, OfflineInputActivity.class);
        } else {
            intent = new Intent(this, OnlineInputActivity.class);
        }
        // code is null for button clicks, so the next screen then gets a null extra.
        intent.putExtra(EXTRA_CODE, code);
        startActivity(intent);
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller,
            Object... args) {
        User user;
        switch (callId) {
        case ACTION_UPDATE_USER:
            // Reads the user from the online interview service; null means no one is signed in.
            user = caller.getOnlineInterviewService().getUser();
            updateViews(user);
            break;

        default:
            break;
        }
    }

    private void updateViews(User user) {
        mUser = user;
        if (user != null) {
            mProfile.setText(R.string.my_info);
        } else {
            mProfile.setText(R.string.login);
        }
        // The container is shown once the user state is known, whichever branch ran.
        mUserContainer.setVisibility(View.VISIBLE);
    }

}
