package io.lookback.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import io.lookback.AppTestRunner;
import io.lookback.sdk.R;
import io.lookback.sdk.ui.recording.AcceptPolicyActivity;
import io.lookback.sdk.ui.recording.RecordingActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import stubs.example.ExampleApp;

/** The app (its own screens) against the library embedded in another app (the library's screens). */
@RunWith(AppTestRunner.class)
public class AppAndLibraryModeTest {
    @Test
    public void appModeLeavesRecordingToTheAppAfterConsent() {
        Activity policy = acceptPolicy();
        assertEquals(View.GONE, policy.findViewById(R.id.appWantsToUse).getVisibility());
        assertNull(shadowOf(policy).getNextStartedActivity());
        assertTrue(policy.isFinishing());
    }

    @Test
    @Config(application = ExampleApp.class)
    public void libraryModeOpensRecordingAfterConsent() {
        Activity policy = acceptPolicy();
        assertEquals(View.VISIBLE, policy.findViewById(R.id.appWantsToUse).getVisibility());
        Intent next = shadowOf(policy).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(application = ExampleApp.class)
    public void libraryWithoutLoggerLogsToAndroidUntilDisabled() {
        Log.i("first line");
        Log.getLogger().disable();
        Log.e("second line");

        List<String> lines = ShadowLog.getLogsForTag("Lookback").stream().map(line -> line.msg).toList();
        assertTrue(lines.contains("first line"));
        assertFalse(lines.contains("second line"));
    }

    private static Activity acceptPolicy() {
        Activity policy = Robolectric.buildActivity(AcceptPolicyActivity.class).setup().get();
        policy.findViewById(R.id.lookback_continue).performClick();
        return policy;
    }
}
