/*
 * A Region that also carries the numeric id geofence conditions match on. An active geofence with
 * id 8 satisfies geofence in 3, 8.
 */
package com.localytics.androidx;

/**
 * A region monitored by its id; the device is in it while it is active.
 */
class Geofence extends Region {
    private final long id;

    Geofence(long id, String name) {
        super(name);
        this.id = id;
    }

    long getId() {
        return id;
    }
}
