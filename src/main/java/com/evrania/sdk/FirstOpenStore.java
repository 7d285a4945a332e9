/*
 * Records the first-open time in epoch seconds in the same "appinstall_sdk" preferences file that
 * AttributionCacheStore uses, and caches it in a static field shared by all instances in the
 * process. A static lock serializes loadOrCreate and clear, so concurrent first calls within a
 * process create a single timestamp.
 */
package com.evrania.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final class FirstOpenStore {
    private static final String PREFS_NAME = "appinstall_sdk";
    private static final String KEY_FIRST_OPEN_AT = "first_open_at";
    private static final Object LOCK = new Object();
    // 进程内所有实例共享的首开时间缓存。
    private static long inMemoryFirstOpenAt;

    /**
     * Also resets the in-memory value; otherwise loadOrCreate would keep returning the old time.
     */
    void clear(Context context) {
        synchronized (LOCK) {
            inMemoryFirstOpenAt = 0L;
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_FIRST_OPEN_AT)
                    .commit();
        }
    }

    /**
     * Checks memory first, then preferences, then creates a new value, treating 0 as unset. commit
     * writes synchronously, so the new time is stored before it is returned.
     */
    long loadOrCreate(Context context) {
        synchronized (LOCK) {
            if (inMemoryFirstOpenAt > 0L) {
                return inMemoryFirstOpenAt;
            }
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long existingFirstOpenAt = preferences.getLong(KEY_FIRST_OPEN_AT, 0L);
            if (existingFirstOpenAt > 0L) {
                inMemoryFirstOpenAt = existingFirstOpenAt;
                return existingFirstOpenAt;
            }
            long createdFirstOpenAt = System.currentTimeMillis() / 1000L;
            preferences.edit().putLong(KEY_FIRST_OPEN_AT, createdFirstOpenAt).commit();
            inMemoryFirstOpenAt = createdFirstOpenAt;
            return createdFirstOpenAt;
        }
    }
}
