/*
 * Drives the library's recording, policy, preview and recordings screens inside ExampleApp, with
 * the device stubs installed and plenty of free storage registered before each test. record() is
 * the shared path into a live recording. It opens RecordingActivity with a given intent, taps
 * record and answers the screen-capture prompt with RESULT_OK. It then checks the hand-off to
 * WeAreRecordingActivity and waits for the global recorder to run. Tests that record then stop
 * through the recorder and wait for the activity that stopping starts.
 */
package io.lookback.sdk.ui;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import io.lookback.AppTestRunner;
import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.ui.dashboard.RecordingsActivity;
import io.lookback.sdk.ui.preview.DurationView;
import io.lookback.sdk.ui.preview.PreviewActivity;
import io.lookback.sdk.ui.recording.AcceptPolicyActivity;
import io.lookback.sdk.ui.recording.RecordingActivity;
import io.lookback.sdk.ui.recording.WeAreRecordingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import stubs.device.Device;
import stubs.device.DeviceShadows;
import stubs.example.ExampleApp;

/**
 * The library's own screens in an app that embeds it; SettingsActivityTest covers the
 * settings screen itself. ExampleApp's endpoint uploads to 127.0.0.1 only.
 */
@RunWith(AppTestRunner.class)
@Config(application = ExampleApp.class, shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class})
public class LibraryScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.install(app);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    @Test
    public void recordsWithTheEndpointTokenAndStopOpensThePreview() {
        // The intent carries no token extra, so the token and upload URL checked here come from
        // ExampleApp's endpoint.
        Recording recording = record(new Intent(app, RecordingActivity.class));
        assertEquals("example-team-token", recording.getToken());
        assertEquals("http://127.0.0.1:8080", recording.getUploadApiUrl());

        // Clears earlier starts so the wait below sees only the activity that stopping opens.
        shadowOf(app).clearNextStartedActivities();
        // A fresh RecordingActivity built while the recorder runs; the same record button now ends
        // the recording.
        clickRecord(Robolectric.buildActivity(RecordingActivity.class).setup().get());
        // The preview is started once the stop completes, not during the click, hence the poll.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertFalse(GlobalState.globalState().recorderComponent().isRecording());
        assertFalse(recording.getFile(FileType.CAMERA).exists());

        Activity previewScreen = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        // Runs pending main-thread work so the preview screen has filled in its duration indicator
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:10", ((DurationView) previewScreen.findViewById(R.id.videoDurationIndicator)).getText().toString());
    }

    @Test
    public void policyContinueHandsItsTokenToTheRecording() {
        // TOKEN_PARAM is set on the policy screen's intent; continuing must forward it to
        // RecordingActivity, which is how the recording ends up with "invited-team" rather than
        // the endpoint's token.
        Intent withToken = new Intent(app, AcceptPolicyActivity.class).putExtra(RecordingActivity.TOKEN_PARAM, "invited-team");
        Activity policy = Robolectric.buildActivity(AcceptPolicyActivity.class, withToken).setup().get();
        assertEquals(View.VISIBLE, policy.findViewById(R.id.appWantsToUse).getVisibility());
        policy.findViewById(R.id.lookback_continue).performClick();
        assertTrue(GlobalState.globalState().settings().isUserAcceptedPrivacyPolicy());

        Intent next = shadowOf(policy).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), next.getComponent().getClassName());
        Recording recording = record(next);
        assertEquals("invited-team", recording.getToken());
        // Ends the recording and waits for the activity that stopping starts, so the recorder is
        // idle again when the test finishes.
        shadowOf(app).clearNextStartedActivities();
        GlobalState.globalState().recorderComponent().stopRecording(app);
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void moreOpensRecordingsWhoseMenuOpensSettings() {
        Activity recordingScreen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        recordingScreen.findViewById(R.id.lookback_moreButton).performClick();
        Intent recordings = shadowOf(recordingScreen).getNextStartedActivity();
        assertEquals(RecordingsActivity.class.getName(), recordings.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(RecordingsActivity.class, recordings).setup().get();
        // The settings item must be present in the list screen's options menu before it is
        // clicked.
        assertNotNull(shadowOf(list).getOptionsMenu().findItem(R.id.lookback_action_settings));
        shadowOf(list).clickMenuItem(R.id.lookback_action_settings);
        Intent settingsIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
    }

    /** Opens the recording screen, taps record and allows the capture prompt. */
    private Recording record(Intent intent) {
        RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class, intent).setup().get();
        clickRecord(screen);
        // The record tap asks for screen capture through an activity-for-result; receiveResult
        // returns RESULT_OK with the stub's capture data, as the system prompt would on consent.
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, Device.screenCaptureData());
        assertEquals(WeAreRecordingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After the hand-off, the recording screen finishes itself.
        assertTrue(screen.isFinishing());
        until(() -> GlobalState.globalState().recorderComponent().isRecording());
        // Takes the first stored recording as the one just started.
        return GlobalState.globalState().recordingDb().allRecordings().get(0);
    }

    private static void clickRecord(Activity screen) {
        // Used both to start a recording on an idle recorder and to stop one that is running.
        screen.findViewById(R.id.lookback_recordButton).performClick();
    }
}
