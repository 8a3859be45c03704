package io.security.support;

/**
 * One strategy for locating a class by name; null means not found.
 */
interface ClassFinder {
    /**
     * @param fqcn fully qualified classname of the java class to find
     * @return instance of {@link Class} for the given fqcn if available, otherwise null
     */
    Class findClass(String fqcn);
}
