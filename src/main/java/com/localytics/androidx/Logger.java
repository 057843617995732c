/*
 * Turns campaign events into JSON log entries and passes each one, serialized to a string, to the
 * inherited sendLog. Each log method builds an object with a "type" tag and a readable "text",
 * usually adding a "metadata" object, and sends it only after every put has succeeded. A
 * JSONException skips the send and is reported through the inherited log at ERROR level instead.
 * The helpers campaignTypeTag, campaignTypeName and campaignLabel give the tag, readable type and
 * label used by the campaign-based methods. getInstance creates one shared instance lazily, and
 * logCampaignsReceived also passes the received ids to CampaignStore.
 */
package com.localytics.androidx;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live logging of campaign events as JSON entries.
 */
class Logger extends InAppLog {

    /**
     * Assigned only inside getInstance, on the first call that finds it null. After that, every
     * call returns this same object.
     */
    private static Logger instance = null;

    /**
     * Package-visible, so callers in this package can build a separate Logger instead of using the
     * one shared through getInstance.
     */
    Logger(EvaluationContext context) {
        super(context, true);
    }

    /**
     * Type tag of a campaign as written to the "type" field of a log entry.
     */
    private String campaignTypeTag(Campaign campaign) {
        // The checks run in order and the first matching type wins. A campaign that matches none
        // of them gets "raw". So does null, because instanceof is false for null, which means
        // null-safe callers such as logDeeplinkFired tag a missing source as "raw".
        if (campaign instanceof InAppCampaign) {
            return "in-app";
        } else if (campaign instanceof InboxCampaign) {
            // An inbox campaign that came in as a push gets its own tag "pti", so the two kinds of
            // inbox entry can be told apart.
            return ((InboxCampaign) campaign).isPushToInbox() ? "pti" : "inbox";
        } else if (campaign instanceof PlacesCampaign) {
            return "places";
        } else if (campaign instanceof PushCampaign) {
            return "push";
        }

        return "raw";
    }

    /**
     * Returns the button names in the order getActionButtons gives them. An empty button list
     * gives an empty list. The loop needs a non-null list, or it throws a NullPointerException
     * before any log is built.
     */
    private List<String> actionNames(MessageCampaign campaign) {
        final List<ActionButton> buttons = campaign.getActionButtons();

        List<String> names = new ArrayList<>();
        for (ActionButton button : buttons) {
            names.add(button.getName());
        }

        return names;
    }

    /**
     * Quoted campaign name, or its id when the name is empty.
     */
    private String campaignLabel(Campaign campaign) {
        // Null gets the lowercase label "unknown". The deeplink methods add "s" right after the
        // label, so a missing source reads "unknowns deeplink".
        if (campaign == null) {
            return "unknown";
        }

        final String name = campaign.getName();
        // A null or empty name returns "with id " plus the id instead, because TextUtils.isEmpty
        // treats null as empty. For example, "Spring Sale" gives "'Spring Sale'".
        return TextUtils.isEmpty(name) ? "with id " + campaign.getCampaignId() : String.format("'%s'", name);
    }

    /**
     * Readable campaign type used in the text of a log entry.
     */
    private String campaignTypeName(Campaign campaign) {
        // Null and any unmatched type both give "Unknown". The explicit null check only makes that
        // case visible; the instanceof chain alone would reach the same final return.
        if (campaign == null) {
            return "Unknown";
        } else if (campaign instanceof InAppCampaign) {
            return "In App";
        } else if (campaign instanceof InboxCampaign) {
            return ((InboxCampaign) campaign).isPushToInbox() ? "Push To Inbox" : "Inbox";
        } else if (campaign instanceof PlacesCampaign) {
            return "Places";
        } else if (campaign instanceof PushCampaign) {
            return "Push";
        }

        return "Unknown";
    }

    /**
     * The context is used only when the instance is first created. Later calls ignore their
     * argument and return the existing Logger, even when they pass a different context.
     */
    static Logger getInstance(EvaluationContext context) {
        if (instance == null) {
            instance = new Logger(context);
        }

        return instance;
    }

