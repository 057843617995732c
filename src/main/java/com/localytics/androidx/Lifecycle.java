/*
 * Declares the two no-argument calls, start and stop, that an implementing type must provide.
 */
package com.localytics.androidx;

interface Lifecycle {
    void start();

    void stop();
}
