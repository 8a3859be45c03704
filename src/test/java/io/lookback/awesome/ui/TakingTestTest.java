/*
 * Walks the tester's path from an invitation served by StandInService. It covers the install
 * prompt for a missing app, the policy screen, the capture prompt and the recording started over
 * the tested app. It then covers the system overlay with its message, timer, minimise and stop,
 * accepting in preview through to the thanks screen, and a discard that returns to the invitations
 * list. invitation() fetches the link from the rule's server, parses it with InvitationHandler and
 * stores it with TestDb before opening InvitationActivity for TEST_ID. installed() makes
 * Robolectric's package manager resolve an intent, so the app treats a package as present.
 */
package io.lookback.awesome.ui;

import static io.lookback.Wait.until;
import static io.lookback.awesome.ui.StandInService.APP;
import static io.lookback.awesome.ui.StandInService.TEST_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import io.lookback.AppTestRunner;
import io.lookback.awesome.R;
import io.lookback.awesome.tester.InvitationHandler;
import io.lookback.awesome.tester.TestDb;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.ui.recording.AcceptPolicyActivity;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import stubs.device.Device;
import stubs.device.DeviceShadows;

/** Taking a test from its invitation screen: install, policy, capture, recording, overlay, preview. */
@RunWith(AppTestRunner.class)
@Config(shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class})
public class TakingTestTest {
    // The store URI and the web URL for the same package, checked as the data of the opened
    // intent.
    private static final String STORE = "market://details?id=" + APP, WEB = "https://play.google.com/store/apps/details?id=" + APP;

    // The rule runs before each test, so the server and settings are ready when invitation()
    // fetches the link.
    @Rule public final StandInService service = new StandInService();
    private final Application app = RuntimeEnvironment.getApplication();

    private InvitationActivity invitation() throws Throwable {
        Device.install(app);
        TestDb.addTest(app, InvitationHandler.handle(service.link()));
        Intent open = new Intent(app, InvitationActivity.class).putExtra(InvitationActivity.TEST_ID_PARAM, TEST_ID);
        return Robolectric.buildActivity(InvitationActivity.class, open).setup().get();
    }

    private void installed(Intent intent, String pkg) {
        // Only the resolve entry's package matters to these tests; the activity name is just a
        // value built from the package name.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = pkg;
        handler.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    private static void click(View view, int id) {
        (id == 0 ? view : view.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The system window (the remote test overlay) holding a view with this id. */
    private View overlay(int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            // Types from FIRST_SYSTEM_WINDOW upward are system windows, which separates the
            // overlay from the activities' own windows. The first match is returned, or null when
            // none holds the id.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW
                    && v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void missingAppOffersTheStoreOrElseTheWeb() throws Throwable {
        InvitationActivity invitation = invitation();
        // With checkActivities on, starting an intent that nothing resolves throws, so the store
        // URI fails while no store app is registered.
        shadowOf(app).checkActivities(true);
        // Only a browser handles the web URL at this point.
        installed(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), "com.example.browser");
        View screen = invitation.getWindow().getDecorView();
        click(screen, R.id.next);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("'Shop' is not installed. Do you want to install it using Google Play store app?", shadowOf(install).getMessage());
        // No store app on this phone: the store's web page opens instead.
        click(install.getButton(AlertDialog.BUTTON_POSITIVE), 0);
        assertEquals(WEB, shadowOf(invitation).getNextStartedActivity().getDataString());

        // Once a store app resolves the store URI, the same button opens it instead.
        installed(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), "com.android.vending");
        click(screen, R.id.next);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE), 0);
        assertEquals(STORE, shadowOf(invitation).getNextStartedActivity().getDataString());
    }

