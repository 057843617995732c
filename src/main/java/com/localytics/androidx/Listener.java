/*
 * Declares two callbacks, each given an Event: one when it is added and one when it is removed.
 */
package com.localytics.androidx;

interface Listener {
    void onAdded(Event event);

    void onRemoved(Event event);
}
