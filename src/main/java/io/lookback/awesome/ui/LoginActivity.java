package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import io.lookback.awesome.EnterpriseActivity;
import io.lookback.awesome.R;
import io.lookback.awesome.app.Backend;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.UserCredentials;
import io.lookback.awesome.ddp.event.LoginFailedEvent;
import io.lookback.awesome.ddp.event.LoginSucceededEvent;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.util.Android;

/**
 * Collects email and password, validates them locally, and asks the backend to log in. The
 * outcome arrives later through one of the two event handlers below. The menu opens the server
 * settings, a button the organization (enterprise) login.
 */
public class LoginActivity extends Activity {

// Infra

    private ProgressDialogFragment progressDialog;

// Deps

    private Backend backend;
    private LocalData localData;

// Views

    private EditText email;
    private EditText password;

// API

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final GlobalAppState appState = GlobalAppState.globalAppState();
        backend = appState.backend();
        localData = appState.localData();

        email = (EditText) findViewById(R.id.login_email_address);
        password = (EditText) findViewById(R.id.login_password);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                }
                return false;
            }
        });

        final Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                attemptLogin();
            }
        });

        final Button enterpriseButton = (Button) findViewById(R.id.login_enterprise_button);
        enterpriseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(LoginActivity.this, EnterpriseActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.login_server) {
            ServerActivity.show(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalState.unregisterFromUiBus(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalState.registerOnUiBus(this);
    }

    @Subscribe
    public void onLoginFailed(final LoginFailedEvent e) {
        hideProgress();
        MessageDialog.showErrorDialog(this, e.reason);
    }

    /**
     * The credentials are stored before the back stack is cleared, so ChooseTeamActivity starts
     * with them in place and Back cannot return to this form.
     */
    @Subscribe
    public void onLoginSucceeded(final LoginSucceededEvent e) {
        hideProgress();
        localData.setCredentials(e.userCredentials);
        Android.startActivityAndClearBackStack(this, ChooseTeamActivity.class);
    }

    /**
     * Fields are checked from bottom to top, as in SignupActivity, so focus lands on the topmost
     * invalid field.
     */
    public void attemptLogin() {
        email.setError(null);
        password.setError(null);

        final String emailStr = email.getText().toString();
        final String passwordStr = password.getText().toString();

        View errorView = null;

        if (TextUtils.isEmpty(passwordStr)) {
            password.setError(getString(R.string.error_field_required));
            errorView = password;
        }

        if (TextUtils.isEmpty(emailStr)) {
            email.setError(getString(R.string.error_field_required));
            errorView = email;
        } else if (!emailStr.contains("@")) {
            email.setError(getString(R.string.error_invalid_email));
            errorView = email;
        }

        if (errorView != null) {
            errorView.requestFocus();
        } else {
            showProgress();
            backend.login(UserCredentials.fromPlainTextPassword(emailStr, passwordStr));
        }
    }

// Internals

    private void showProgress() {
        progressDialog = ProgressDialogFragment.showProgressDialog(
                this, getString(R.string.progress_logging_in));
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
