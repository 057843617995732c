/*
 * Holds the version string that the client_library dimension matches against. The class is never
 * instantiated.
 */
package com.localytics.androidx;

/**
 * Facts about this library, as the client_library dimension reports them.
 */
final class LibraryInfo {
    /**
     * The library's version, kept equal to the version in pom.xml.
     */
    static final String VERSION = "1.0.0";

    private LibraryInfo() {
    }
}
