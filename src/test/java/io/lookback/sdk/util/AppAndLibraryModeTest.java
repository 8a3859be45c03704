/*
 * Opens the consent screen in app mode and taps continue. The test expects the appWantsToUse view
 * hidden, no activity started and the screen finishing.
 */
package io.lookback.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import io.lookback.AppTestRunner;
import io.lookback.sdk.R;
import io.lookback.sdk.ui.recording.AcceptPolicyActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The app opens its own screens; the library embedded in another app opens its own (LibraryScreensTest). */
@RunWith(AppTestRunner.class)
public class AppAndLibraryModeTest {
    @Test
    public void appModeLeavesRecordingToTheAppAfterConsent() {
        Activity policy = Robolectric.buildActivity(AcceptPolicyActivity.class).setup().get();
        // performClick runs the click listener at once on this thread, so the checks below see
        // what it did.
        policy.findViewById(R.id.lookback_continue).performClick();
        assertEquals(View.GONE, policy.findViewById(R.id.appWantsToUse).getVisibility());
        // A null next started activity means consent led to no other screen; in app mode,
        // recording is left to the app.
        assertNull(shadowOf(policy).getNextStartedActivity());
        assertTrue(policy.isFinishing());
    }
}
