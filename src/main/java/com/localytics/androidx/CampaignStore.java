/*
 * Registry of on-device campaign ids that the whole process shares, filled and read by key. Both
 * methods lock on the class, so writes and reads never interleave.
 */
package com.localytics.androidx;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the ids of the campaigns last received on the device, under the key of their type, for
 * the SDK to read.
 */
final class CampaignStore {
    /**
     * Because this map is static, entries outlive any single caller and stay for later tests run
     * in the same process.
     */
    private static final Map<String, Object> campaignsOnDevice = new HashMap<>();

    private CampaignStore() {
    }

    /**
     * Each key given replaces the ids kept under it; other keys stay.
     */
    static synchronized void recordCampaignsOnDevice(Map<String, Object> campaigns) {
        campaignsOnDevice.putAll(campaigns);
    }

    static synchronized Object getCampaignsOnDevice(String key) {
        return campaignsOnDevice.get(key);
    }
}
