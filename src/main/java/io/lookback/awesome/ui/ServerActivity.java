/*
 * Screen for editing the two server URLs kept in the SDK's stored settings. onCreate reads the
 * settings object once, fills two text fields from it and hands that same object to the click
 * handlers. Save writes the edited text back, turns the endpoint override on, calls the backend's
 * reloadDdp and closes the screen. Reset and Cancel both close the screen, and Cancel writes
 * nothing.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.lookback.awesome.R;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.StoredSettings;

public class ServerActivity extends Activity {

    /**
     * Uses a plain explicit intent with no extras, because everything the screen shows is read
     * from the stored settings.
     */
    public static void show(final Context context) {
        context.startActivity(new Intent(context, ServerActivity.class));
    }

// API

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server);

        final StoredSettings settings = GlobalState.globalState().settings();

        final TextView endpointUrlView = (TextView) findViewById(R.id.server_endpoint_url);
        final TextView ddpServerUrlView = (TextView) findViewById(R.id.server_ddp_server_url);

        final Button saveButton = (Button) findViewById(R.id.server_save_button);
        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        final Button resetButton = (Button) findViewById(R.id.server_reset_button);

        // The fields show the values stored when the screen was created, and edits are not
        // persisted until Save is pressed.
        endpointUrlView.setText(settings.getEndpointUrl());
        ddpServerUrlView.setText(settings.getDdpServerUrl());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both values are passed on exactly as typed, with no trimming or URL check, so an
                // empty field passes an empty string.
                settings.setEndpointUrl(endpointUrlView.getText().toString());
                settings.setDdpServerUrl(ddpServerUrlView.getText().toString());
                // The override flag is set only after both URLs are written, and reloadDdp is
                // called only after all three settings calls, so the backend is asked to reload
                // once the new values are in place.
                settings.setOverrideEndpoints(true);
                GlobalAppState.globalAppState().backend().reloadDdp();
                ServerActivity.this.finish();
            }
        });

        // Turns the override off; the backend then writes the default URLs back into the stored
        // settings and connects to the default DDP server, so the next log-in and the next launch
        // of this screen use the defaults.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                settings.setOverrideEndpoints(false);
                GlobalAppState.globalAppState().backend().setDefaultDdp();
                ServerActivity.this.finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ServerActivity.this.finish();
            }
        });
    }
}
