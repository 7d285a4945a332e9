/*
 * Persists a record of pasteboard attempts in the shared SDK preferences file under five keys: the
 * count, the first and last attempt times in epoch seconds, the last status code and the last
 * matched value. load builds a mutable PasteboardState, using zero or null for any missing key.
 * Callers may change its fields, and save writes all five back. Writes use apply, so they are
 * queued and may not be on disk when the method returns.
 */
package com.evrania.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final class PasteboardStateStore {

    private static final String PREFS_NAME = "appinstall_sdk";
    private static final String KEY_ATTEMPT_COUNT = "pasteboard_attempt_count";
    private static final String KEY_FIRST_ATTEMPT_AT = "pasteboard_first_attempt_at";
    private static final String KEY_LAST_ATTEMPT_AT = "pasteboard_last_attempt_at";
    private static final String KEY_LAST_STATUS_CODE = "pasteboard_last_status_code";
    private static final String KEY_LAST_MATCHED_VALUE = "pasteboard_last_matched_value";

    /**
     * A mutable holder whose fields are package-visible, so callers update them in place before
     * passing it to save.
     */
    static final class PasteboardState {
        int attemptCount;
        long firstAttemptAtEpochSecond;
        long lastAttemptAtEpochSecond;
        String lastStatusCode;
        String lastMatchedValue;

        PasteboardState(
                int attemptCount,
                long firstAttemptAtEpochSecond,
                long lastAttemptAtEpochSecond,
                String lastStatusCode,
                String lastMatchedValue
        ) {
            this.attemptCount = attemptCount;
            this.firstAttemptAtEpochSecond = firstAttemptAtEpochSecond;
            this.lastAttemptAtEpochSecond = lastAttemptAtEpochSecond;
            this.lastStatusCode = lastStatusCode;
            this.lastMatchedValue = lastMatchedValue;
        }
    }

    /**
     * Removes only the pasteboard keys; other entries in the same preferences file, such as the
     * install id, stay.
     */
    void clear(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_ATTEMPT_COUNT)
                .remove(KEY_FIRST_ATTEMPT_AT)
                .remove(KEY_LAST_ATTEMPT_AT)
                .remove(KEY_LAST_STATUS_CODE)
                .remove(KEY_LAST_MATCHED_VALUE)
                .apply();
    }

    /**
     * A fresh install or a cleared store yields a count of 0, both times 0 and null strings.
     */
    PasteboardState load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new PasteboardState(
                preferences.getInt(KEY_ATTEMPT_COUNT, 0),
                preferences.getLong(KEY_FIRST_ATTEMPT_AT, 0L),
                preferences.getLong(KEY_LAST_ATTEMPT_AT, 0L),
                preferences.getString(KEY_LAST_STATUS_CODE, null),
                preferences.getString(KEY_LAST_MATCHED_VALUE, null)
        );
    }

    /**
     * Putting a null string through the editor removes that key, so load later reads it back as
     * null.
     */
    void save(Context context, PasteboardState state) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_ATTEMPT_COUNT, state.attemptCount)
                .putLong(KEY_FIRST_ATTEMPT_AT, state.firstAttemptAtEpochSecond)
                .putLong(KEY_LAST_ATTEMPT_AT, state.lastAttemptAtEpochSecond)
                .putString(KEY_LAST_STATUS_CODE, state.lastStatusCode)
                .putString(KEY_LAST_MATCHED_VALUE, state.lastMatchedValue)
                .apply();
    }
}
