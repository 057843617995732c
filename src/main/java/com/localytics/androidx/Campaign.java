/*
 * Base of every campaign kind, holding the numeric id and the name that log entries report. The
 * name may be null or empty.
 */
package com.localytics.androidx;

/**
 * A campaign received from the backend, known by its id and its name.
 */
abstract class Campaign {
    private final long campaignId;
    private final String name;

    Campaign(long campaignId, String name) {
        this.campaignId = campaignId;
        this.name = name;
    }

    long getCampaignId() {
        return campaignId;
    }

    String getName() {
        return name;
    }
}
