/*
 * Wraps a raw configuration map, such as dismiss mapped to left, and hands it out as JSON.
 */
package com.localytics.androidx;

import org.json.JSONObject;

import java.util.Map;

/**
 * What an in-app campaign's display is set to, such as where its dismiss button sits.
 */
final class DisplayConfiguration {
    private final Map<String, Object> configuration;

    DisplayConfiguration(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    JSONObject getConfiguration() {
        // A new JSONObject is built on every call, so callers never share one mutable result
        // object.
        return new JSONObject(configuration);
    }
}
