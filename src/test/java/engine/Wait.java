package engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on other threads, running what they post to the main looper. */
public class Wait {
    public static void until(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. Idling in each round lets posted work run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when time runs out before done holds.
        assertTrue(done.getAsBoolean());
    }
}
