package io.security.support;

import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProviderRegistrar {
    private static final AtomicBoolean registered = new AtomicBoolean(false);

    /**
     * This flag is true if we are able to load the class "org.bouncycastle.jce.provider.BouncyCastleProvider"
     */
    public static final boolean available = ClassLoaders.isAvailable("org.bouncycastle.jce.provider.BouncyCastleProvider");

    static {
        // Loading this class triggers registration once per class loader.
        register();
    }

    /**
     * Registers the BouncyCastleProvider if it's not been registered yet in the security context.
     */
    public static void register() {
        // The flag is set only after success, so a ProviderNotFoundException leaves it false and
        // the next call retries.
        if (!registered.get()) {
            try {
                final Class clazz = ClassLoaders.loadClass("org.bouncycastle.jce.provider.BouncyCastleProvider");

                final Provider[] providers = Security.getProviders();

                boolean alreadyRegistered = false;
                // Matching by class means a provider already added elsewhere is not added a second
                // time.
                for (Provider provider : providers) {
                    if (clazz.isInstance(provider)) {
                        alreadyRegistered = true;
                        break;
                    }
                }

                if (!alreadyRegistered) {
                    Security.addProvider((Provider)ClassLoaders.newInstance(clazz));
                }

                registered.set(true);

            } catch (ProviderNotFoundException ignored) {
                // just means that BC is NOT available.
            }
        }
    }
}
