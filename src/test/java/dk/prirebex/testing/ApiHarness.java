package dk.prirebex.testing;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import dk.prirebex.api.TokenHolder;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.standin.ApiStandIn;
import dk.prirebex.ui.utils.LocationUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** For tests run with {@link ApiRunner}: the stand-in, and waiting for the app's answers from it. */
public final class ApiHarness {
    /**
     * Each step moves the looper clock by this much and sleeps as long in real time, keeping the
     * two clocks together.
     */
    private static final long STEP_MS = 20;
    private static final long LIMIT_MS = 10000;

    private ApiHarness() {
    }

    /** The stand-in the app talks to (what it recorded, tokens for seeded students). */
    public static ApiStandIn api() {
        return ApiStandIn.start();
    }

    /** App singletons outlive a test in Robolectric; a new process starts without them. */
    public static void freshProcess() {
        // Clears the static field by reflection so the next getInstance builds a new LocationUtils
        // that reads the current location.
        ReflectionHelpers.setStaticField(LocationUtils.class, "mInstance", null);
        PrirebexApplication.CategoryUtils.clearSideMenuCategories();
        // commit writes synchronously, so the saved token is gone before the test's first step.
        TokenHolder.get().edit().clear().commit();
    }

    /** The device's last GPS fix, as LocationUtils reads it. */
    public static void placeUser(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Creates LocationUtils after the fix is planted, so its instance starts from this point.
        LocationUtils.getInstance(app);
    }

    /**
     * Runs the main looper (its clock going on with real time) until the condition holds; fails after 10 s.
     * Volley and the image loader deliver their answers on the main looper.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + LIMIT_MS;
        // An idle first runs everything already posted, so a condition that those tasks meet ends
        // the wait without a sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // The deadline is checked only between steps, so a condition is never cut off midway;
            // a wait can overrun by one step.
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
        // Advancing the looper clock runs delayed tasks that fall due, such as countdown ticks;
        // the real sleep gives background threads time to deliver answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of stopping, so the wait goes on and the caller
            // can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
