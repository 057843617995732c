/*
 * Message campaign delivered by push. Its class alone makes log entries tag it push rather than
 * places.
 */
package com.localytics.androidx;

import java.util.List;

/**
 * A campaign sent to the device by push.
 */
class PushCampaign extends MessageCampaign {
    PushCampaign(long campaignId, String name, String title, String message, String attachmentUrl,
                 String notificationChannel, List<ActionButton> actionButtons) {
        super(campaignId, name, title, message, attachmentUrl, notificationChannel, actionButtons);
    }
}
