/*
 * Reads codes and platforms out of loosely typed JSON values, tolerating nulls.
 */
package com.evrania.sdk;

import org.json.JSONObject;

final class AppInstallJsonUtils {
    private AppInstallJsonUtils() {
    }

    /**
     * JSONObject.put with a null value removes the key, so this keeps the key present as JSON null
     * instead.
     */
    static Object jsonValue(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    static String nullIfBlank(String value) {
        return AppInstallTextUtils.nullIfBlank(value);
    }

    /**
     * Accepts a raw value or an object with a "code" field, so {"code":"03"} and "03" both give
     * "03".
     */
    static String readCode(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return AppInstallTextUtils.nullIfBlank(((JSONObject) value).optString("code", null));
        }
        return AppInstallTextUtils.nullIfBlank(String.valueOf(value));
    }

    /**
     * Matches either the enum name, ignoring case, or the exact code; a null or unmatched value
     * returns fallback.
     */
    static AppInstallPlatform readPlatform(Object value, AppInstallPlatform fallback) {
        String raw = readCode(value);
        for (AppInstallPlatform platform : AppInstallPlatform.values()) {
            if (platform.name().equalsIgnoreCase(raw) || platform.getCode().equals(raw)) {
                return platform;
            }
        }
        return fallback;
    }
}