    /**
     * Example: ("purchase", "event") gives "In App campaign triggered for event 'purchase'". Any
     * trigger type other than "event" or "trigger" ignores the event name. "live_preview" gives
     * "...triggered in live previewer", and every other value, including null, gives "...triggered
     * in test mode".
     */
    private String triggerDescription(String event, String triggerType) {
        if ("event".equals(triggerType) || "trigger".equals(triggerType)) {
            return String.format("In App campaign triggered for event '%s'", event);
        } else {
            String trigger = "live_preview".equals(triggerType) ? "live previewer" : "test mode";
            return String.format("In App campaign triggered in %s", trigger);
        }
    }

    /**
     * manual selects the "source" value: true records "manual" and false records "organic".
     */
    void logSessionStartFired(boolean manual) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", "Session Start In App campaigns fired");

            JSONObject metadata = new JSONObject();
            metadata.put("source", manual ? "manual" : "organic");
            log.put("metadata", metadata);

            // sendLog is reached only when every put above succeeded. A failure jumps to the
            // catch, so no partial entry is ever sent.
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * This entry has only "type" and "text", with no metadata object.
     */
    void logSessionStartSuppressed() {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", "Session Start In App campaigns suppressed");

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The metadata stores the campaign's id, its getType value and the display configuration's
     * getConfiguration value. So campaign and configuration must both be non-null.
     */
    void logReadyForDisplay(InAppCampaign campaign, DisplayConfiguration configuration) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", "In App Campaign Ready For Display");

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("type", campaign.getType());
            metadata.put("configuration", configuration.getConfiguration());
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The campaign must be non-null, because its id is read while the metadata is built.
     */
    void logSuppressedByListener(InAppCampaign campaign) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", "In App Campaign suppressed by Listener");

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Takes the campaign id as a String and stores it as given. Most other in-app methods read the
     * id from a campaign object instead.
     */
    void logControlGroupFound(String campaignId) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", "In App Campaign control group found");

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaignId);

            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Records why a campaign failed a condition. The "mismatch" object holds the condition kind,
     * the operator, the key, the expected values and the actual value.
     */
    void logFailedCondition(int campaignId, InAppCondition.ConditionType conditionType, String condition, String key, List<String> values, Object actual) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", "In App Campaign disqualified due to condition mismatch");

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaignId);

            JSONObject mismatch = new JSONObject();
            // Only ConditionType.ATTRIBUTE maps to "attribute". Every other value, null included,
            // is written as "dimension".
            mismatch.put("type", conditionType == InAppCondition.ConditionType.ATTRIBUTE ? "attribute" : "dimension");
            mismatch.put("op", condition);
            mismatch.put("attribute", key);
            mismatch.put("expected", values);
            // A null actual stays null. Android's JSONObject.put with a null value removes the
            // mapping, so the entry then has no "actual" key at all. A non-null value is stored as
            // its toString text, so an Integer 5 becomes "5".
            mismatch.put("actual", actual == null ? null : actual.toString());

            metadata.put("mismatch", mismatch);

            log.put("metadata", metadata);
            sendLog(log.toString());

        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logInAppChosen(InAppCampaign campaign, String event, Map<String, String> attributes) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", "In App campaign chosen for display");

            JSONObject metadata = new JSONObject();
            metadata.put("event", event);
            // A null map means no "attributes" key, for the same reason as a null put. A non-null
            // map is copied into a JSONObject, so later changes to the map do not change the
            // entry.
            metadata.put("attributes", attributes == null ? null : new JSONObject(attributes));
            metadata.put("campaign_id", campaign.getCampaignId());
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Example: an InAppCampaign named "Spring Sale", deeplink "home" and reason "blocked" give the
     * text "In App campaign 'Spring Sale's deeplink to 'home' suppressed; blocked". A null source
     * still logs, with tag "raw", type "Unknown" and label "unknown".
     */
    void logDeeplinkSuppressed(Campaign source, String deeplink, String reason) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(source));
            log.put("text", String.format("%s campaign %ss deeplink to '%s' suppressed; %s", campaignTypeName(source), campaignLabel(source), deeplink, reason));

            JSONObject metadata = new JSONObject();

            // The id is added only when there is a source, so a null source produces metadata
            // without "campaign_id" instead of a NullPointerException.
            if (source != null) {
                metadata.put("campaign_id", source.getCampaignId());
            }

            metadata.put("deeplink", deeplink);
            metadata.put("reason", reason);

            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logDeeplinkFired(Campaign source, String deeplink) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(source));
            // A null or empty deeplink is shown as "main activity" only in the text. The metadata
            // below still gets the raw value, and a null deeplink leaves out the "deeplink" key.
            String target = TextUtils.isEmpty(deeplink) ? "main activity" : deeplink;
            log.put("text", String.format("%s campaign %ss deeplink to '%s' fired", campaignTypeName(source), campaignLabel(source), target));

            JSONObject metadata = new JSONObject();

            if (source != null) {
                metadata.put("campaign_id", source.getCampaignId());
            }

            metadata.put("deeplink", deeplink);
            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * ids must be non-null, because its size becomes the count at the start of the text. For
     * example, three ids give "3 In App Campaigns disqualified due to Frequency Capping".
     */
    void logInAppFrequencyCapped(String event, List<Long> ids) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", String.format("%s In App Campaigns disqualified due to Frequency Capping", ids.size()));

            JSONObject metadata = new JSONObject();
            metadata.put("event", event);
            metadata.put("campaign_ids", ids);
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logCampaignsReceived(String type, List<Integer> ids) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", type);
            // "in-app" maps to "In App" and "inbox" maps to "Inbox". Any other type, null
            // included, is named "Places". Example: ("inbox", [4, 7]) gives text starting "2 Inbox
            // campaigns received".
            String name = "in-app".equals(type) ? "In App" : ("inbox".equals(type) ? "Inbox" : "Places");
            log.put("text", String.format("%s %s campaigns received from Localytics backend", ids.size(), name));

            JSONObject metadata = new JSONObject();
            // Here the ids are wrapped in a JSONArray before being stored under "campaignIds".
            metadata.put("campaignIds", new JSONArray(ids));
            metadata.put("type", type);

            log.put("metadata", metadata);
            sendLog(log.toString());

            // Pass the received ids on, keyed by campaign type.
            Map<String, Object> campaignsOnDevice = new HashMap<>();
            // The key follows the same three-way split as the name above: any type other than
            // "in-app" or "inbox" falls to the places key.
            if ("in-app".equals(type)) {
                campaignsOnDevice.put("inapp_campaigns_on_device", ids);
            } else if ("inbox".equals(type)) {
                campaignsOnDevice.put("inbox_campaigns_on_device", ids);
            } else {
                campaignsOnDevice.put("places_campaigns_on_device", ids);
            }
            // Runs after sendLog and inside the try. If building the entry threw a JSONException,
            // the ids are not recorded either.
            CampaignStore.recordCampaignsOnDevice(campaignsOnDevice);

        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * campaignIds, region and trigger must be non-null. The metadata stores the trigger's
     * eventName field.
     */
    void logPlacesFound(List<Long> campaignIds, Region region, Region.Trigger trigger) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "places");
            // Example: two ids and a region named "Downtown" give "2 Places campaigns found for
            // trigger region 'Downtown'".
            log.put("text", String.format("%s Places campaigns found for trigger region '%s'", campaignIds.size(), region.getName()));

            JSONObject metadata = new JSONObject();
            metadata.put("campaignIds", campaignIds);
            metadata.put("region", region.getName());
            metadata.put("event", trigger.eventName);

            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * region, trigger and ids must be non-null. The text count comes from ids.size(), and the
     * region name goes into both the text and the metadata.
     */
    void logPlacesFrequencyCapped(Region region, Region.Trigger trigger, List<Long> ids) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "places");
            log.put("text", String.format("%s Places Campaigns disqualified due to Frequency Capping", ids.size()));

            JSONObject metadata = new JSONObject();
            metadata.put("campaignIds", ids);
            metadata.put("region", region.getName());
            metadata.put("event", trigger);

            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logPlacesChosen(PlacesCampaign campaign) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "places");
            // The raw name is quoted in the text even when it is empty. This method does not fall
            // back to the id the way campaignLabel does.
            log.put("text", String.format("Places Campaigns '%s' chosen for display", campaign.getName()));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());

            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The trigger type both picks the text through triggerDescription and is stored unchanged
     * under "trigger_type". A null type therefore reads as test mode and leaves out the
     * "trigger_type" key.
     */
    final void logInAppTriggered(String event, Map<String, String> attributes, String type) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", triggerDescription(event, type));

            JSONObject metadata = new JSONObject();
            metadata.put("event", event);
            metadata.put("attributes", attributes == null ? null : new JSONObject(attributes));
            metadata.put("trigger_type", type);

            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logUninstallPushReceived() {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "push");
            log.put("text", "Uninstall Push Received");

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Both values are stored as the Strings passed in. A null value leaves out its key.
     */
    void logInboxRetrieved(String synchronous, String filter) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "inbox");
            log.put("text", "Inbox campaigns retrieved by App");

            JSONObject metadata = new JSONObject();
            metadata.put("synchronous", synchronous);
            metadata.put("filter", filter);
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }


    void logInboxMarkedRead(InboxCampaign campaign, boolean read) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "inbox");
            // Example: a campaign named "Welcome" with read true gives "Inbox campaign 'Welcome'
            // marked as read". With read false, the "un" prefix makes it "marked as unread".
            log.put("text", String.format("Inbox campaign '%s' marked as %sread", campaign.getName(), read ? "" : "un"));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("pti", campaign.isPushToInbox());
            metadata.put("read", read);
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The campaign must be non-null. Its name goes into the text, and its id and push-to-inbox
     * flag go into the metadata.
     */
    void logInboxDeleted(InboxCampaign campaign) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "inbox");
            log.put("text", String.format("Inbox campaign '%s' deleted", campaign.getName()));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("pti", campaign.isPushToInbox());
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Has the same metadata shape as logInboxDeleted; only the text differs.
     */
    void logInboxDetailViewed(InboxCampaign campaign) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "inbox");
            log.put("text", String.format("Inbox detail view displayed for campaign '%s'", campaign.getName()));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("pti", campaign.isPushToInbox());
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The event is written both into the text and under "event". Example: five ids for event
     * "open" give "5 In App campaigns found for trigger event 'open'".
     */
    void logInAppFoundForEvent(String event, List<Long> ids) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "in-app");
            log.put("text", String.format("%s In App campaigns found for trigger event '%s'", ids.size(), event));

            JSONObject metadata = new JSONObject();
            metadata.put("event", event);
            metadata.put("campaign_ids", ids);

            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The reason is added to the text after "; " and is also stored under "reason". A null
     * expiration, deeplink or reason leaves out its key.
     */
    void logPtiDropped(long campaignId, String expiration, String deeplink, String reason) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "pti");
            log.put("text", "Push To Inbox message dropped; " + reason);

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaignId);
            metadata.put("expiration", expiration);
            metadata.put("deeplink", deeplink);
            metadata.put("reason", reason);
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logPtiDeleted(JSONArray ids) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "pti");
            // A null ids gives just "Push To Inbox campaigns deleted" and no "campaign_id" key. A
            // non-null array adds " due to the user logging out" and is stored under
            // "campaign_id".
            log.put("text", String.format("Push To Inbox campaigns deleted%s", ids == null ? "" : " due to the user logging out"));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", ids);
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The metadata stores the id, expiration, start time and deeplink as passed in. A null String
     * leaves out its key.
     */
    void logPtiSaved(long campaignId, String expiration, String startTime, String deeplink) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "pti");
            log.put("text", "Push To Inbox message saved in DB");

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaignId);
            metadata.put("expiration", expiration);
            metadata.put("startTime", startTime);
            metadata.put("deeplink", deeplink);
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Like logUninstallPushReceived, this entry has no metadata object.
     */
    void logPtiReceived() {
        try {
            JSONObject log = new JSONObject();
            log.put("type", "pti");
            log.put("text", "Push To Inbox Message Received");

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The deeplink is the navigation target: it is quoted in the text and stored under
     * "deeplink". source may be null, as in logDeeplinkFired.
     */
    void logNavigated(ContentCampaign source, String deeplink) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(source));
            // Unlike logDeeplinkFired, this method does not replace an empty deeplink in the text.
            // A null deeplink is quoted as 'null' by String.format.
            log.put("text", String.format("%s campaign navigated to '%s' within the campaign", campaignTypeName(source), deeplink));

            JSONObject metadata = new JSONObject();

            if (source != null) {
                metadata.put("campaign_id", source.getCampaignId());
            }

            metadata.put("deeplink", deeplink);
            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The campaign must be non-null, because getCampaignId is called on it below. So "raw" and
     * "Unknown" appear here only for a subclass that none of the helper checks match.
     */
    void logMessageReceived(MessageCampaign campaign, String source) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            log.put("text", String.format("%s Message Received", campaignTypeName(campaign)));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("source", source);

            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logSuppressed(MessageCampaign campaign, String reason) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            // Example: a PushCampaign named "Promo" with reason "muted" gives "Push campaign
            // 'Promo' suppressed; muted". A campaign with an empty name is shown as "with id "
            // plus its id.
            log.put("text", String.format("%s campaign %s suppressed; %s", campaignTypeName(campaign), campaignLabel(campaign), reason));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("reason", reason);
            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logControlGroup(MessageCampaign campaign) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            // Example: an in-app campaign with no name and id 12 gives "In App campaign with id 12
            // is a control group; Nothing to display".
            log.put("text", String.format("%s campaign %s is a control group; Nothing to display", campaignTypeName(campaign), campaignLabel(campaign)));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            log.put("metadata", metadata);
            sendLog(log.toString());

        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logDisplayed(MessageCampaign campaign) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            log.put("text", String.format("%s campaign %s displayed", campaignTypeName(campaign), campaignLabel(campaign)));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            // The button names are wrapped in a JSONArray, in button order. A campaign with no
            // buttons gives an empty array instead of a missing key.
            metadata.put("actions", new JSONArray(actionNames(campaign)));
            metadata.put("attachment", campaign.getAttachmentUrl());
            metadata.put("title", campaign.getTitle());
            metadata.put("message", campaign.getMessage());
            metadata.put("notificaton_channel", campaign.getNotificationChannel());
            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * A null actionId leaves out the "action" key. The campaign itself must be non-null.
     */
    void logOpened(MessageCampaign campaign, String actionId) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            log.put("text", String.format("%s campaign %s opened", campaignTypeName(campaign), campaignLabel(campaign)));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("action", actionId);
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Has the same metadata shape as the started and failed variants: the campaign id plus the
     * attachment URL.
     */
    void logAttachmentDownloadSucceeded(MessageCampaign campaign) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            log.put("text", String.format("Rich %s Attachment download succeeded", campaignTypeName(campaign)));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("attachment", campaign.getAttachmentUrl());
            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logAttachmentDownloadStarted(MessageCampaign campaign) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            log.put("text", String.format("Rich %s Attachment download started", campaignTypeName(campaign)));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("attachment", campaign.getAttachmentUrl());
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The parameter already uses the name e, and Java forbids a catch variable with the same name,
     * so the catch below uses e2.
     */
    void logAttachmentDownloadFailed(MessageCampaign campaign, Exception e) {
        try {

            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            log.put("text", String.format("Rich %s Attachment download failed", campaignTypeName(campaign)));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());
            metadata.put("attachment", campaign.getAttachmentUrl());
            // e must be non-null. If its message is null, the "error" key is left out.
            metadata.put("error", e.getMessage());
            log.put("metadata", metadata);

            sendLog(log.toString());
        } catch (JSONException e2) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e2);
        }
    }

    void logImpressionRecorded(ContentCampaign campaign, Map<String, String> attributes, String deeplink) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", campaignTypeTag(campaign));
            log.put("text", String.format("%s campaign impression recorded", campaignTypeName(campaign)));

            JSONObject metadata = new JSONObject();
            metadata.put("campaign_id", campaign.getCampaignId());

            // The key read from the attributes depends on the campaign class: an InAppCampaign
            // uses "ampAction" and any other campaign uses "Action". attributes must be non-null.
            // If the key is absent, get returns null and "action" is left out.
            String action = campaign instanceof InAppCampaign ? "ampAction" : "Action";
            metadata.put("action", attributes.get(action));
            // The deeplink argument is stored under "source", not under "deeplink" as in the
            // navigation methods.
            metadata.put("source", deeplink);

            log.put("metadata", metadata);
            sendLog(log.toString());
        } catch (JSONException e) {
            log(Level.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }
}
