package dk.prirebex.testing;

import android.os.Looper;

import dk.prirebex.standin.ApiStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** For tests run with {@link ApiRunner}: the stand-in, and waiting for the app's answers from it. */
public final class ApiHarness {
    private static final long STEP_MS = 20;
    private static final long LIMIT_MS = 10000;

    private ApiHarness() {
    }

    /** The stand-in the app talks to (what it recorded, tokens for seeded students). */
    public static ApiStandIn api() {
        return ApiStandIn.start();
    }

    /**
     * Runs the main looper (its clock going on with real time) until the condition holds; fails after 10 s.
     * Volley and the image loader deliver their answers on the main looper.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + LIMIT_MS;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            step();
        }
    }

    /** Runs the main looper for a while of real time, for answers that change nothing a test can poll. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
