/*
 * Message campaign for a region entry or exit. It adds no state, but its class makes log entries
 * tag it places.
 */
package com.localytics.androidx;

import java.util.List;

/**
 * A campaign shown when the device enters or leaves a region.
 */
class PlacesCampaign extends MessageCampaign {
    PlacesCampaign(long campaignId, String name, String title, String message, String attachmentUrl,
                   String notificationChannel, List<ActionButton> actionButtons) {
        super(campaignId, name, title, message, attachmentUrl, notificationChannel, actionButtons);
    }
}
