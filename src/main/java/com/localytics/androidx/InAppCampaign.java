/*
 * Content campaign with a display type string, which the ready-for-display entry reports as its
 * type.
 */
package com.localytics.androidx;

/**
 * A campaign shown over the app, of a display type such as "full_screen".
 */
class InAppCampaign extends ContentCampaign {
    private final String type;

    InAppCampaign(long campaignId, String name, String type) {
        super(campaignId, name);
        this.type = type;
    }

    String getType() {
        return type;
    }
}
