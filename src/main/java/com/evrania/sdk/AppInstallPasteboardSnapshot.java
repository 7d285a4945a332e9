/*
 * Converts a clipboard read result, or a cached matched value, into a flat record of pasteboard
 * type, raw value, extracted token, status code and attempt flag. When AppInstallPasteboardPayload
 * parses the value for the expected app key, the type becomes "pbT.ai.v1" and the token comes from
 * the payload. Otherwise the type is "pbT" and the token is null. The shared NOT_ATTEMPTED
 * instance stands for every case where nothing was read.
 */
package com.evrania.sdk;

final class AppInstallPasteboardSnapshot {
    /**
     * Identity matters here: isNotAttempted compares against this exact instance, so not-attempted
     * paths return it rather than building a new snapshot.
     */
    static final AppInstallPasteboardSnapshot NOT_ATTEMPTED = new AppInstallPasteboardSnapshot(
            null,
            null,
            null,
            "not_attempted",
            false
    );

    private final String pasteboardType;
    private final String pasteboardValue;
    private final String token;
    private final String statusCode;
    private final boolean didAttempt;

    private AppInstallPasteboardSnapshot(
            String pasteboardType,
            String pasteboardValue,
            String token,
            String statusCode,
            boolean didAttempt
    ) {
        this.pasteboardType = pasteboardType;
        this.pasteboardValue = pasteboardValue;
        this.token = token;
        this.statusCode = statusCode;
        this.didAttempt = didAttempt;
    }

    /**
     * The status is "cached_match" and didAttempt is false regardless of the parse result, unlike
     * matchedValue, which sets didAttempt true.
     */
    static AppInstallPasteboardSnapshot cachedMatchedValue(String value, String expectedAppKey) {
        AppInstallPasteboardPayload payload = AppInstallPasteboardPayload.parse(value, expectedAppKey);
        return new AppInstallPasteboardSnapshot(
                payload == null ? "pbT" : "pbT.ai.v1",
                value,
                payload == null ? null : payload.extractedToken(),
                "cached_match",
                false
        );
    }

    /**
     * Failure statuses keep only a status code with didAttempt true, and the text of an
     * INVALID_FORMAT result is not carried over. A null result and an unknown status both map to
     * NOT_ATTEMPTED.
     */
    static AppInstallPasteboardSnapshot fromReadResult(AppInstallPasteboardReadResult result, String expectedAppKey) {
        if (result == null) {
            return NOT_ATTEMPTED;
        }
        switch (result.getStatus()) {
            case NOT_ATTEMPTED:
                return NOT_ATTEMPTED;
            case NO_ACCESS:
                return new AppInstallPasteboardSnapshot(null, null, null, "no_access", true);
            case EMPTY:
                return new AppInstallPasteboardSnapshot(null, null, null, "empty", true);
            case INVALID_FORMAT:
                return new AppInstallPasteboardSnapshot(null, null, null, "invalid_format", true);
            case MATCHED_VALUE:
                return matchedValue(result.getValue(), expectedAppKey);
            default:
                return NOT_ATTEMPTED;
        }
    }

    /**
     * Token and "_ai_v1" status are set only when the payload parses for this app key. Otherwise
     * the raw value is kept.
     */
    static AppInstallPasteboardSnapshot matchedValue(String value, String expectedAppKey) {
        AppInstallPasteboardPayload payload = AppInstallPasteboardPayload.parse(value, expectedAppKey);
        return new AppInstallPasteboardSnapshot(
                payload == null ? "pbT" : "pbT.ai.v1",
                value,
                payload == null ? null : payload.extractedToken(),
                payload == null ? "matched" : "matched_ai_v1",
                true
        );
    }

    boolean didAttempt() {
        return didAttempt;
    }

    boolean isNotAttempted() {
        return this == NOT_ATTEMPTED;
    }

    String pasteboardType() {
        return pasteboardType;
    }

    String pasteboardValue() {
        return pasteboardValue;
    }

    String statusCode() {
        return statusCode;
    }

    String token() {
        return token;
    }
}
