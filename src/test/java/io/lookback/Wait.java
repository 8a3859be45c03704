package io.lookback;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Waits for what the app's own threads (recorder, uploads, DDP client, services) bring about. */
public final class Wait {
    private Wait() {
    }

    /**
     * Runs the main looper until done holds, failing after 60 s: the first recording of a test
     * process loads much of the framework.
     */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
