/*
 * Shows a consent screen before recording and reacts to its three controls. Continue stores the
 * user's acceptance and returns RESULT_OK. Outside awesome mode it also opens RecordingActivity,
 * passing on any token this screen was given. Cancel returns RESULT_CANCELED. The policy link
 * opens a web page in an outside viewer.
 */
package io.lookback.sdk.ui.recording;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.util.Android;

public class AcceptPolicyActivity extends Activity {
    /**
     * Sends an ACTION_VIEW intent for the address, so the system picks which app shows the page.
     */
    final void showWebPage(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    public String getAppName() {
        // Resolves the host app's label through its string resource id in the application info.
        return getString(getApplicationInfo().labelRes);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookback_activity_accept_policy);

        TextView appWantsToUse = (TextView)findViewById(R.id.appWantsToUse);
        TextView toRecord = (TextView)findViewById(R.id.toRecord);
        TextView privacyPolicy = (TextView)findViewById(R.id.lookbackPrivacyPolicy);

        Button cancelButton = (Button)findViewById(R.id.lookback_cancel);
        Button continueButton = (Button)findViewById(R.id.lookback_continue);

        final boolean awesomeMode = Android.isAwesomeMode(this);

        // In awesome mode the app-name line is hidden and a fixed sentence replaces the lead-in;
        // otherwise the line is the app label followed by the localized suffix.
        if (awesomeMode) {
            appWantsToUse.setVisibility(View.GONE);
            toRecord.setText("Acme Capture will record your:");
        }
        else {
            appWantsToUse.setText(getAppName() + " " + getString(R.string.lookback_app_wants_to_use));
        }
        Intent intent = getIntent();
        // May be null; it is forwarded to RecordingActivity only when present, and
        // RecordingActivity then falls back to the endpoint's token.
        final String token = intent.getStringExtra(RecordingActivity.TOKEN_PARAM);


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance is saved before the screen closes, so it holds whichever branch
                // follows.
                GlobalState.globalState().settings().setUserAcceptedSdkPolicy(true);
                setResult(RESULT_OK);
                final AcceptPolicyActivity activity = AcceptPolicyActivity.this;
                // In awesome mode no recording screen is opened; the screen just finishes with
                // RESULT_OK for whoever started it.
                if (!awesomeMode) {
                    Intent intent = new Intent(AcceptPolicyActivity.this, RecordingActivity.class);
                    if (token!=null) {
                        intent.putExtra(RecordingActivity.TOKEN_PARAM, token);
                    }
                    activity.startActivity(intent);
                }
                activity.finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling stores nothing, so the acceptance setting keeps its earlier value.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebPage(AcceptPolicyActivity.this, "http://acme.example/privacy-policy-testers");
            }
        });
    }
}
