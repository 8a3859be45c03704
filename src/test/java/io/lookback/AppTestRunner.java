package io.lookback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric keeps one class loader for many tests, so the app's process-wide singletons would
 * outlive the Application they were built for. This runner clears them before Robolectric creates
 * the next test's Application, which then builds them anew as on a fresh process start.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        for (String name : new String[] {"io.lookback.sdk.app.GlobalState", "io.lookback.awesome.app.GlobalAppState"}) {
            Field instance = sandbox.getRobolectricClassLoader().loadClass(name).getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
