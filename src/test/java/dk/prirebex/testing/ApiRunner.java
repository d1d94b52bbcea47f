package dk.prirebex.testing;

import dk.prirebex.standin.ApiStandIn;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Runs a Robolectric test against the API stand-in: starts it once per JVM and points the app's
 * {@code prirebex.api.url} at it before any app class loads; each test starts from the seed data.
 * The stand-in's package is shared with the sandbox, so a test reads the same instance the app talks to.
 */
public class ApiRunner extends RobolectricTestRunner {
    private static final ApiStandIn API = ApiStandIn.start();

    static {
        System.setProperty("prirebex.api.url", API.baseUrl());
    }

    public ApiRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("dk.prirebex.standin.").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Reset comes before Robolectric sets up the test, so the seed data is back before any app
        // code runs.
        API.reset();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
