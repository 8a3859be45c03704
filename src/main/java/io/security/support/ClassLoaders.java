package io.security.support;

/**
 * Loads classes by name through the thread context, own and system class loaders, in that order,
 * taking the first that finds the class.
 */
public abstract class ClassLoaders {
    private static final ClassFinder[] FINDERS = {
            new ContextClassLoaderFinder(),
            new OwnClassLoaderFinder(),
            new SystemClassLoaderFinder()
    };

    public static boolean isAvailable(String fqcn) {
        try {
            loadClass(fqcn);
            return true;
        } catch (ProviderNotFoundException e) {
            return false;
        }
    }

    public static Class loadClass(String fqcn) throws ProviderNotFoundException {
        for (ClassFinder finder : FINDERS) {
            Class clazz = finder.findClass(fqcn);
            if (clazz != null) {
                return clazz;
            }
        }
        throw new ProviderNotFoundException("Unable to load class named [" + fqcn + "] from the thread context, "
                + "current, or system ClassLoaders.");
    }

    /**
     * Calls the public no-argument constructor; any failure comes back as a CryptoException.
     */
    public static Object newInstance(Class clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            throw new CryptoException("Unable to instantiate class [" + clazz.getName() + "]", e);
        }
    }
}
