/*
 * Lists the stored invitations and turns a newly received test token into a
 * ParseInvitationActivity launch. Each resume reloads all data and then checks for a pending
 * token. While resumed, the activity is also registered on the UI bus, so a NewTestTokenReceived
 * event runs the same check.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import io.lookback.awesome.R;
import io.lookback.awesome.tester.NewTestTokenReceived;
import io.lookback.awesome.tester.TestDbException;
import io.lookback.awesome.tester.TestTokenReceiver;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.MessageDialog;

/**
 * Lists invitations of a user.
 */
public class InvitationsActivity extends WithNavigationDrawerActivity {

    private InvitationsListAdapter adapter;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, InvitationsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * A database failure shows an error dialog with the exception message, and the screen stays
     * open.
     */
    private void updateWholeUi() {
        try {
            adapter.refreshAllData();
        } catch (TestDbException e) {
            MessageDialog.showErrorDialog(this, e.getMessage());
        }
    }
    
    /**
     * Checks whether a new invitation token has been received and handles it.
     */    
    public void handleNewToken() {
        // With no token nothing happens. Otherwise the token is cleared before the parse activity
        // starts, so a later resume or bus event does not start it again. The token is appended to
        // a fixed setup-and-open prefix to form the data URI.
        final String token = TestTokenReceiver.getToken(this);
        if (token != null) {
            TestTokenReceiver.clearToken(this);
            Intent intent = new Intent(this, ParseInvitationActivity.class);
            intent.setData(Uri.parse("lookback-am://setup-and-open/" + token));
            startActivity(intent);
            TestTokenReceiver.clearToken(this);
        }
    }

    @Subscribe
    public void handleNewToken(NewTestTokenReceived e) {
        handleNewToken();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.invitations_activity);
        super.onCreate(savedInstanceState);
        
        ListView listView = (ListView) findViewById(R.id.invitations_list);
        adapter = new InvitationsListAdapter(this);
        listView.setAdapter(adapter);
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
        updateWholeUi();
        // Runs after the refresh on every resume, so a token received while the screen was paused
        // is still handled on return.
        handleNewToken();
    }
}
