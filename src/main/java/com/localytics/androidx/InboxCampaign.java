/*
 * Inbox campaign whose pushToInbox flag marks it as having arrived by push. Log entries then tag
 * it pti instead of inbox.
 */
package com.localytics.androidx;

/**
 * A campaign kept in the app's inbox; a push-to-inbox campaign arrived there by push.
 */
class InboxCampaign extends ContentCampaign {
    private final boolean pushToInbox;

    InboxCampaign(long campaignId, String name, boolean pushToInbox) {
        super(campaignId, name);
        this.pushToInbox = pushToInbox;
    }

    boolean isPushToInbox() {
        return pushToInbox;
    }
}
