/*
 * Opens the preview screen for a stored recording and checks the duration it shows. It then picks
 * accept from the screen's menu. The test expects the recording to be marked accepted, the screen
 * to be finishing and the recording to be queued.
 */
package io.lookback.sdk.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import io.lookback.AppTestRunner;
import io.lookback.sdk.R;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.Recording;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The library's own preview screen. */
@RunWith(AppTestRunner.class)
public class PreviewActivityTest {
    @Test
    public void acceptQueuesAndFinishes() throws Exception {
        stubs.device.Device.install(RuntimeEnvironment.getApplication());
        Recording recording = io.lookback.awesome.ui.PreviewActivityTest.storedRecording(true);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("io.lookback.awesome.ui.PreviewActivity.experienceId", recording.getId());
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, i).setup().get();
        // Idling the main looper runs the work the activity posted during setup, so the duration
        // text is filled in before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:10", ((DurationView) activity.findViewById(R.id.videoDurationIndicator)).getText().toString());

        // The click goes through Robolectric's activity shadow, so it reaches the activity's menu
        // handling without a menu being shown.
        shadowOf(activity).clickMenuItem(R.id.acceptRecording);
        assertEquals(PreviewState.ACCEPTED, recording.getPreviewState());
        assertTrue(activity.isFinishing());
        io.lookback.awesome.ui.PreviewActivityTest.assertQueued(recording);
    }
}
