/*
 * Campaign delivered as a notification, holding the title, message, optional attachment URL,
 * channel and action buttons. Any of these values may be null, and the displayed log entry leaves
 * out null ones. The button list is kept as given, so its order is the order in which actions are
 * logged.
 */
package com.localytics.androidx;

import java.util.List;

/**
 * A campaign delivered as a notification: a push or a places campaign.
 */
abstract class MessageCampaign extends Campaign {
    private final String title;
    private final String message;
    /**
     * Null when the notification has no attachment. The attachment download entries concern this
     * campaign.
     */
    private final String attachmentUrl;
    private final String notificationChannel;
    /**
     * Stored by reference, so the caller must not reorder the list if logged action order matters.
     */
    private final List<ActionButton> actionButtons;

    MessageCampaign(long campaignId, String name, String title, String message, String attachmentUrl,
                    String notificationChannel, List<ActionButton> actionButtons) {
        super(campaignId, name);
        this.title = title;
        this.message = message;
        this.attachmentUrl = attachmentUrl;
        this.notificationChannel = notificationChannel;
        this.actionButtons = actionButtons;
    }

    String getTitle() {
        return title;
    }

    String getMessage() {
        return message;
    }

    String getAttachmentUrl() {
        return attachmentUrl;
    }

    String getNotificationChannel() {
        return notificationChannel;
    }

    List<ActionButton> getActionButtons() {
        return actionButtons;
    }
}
