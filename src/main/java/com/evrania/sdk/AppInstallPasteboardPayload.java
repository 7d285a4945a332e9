/*
 * Parses an attribution payload copied to the clipboard, written as appinstall|v1|key=value|...,
 * into app key, session id, token, timestamp and nonce. parse is the only way to create an
 * instance and returns null for anything that does not match, so callers treat null as no payload.
 */
package com.evrania.sdk;

import java.util.HashMap;
import java.util.Map;

final class AppInstallPasteboardPayload {
    private static final String PREFIX = "appinstall|v1|";

    private final String appKey;
    private final String attributionToken;
    private final String nonce;
    /**
     * The whole trimmed input, prefix included.
     */
    private final String rawValue;
    private final String sessionId;
    private final Long timestamp;

    private AppInstallPasteboardPayload(
            String appKey,
            String sessionId,
            String attributionToken,
            Long timestamp,
            String nonce,
            String rawValue
    ) {
        this.appKey = appKey;
        this.sessionId = sessionId;
        this.attributionToken = attributionToken;
        this.timestamp = timestamp;
        this.nonce = nonce;
        this.rawValue = rawValue;
    }

    /**
     * For "appinstall|v1|appKey=k1|sessionId=s9|ts=17" this yields appKey k1, session s9 and
     * timestamp 17, with no token. Parts lacking '=' or with empty keys are skipped, and a
     * repeated key keeps its last value. Values cannot contain '|' but may contain '='. The appKey
     * must equal expectedAppKey exactly whenever that has text.
     */
    static AppInstallPasteboardPayload parse(String value, String expectedAppKey) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (!trimmed.startsWith(PREFIX)) {
            return null;
        }

        String body = trimmed.substring(PREFIX.length());
        Map<String, String> values = new HashMap<>();
        for (String part : body.split("\\|")) {
            int separator = part.indexOf('=');
            if (separator < 0) {
                continue;
            }
            String key = part.substring(0, separator).trim();
            String item = part.substring(separator + 1).trim();
            if (!key.isEmpty()) {
                values.put(key, item);
            }
        }

        String appKey = values.get("appKey");
        String sessionId = values.get("sessionId");
        if (AppInstallTextUtils.isBlank(appKey) || AppInstallTextUtils.isBlank(sessionId)) {
            return null;
        }

        if (AppInstallTextUtils.hasText(expectedAppKey) && !expectedAppKey.equals(appKey)) {
            return null;
        }

        return new AppInstallPasteboardPayload(
                appKey,
                sessionId,
                values.get("token"),
                parseTimestamp(values.get("ts")),
                values.get("nonce"),
                trimmed
        );
    }

    /**
     * A malformed ts yields null instead of rejecting the whole payload.
     */
    private static Long parseTimestamp(String value) {
        if (AppInstallTextUtils.isBlank(value)) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    String appKey() {
        return appKey;
    }

    /**
     * Falls back to sessionId when the token has no text; parse rejects a blank sessionId, so this
     * never returns null.
     */
    String extractedToken() {
        return AppInstallTextUtils.hasText(attributionToken) ? attributionToken : sessionId;
    }

    String nonce() {
        return nonce;
    }

    String rawValue() {
        return rawValue;
    }

    String sessionId() {
        return sessionId;
    }

    Long timestamp() {
        return timestamp;
    }
}
