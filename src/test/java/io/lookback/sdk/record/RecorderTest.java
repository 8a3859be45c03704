package io.lookback.sdk.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import org.robolectric.RuntimeEnvironment;
import io.lookback.AppTestRunner;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.camera.CameraInfoFactory;
import io.lookback.sdk.ui.StoredSettings;
import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import stubs.device.Device;
import stubs.device.DeviceShadows;

/** Recordings started and stopped through the Recorder, as the recording screens start them. */
@RunWith(AppTestRunner.class)
@Config(shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class})
public class RecorderTest {
    private Application app;
    private Recorder recorder;
    private StoredSettings settings;
    private String uploadUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.install(app);
        recorder = GlobalState.globalState().recorderComponent();
        settings = GlobalState.globalState().settings();
        // The start notification goes to an unused local port, so nothing leaves the machine.
        try (ServerSocket unused = new ServerSocket(0)) {
            uploadUrl = "http://127.0.0.1:" + unused.getLocalPort();
        }
    }

    private Recording record(boolean camera, boolean voice) throws Exception {
        settings.setRecordFace(camera);
        settings.setRecordVoice(voice);
        MediaProjection projection = app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, Device.screenCaptureData());
        RecordingParams params = new RecordingParams(settings.getScreenVideoParams(),
                settings.isRecordFaceOn() ? CameraInfoFactory.frontFacingCameraInfo(app) : null,
                settings.isRecordVoiceOn(), true, "team-token", "tester@example.com", uploadUrl, null, "");
        recorder.startRecording(projection, params);
        drainWorker();
        assertTrue(recorder.isRecording());
        Thread.sleep(300);
        recorder.stopRecording(app);
        drainWorker();
        assertFalse(recorder.isRecording());
        return GlobalState.globalState().getRecordingId();
    }

    /** Waits until the recording thread has run everything posted so far. */
    private void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        recorder.worker.runLater(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void assertReadyForPreview(Recording recording) {
        assertEquals(ProcessingState.EXPERIENCE_RECORDED, recording.getProcessingState());
        assertEquals(PreviewState.DRAFT, recording.getPreviewState());
        assertEquals("Tap to preview", recording.getStatus());
        assertFalse(recording.hasFatalError());
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(recording.getId(), preview.getStringExtra("io.lookback.awesome.ui.PreviewActivity.experienceId"));
    }

    private static void assertWritten(Recording recording, FileType type) {
        File file = recording.getFile(type);
        assertTrue(file + " written", file.length() > 0);
    }

    @Test
    public void screenOnlyRecordingWritesScreenInfoAndTrace() throws Exception {
        Recording recording = record(false, false);
        assertWritten(recording, FileType.SCREEN);
        assertWritten(recording, FileType.INFO);
        assertWritten(recording, FileType.SESSION_TRACE);
        assertFalse(recording.getFile(FileType.CAMERA).exists());
        assertReadyForPreview(recording);
    }

    @Test
    public void cameraAndVoiceRecordingAlsoWritesCamera() throws Exception {
        Recording recording = record(true, true);
        assertWritten(recording, FileType.SCREEN);
        assertWritten(recording, FileType.CAMERA);
        assertWritten(recording, FileType.INFO);
        assertWritten(recording, FileType.SESSION_TRACE);
        assertReadyForPreview(recording);
    }
}
