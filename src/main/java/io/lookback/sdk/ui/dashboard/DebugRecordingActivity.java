/*
 * Debug screen for one stored recording, opened through show with the recording ID in an intent
 * extra. onCreate loads the recording from the global recording database. If the ID is missing or
 * the read fails, it shows an error dialog and returns before any button gets a listener. The two
 * reset buttons are enabled and red only while the recording has a fatal error. Reset token copies
 * the endpoint's current token into the recording, and reset upload sets the processing state back
 * to EXPERIENCE_RECORDED and enqueues the recording on the experience processor. Each button
 * refreshes its state afterwards.
 */
package io.lookback.sdk.ui.dashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.RecordingDbException;
import io.lookback.sdk.ui.MessageDialog;

public class DebugRecordingActivity extends Activity {

    private static final String EXPERIENCE_ID_PARAM = "experience_id_param";
    private Button resetToken;
    private Button resetUpload;
    private Button backToSafety;
    Recording recording;

    public static void show(final Context context, final String recordingId) {
        final Intent intent = new Intent(context, DebugRecordingActivity.class);
        intent.putExtra(EXPERIENCE_ID_PARAM, recordingId);
        context.startActivity(intent);
    }

    /**
     * Reads hasFatalError again on every call, so it needs a loaded recording and runs only after
     * onCreate has loaded one.
     */
    final void updateUi() {
        final boolean enabled = recording.hasFatalError();
        resetUpload.setEnabled(enabled);
        resetToken.setEnabled(enabled);
        final int color = enabled ? Color.RED : Color.GRAY;
        resetUpload.setBackgroundColor(color);
        resetToken.setBackgroundColor(color);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookback_activity_debug_recording);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        resetToken = (Button) findViewById(R.id.reset_sdk_token);
        resetUpload = (Button) findViewById(R.id.reset_upload);
        backToSafety = (Button) findViewById(R.id.back_to_safety);

        // Same key that show writes; it is null when the activity is started without going through
        // show.
        final String recordingId = getIntent().getStringExtra(EXPERIENCE_ID_PARAM);
        if (recordingId == null) {
            MessageDialog.showErrorDialog(this, "Missing ID parameter.", true);
            return;
        } else {
            try {
                recording = GlobalState.globalState().recordingDb().getRecording(recordingId);
            } catch (final RecordingDbException e) {
                MessageDialog.showErrorDialog(this, "Error reading from recording db: " + e.getMessage(), true);
                return;
            }
        }

        resetToken.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                recording.setToken(GlobalState.globalState().endpoint().getToken());
                MessageDialog.show(DebugRecordingActivity.this, "Success", "Token has been reset.", false);
                // Re-reads the fatal-error flag, so the buttons turn grey and disabled if the
                // token reset cleared the error.
                updateUi();
            }
        });
        resetUpload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The state is set before enqueueing, so the processor receives a recording that
                // is already marked EXPERIENCE_RECORDED.
                recording.setProcessingState(ProcessingState.EXPERIENCE_RECORDED);
                GlobalState.globalState().experienceProcessor().enqueue(recording);
                MessageDialog.show(DebugRecordingActivity.this, "Success", "Upload has been reset.", false);
                updateUi();
            }
        });
        backToSafety.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        updateUi();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The action-bar up arrow, enabled in onCreate, only finishes the activity, the same as
        // the back-to-safety button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
