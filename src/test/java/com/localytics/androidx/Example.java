/*
 * Runnable walkthrough: builds a device context with one active geofence and a gold custom slot,
 * and parses a JSON array of conditions with JsonParser. It then matches each condition against an
 * attribute map and the context under campaign id 42 and prints each result. Next it emits a few
 * Logger entries. Finally it prints everything written under the InAppLog tag, which Robolectric's
 * ShadowLog captures in place of the device log.
 */
package com.localytics.androidx;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's example, run with `mvn -q test -Dtest=Example` on a Robolectric application: it
 * reads in-app conditions from JSON, matches them against attributes and the device, and prints
 * the results and the live log.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Each object maps to InAppCondition's constructor arguments: type dim reads device dimensions
     * and type a reads attributes. Every value is a JSON string, so the cast to List<String> at
     * construction holds.
     */
    private static final String CONDITIONS = "["
            + "{\"type\": \"dim\", \"key\": \"platform\", \"op\": \"eq\", \"values\": [\"Android\"]},"
            + "{\"type\": \"dim\", \"key\": \"os_version\", \"op\": \"gte\", \"values\": [\"10\"]},"
            + "{\"type\": \"dim\", \"key\": \"geofence\", \"op\": \"in\", \"values\": [\"7\", \"8\"]},"
            + "{\"type\": \"dim\", \"key\": \"custom_0_dimension\", \"op\": \"eq\", \"values\": [\"gold\"]},"
            + "{\"type\": \"dim\", \"key\": \"push_enabled\", \"op\": \"eq\", \"values\": [\"1\"]},"
            + "{\"type\": \"a\", \"key\": \"level\", \"op\": \"btw\", \"values\": [\"3\", \"9\"]},"
            + "{\"type\": \"a\", \"key\": \"plan\", \"op\": \"in\", \"values\": [\"pro\", \"team\"]}"
            + "]";

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Twenty null slots are needed because custom dimensions are looked up by index. An unset
        // slot stays null.
        List<String> customDimensions = new ArrayList<>(Collections.nCopies(20, (String) null));
        customDimensions.set(0, "gold");
        // With pushDisabled false and a non-empty token, push_enabled evaluates to 1. Active
        // geofence 7 satisfies geofence in 7, 8.
        EvaluationContext context = new EvaluationContext(application, "device-push-token", false,
                Collections.singletonList(new Geofence(7, "Head office")), customDimensions);
        // The Logger is created once here and shared by every condition below, so their mismatch
        // entries all land in one log.
        Logger logger = Logger.getInstance(context);

        JsonParser parser = new JsonParser(new InputStreamReader(
                new ByteArrayInputStream(CONDITIONS.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        // nextToken must run before readValue, so that the parser sits on the array's opening
        // token.
        parser.nextToken();
        // The top-level array reads as a List whose elements are Maps of field name to value.
        List<Object> conditions = (List<Object>) parser.readValue();

        Map<String, String> attributes = new HashMap<>();
        attributes.put("level", "5");
        // Stored under the prefixed key. With prefix shop, condition plan looks up shop:plan and
        // finds free, which is in neither pro nor team.
        attributes.put("shop:plan", "free");
        for (Object entry : conditions) {
            Map<String, Object> fields = (Map<String, Object>) entry;
            InAppCondition condition = new InAppCondition((String) fields.get("type"), (String) fields.get("key"),
                    (String) fields.get("op"), (List<String>) fields.get("values"), logger);
            // The prefix is set after construction and before matches, since matching reads it.
            condition.setPrefix("shop");
            System.out.println(fields.get("key") + " " + fields.get("op") + " " + fields.get("values")
                    + " -> " + condition.matches(attributes, context, 42));
        }

        logger.logInAppTriggered("purchase", attributes, "event");
        logger.logInAppChosen(new InAppCampaign(42, "Spring Sale", "full_screen"), "purchase", attributes);
        // Null attachment and the empty name exercise how entries handle absent values. The two
        // buttons are logged in list order.
        logger.logDisplayed(new PushCampaign(9, "", "Hello", "Your order shipped", null, "orders",
                Arrays.asList(new ActionButton("Track"), new ActionButton("Later"))));

        System.out.println("Device log:");
        // Only records under the InAppLog tag are printed: WARN diagnostics and INFO live entries
        // alike.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InAppLog.TAG)) {
            System.out.println(item.msg);
        }
    }
}
