/*
 * Checks that SettingsActivity stores its four toggles and its screen-video quality, and that it
 * refuses changes while a recording runs. open() builds a fresh activity each time, so a reopened
 * screen shows only what was stored. checked() reads the switches in the same order as ROWS, and
 * the tests compare those readings with the shared settings object from GlobalState. The locking
 * test starts a recording against a closed local port and opens the screen. It then checks the
 * notice dialog and the disabled controls, and finally stops the recording.
 */
package io.lookback.sdk.ui;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.media.projection.MediaProjectionManager;
import android.widget.Switch;
import android.widget.TextView;
import io.lookback.AppTestRunner;
import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.record.RecordingParams;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.device.Device;
import stubs.device.DeviceShadows;

@RunWith(AppTestRunner.class)
@Config(shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class})
public class SettingsActivityTest {
    // Clickable rows, in the same order as SWITCHES: index 0 face, 1 voice, 2 Wi-Fi only, 3 stop
    // when the screen turns off, which is also the order of the settings checks below.
    private static final int[] ROWS = {R.id.lookbackRecordFace, R.id.lookbackRecordVoice,
            R.id.lookbackUseWifiOnly, R.id.lookbackStopWhenScreenOf};
    // The switch inside each row of ROWS, at the same index.
    private static final int[] SWITCHES = {R.id.lookbackRecordFaceSwitch, R.id.lookbackRecordVoiceSwitch,
            R.id.lookbackUseWifiOnlySwitch, R.id.lookbackStopWhenScreenOfSwitch};

    private Application app;
    private StoredSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.install(app);
        // Read after the clicks to check what the screen stored.
        settings = GlobalState.globalState().settings();
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static boolean[] checked(Activity activity) {
        // One entry per switch, read in index order.
        boolean[] checked = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            checked[i] = ((Switch) activity.findViewById(SWITCHES[i])).isChecked();
        }
        return checked;
    }

    @Test
    public void togglesAndVideoQualityAreKept() {
        SettingsActivity activity = open();
        boolean[] before = checked(activity);
        // Clicks each row, not its switch, and expects that alone to toggle the row's setting.
        for (int row : ROWS) {
            activity.findViewById(row).performClick();
        }
        activity.findViewById(R.id.lookbackScreenvideoQuality).performClick();
        // Picks the third choice in the quality dialog, index 2, which the checks below expect to
        // be stored as "Low".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        // A new activity shows only stored state, so matching readings prove the changes were
        // kept.
        SettingsActivity reopened = open();
        boolean[] after = checked(reopened);
        for (int i = 0; i < before.length; i++) {
            // Each switch must have flipped; for example, a switch that was on before reads off
            // after.
            assertEquals(!before[i], after[i]);
        }
        assertEquals(!before[0], settings.isRecordFaceOn());
        assertEquals(!before[1], settings.isRecordVoiceOn());
        assertEquals(!before[2], settings.isUseWifiOnly());
        assertEquals(!before[3], settings.shouldStopRecordingWhenScreenOff());
        assertEquals("Low", settings.getScreenVideoQuality());
        String quality = ((TextView) reopened.findViewById(R.id.lookbackScreenvideoQualityValue)).getText().toString();
        // Only the prefix of the label is checked.
        assertTrue(quality, quality.startsWith("Low ("));
    }

    @Test
    public void controlsAreLockedWhileRecording() throws Exception {
        Recorder recorder = GlobalState.globalState().recorderComponent();
        // Port 0 lets the system choose a free port; the socket closes when the try block ends, so
        // the upload URL points at a port with no listener.
        try (ServerSocket unused = new ServerSocket(0)) {
            recorder.startRecording(app.getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(Activity.RESULT_OK, Device.screenCaptureData()),
                    new RecordingParams(settings.getScreenVideoParams(), null, false, false, "team-token", "",
                            "http://127.0.0.1:" + unused.getLocalPort(), null, ""));
        }
        until(recorder::isRecording);

        SettingsActivity activity = open();
        // Opening the screen during a recording shows a notice dialog straight away.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        for (int i = 0; i < ROWS.length; i++) {
            assertFalse(activity.findViewById(SWITCHES[i]).isEnabled());
            activity.findViewById(ROWS[i]).performClick();
        }
        activity.findViewById(R.id.lookbackScreenvideoQuality).performClick();
        assertFalse(activity.findViewById(R.id.lookbackScreenvideoQualityValue).isEnabled());
        // Still the same dialog: clicking the quality row while locked opened no new one.
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
        // A click that got through the lock would have flipped one of these stored flags and
        // broken the match.
        assertTrue(!settings.isRecordFaceOn() && settings.isRecordVoiceOn() && settings.isUseWifiOnly()
                && settings.shouldStopRecordingWhenScreenOff());
        notice.findViewById(R.id.lookback_gotit_button).performClick();
        assertFalse(notice.isShowing());

        // Stops the recording and waits for it to start its next activity, so the recorder is idle
        // before the next test.
        recorder.stopRecording(app);
        until(() -> shadowOf(app).getNextStartedActivity() != null);
    }
}
