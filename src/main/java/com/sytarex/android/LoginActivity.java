/*
 * Collects an account name and password, checks them locally, and hands a login to the online
 * interview service once the service caller is ready. The account field offers suggestions that
 * are rebuilt on every edit from the typed text. These are a bare phone number, and the typed name
 * joined to each supported mail domain whose start matches what follows the "@". attemptLogin
 * passes ACTION_ID_LOGIN to callAfterReady, afterServiceReady runs the login with the fields'
 * current text, and onLoginFinished closes the screen or shows the error.
 */
package com.sytarex.android;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.sytarex.android.api.SytarexException;
import com.sytarex.android.service.ICallback;
import com.sytarex.android.service.Result;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.utils.ValidUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginActivity extends BaseActivity {

    /**
     * Call id passed to callAfterReady in attemptLogin and matched in afterServiceReady to start
     * the login.
     */
    private static final int ACTION_ID_LOGIN = 100;

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;

    ArrayAdapter mAutoCompleteAdapter;

    /**
     * Reused on every edit: cleared, then refilled, so a suggestion found in both sources is added
     * once. As a HashSet it keeps no insertion order, so the dropdown follows the set's iteration
     * order.
     */
    private final HashSet<String> mAutoCompleteList = new HashSet<String>();

    /**
     * Mail domains from the suppoted_mail array; each can become a suggestion of the form
     * name@domain.
     */
    private String[] mSupportedMails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitle();
        setContentView(R.layout.activity_login);

        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        mPasswordView = (EditText) findViewById(R.id.password);
        mSupportedMails = getResources().getStringArray(R.array.suppoted_mail);
        // getCount returns 0 instead of letting any exception from the base count escape.
        mAutoCompleteAdapter =
                new ArrayAdapter<String>(this, R.layout.item_account_dropdown,
                        new ArrayList<String>()) {
                    @Override
                    public int getCount() {
                        int count = 0;
                        try {
                            count = super.getCount();
                        } catch (Exception ex) {
                        }
                        return count;
                    }
                };
        mEmailView.setAdapter(mAutoCompleteAdapter);
        // Each text change rebuilds the suggestions from the new text.
        mEmailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAutoCompleteList();
            }
        });
    }

    public void attemptLogin() {
        // Errors from the previous attempt are cleared so only this attempt's problems are shown.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The password is checked only when non-empty, so an empty password is not flagged here.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // The account check runs after the password check, so when both fail, focus lands on the
        // account field.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!ValidUtil.isPhoneNum(email) && !ValidUtil.isEmail(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(getString(R.string.login));
            // The progress dialog shown here is dismissed in onLoginFinished.
            callAfterReady(ACTION_ID_LOGIN);
        }
    }

    private boolean isPasswordValid(String password) {
        // Needs at least five characters: "abcd" fails, "abcde" passes.
        return password.length() > 4;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.email_sign_in_button:
                attemptLogin();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_ID_LOGIN:
                // The credentials are read again from the fields here, not carried over from
                // attemptLogin, so they are whatever the fields hold when the service is ready.
                caller.getOnlineInterviewService().login(mEmailView.getText().toString(),
                        mPasswordView.getText().toString(), new ICallback() {
                            @Override
                            public void done(Result result) {
                                onLoginFinished(result);
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * On success this screen closes. Only SytarexException errors show a toast; other errors close
     * nothing and show nothing.
     */
    private void onLoginFinished(Result result) {
        dismissProgressDialog();
        if (result.getError() == null) {
            finish();
        } else {
            Throwable error = result.getError();
            if (error instanceof SytarexException) {
                SytarexException sytarexException = (SytarexException) error;
                Toast.makeText(this, sytarexException.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns null only when the account view has not been found yet; otherwise returns the
     * trimmed text.
     */
    private String getUserName() {
        String username = null;
        if (mEmailView != null) {
            username = mEmailView.getText().toString().trim();
        }
        return username;
    }

    private void updateAutoCompleteList() {
        final String inputText = getUserName();
        // Splits at the first "@". For "bob@gm" the prefix is "bob" and the tail is "gm"; with no
        // "@" the whole text is the prefix and the tail is empty.
        int nFind = inputText.indexOf("@");
        String prefix = inputText;
        String mailTail = "";
        if (nFind >= 0) {
            prefix = inputText.substring(0, nFind);
            mailTail = inputText.substring(nFind + 1);
        }

        String[] supportedAccounts = null;
        // An empty prefix yields no domain suggestions. An empty tail matches every domain, so
        // "bob" suggests bob@ plus each supported domain. Slots for unmatched domains stay null
        // and are skipped below by the isEmpty check.
        if (mSupportedMails != null && prefix.length() > 0) {
            supportedAccounts = new String[mSupportedMails.length];
            for (int i = 0; i < supportedAccounts.length; i++) {
                if (mSupportedMails[i].startsWith(mailTail)) {
                    supportedAccounts[i] = prefix + "@" + mSupportedMails[i];
                }
            }
        }

        mAutoCompleteList.clear();
        if (mAutoCompleteAdapter != null) {
            mAutoCompleteAdapter.clear();
            // collect the dropdown values
            Collection<String> computedAccounts = getComputedAccounts(prefix, mailTail);
            if (computedAccounts != null) {
                for (String value : computedAccounts) {
                    if (!TextUtils.isEmpty(value) && !mAutoCompleteList.contains(value)) {
                        mAutoCompleteList.add(value);
                    }
                }
            }

            if (supportedAccounts != null) {
                for (String value : supportedAccounts) {
                    if (!TextUtils.isEmpty(value) && !mAutoCompleteList.contains(value)) {
                        mAutoCompleteList.add(value);
                    }
                }
            }
            mAutoCompleteAdapter.addAll(mAutoCompleteList);
        }
    }

    /**
     * Returns null unless nothing follows an "@" and the name is a phone number; in that case the
     * single suggestion is the number itself. Protected, so a subclass can supply other
     * suggestions.
     */
    protected Collection<String> getComputedAccounts(String name, String mailTail) {
        Collection<String> additions = null;
        if (TextUtils.isEmpty(mailTail) && ValidUtil.isPhoneNum(name)) {
            additions = new HashSet<String>(1);
            additions.add(name);
        }

        return additions;
    }
}