    @Test
    public void testIsRecordedOverItsAppAndAcceptedWithThanks() throws Throwable {
        // A launcher entry for APP makes the tested app count as installed, so "next" goes on to
        // the policy.
        installed(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(APP), APP);
        InvitationActivity invitation = invitation();
        click(invitation.getWindow().getDecorView(), R.id.next);

        Intent policy = shadowOf(invitation).getNextStartedActivityForResult().intent;
        AcceptPolicyActivity accept = Robolectric.buildActivity(AcceptPolicyActivity.class, policy).setup().get();
        click(accept.getWindow().getDecorView(), io.lookback.sdk.R.id.lookback_continue);
        assertTrue(accept.isFinishing());
        // Forwards the policy screen's result code, as the system would on return.
        shadowOf(invitation).receiveResult(policy, shadowOf(accept).getResultCode(), null);

        Intent prompt = shadowOf(invitation).getNextStartedActivityForResult().intent;
        // Only the component is compared, not the whole prompt intent.
        assertEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(), prompt.getComponent());
        shadowOf(invitation).receiveResult(prompt, Activity.RESULT_OK, Device.screenCaptureData());
        Recorder recorder = GlobalState.globalState().recorderComponent();
        // On a phone the recording is up before the overlay's one-second wait is over; here the
        // main looper waits for it.
        for (int i = 0; !recorder.isRecording(); i++) {
            // At most 500 waits of 20 ms, about ten seconds, before the test fails.
            assertTrue("recording did not start", i < 500);
            Thread.sleep(20);
        }
        assertTrue(invitation.isFinishing());
        // The invitation finishes and launches the tested app's package.
        assertEquals(APP, shadowOf(invitation).getNextStartedActivity().getComponent().getPackageName());
        Recording recording = GlobalState.globalState().recordingDb().allRecordings().get(0);
        assertEquals(TEST_ID, recording.getTestId());
        // The upload URL, token and user name come from the endpoint, teamToken and testerEmail in
        // test.json.
        assertEquals(service.base, recording.getUploadApiUrl());
        assertEquals(StandInService.TEAM_TOKEN, recording.getToken());
        assertTrue(Files.readString(recording.getFile(FileType.INFO).toPath()).contains("\"userName\":\"" + StandInService.TESTER + "\""));

        // The remote test overlay: message and timer; minimise, expand, stop.
        until(() -> overlay(R.id.msg) != null);
        View main = overlay(R.id.msg);
        assertEquals(StandInService.MESSAGE, text(main, R.id.msg));
        // The timer starts at 00:00 and reaches 00:01 after a second of real time.
        assertEquals("00:00", text(main, R.id.txt1));
        until(() -> text(main, R.id.txt1).equals("00:01"));
        // btn2 minimises: the window with the message goes away.
        click(main, R.id.btn2);
        assertNull(overlay(R.id.msg));
        // Clicking the remaining timer window expands it back, and btn1 in the expanded window
        // stops the recording.
        click(overlay(R.id.txt1), 0);
        click(overlay(R.id.msg), R.id.btn1);
        // Stopping ends the recording and removes the timer window.
        until(() -> !recorder.isRecording() && overlay(R.id.txt1) == null);

        Intent previewIntent = shadowOf(app).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
        // Accepting here opens ThanksForTestingActivity, whose inviter line uses the inviter name
        // from test.json.
        shadowOf(preview).clickMenuItem(R.id.acceptRecording);
        Intent thanksIntent = shadowOf(preview).getNextStartedActivity();
        ThanksForTestingActivity thanks = Robolectric.buildActivity(ThanksForTestingActivity.class, thanksIntent).setup().get();
        assertEquals("Ann says:", text(thanks.getWindow().getDecorView(), R.id.inviter_name));
        click(thanks.getWindow().getDecorView(), R.id.home_button);
        Intent home = shadowOf(thanks).getNextStartedActivity();
        assertEquals(RecordingsActivity.class.getName(), home.getComponent().getClassName());
        // The home screen clears the task, so the finished test's screens are not left beneath it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void discardingReturnsToInvitations() throws Throwable {
        // A recording created directly with only a test id and no files is enough to open the
        // preview.
        Recording recording = GlobalState.globalState().recordingDb().newRecording();
        recording.setTestId(TEST_ID);
        Intent open = new Intent(app, PreviewActivity.class).putExtra("io.lookback.awesome.ui.PreviewActivity.experienceId", recording.getId());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        // Calls onOptionsItemSelected with a fake menu item instead of clicking through a menu.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.discardRecording));
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE), 0);

        assertEquals(PreviewState.DISCARDED, recording.getPreviewState());
        assertEquals(InvitationsActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity is started by the discard.
        assertNull(shadowOf(preview).getNextStartedActivity());
    }
}
