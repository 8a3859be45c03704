/*
 * Finds classes through the loader that loaded ClassLoaders.
 */
package io.security.support;

final class OwnClassLoaderFinder extends BaseClassFinder {
    @Override
    protected ClassLoader getClassLoader() {
        return ClassLoaders.class.getClassLoader();
    }
}
