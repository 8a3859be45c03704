/*
 * Sign-up form that checks four fields, sends an email, password and full name to the backend, and
 * handles the result events that arrive on the UI bus. attemptSignup can be reached from the
 * sign-up button or from the Done key on the repeat-password field. When the input passes, it
 * shows a progress dialog, keeps the built credentials in a field and calls backend.signup. The
 * activity is registered on the bus only between onResume and onPause, so it handles results only
 * while it is in the foreground. On success, the kept credentials are saved to LocalData and the
 * team chooser is opened through Android.startActivityAndClearBackStack.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import io.lookback.awesome.R;
import io.lookback.awesome.app.Backend;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.UserCredentials;
import io.lookback.awesome.ddp.event.SignupFailedEvent;
import io.lookback.awesome.ddp.event.SignupSucceededEvent;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.util.Android;

public class SignupActivity extends Activity {

// Data

    private UserCredentials userCredentials;

// Infra

    private ProgressDialogFragment progressDialog;

// Deps

    private Backend backend;
    private LocalData localData;

// Views

    private EditText userFullName;
    private EditText email;
    private EditText password;
    private EditText repeatPassword;

// API

    public static void start(final Activity from) {
        // Uses a plain intent with no extras, so the form always opens empty.
        from.startActivity(new Intent(from, SignupActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);
        // The Up arrow enabled here is handled in onOptionsItemSelected by a plain finish, the
        // same as the cancel button.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final GlobalAppState appState = GlobalAppState.globalAppState();
        backend = appState.backend();
        localData = appState.localData();

        // Setup views.

        userFullName = (EditText) findViewById(R.id.signup_user_name);
        email = (EditText) findViewById(R.id.signup_email_address);
        password = (EditText) findViewById(R.id.signup_password);
        repeatPassword = (EditText) findViewById(R.id.signup_password_repeat);
        repeatPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                // Returning false even after Done is handled leaves the action unconsumed, so the
                // editor's default handling still runs.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptSignup();
                }
                return false;
            }
        });

        Agreements.configureWebLinks(this);

        final Button signupButton = (Button) findViewById(R.id.signup_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                attemptSignup();
            }
        });

        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the bus does not hold
        // this activity while it is paused.
        GlobalState.unregisterFromUiBus(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalState.registerOnUiBus(this);
    }

    @Subscribe
    public void onSignupFailed(final SignupFailedEvent e) {
        // The progress dialog is closed before the error dialog with the backend's reason is
        // shown.
        hideProgress();
        MessageDialog.showErrorDialog(this, e.reason);
    }

    @Subscribe
    public void onSignupSucceeded(final SignupSucceededEvent e) {
        hideProgress();
        // userCredentials is set in attemptSignup just before backend.signup is called. The null
        // check covers a success event that reaches this instance without an earlier attempt from
        // it.
        if (userCredentials != null) {
            localData.setCredentials(userCredentials);
        }
        Android.startActivityAndClearBackStack(this, ChooseTeamActivity.class);
    }

    /**
     * The checks run from the bottom field to the top one, and each failed check overwrites
     * errorView, so focus goes to the topmost field with an error. Example: with an empty name and
     * mismatched passwords, errorView is set first to repeatPassword and then to userFullName.
     * Both fields show their errors, but the name field gets the focus.
     */
    public void attemptSignup() {

        // Reset errors.
        userFullName.setError(null);
        // Errors from an earlier attempt are cleared first, so only the problems in the current
        // input are shown.
        email.setError(null);
        password.setError(null);
        repeatPassword.setError(null);

        // Get user input.
        final String fullName = userFullName.getText().toString();
        final String emailStr = email.getText().toString();
        final String passwordStr = password.getText().toString();
        final String passwordRepeatStr = repeatPassword.getText().toString();

        // Validate input.
        View errorView = null;

        // Validate password repeat.
        if (TextUtils.isEmpty(passwordRepeatStr)) {
            repeatPassword.setError(getString(R.string.error_field_required));
            errorView = repeatPassword;
        }

        // Validate password.
        if (TextUtils.isEmpty(passwordStr)) {
            password.setError(getString(R.string.error_field_required));
            errorView = password;
        }

        // Check password match.
        if (!TextUtils.isEmpty(passwordRepeatStr) && !TextUtils.isEmpty(passwordStr) &&
                !passwordStr.equals(passwordRepeatStr)) {
            repeatPassword.setError(getString(R.string.error_passwords_dont_match));
            errorView = repeatPassword;
        }

        // Validate email address.
        if (TextUtils.isEmpty(emailStr)) {
            email.setError(getString(R.string.error_field_required));
            errorView = email;
        } else if (!isEmailValid(emailStr)) {
            email.setError(getString(R.string.error_invalid_email));
            errorView = email;
        }

        // Check fullName.
        if (TextUtils.isEmpty(fullName)) {
            userFullName.setError(getString(R.string.error_field_required));
            errorView = userFullName;
        }

        if (errorView != null) {
            // There was an error. Don't attempt signup, but focus on error view.
            errorView.requestFocus();

        } else {
            showProgress();
            // The credentials are kept in the field so that onSignupSucceeded can store exactly
            // what was sent.
            userCredentials = UserCredentials.fromPlainTextPassword(emailStr, passwordStr);
            backend.signup(userCredentials, fullName);
        }
    }

// Internals

    private boolean isEmailValid(final String email) {
        return email.contains("@");
    }

    private void showProgress() {
        progressDialog = ProgressDialogFragment.showProgressDialog(
                this, getString(R.string.progress_signing_up));
    }

    private void hideProgress() {
        // Clearing the reference after dismissing means later calls do nothing, for example if a
        // second result event arrives.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
