/*
 * Checks that a boot-completed broadcast starts BackgroundService, and that the service holds a
 * foreground notification only while the global recorder is recording. The first test lets the
 * broadcast reach the app's receiver, then runs the intent it started through the service's
 * create, start and destroy steps. The second starts the service itself, then starts and stops a
 * recording through the shared Recorder. It polls the service's shadow for each change, because
 * the recorder switches state some time after its call returns.
 */
package io.lookback.sdk.service;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import io.lookback.AppTestRunner;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.record.RecordingParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;
import stubs.device.Device;
import stubs.device.DeviceShadows;

/** The background service and the broadcasts the app answers (connectivity: RecordingProcessorTest). */
@RunWith(AppTestRunner.class)
public class BackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootCompletedStartsTheBackgroundService() {
        // Empties the started-service queue so the next read returns the service started by this
        // broadcast and not one left over from app start-up.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the broadcast reaches its receivers before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1).destroy();
    }

    @Test
    @Config(shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class})
    public void serviceIsInTheForegroundOnlyWhileRecording() {
        Device.install(app);
        // Makes the data directory report 1 << 20 = 1,048,576 blocks in each of its total, free
        // and available counts before the recording starts.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ServiceController<BackgroundService> controller =
                Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Recorder recorder = GlobalState.globalState().recorderComponent();

        recorder.startRecording(app.getSystemService(MediaProjectionManager.class)
                        .getMediaProjection(Activity.RESULT_OK, Device.screenCaptureData()),
                new RecordingParams(GlobalState.globalState().settings().getScreenVideoParams(), null, false, true,
                        "team-token", "tester@example.com", "http://127.0.0.1:9", null, ""));
        // The notification is set after startRecording returns, so this polls for it instead of
        // reading it at once.
        until(() -> service.getLastForegroundNotification() != null);
        Notification notification = service.getLastForegroundNotification();
        assertEquals("Recording now...", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(recorder.isRecording());

        recorder.stopRecording(app);
        // Leaving the foreground is asynchronous too; the service must both leave it and mark its
        // notification for removal.
        until(service::isForegroundStopped);
        assertTrue(service.getNotificationShouldRemoved());
        controller.destroy();
    }
}
