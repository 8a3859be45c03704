/*
 * Finds classes through the calling thread's context class loader.
 */
package io.security.support;

final class ContextClassLoaderFinder extends BaseClassFinder {
    @Override
    protected ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
