/*
 * Checks how InAppCondition resolves and compares attribute and dimension values, and what it logs
 * on failure. Each test builds conditions through small helpers that share one EvaluationContext
 * and Logger and always pass campaign id 42. Robolectric stands in for the device: package info,
 * permissions and locale are set per test, and log output is read back through ShadowLog by
 * priority. INFO records are live log entries and WARN records are diagnostics.
 */
package com.localytics.androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InAppConditionTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Mutable and shared with the context below. A test sets a slot here and the context sees it
     * without being rebuilt.
     */
    private final List<String> customDimensions = new ArrayList<>(Collections.nCopies(20, (String) null));
    /**
     * Geofences 7 and 8 are both active by default, so any geofence in list containing 7 or 8
     * matches.
     */
    private EvaluationContext context = new EvaluationContext(application, "token", false,
            Arrays.asList(new Geofence(7, "Office"), new Geofence(8, "Home")), customDimensions);
    /**
     * Built once from the initial context. Tests that reassign context still log through this
     * Logger.
     */
    private final Logger logger = Logger.getInstance(context);

    /**
     * Reads the context field at call time, so a reassignment earlier in a test applies to every
     * later call in it.
     */
    private boolean matches(String type, String key, String op, Map<String, String> attributes, String... values) {
        return new InAppCondition(type, key, op, Arrays.asList(values), logger).matches(attributes, context, 42);
    }

    /**
     * Always tests the single attribute level holding the given value. For example, attribute("5",
     * "gt", "4.5") compares 5 with 4.5.
     */
    private boolean attribute(String value, String op, String... values) {
        return matches("a", "level", op, Collections.singletonMap("level", value), values);
    }

    /**
     * The attribute map is null because dimension conditions read only the context.
     */
    private boolean dimension(String key, String op, String... values) {
        return matches("dim", key, op, null, values);
    }

    /**
     * Filters captured records by priority. Counts assume the log holds only the current test's
     * records.
     */
    private static List<String> logged(int priority) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InAppLog.TAG)) {
            if (item.type == priority) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /**
     * A plain key and a prefixed key both resolve. Matching conditions write no INFO entry, so
     * nothing reaches the live log.
     */
    @Test
    public void attributeConditionMatchesPlainAndPrefixedKeys() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("level", "5");
        attributes.put("shop:plan", "pro");
        InAppCondition plan = new InAppCondition("a", "plan", "eq", Collections.singletonList("pro"), logger);
        plan.setPrefix("shop");

        assertTrue(matches("a", "level", "eq", attributes, "5"));
        assertTrue(plan.matches(attributes, context, 42));
        assertTrue(logged(Log.INFO).isEmpty());
    }

    /**
     * Assertions include the following. eq is case-sensitive. neq fails when the value equals any
     * listed value. gt, gte, lt and lte compare numerically, so 5 gte 5.0 holds. btw includes both
     * bounds, so 5 is between 1 and 5 but 6 is not. An unknown operator such as like never
     * matches.
     */
    @Test
    public void attributeOperators() {
        assertFalse(attribute("Pro", "eq", "pro"));
        assertTrue(attribute("pro", "neq", "free"));
        assertFalse(attribute("pro", "neq", "free", "pro"));
        assertTrue(attribute("pro", "neq", "free", "team"));
        assertTrue(attribute("pro", "in", "free", "pro"));
        assertFalse(attribute("pro", "in", "free", "team"));
        assertTrue(attribute("5", "gt", "4.5"));
        assertFalse(attribute("5", "gt", "5"));
        assertTrue(attribute("5", "gte", "5.0"));
        assertTrue(attribute("5", "lt", "10"));
        assertFalse(attribute("5", "lte", "4"));
        assertTrue(attribute("5", "btw", "1", "5"));
        assertFalse(attribute("6", "btw", "1", "5"));
        assertFalse(attribute("5", "like", "5"));
    }

    /**
     * An absent key and a null map fail the same way. Each failure writes one INFO entry, and the
     * two entries are identical text. The mismatch names the operator as IN_LIST and lists the
     * expected values, with no actual field. Across both failures only one WARN is written.
     */
    @Test
    public void missingAttributeOrNullMapFailsAndLogsTheCondition() throws Exception {
        assertFalse(matches("a", "plan", "in", Collections.singletonMap("level", "5"), "pro", "team"));
        assertFalse(matches("a", "plan", "in", null, "pro", "team"));

        List<String> entries = logged(Log.INFO);
        assertEquals(2, entries.size());
        assertEquals(entries.get(0), entries.get(1));
        JSONObject entry = new JSONObject(entries.get(0));
        assertEquals("in-app", entry.getString("type"));
        JSONObject metadata = entry.getJSONObject("metadata");
        assertEquals(42, metadata.getInt("campaign_id"));
        JSONObject mismatch = metadata.getJSONObject("mismatch");
        assertEquals("attribute", mismatch.getString("type"));
        assertEquals("IN_LIST", mismatch.getString("op"));
        assertEquals("plan", mismatch.getString("attribute"));
        assertTrue(mismatch.getString("expected").matches(".*pro.*team.*"));
        assertFalse(mismatch.has("actual"));
        assertEquals(1, logged(Log.WARN).size());
    }

    /**
     * The fr-rCA qualifier sets the locale to French in Canada. The test also sets versionName to
     * 2.5.1 and grants fine location, which hasLocationPermission accepts, and then expects every
     * known dimension to resolve. For example, country eq ca and locale_language in en, FR both
     * match. The custom_19 slot holding Blue does not match blue, so custom dimension eq is
     * case-sensitive. No WARN is written for any of these dimensions.
     */
    @Test
    @Config(qualifiers = "fr-rCA")
    public void dimensionConditionResolvesEveryDimensionFromTheDevice() {
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .versionName = "2.5.1";
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        customDimensions.set(0, "gold");
        customDimensions.set(19, "Blue");

        // Compares against Calendar's numeric day field, evaluated at nearly the same moment as
        // getCalendar.
        assertTrue(dimension("day_of_week", "eq",
                String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))));
        assertTrue(dimension("country", "eq", "ca"));
        assertTrue(dimension("locale_language", "in", "en", "FR"));
        assertTrue(dimension("app_version", "eq", "2.5.1"));
        assertTrue(dimension("os_version", "gte", "15"));
        assertTrue(dimension("client_library", "eq", LibraryInfo.VERSION));
        assertTrue(dimension("push_enabled", "eq", "1"));
        assertTrue(dimension("location_permission_granted", "eq", "1"));
        assertTrue(dimension("platform", "eq", "android"));
        assertTrue(dimension("geofence", "in", "3", "8"));
        assertTrue(dimension("wallet_enabled", "eq", "1"));
        // The test expects this dimension to match whatever value is given.
        assertTrue(dimension("wallet_pass_installed", "eq", "anything"));
        assertTrue(dimension("custom_0_dimension", "eq", "gold"));
        assertFalse(dimension("custom_19_dimension", "eq", "blue"));
        assertTrue(logged(Log.WARN).isEmpty());
    }

    /**
     * Flag dimensions read as 0 when off. No location permission is granted here. Push reads 0
     * both when it is disabled and when the token is empty. An empty geofence list makes geofence
     * in 7 fail.
     */
    @Test
    public void flagDimensionsMatchZeroWhenOff() {
        assertTrue(dimension("location_permission_granted", "eq", "0"));
        context = new EvaluationContext(application, "token", true, Collections.<Geofence>emptyList(), customDimensions);
        assertTrue(dimension("push_enabled", "eq", "0"));
        context = new EvaluationContext(application, "", false, Collections.<Geofence>emptyList(), customDimensions);
        assertTrue(dimension("push_enabled", "eq", "0"));
        assertFalse(dimension("geofence", "in", "7"));
    }

    @Test
    public void versionsOrderByNumericPartsWithMissingPartsAsZero() {
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .versionName = "1.2.0";

        assertFalse(dimension("app_version", "eq", "1.2"));
        assertTrue(dimension("app_version", "gt", "1.1.9"));
        assertFalse(dimension("app_version", "gt", "1.2"));
        assertTrue(dimension("app_version", "gte", "1.2"));
        assertTrue(dimension("app_version", "lt", "1.2.0.1"));
        assertTrue(dimension("app_version", "lte", "1.2"));
        assertTrue(dimension("app_version", "lt", "1.10.0"));
        assertTrue(dimension("app_version", "btw", "1.0", ""));
        assertFalse(dimension("app_version", "btw", "1.0", "1.1.5"));
        assertFalse(dimension("app_version", "gte", "1.beta"));
        assertEquals(1, logged(Log.WARN).size());
    }

    /**
     * Both failures write an INFO entry and a WARN naming the cause. An unknown dimension name is
     * reported as invalid. An index whose slot is null is reported as not set.
     */
    @Test
    public void unknownKeyOrUnsetCustomSlotFailsWithWarning() {
        assertFalse(dimension("shoe_size", "eq", "42"));
        assertFalse(dimension("custom_3_dimension", "eq", "gold"));

        assertEquals(2, logged(Log.INFO).size());
        assertEquals(Arrays.asList("In-app dimension name shoe_size is invalid.",
                "In-app custom dimension value for custom_3_dimension has not been set."), logged(Log.WARN));
    }
}
