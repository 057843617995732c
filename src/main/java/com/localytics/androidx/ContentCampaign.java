/*
 * Intermediate base for in-app and inbox campaigns, adding nothing to Campaign's id and name.
 */
package com.localytics.androidx;

/**
 * A campaign whose content is shown inside the app: an in-app or an inbox campaign.
 */
abstract class ContentCampaign extends Campaign {
    ContentCampaign(long campaignId, String name) {
        super(campaignId, name);
    }
}
