/*
 * Stand-in for the device's main loop: Robolectric keeps the main Looper paused, and replies of
 * the HTTP client arrive on it. until() runs it, as a device would, until a condition holds.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public class MainLoop {

    /** Runs the main Looper until the condition holds; false when 5 s pass first. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
