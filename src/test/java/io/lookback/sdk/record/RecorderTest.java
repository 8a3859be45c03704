/*
 * Drives the Recorder directly, with the same kind of RecordingParams the screens pass. It then
 * forces each stop that does not come from the stop button: the system ending capture, screen off
 * with the setting off and on, stopping before the camera opens or is configured, a microphone
 * read error, and storage running low. begin() gets a MediaProjection from a granted capture
 * result and starts recording with an unused upload port. drainWorker() posts a latch to the
 * recorder's worker and waits for it, then idles the main looper. Tests then check the recorder's
 * state, the recording's status and error flags, and the error overlays in the window manager.
 */
package io.lookback.sdk.record;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import io.lookback.AppTestRunner;
import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.camera.CameraInfo;
import io.lookback.sdk.record.camera.CameraInfoFactory;
import io.lookback.sdk.ui.StoredSettings;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import stubs.device.Device;
import stubs.device.DeviceShadows;

/**
 * What stops a recording besides the stop button, through the Recorder as the recording screens
 * drive it; RecordingActivityTest and LibraryScreensTest record and stop through those screens.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class, DeviceShadows.Recorder.class})
public class RecorderTest {
    // The extra key the preview activity reads the recording id from.
    private static final String PREVIEW_ID = "io.lookback.awesome.ui.PreviewActivity.experienceId";

    private Application app;
    private Recorder recorder;
    private StoredSettings settings;
    // Kept so that captureEndedBySystemStopsWithError can stop the projection itself.
    private MediaProjection projection;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.install(app);
        recorder = GlobalState.globalState().recorderComponent();
        settings = GlobalState.globalState().settings();
    }

    /** Starts a screen-only recording, as the recording screen does. */
    private Recording start() throws Exception {
        // No camera and no voice: screen only.
        begin(null, false);
        // Drains so that startup has finished before isRecording is checked.
        drainWorker();
        assertTrue(recorder.isRecording());
        return GlobalState.globalState().recordingDb().allRecordings().get(0);
    }

    /** Asks the recorder to start, as the recording screen does, without waiting for it. */
    private void begin(CameraInfo camera, boolean voice) throws Exception {
        // Asks for the projection with RESULT_OK and the device's capture data, as after the user
        // allows capture.
        projection = app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, Device.screenCaptureData());
        String uploadUrl;
        // The start notification goes to an unused local port, so nothing leaves the machine.
        try (ServerSocket unused = new ServerSocket(0)) {
            uploadUrl = "http://127.0.0.1:" + unused.getLocalPort();
        }
        // A null camera means screen only; voice decides whether the microphone is recorded.
        recorder.startRecording(projection, new RecordingParams(settings.getScreenVideoParams(), camera, voice, true,
                "team-token", "tester@example.com", uploadUrl, null, ""));
    }

    /** Waits until the recording thread has run everything posted to it so far. */
    private void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown task is posted after everything already queued, so the latch opens once
        // the worker has reached it.
        recorder.worker.runLater(done::countDown);
        // The first recording of a test process loads much of the framework, hence the margin.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Then runs the main-thread callbacks those worker tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertReadyForPreview(Recording recording) {
        assertEquals(ProcessingState.EXPERIENCE_RECORDED, recording.getProcessingState());
        assertEquals(PreviewState.DRAFT, recording.getPreviewState());
        assertEquals("Tap to preview", recording.getStatus());
    }

    /** The messages of the error overlays on screen. */
    private String overlays() {
        // Idles first so that overlays added by posted tasks are present.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            // Any window holding a lookback_message view counts; each message is appended on its
            // own line, and tests check with contains.
            TextView message = view.findViewById(R.id.lookback_message);
            if (message != null) {
                text.append(message.getText()).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void captureEndedBySystemStopsWithError() throws Exception {
        Recording recording = start();
        // Stopping the projection plays the system ending the capture.
        projection.stop();
        drainWorker();
        // The second drain also waits for any tasks posted while the first one ran.
        drainWorker();
        assertFalse(recorder.isRecording());
        assertTrue(recording.hasFatalError());
        assertEquals("Error: Screen capture has been stopped.", recording.getStatus());
        assertTrue(overlays().contains("Screen capture has been stopped."));
    }

    @Test
    public void screenOffStopsOnlyWhenSetAndOpensPreview() throws Exception {
        // With the setting off, a screen-off broadcast leaves the recording running.
        settings.setBoolean(StoredSettings.STOP_WHEN_SCREEN_OFF, false);
        start();
        // Broadcasts are delivered on the main looper, hence the idle before draining the worker.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        drainWorker();
        assertTrue(recorder.isRecording());

        settings.setBoolean(StoredSettings.STOP_WHEN_SCREEN_OFF, true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        drainWorker();
        assertFalse(recorder.isRecording());
        Recording recording = GlobalState.globalState().getRecording();
        assertReadyForPreview(recording);
        // The stop opens the preview for the current recording.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(recording.getId(), preview.getStringExtra(PREVIEW_ID));
        assertTrue(overlays().contains("Recording stopped because device screen has been locked."));
    }

    @Test
    public void cameraStoppedBeforeItOpensOrIsConfiguredIsClosedAndRecordsNothing() throws Exception {
        CameraInfo front = CameraInfoFactory.frontFacingCameraInfo(app);
        // Stopped before the camera calls back that it is open.
        begin(front, false);
        // Stops right after begin, before the worker has run the camera's opening steps, so no
        // camera file is written and the recording is still ready for preview.
        recorder.stopRecording(app);
        drainWorker();
        drainWorker();
        Recording first = GlobalState.globalState().recordingDb().allRecordings().get(0);
        assertFalse(first.getFile(FileType.CAMERA).exists());
        assertReadyForPreview(first);

        // Stopped once the camera is open, before its capture session is configured.
        begin(front, false);
        // Posting the stop to the worker queues it behind the start tasks already posted.
        recorder.worker.runLater(() -> recorder.stopRecording(app));
        drainWorker();
        drainWorker();
        assertFalse(recorder.isRecording());
        // The second recording is the second entry stored.
        assertReadyForPreview(GlobalState.globalState().recordingDb().allRecordings().get(1));
    }

    @Test
    public void microphoneErrorStopsRecordingWithError() throws Exception {
        // Every microphone read returns ERROR_DEAD_OBJECT.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        // Voice on, so the microphone is read and fails at once.
        begin(null, true);
        // Waits for exactly one stored recording carrying a fatal error.
        until(() -> GlobalState.globalState().recordingDb().allRecordings().size() == 1
                && GlobalState.globalState().recordingDb().allRecordings().get(0).hasFatalError());
        drainWorker();
        assertFalse(recorder.isRecording());
        assertEquals("Error: Error reading from AudioRecord.",
                GlobalState.globalState().recordingDb().allRecordings().get(0).getStatus());
    }

    @Test
    public void lowFreeSpaceStopsRecording() throws Exception {
        Recording recording = start();
        // 99 × 256 blocks of 4096 bytes make 99 MB free. The recorder notices this while
        // recording, stops, and leaves the recording ready for preview, not in error.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 99 * 256, 99 * 256); // 99 MB free
        until(() -> !recorder.isRecording());
        drainWorker();
        assertFalse(recorder.isRecording());
        assertReadyForPreview(recording);
        assertTrue(overlays().contains("Storage space is too low to continue recording."));
    }
}
