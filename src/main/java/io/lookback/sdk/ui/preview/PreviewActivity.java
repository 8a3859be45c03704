/*
 * Loads the recording named by the intent and plays its screen video full size, with the camera
 * video as a half-transparent inset. The seek bar, play button, position and duration views all
 * share one CompoundPlayer. onResume opens the videos and starts a refresh loop; onPause releases
 * them and stops the loop. Accepting or discarding stores the choice, queues the recording and
 * closes the screen.
 */
package io.lookback.sdk.ui.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.RecordingDbException;
import io.lookback.sdk.ui.MessageDialog;

import java.io.File;

/**
 * The library's own preview screen: plays the recording, then accept or discard sets its preview
 * state, queues it and closes the screen.
 */
public class PreviewActivity extends Activity {

    /** The same extra key the recorder and the recordings list give the recording id under. */
    private static final String EXTRA_RECORDING_ID = "io.lookback.awesome.ui.PreviewActivity.experienceId";

    /**
     * Stays null when the lookup fails or finds nothing. onPause and onResume check it, because
     * the players are then never built.
     */
    private Recording recording;
    private CompoundPlayer compoundPlayer;
    private VideoSeekBar seekBar;
    private PositionView position;

    /**
     * Created with the activity on the main thread, so refresh runs there, where the views may be
     * changed.
     */
    private final Handler handler = new Handler();
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            seekBar.updateUi();
            position.updateUi();
            // Reposts itself about every 16 ms, roughly 60 times a second, until onPause removes
            // it.
            handler.postDelayed(this, 16);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experience_preview);

        try {
            recording = GlobalState.globalState().recordingDb().getRecording(getIntent().getStringExtra(EXTRA_RECORDING_ID));
        } catch (RecordingDbException e) {
            MessageDialog.showErrorDialog(this, "Reading recording from db failed: " + e.getMessage(), true);
        }
        if (recording == null) {
            MessageDialog.showErrorDialog(this, "Recording not found.", true);
            // Returning here leaves compoundPlayer null and the views unwired.
            return;
        }
        // The screen video fills the view at full opacity; the camera video is drawn over it at
        // half opacity.
        compoundPlayer = new CompoundPlayer(createPlayer(FileType.SCREEN, 1.0f, R.id.fullscreenVideo),
                createPlayer(FileType.CAMERA, 0.5f, R.id.insetVideo));
        // A failure in either video shows one dialog with its message.
        compoundPlayer.setErrorListener(new ErrorListener() {
            @Override
            public void error(String message) {
                MessageDialog.showErrorDialog(PreviewActivity.this, message);
            }
        });
        seekBar = (VideoSeekBar) findViewById(R.id.videoSeekBar);
        seekBar.setPlayer(compoundPlayer);
        ((PlayButton) findViewById(R.id.playPause)).setPlayer(compoundPlayer);
        position = (PositionView) findViewById(R.id.videoPositionIndicator);
        position.setPlayer(compoundPlayer);
        ((DurationView) findViewById(R.id.videoDurationIndicator)).setPlayer(compoundPlayer);
        findViewById(R.id.hiddenFacesConfirmation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPreviewState(PreviewState.ACCEPTED);
            }
        });
    }

    private Player createPlayer(FileType fileType, float alpha, int videoViewId) {
        File file = recording.getFile(fileType);
        TextureVideoView videoView = (TextureVideoView) findViewById(videoViewId);
        // Without a file, the view is hidden and a DummyPlayer of duration 0 takes its place, so
        // the pair's length is the other video's.
        if (!file.exists()) {
            videoView.setVisibility(View.GONE);
            return new DummyPlayer();
        }
        videoView.setAlpha(alpha);
        TexturePlayer player = new TexturePlayer(videoView);
        // This only stores the path and the surface listener; the video is opened by resume, which
        // onResume calls.
        player.configureVideoView(file.getAbsolutePath(), videoView);
        return player;
    }

    /**
     * Shared by accept and discard: the recording keeps the user's choice, goes onto the
     * experience processor's queue, and the screen closes.
     */
    void setPreviewState(PreviewState state) {
        recording.setPreviewState(state);
        GlobalState.globalState().experienceProcessor().enqueue(recording);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.acceptRecording) {
            setPreviewState(PreviewState.ACCEPTED);
        } else if (id == R.id.discardRecording) {
            // Discard asks for confirmation first. Only the positive button sets DISCARDED; the
            // negative one just closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.discard_recording_confirmation)
                    .setPositiveButton(R.string.discard_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setPreviewState(PreviewState.DISCARDED);
                        }
                    })
                    .setNegativeButton(R.string.discard_negative, null)
                    .show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // True marks accept and discard as handled, even while the discard dialog is still open.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recording != null) {
            // Releases both MediaPlayers while keeping their positions, and stops the refresh so
            // it does not run while the screen is away.
            compoundPlayer.suspend();
            handler.removeCallbacks(refresh);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recording != null) {
            // Reopens the videos at their saved positions. On the first start, this is the call
            // that opens them.
            compoundPlayer.resume();
            handler.post(refresh);
        }
    }
}
