/*
 * A named area plus the enter and exit triggers that fire places campaigns. Geofence extends it
 * with an id.
 */
package com.localytics.androidx;

/**
 * A named area whose entry or exit triggers places campaigns.
 */
class Region {
    /**
     * The ways a region triggers a places campaign, each with the name of its event.
     */
    enum Trigger {
        ENTER("enter"), EXIT("exit");

        /**
         * The lower-case event name that places entries report, for example ENTER logs enter.
         */
        final String eventName;

        Trigger(String eventName) {
            this.eventName = eventName;
        }
    }

    private final String name;

    Region(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
