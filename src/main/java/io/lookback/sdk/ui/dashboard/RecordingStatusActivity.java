/*
 * Shows the id, upload progress and processing state of one recording, looked up by the id passed
 * to show, and lets the user copy those details to the clipboard. onCreate loads the recording
 * from the shared database and wires the copy button. It then starts a background thread that,
 * every 500 ms, posts an update of the three text views to the UI thread. The copy button reads
 * those same views, which only the first update looks up. onDestroy interrupts the thread to stop
 * the updates.
 */
package io.lookback.sdk.ui.dashboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.RecordingDb;
import io.lookback.sdk.experience.RecordingDbException;
import io.lookback.sdk.ui.MessageDialog;

public class RecordingStatusActivity extends Activity {
    /**
     * Intent extra key shared by show, which writes it, and onCreate, which reads it.
     */
    private static final String EXPERIENCE_ID_PARAM = "experience_id_param";

    /**
     * Set once in onCreate and read again on every update tick.
     */
    Recording recording;
    private Button clipboard;
    /** Null when setup stopped early. */
    private Thread updater;

    /**
     * These stay null until the first update tick looks them up, about 500 ms after onCreate.
     */
    TextView recordId = null;
    TextView uploaded =  null;
    TextView state = null;

    /**
     * Starts the status screen for the given recording id. If the id is missing, onCreate reports
     * it with an error dialog.
     */
    public static void show(Context ctx, String recordingId) {
        Intent intent = new Intent(ctx, RecordingStatusActivity.class);
        intent.putExtra(EXPERIENCE_ID_PARAM, recordingId);
        ctx.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.lookback_activity_recording_status);

        String recordingId = getIntent().getStringExtra(EXPERIENCE_ID_PARAM);
        // Returning here, or after a database error below, leaves updater null, which onDestroy
        // checks.
        if (recordingId == null) {
            MessageDialog.showErrorDialog(this, "Missing ID parameter.", true);
            return;
        }

        RecordingDb recordingDb = GlobalState.globalState().recordingDb();
        try {
            recording = recordingDb.getRecording(recordingId);
        } catch (RecordingDbException e) {
            MessageDialog.showErrorDialog(
                this, "Error reading from recording db: " + e.getMessage(), true);
            return;
        }

        clipboard = (Button) findViewById(R.id.lookback_record_status_clipboard_button);
        clipboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click before the first update tick finds the views still null and only shows a
                // toast.
                if (recordId == null || uploaded == null || state == null) {
                    Toast.makeText(RecordingStatusActivity.this, "ERROR: Details not found.",
                        Toast.LENGTH_LONG).show();
                    return;
                }
                ClipboardManager clipboardManager =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text is whatever the views last displayed, not a fresh read of the
                // recording.
                ClipData clip = ClipData.newPlainText("Debug_Info",
                    "Group ID: " + recordId.getText() + "\nUploaded: " + uploaded.getText()
                            + "\nState: " + state.getText() + "\n");
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(
                    RecordingStatusActivity.this, "Details copied to clipboard.",
                    Toast.LENGTH_LONG).show();
            }
        });

        // Wakes every 500 ms and runs until interrupted in onDestroy. Each tick reapplies the
        // recording's id, upload progress and processing state, so the screen follows a running
        // upload.
        updater = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // An interrupt during the sleep throws and ends the loop. One that arrives
                        // while posting is caught by the loop's check.
                        Thread.sleep(500);
                        // Views may only be touched on the UI thread, so each tick hands the
                        // update over instead of editing them from this thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                                                recordId =
                                    (TextView) findViewById(
                                        R.id.lookback_record_status_id_value);
                                uploaded =
                                    (TextView) findViewById(
                                        R
                                                .id
                                                .lookback_record_status_file_progress_uploaded_value);
                                state =
                                    (TextView) findViewById(
                                        R.id.lookback_record_status_state_value);

                                                                // Roughly shows file size and progress
                                String totalSize = new String();
                                // Bytes become megabytes rounded to nearest by adding 0.5 before
                                // truncating. For example, 3,670,016 bytes is 3.5 MB, which
                                // becomes 4.0 and shows as 4Mb.
                                totalSize =
                                        String.valueOf(
                                            (int) (recording.getTotalSize() / 1024f / 1024f + 0.5f)
                                                    + "Mb");
                                String cutOff
                                        = new String();
                                // Treats progress as a fraction of the total size. For example,
                                // 0.25 of 10,485,760 bytes is 2.5 MB, rounded to 3, which shows as
                                // 3Mb/10Mb.
                                cutOff =
                                      String.valueOf(
                                          (int) (recording.getProgress()
                                            * recording.getTotalSize()/ 1024f / 1024f + 0.5f)
                                          + "Mb")
                                            + "/" + totalSize;

                                recordId.setText(recording.getId());
                                uploaded.setText(cutOff);
                                // Displays the enum constant's name as is, such as DONE.
                                state.setText(recording.state().processingState.name());
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // Interrupted means that we should stop.
                }
            }
        };
        updater.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // updater is null when onCreate returned before starting it.
        if (updater != null) {
            updater.interrupt();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow enabled in onCreate, closes the screen.
        finish();
        return true;
    }
}
