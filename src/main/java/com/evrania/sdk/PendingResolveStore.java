/*
 * Records whether a resolve is pending and the epoch second at which to retry it, in the shared
 * SDK preferences file. markPending sets both values, load reads them with false and 0 as
 * defaults, and clear removes them. All writes use apply.
 */
package com.evrania.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final class PendingResolveStore {

    private static final String PREFS_NAME = "appinstall_sdk";
    private static final String KEY_PENDING = "resolve_pending";
    private static final String KEY_RETRY_AT = "resolve_retry_at";

    /**
     * An immutable snapshot of the two stored values.
     */
    static final class PendingState {
        final boolean pending;
        final long retryAtEpochSecond;

        PendingState(boolean pending, long retryAtEpochSecond) {
            this.pending = pending;
            this.retryAtEpochSecond = retryAtEpochSecond;
        }
    }

    void clear(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_PENDING)
                .remove(KEY_RETRY_AT)
                .apply();
    }

    PendingState load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new PendingState(
                preferences.getBoolean(KEY_PENDING, false),
                preferences.getLong(KEY_RETRY_AT, 0L)
        );
    }

    /**
     * Only this method writes pending, and only ever as true; resetting it goes through clear.
     */
    void markPending(Context context, long retryAtEpochSecond) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PENDING, true)
                .putLong(KEY_RETRY_AT, retryAtEpochSecond)
                .apply();
    }
}
