/*
 * Collects a team name, checks that it is not empty, asks the backend to create the team, and
 * shows a progress dialog until the bus reports the outcome. Success closes the activity. Failure
 * dismisses the dialog and shows the reason from the event. Results arrive only while the activity
 * is registered on the UI bus, between onResume and onPause.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import io.lookback.awesome.R;
import io.lookback.awesome.app.Backend;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.ddp.event.NewTeamFailedEvent;
import io.lookback.awesome.ddp.event.NewTeamSucceededEvent;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.MessageDialog;

/**
 * Create a new team for current user.
 */
public class CreateTeamActivity extends Activity {

    private Backend backend;
    /**
     * Non-null only while a creation request is in flight. hideProgress sets it back to null, so a
     * second result event finds nothing to dismiss.
     */
    private ProgressDialogFragment progressDialog;
    private EditText teamName;

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgress() {
        progressDialog = ProgressDialogFragment.showProgressDialog(this, getString(R.string.creating));
    }

    /**
     * Clears any earlier error first, so a corrected name loses its old error text. An empty name
     * sets an error on the field and moves focus there without calling the backend. Any other text
     * starts the request, including text of spaces only, since TextUtils.isEmpty tests only for
     * null or length 0.
     */
    public void attemptCreate() {
        teamName.setError(null);
        String name = teamName.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(name)) {
            teamName.setError(getString(R.string.no_team_name));
            focusView = teamName;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The progress dialog is shown before the request is sent, so a result event always
            // has a dialog to dismiss.
            showProgress();
            backend.newTeam(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_team_activity);

        backend = GlobalAppState.globalAppState().backend();
        teamName = (EditText) findViewById(R.id.team_name);
        teamName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptCreate();
                }
                // Returning false leaves the editor action unconsumed, so the default handling of
                // Done still runs after the create attempt.
                return false;
            }
        });

        final Button create = (Button) findViewById(R.id.cerate_team);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptCreate();
            }
        });
    }

    @Subscribe
    public void onNewTeamFailed(NewTeamFailedEvent event) {
        hideProgress();
        MessageDialog.showErrorDialog(this, event.reason);
    }

    @Subscribe
    public void onNewTeamSucceeded(NewTeamSucceededEvent event) {
        // The dialog is dismissed before finish so it does not outlive the activity.
        hideProgress();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalState.unregisterFromUiBus(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        backend.loginIfPossible();
        GlobalState.registerOnUiBus(this);
    }

}
