/*
 * Plays back a stored recording for review and records the user's verdict. The screen capture
 * plays full size and the camera capture at half opacity in an inset, both driven through one
 * compound player shared by the seek bar, play button and time labels. While the activity is
 * resumed, a background thread refreshes the seek bar and position label about sixty times a
 * second. Accepting, confirming a discard or tapping the hidden-faces button sets the recording's
 * preview state, queues it for processing and picks the next screen by whether the recording
 * belongs to a test.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import io.lookback.awesome.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.RecordingDb;
import io.lookback.sdk.experience.RecordingDbException;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.ui.preview.CompoundPlayer;
import io.lookback.sdk.ui.preview.DummyPlayer;
import io.lookback.sdk.ui.preview.DurationView;
import io.lookback.sdk.ui.preview.ErrorListener;
import io.lookback.sdk.ui.preview.PlayButton;
import io.lookback.sdk.ui.preview.Player;
import io.lookback.sdk.ui.preview.PositionView;
import io.lookback.sdk.ui.preview.TexturePlayer;
import io.lookback.sdk.ui.preview.TextureVideoView;
import io.lookback.sdk.ui.preview.VideoSeekBar;
import io.lookback.sdk.upload.RecordingProcessor;
import io.lookback.sdk.util.Android;

import java.io.File;

public class PreviewActivity extends Activity {

    /**
     * Key for the intent extra given to this activity to determine which recording to show.
     * Value type: id of a {@link io.lookback.sdk.experience.Recording}
     */
    private static final String EXTRA_RECORDING_ID = "io.lookback.awesome.ui.PreviewActivity.experienceId";

    /**
     * Set to `true` when this activity is opened from the recordings list; defaults to `false`.
     */
    private static final String COME_FROM_LIST_FLAG =
            "io.lookback.awesome.ui.PreviewActivity.redirect";

    /**
     * Null when the lookup failed or found nothing; the players and refresher are then never
     * created, and the lifecycle methods check this before touching them.
     */
    private Recording recording;

    private CompoundPlayer compoundPlayer;
    private RecordingProcessor recordingProcessor;

    private boolean hasBeenStartedFromRecordingsList;

    /**
     * A new thread is made on each onResume and stopped in onPause, because a finished Thread
     * cannot be started again.
     */
    private UiRefresher uiRefresher;

    /**
     * Package-visible so the refresher thread can reach them; set only when a recording was found.
     */
    VideoSeekBar seekBar;
    PositionView position;

    private static class UiRefresher extends Thread {

        final PreviewActivity activity;
        /**
         * Volatile so that stopRunning, called on the UI thread, is seen by the loop on this
         * thread; the loop ends after its current sleep.
         */
        private volatile boolean keepRunning = true;

        UiRefresher(PreviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Built once and posted on every tick; the view updates have to run on the UI thread.
            final Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    activity.seekBar.updateUi();
                    activity.position.updateUi();
                }
            };

            // Each tick sleeps 16 ms before posting, about 62 refreshes a second (1000 / 16 =
            // 62.5); an interrupt ends the thread at once.
            while (keepRunning) {
                try {
                    // sleep just a short while to let other threads and the UI thread work
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    // bail out
                    return;
                }
                // Trigger refresh for timeline position and information label
                activity.runOnUiThread(refresh);

            }
        }

        public void stopRunning() {
            keepRunning = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_experience_preview);

        recordingProcessor = GlobalState.globalState().experienceProcessor();

        // Set when opened from the recordings list rather than right after recording.
        hasBeenStartedFromRecordingsList = getIntent().getBooleanExtra(COME_FROM_LIST_FLAG, false);

        String experienceId = getIntent().getStringExtra(EXTRA_RECORDING_ID);
        RecordingDb db = GlobalState.globalState().recordingDb();
        try {
            // If this throws, recording stays null, so the not-found dialog below is shown as
            // well.
            recording = db.getRecording(experienceId);
        } catch (RecordingDbException e) {
            MessageDialog.showErrorDialog(this, "Reading recording from db failed: " + e.getMessage(), true);
        }
        if (recording == null) {
            MessageDialog.showErrorDialog(this, "Recording not found.", true);
        } else {
            // A missing file is not an error here: createPlayer hides that view and returns a
            // DummyPlayer, so the compound player gets two parts in either case.
            Player fullscreen = createPlayer(recording, FileType.SCREEN, 1.0f, R.id.fullscreenVideo);
            Player inset = createPlayer(recording, FileType.CAMERA, 0.5f, R.id.insetVideo);
            compoundPlayer = new CompoundPlayer(fullscreen, inset);
            compoundPlayer.setErrorListener(createPlaybackErrorListener());

            seekBar = (VideoSeekBar) findViewById(R.id.videoSeekBar);
            seekBar.setPlayer(compoundPlayer);

            PlayButton playButton = (PlayButton) findViewById(R.id.playPause);
            playButton.setPlayer(compoundPlayer);

            position = (PositionView) findViewById(R.id.videoPositionIndicator);
            position.setPlayer(compoundPlayer);

            DurationView duration = (DurationView) findViewById(R.id.videoDurationIndicator);
            duration.setPlayer(compoundPlayer);

            Button hiddenFacesConfirmation = (Button) findViewById(R.id.hiddenFacesConfirmation);
            hiddenFacesConfirmation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming the hidden-faces notice accepts the recording just as the accept
                    // menu item does.
                    setPreviewState(PreviewState.ACCEPTED);
                }
            });
        }
    }

    /**
     * Playback errors reported by the compound player are shown as dialogs over this activity.
     */
    private ErrorListener createPlaybackErrorListener() {
        return new ErrorListener() {
            @Override
            public void error(String message) {
                MessageDialog.showErrorDialog(PreviewActivity.this, message);
            }
        };
    }

    private Player createPlayer(Recording recording, FileType fileType, final float alpha, int videoViewId) {
        File file = recording.getFile(fileType);
        TextureVideoView videoView = (TextureVideoView) findViewById(videoViewId);
        final Player p;
        // Only an existing file gets the alpha and a TexturePlayer; otherwise the view is set to
        // GONE so it takes no layout space, and a DummyPlayer stands in for it.
        if (file.exists()) {
            videoView.setAlpha(alpha);
            TexturePlayer texturePlayer = new TexturePlayer(videoView);
            texturePlayer.configureVideoView(file.getAbsolutePath(), videoView);
            p = texturePlayer;
        } else {
            videoView.setVisibility(View.GONE);
            p = new DummyPlayer();
        }
        return p;
    }

    /**
     * The state is set on the recording before it is queued; ACCEPTED and DRAFT count as success,
     * DISCARDED does not.
     */
    final void setPreviewState(PreviewState state) {
        recording.setPreviewState(state);
        recordingProcessor.enqueue(recording);
        closeAndShowNextActivity(state == PreviewState.ACCEPTED || state == PreviewState.DRAFT);
    }

    private void closeAndShowNextActivity(boolean success) {
        // A recording without a test id comes from free testing. There, success opens the
        // recordings list in a new task, and a discard removes the task from recents only when the
        // activity was opened right after recording. For a test, success opens the thanks screen
        // and a discard opens the invitations list in a new task. Every path finishes this
        // activity.
        if (recording.getTestId() == null) {
            // free testing
            if (success) {
                Android.removeTaskFromRecents(this);
                startActivityAsNewTask(RecordingsActivity.class);
            } else {
                // Only after recording; when opened from the recordings list,
                // discarding just closes the activity.
                if (!hasBeenStartedFromRecordingsList) {
                    Android.removeTaskFromRecents(this);
                }
            }
        } else {
            if (success) {
                ThanksForTestingActivity.start(this, recording.getTestId());
            } else {
                Android.removeTaskFromRecents(this);
                startActivityAsNewTask(InvitationsActivity.class);
            }
        }
        finish();
    }

    /**
     * setFlags replaces any flags on the intent with FLAG_ACTIVITY_NEW_TASK alone.
     */
    private void startActivityAsNewTask(Class<? extends Activity> klass) {
        Intent i = new Intent(this, klass);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Accept applies at once; discard first asks for confirmation through
        // DeleteDialogFragment.
        if (id == R.id.acceptRecording) {
            setPreviewState(PreviewState.ACCEPTED);
        } else if (id == R.id.discardRecording) {
            DeleteDialogFragment.showDialog(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With no recording, the players and refresher were never created, so both are skipped.
        if (recording != null) {
            compoundPlayer.suspend();
            uiRefresher.stopRunning();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recording != null) {
            compoundPlayer.resume();
            // Paired with stopRunning in onPause, so at most one refresher runs while resumed.
            uiRefresher = new UiRefresher(this);
            uiRefresher.start();
        }
    }

    /**
     * Confirmation dialog for discarding. The positive button marks the recording DISCARDED, which
     * closes the activity through closeAndShowNextActivity, and the negative button only
     * dismisses; its host must be a PreviewActivity for the cast in the positive handler.
     */
    public static class DeleteDialogFragment extends DialogFragment {

        Activity caller;

        public static void showDialog(Activity from) {
            new DeleteDialogFragment().show(from.getFragmentManager(), "delete-dialog");
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            caller = activity;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setMessage(R.string.discard_recording_confirmation)
                    .setPositiveButton(R.string.discard_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((PreviewActivity)getActivity()).setPreviewState(PreviewState.DISCARDED);
                        }
                    })
                    .setNegativeButton(R.string.discard_negative, null); // null closes the dialog
            return builder.create();
        }
    }

}
