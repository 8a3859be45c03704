/*
 * Drives the preview activity under Robolectric against a stored recording whose screen file, and
 * optionally camera file, hold 64 zero bytes. It checks playback, seeking and restart at the end,
 * accept and discard with their confirmation, the layout without a camera file, and a scheduled
 * playback error. setUp installs the device stubs and stores a fresh recording before each test.
 * open() builds the activity with the recording id extra, and idle() follows each user action so
 * that clock-driven work and the refresher thread's posted updates reach the views.
 */
package io.lookback.awesome.ui;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import io.lookback.AppTestRunner;
import io.lookback.awesome.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.ui.preview.VideoSeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.device.Device;

/** The app's preview: play, seek, accept or discard a stored recording. */
@RunWith(AppTestRunner.class)
public class PreviewActivityTest {
    /**
     * Built fresh by setUp; a test may replace it before calling open(), as
     * noCameraFileShowsNoInset does.
     */
    private Recording recording;
    /**
     * Kept so that tearDown, and any later open() in the same test, can pause the activity built
     * last.
     */
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity activity;

    /** A finished recording whose upload can reach nothing but an unused port on 127.0.0.1. */
    public static Recording storedRecording(boolean withCamera) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. Closing the socket at once leaves
        // nothing listening there, so requests to it fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Both the global endpoint and the recording's own upload URL point at that port, so the
        // queued upload ends in the recoverable error that assertQueued waits for.
        GlobalState.globalState().settings().setEndpointUrl("http://127.0.0.1:" + port);
        Recording r = GlobalState.globalState().recordingDb().newRecording();
        r.setUploadApiUrl("http://127.0.0.1:" + port);
        // EXPERIENCE_RECORDED is the starting state; assertQueued later expects it to have moved
        // on to CHECKSUMS_CALCULATED.
        r.setProcessingState(ProcessingState.EXPERIENCE_RECORDED);
        // The screen file is always written, the camera file only when withCamera is true;
        // noCameraFileShowsNoInset relies on its absence.
        write(r.getFile(FileType.SCREEN));
        if (withCamera) write(r.getFile(FileType.CAMERA));
        return r;
    }

    private static void write(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Sixty-four zero bytes are enough for the file to exist with a non-zero length.
            out.write(new byte[64]);
        }
    }

    /** The queued upload ran the local steps and then failed to reach the unused port. */
    public static void assertQueued(Recording r) {
        // Polls rather than asserting at once, because the upload runs off the test thread; the
        // state check then pins the step at which it stopped.
        until(r::hasRecoverableError);
        assertEquals(ProcessingState.CHECKSUMS_CALCULATED, r.getProcessingState());
    }

    @Before
    public void setUp() throws Exception {
        // Runs before storedRecording, so the device stubs are in place before any recording or
        // settings are touched.
        Device.install(RuntimeEnvironment.getApplication());
        recording = storedRecording(true);
    }

    private void open() {
        // Pausing any earlier activity first stops its refresher thread, so reopening within one
        // test leaves only one running.
        tearDown();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("io.lookback.awesome.ui.PreviewActivity.experienceId", recording.getId());
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // posted startup work and lets the first refresher update land.
        controller = Robolectric.buildActivity(PreviewActivity.class, i).setup();
        activity = controller.get();
        idle(Duration.ZERO);
    }

    /** Stops the refresher thread and releases the players. */
    @After
    public void tearDown() {
        // The controller is null when setUp or a test failed before open(); pausing is enough to
        // stop the refresher and release the players.
        if (controller != null) controller.pause();
    }

    /** Advances the clock, then lets the refresher thread post its update. */
    private void idle(Duration d) {
        // idleFor moves Robolectric's clock on by d and runs tasks that fall due. For example,
        // idle(2500 ms) advances playback by 2.5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        try {
            // The refresher is a real thread, unaffected by the fake clock, so a real 60 ms sleep
            // gives it time to post before the second idle runs that post.
            Thread.sleep(60);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Label and seek bar show the position; screen redraws move the clock on a little. */
    private void assertAt(int ms) {
        // The label shows whole seconds: 2500 ms gives "0:02" and 10000 ms gives "0:10". The bar
        // is allowed to be off by less than 500 ms either way, so assertAt(7500) accepts progress
        // from 7001 to 7999.
        assertEquals(String.format("0:%02d", ms / 1000), text(R.id.videoPositionIndicator));
        assertTrue(Math.abs(((SeekBar) activity.findViewById(R.id.videoSeekBar)).getProgress() - ms) < 500);
    }

    private String nextActivity() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void playsSeeksAndRestartsAtTheEnd() {
        open();
        // Before play is pressed, the inset is half transparent and the duration label already
        // reads "0:10".
        assertEquals(0.5f, activity.findViewById(R.id.insetVideo).getAlpha(), 0);
        assertEquals("0:10", text(R.id.videoDurationIndicator));
        View play = activity.findViewById(R.id.playPause);
        play.performClick();
        // Advancing the clock 2500 ms after play should move the position to 2500.
        idle(Duration.ofMillis(2500));
        VideoSeekBar seekBar = activity.findViewById(R.id.videoSeekBar);
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(10000, seekBar.getMax());
        assertAt(2500);

        // Calls the listener directly, in the order a user's drag produces: start, change with
        // fromUser true, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 7500, true);
        drag.onStopTrackingTouch(seekBar);
        idle(Duration.ZERO);
        assertAt(7500);

        // Another 5000 ms would pass 12500, but playback stops at the 10000 ms end, so the
        // position stays at 10000.
        idle(Duration.ofMillis(5000));
        assertAt(10000);
        // Pressing play at the end restarts playback from zero.
        play.performClick();
        idle(Duration.ZERO);
        assertAt(0);
    }

    @Test
    public void acceptQueuesAndOpensTheNextScreen() {
        open();
        // The menu's accept item: TakingTestTest.
        activity.findViewById(R.id.hiddenFacesConfirmation).performClick();
        // Accepting marks the recording ACCEPTED, opens RecordingsActivity, finishes the preview
        // and queues the upload.
        assertEquals(PreviewState.ACCEPTED, recording.getPreviewState());
        assertEquals(RecordingsActivity.class.getName(), nextActivity());
        assertTrue(activity.isFinishing());
        assertQueued(recording);
    }

    @Test
    public void discardOnlyAfterConfirming() {
        open();
        shadowOf(activity).clickMenuItem(R.id.discardRecording);
        idle(Duration.ZERO);
        // The negative button cancels the discard: the recording stays DRAFT and the preview stays
        // open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(PreviewState.DRAFT, recording.getPreviewState());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.discardRecording);
        idle(Duration.ZERO);
        // The positive button confirms the discard: the recording becomes DISCARDED, the preview
        // finishes, and the recording is still queued like an accepted one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(PreviewState.DISCARDED, recording.getPreviewState());
        assertTrue(activity.isFinishing());
        assertQueued(recording);
    }

    @Test
    public void noCameraFileShowsNoInset() throws Exception {
        // Replaces setUp's recording with one that has no camera file; setUp's recording stays
        // stored but is never opened.
        recording = storedRecording(false);
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.insetVideo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreenVideo).getVisibility());
        assertEquals("0:10", text(R.id.videoDurationIndicator));
    }

    @Test
    public void playbackErrorShowsTheErrorDialog() {
        // Media info with a duration of Device.PLAYBACK_MS and no preparation delay, plus an
        // unknown error scheduled 1000 ms into playback.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Device.PLAYBACK_MS, 0);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Registered under the screen file's path before open(), so the screen player built during
        // setup picks up this info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getFile(FileType.SCREEN).getAbsolutePath()), info);
        open();
        activity.findViewById(R.id.playPause).performClick();
        // 1500 ms of playback passes the error scheduled at 1000 ms.
        idle(Duration.ofMillis(1500));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Playback failed"));
        // After the error, the play button is disabled.
        assertFalse(activity.findViewById(R.id.playPause).isEnabled());
    }
}
