package io.security.support;

/**
 * Turns a missing loader or a missing class into a null result instead of an exception.
 */
abstract class BaseClassFinder implements ClassFinder {

    @Override
    public Class findClass(String fqcn) {
        Class returnedClass = null;

        final ClassLoader classLoader = safeGetClassLoader();
        if (classLoader != null) {
            try {
                // Only ClassNotFoundException is caught; other loading errors still propagate.
                returnedClass = classLoader.loadClass(fqcn);
            } catch (ClassNotFoundException ignored) {
                // will return null
            }
        }

        return returnedClass;
    }

    /**
     * Use the ClassLoader to find the class.
     */
    protected abstract ClassLoader getClassLoader();


    /**
     * Some environments might not allow us to get the ClassLoader.
     * We treat it like it's not available in that case.
     *
     * @return the ClassLoader if available, otherwise null
     */
    protected final ClassLoader safeGetClassLoader() {
        ClassLoader classLoader = null;

        try {
            // Catches Throwable so that any failure to obtain the loader counts as no loader.
            classLoader = getClassLoader();
        } catch (Throwable ignored) {
            // will return null
        }

        return classLoader;
    }
}
