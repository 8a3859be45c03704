/*
 * Exercises the recording screen under Robolectric, with the surface encoder, camera and recorder
 * shadowed. It covers the checks before recording (free storage, a chosen team and its token), the
 * capture prompt, a full record, stop and preview round trip through the foreground notification,
 * the tip, the wake lock and the hint text. setUp installs the device stubs, points the endpoint
 * at an unused local port and chooses a team with a token, so recording is allowed unless a test
 * changes that. recordAndAllow answers the system capture prompt, and errorMessage reads the
 * latest alert dialog once the main looper has run.
 */
package io.lookback.awesome.ui;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import io.lookback.AppTestRunner;
import io.lookback.awesome.R;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.Team;
import io.lookback.awesome.data.UserCredentials;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.service.BackgroundService;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.ui.recording.WeAreRecordingActivity;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import stubs.device.Device;
import stubs.device.DeviceShadows;

/** The app's recording screen: the checks before a recording, and starting and stopping it. */
@RunWith(AppTestRunner.class)
@Config(shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class, DeviceShadows.Recorder.class})
public class RecordingActivityTest {
    private Application app;
    private LocalData localData;
    private StoredSettings settings;
    // The global recorder. Its state changes after the main looper returns, so tests wait on
    // isRecording with until.
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.install(app);
        settings = GlobalState.globalState().settings();
        // Uploads and start notifications go to an unused local port, so nothing leaves the machine.
        try (ServerSocket unused = new ServerSocket(0)) {
            settings.setEndpointUrl("http://127.0.0.1:" + unused.getLocalPort());
        }
        localData = GlobalAppState.globalAppState().localData();
        // A chosen team with a non-empty token is what lets recording start;
        // missingOrEmptyTeamTokenIsRefused undoes this.
        chooseTeam("team-token");
        recorder = GlobalState.globalState().recorderComponent();
    }

    private void chooseTeam(String token) {
        // Stores the team under the key "team" and selects that key; selecting any other key, such
        // as "none", leaves the chosen team unresolved.
        localData.addTeam("team", new Team("team", "Team", token));
        localData.setChosenTeam("team");
    }

    private RecordingActivity open() {
        // Builds a new activity each call with no extras. Recording state, settings and stored
        // data are global, so they carry over between instances.
        return Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    /** Presses record and answers the system's capture prompt with "allow". */
    private void recordAndAllow(RecordingActivity activity) {
        activity.findViewById(R.id.record_button).performClick();
        // Pressing record must have started the capture prompt for a result. filterEquals compares
        // action, data, type, component and categories, but not extras.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(prompt.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()));
        // Clears the started activities so that nextStarted afterwards sees only those started in
        // reaction to the result.
        shadowOf(app).clearNextStartedActivities();
        // Feeds RESULT_OK with the device's capture data back to the activity, as if the user
        // allowed capture.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Device.screenCaptureData());
        // Runs the work the result handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(Recording recording, FileType type) {
        try {
            // Reads the whole file as text in the platform charset.
            return new String(Files.readAllBytes(recording.getFile(type).toPath()));
        } catch (Exception e) {
            // A missing or unreadable file gives "", so polls that call this keep waiting instead
            // of failing.
            return "";
        }
    }

    private static String errorMessage() {
        // Idles first so that a dialog shown by a posted task exists before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started since the last read.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void recordsWithCameraAndTheNotificationLeadsBackToStopIntoPreview() {
        // Signing in matters later: the main screen leads only a signed-in user back to the
        // recording screen.
        localData.setCredentials(UserCredentials.emailCredentials("tester@example.com", "digest"));
        // The service is created and started so that it can post the ongoing foreground
        // notification read below.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        RecordingActivity activity = open();
        // Turns the camera on, so this recording also writes a camera file.
        activity.findViewById(R.id.camera).performClick();
        recordAndAllow(activity);
        // After capture is allowed, the screen finishes and opens WeAreRecordingActivity.
        assertTrue(activity.isFinishing());
        assertEquals(WeAreRecordingActivity.class.getName(), nextStarted());
        until(recorder::isRecording);
        Recording recording = GlobalState.globalState().recordingDb().allRecordings().get(0);
        // This line in the session trace shows that the camera's capture session got configured.
        until(() -> read(recording, FileType.SESSION_TRACE).contains("CameraRecorder onCaptureSessionConfigure()"));

        // The ongoing notification opens the main screen, which leads a signed-in user back here.
        until(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        // The notification's PendingIntent keeps the intent it will send; getSavedIntent reads it
        // without firing.
        Intent tapped = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Building the activity from that intent makes it start the next screen, read below.
        Robolectric.buildActivity(InitialActivity.class, tapped).setup();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), screen.getComponent().getClassName());
        RecordingActivity main = Robolectric.buildActivity(RecordingActivity.class, screen).setup().get();
        // The record button dismissed the tip for good.
        assertEquals(View.GONE, main.findViewById(R.id.tip_record).getVisibility());
        ImageButton button = main.findViewById(R.id.record_button);
        // While recording, the record button shows the stop drawable.
        assertEquals(io.lookback.sdk.R.drawable.lookback_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        // A one-slot array lets the polling lambda keep the intent it consumed.
        Intent[] preview = new Intent[1];
        until(() -> (preview[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PreviewActivity.class.getName(), preview[0].getComponent().getClassName());
        // The preview is opened for this recording's id.
        assertEquals(recording.getId(), preview[0].getStringExtra("io.lookback.awesome.ui.PreviewActivity.experienceId"));
        assertEquals("Tap to preview", recording.getStatus());
        assertTrue(recording.getFile(FileType.CAMERA).exists());
        // Only the microphone feeds samples into the screen file: nothing draws frames here.
        assertTrue(recording.getFile(FileType.SCREEN).length() > 0);
        String info = read(recording, FileType.INFO);
        // The INFO file has to name this recording's id as sessionGroupID and include a cameraSize
        // key; the file's text is the failure message.
        assertTrue(info, info.contains("\"sessionGroupID\":\"" + recording.getId() + "\"") && info.contains("\"cameraSize\""));

        // The "we are recording" notice comes only with the first recording.
        main.findViewById(R.id.camera).performClick();
        recordAndAllow(main);
        until(recorder::isRecording);
        // A second recording starts no WeAreRecordingActivity; the earlier start left no other
        // pending, because recordAndAllow cleared the list.
        assertNull(nextStarted());
        // Stops directly through the recorder, waits for the resulting activity start, then
        // destroys the service.
        recorder.stopRecording(app);
        until(() -> shadowOf(app).getNextStartedActivity() != null);
        service.destroy();
    }

    @Test
    public void tipTappedStaysDismissed() {
        RecordingActivity activity = open();
        View tip = activity.findViewById(R.id.tip_record);
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        // A new activity also hides the tip, so the dismissal is stored, not held only in the
        // view.
        assertEquals(View.GONE, open().findViewById(R.id.tip_record).getVisibility());
    }

    @Test
    public void lowStorageRefusesToAskForCapture() {
        // Robolectric's StatFs blocks are 4096 bytes, so 256 blocks make 1 MB and 299 × 256 free
        // blocks give 299 MB, one below the 300 MB minimum.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 299 * 256, 299 * 256); // 299 MB free
        RecordingActivity activity = open();
        activity.findViewById(R.id.record_button).performClick();
        assertEquals("Storage space running out. You need at least 300MB to start recording.", errorMessage());
        // The storage check comes before the prompt: no capture prompt was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void missingOrEmptyTeamTokenIsRefused() {
        // The key "none" names no stored team.
        localData.setChosenTeam("none");
        RecordingActivity activity = open();
        // The team check comes after the capture prompt has been answered, unlike the storage
        // check.
        recordAndAllow(activity);
        assertEquals(app.getString(R.string.lookback_you_need_to_choose_team_first), errorMessage());

        // Back closes the dialog for good: its fragment goes too, so no recreation brings it back.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(MessageDialog.DIALOG_TAG));

        // A chosen team with an empty token fails with its own message.
        chooseTeam("");
        recordAndAllow(activity);
        assertEquals(app.getString(R.string.lookback_chosen_team_is_missing_team_token), errorMessage());
        assertFalse(activity.isFinishing());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void screenStaysOnOnlyWhileShownAndLetsGoOfTheSettingsWhenDestroyed() {
        // The wake lock is acquired while the activity is resumed.
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.pause();
        assertFalse(wakeLock.isHeld());
        controller.resume();
        assertTrue(wakeLock.isHeld());

        TextView hint = controller.get().findViewById(R.id.hint_text);
        String shown = hint.getText().toString();
        // Destroying releases the lock.
        controller.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
        // A settings change after destroy leaves the hint as it was, so the activity no longer
        // follows the settings.
        settings.setRecordVoice(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, hint.getText().toString());
    }

    @Test
    public void hintFollowsCameraToggleAndVoice() {
        RecordingActivity activity = open();
        TextView hint = activity.findViewById(R.id.hint_text);
        View camera = activity.findViewById(R.id.camera);
        assertTrue(camera.isEnabled());
        // With voice on and the camera off, the hint reads "screen and voice".
        assertEquals(app.getString(R.string.lookback_record_screen_and_voice), hint.getText().toString());
        camera.performClick();
        // The camera toggle writes the face setting to the stored settings.
        assertTrue(settings.isRecordFaceOn());
        assertEquals(app.getString(R.string.lookback_record_screen_face_and_voice), hint.getText().toString());
        settings.setRecordVoice(false);
        // Idles because the hint updates from the settings change only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.lookback_record_screen_and_face_without_voice), hint.getText().toString());
        camera.performClick();
        // A second click turns the camera off again; with voice also off, only the screen is
        // recorded.
        assertEquals(app.getString(R.string.lookback_record_screen_only), hint.getText().toString());
    }
}
