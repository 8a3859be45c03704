/*
 * Finds classes through the system class loader.
 */
package io.security.support;

final class SystemClassLoaderFinder extends BaseClassFinder {
    @Override
    protected ClassLoader getClassLoader() {
        return ClassLoader.getSystemClassLoader();
    }
}
