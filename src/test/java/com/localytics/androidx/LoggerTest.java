/*
 * Drives Logger's entry methods and reads the resulting live log back from ShadowLog, parsing each
 * INFO record as JSON. Tests check each entry's type tag, text and metadata, in call order.
 * Campaign kind decides the tag: push, places, inbox, pti, in-app, or raw for null. One test also
 * checks that received campaign ids are recorded in CampaignStore. The last test checks the split
 * between WARN and ERROR diagnostics and gated live entries.
 */
package com.localytics.androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * An empty custom dimension list is enough because no condition is evaluated here.
     */
    private final EvaluationContext context = new EvaluationContext(RuntimeEnvironment.getApplication(), "token",
            false, Collections.<Geofence>emptyList(), Collections.<String>emptyList());
    private final Logger logger = Logger.getInstance(context);
    private final List<ActionButton> buttons = Arrays.asList(new ActionButton("Track"), new ActionButton("Later"));
    /**
     * Null message and set attachment let the displayed entry show that null values are left out.
     */
    private final PushCampaign push = new PushCampaign(9, "Sale", "Hello", null, "https://cdn/a.png", "orders", buttons);
    /**
     * A null name makes text fall back to the id, as in "with id 11".
     */
    private final PlacesCampaign places = new PlacesCampaign(11, null, "Near", "Come in", null, null, buttons);
    private final InboxCampaign inbox = new InboxCampaign(12, "News", false);
    /**
     * An empty name behaves like a null one in entry text, and pushToInbox true tags the entry
     * pti.
     */
    private final InboxCampaign pti = new InboxCampaign(13, "", true);
    private final InAppCampaign inApp = new InAppCampaign(14, "Spring", "full_screen");

    /**
     * Only INFO records are live entries. WARN and ERROR records are skipped, and would also not
     * parse as JSON.
     */
    private static List<JSONObject> entries() throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InAppLog.TAG)) {
            if (item.type == Log.INFO) {
                entries.add(new JSONObject(item.msg));
            }
        }
        return entries;
    }

    /**
     * Joins the type tags with spaces, so a whole sequence of entries is compared in one
     * assertion.
     */
    private static String types(List<JSONObject> entries) throws Exception {
        StringBuilder types = new StringBuilder();
        for (JSONObject entry : entries) {
            types.append(entry.getString("type")).append(' ');
        }
        return types.toString().trim();
    }

    @Test
    public void inAppEntriesReachTheLiveLog() throws Exception {
        // getInstance returns an equal Logger even when passed null, once an instance exists.
        assertEquals(logger, Logger.getInstance(null));
        logger.logSessionStartFired(true);
        logger.logSessionStartSuppressed();
        logger.logReadyForDisplay(inApp, new DisplayConfiguration(Collections.<String, Object>singletonMap("dismiss", "left")));
        logger.logSuppressedByListener(inApp);
        logger.logControlGroupFound("14");
        logger.logInAppTriggered("purchase", Collections.singletonMap("plan", "pro"), "event");
        logger.logInAppChosen(inApp, "purchase", null);
        logger.logInAppFrequencyCapped("purchase", Arrays.asList(1L, 2L));
        logger.logInAppFoundForEvent("purchase", Collections.singletonList(14L));
        // Arguments are campaign id, condition kind, operator name, key, expected values and
        // actual value, giving a mismatch with type dimension and actual fr.
        logger.logFailedCondition(14, InAppCondition.ConditionType.DIMENSION, "EQUAL", "country", Collections.singletonList("ca"), "fr");

        List<JSONObject> entries = entries();
        // Ten calls produce ten entries, all tagged in-app, so every call above writes exactly one
        // entry.
        assertEquals("in-app in-app in-app in-app in-app in-app in-app in-app in-app in-app", types(entries));
        assertEquals("manual", entries.get(0).getJSONObject("metadata").getString("source"));
        // The suppressed session start entry carries text only, with no metadata object.
        assertFalse(entries.get(1).has("metadata"));
        JSONObject ready = entries.get(2).getJSONObject("metadata");
        assertEquals(14, ready.getLong("campaign_id"));
        assertEquals("full_screen", ready.getString("type"));
        assertEquals("left", ready.getJSONObject("configuration").getString("dismiss"));
        assertEquals("In App campaign triggered for event 'purchase'", entries.get(5).getString("text"));
        assertEquals("pro", entries.get(5).getJSONObject("metadata").getJSONObject("attributes").getString("plan"));
        // A null attribute map leaves the attributes key out of the entry rather than writing it
        // empty.
        assertFalse(entries.get(6).getJSONObject("metadata").has("attributes"));
        // The count in the text is the size of the list, here two ids.
        assertEquals("2 In App Campaigns disqualified due to Frequency Capping", entries.get(7).getString("text"));
        JSONObject mismatch = entries.get(9).getJSONObject("metadata").getJSONObject("mismatch");
        assertEquals("dimension", mismatch.getString("type"));
        assertEquals("fr", mismatch.getString("actual"));
    }

    @Test
    public void messageInboxAndPlacesEntriesReachTheLiveLog() throws Exception {
        logger.logMessageReceived(push, "fcm");
        logger.logSuppressed(places, "quiet hours");
        logger.logControlGroup(push);
        logger.logOpened(places, "Track");
        logger.logAttachmentDownloadStarted(push);
        logger.logAttachmentDownloadSucceeded(push);
        logger.logAttachmentDownloadFailed(push, new Exception("timed out"));
        logger.logImpressionRecorded(inApp, Collections.singletonMap("ampAction", "click"), "app://sale");
        logger.logNavigated(inbox, "page2");
        logger.logInboxRetrieved("true", null);
        logger.logInboxMarkedRead(inbox, false);
        logger.logInboxDeleted(pti);
        logger.logInboxDetailViewed(inbox);
        logger.logPtiReceived();
        logger.logPtiSaved(13, "2027-01-01", "2026-12-01", "app://inbox");
        logger.logPtiDropped(13, "2020-01-01", null, "expired");
        logger.logPtiDeleted(new JSONArray(Collections.singletonList(13)));
        logger.logUninstallPushReceived();
        logger.logPlacesFound(Collections.singletonList(11L), new Region("Office"), Region.Trigger.ENTER);
        logger.logPlacesFrequencyCapped(new Region("Office"), Region.Trigger.EXIT, Collections.singletonList(11L));
        logger.logPlacesChosen(places);

        List<JSONObject> entries = entries();
        // The tag follows the campaign passed in, not the method. For example,
        // logImpressionRecorded with an in-app campaign is tagged in-app. PTI and uninstall calls
        // that take no campaign get fixed tags.
        assertEquals("push places push places push push push in-app inbox inbox inbox inbox inbox"
                + " pti pti pti pti push places places places", types(entries));
        assertEquals("Places campaign with id 11 suppressed; quiet hours", entries.get(1).getString("text"));
        assertEquals("timed out", entries.get(6).getJSONObject("metadata").getString("error"));
        assertEquals("click", entries.get(7).getJSONObject("metadata").getString("action"));
        // Passing false as the read flag produces "marked as unread".
        assertEquals("Inbox campaign 'News' marked as unread", entries.get(10).getString("text"));
        assertEquals("Push To Inbox campaigns deleted due to the user logging out", entries.get(16).getString("text"));
        // The event value comes from Region.Trigger's eventName.
        assertEquals("enter", entries.get(18).getJSONObject("metadata").getString("event"));
    }

    @Test
    public void campaignsAreTaggedNamedAndLabelledByKind() throws Exception {
        // The trailing null checks that an unknown campaign still produces an entry, tagged raw.
        for (Campaign campaign : Arrays.asList(push, places, inbox, pti, inApp, null)) {
            logger.logDeeplinkFired(campaign, null);
        }

        List<JSONObject> entries = entries();
        assertEquals("push places inbox pti in-app raw", types(entries));
        // Named campaigns appear quoted. Those with a null or empty name appear as "with id" plus
        // the id. A possessive s is appended directly, and a null deeplink target reads as main
        // activity.
        assertEquals("Push campaign 'Sale's deeplink to 'main activity' fired", entries.get(0).getString("text"));
        assertEquals("Places campaign with id 11s deeplink to 'main activity' fired", entries.get(1).getString("text"));
        assertEquals("Inbox campaign 'News's deeplink to 'main activity' fired", entries.get(2).getString("text"));
        assertEquals("Push To Inbox campaign with id 13s deeplink to 'main activity' fired", entries.get(3).getString("text"));
        assertEquals("In App campaign 'Spring's deeplink to 'main activity' fired", entries.get(4).getString("text"));
        assertEquals("Unknown campaign unknowns deeplink to 'main activity' fired", entries.get(5).getString("text"));
        // A null campaign yields an empty metadata object.
        assertEquals(0, entries.get(5).getJSONObject("metadata").length());
    }

    @Test
    public void displayedEntryListsActionsInOrderAndLeavesOutNullValues() throws Exception {
        logger.logDisplayed(push);

        JSONObject metadata = entries().get(0).getJSONObject("metadata");
        // The actions array keeps the button list's order.
        assertEquals("[\"Track\",\"Later\"]", metadata.getJSONArray("actions").toString());
        assertEquals("https://cdn/a.png", metadata.getString("attachment"));
        // The key is spelled notificaton_channel, exactly as the entry writes it.
        assertEquals("orders", metadata.getString("notificaton_channel"));
        assertFalse(metadata.has("message"));
    }

    @Test
    public void campaignsReceivedAreLoggedAndRecordedUnderTheirTypesKey() throws Exception {
        // The type string picks both the label and the store key: inbox gives Inbox and
        // inbox_campaigns_on_device, geo gives Places and places_campaigns_on_device.
        logger.logCampaignsReceived("inbox", Arrays.asList(12, 13));
        logger.logCampaignsReceived("geo", Collections.singletonList(11));

        List<JSONObject> entries = entries();
        assertTrue(entries.get(0).getString("text").startsWith("2 Inbox campaigns received from "));
        assertEquals("[12,13]", entries.get(0).getJSONObject("metadata").getJSONArray("campaignIds").toString());
        assertTrue(entries.get(1).getString("text").startsWith("1 Places campaigns received from "));
        // CampaignStore is static, so these values stay visible to any later test in the same
        // process.
        assertEquals(Arrays.asList(12, 13), CampaignStore.getCampaignsOnDevice("inbox_campaigns_on_device"));
        assertEquals(Collections.singletonList(11), CampaignStore.getCampaignsOnDevice("places_campaigns_on_device"));
    }

    @Test
    public void messagesReachTheDeviceLogAtTheirLevelAndLiveLogOnlyWhenEnabled() {
        logger.log(InAppLog.Level.WARN, "careful");
        logger.log(InAppLog.Level.ERROR, "broken", new IllegalStateException("cause"));
        // Live logging is off, so this call writes nothing and only the two diagnostics are
        // captured.
        new InAppLog(context, false).sendLog("{}");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(InAppLog.TAG);
        assertEquals(2, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        assertEquals("careful", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
        // The ERROR record holds the message followed by the stack trace, whose first line names
        // the exception and its message.
        assertTrue(items.get(1).msg.contains("IllegalStateException: cause"));
    }
}
