/*
 * Keeps one random install identifier. loadOrCreate returns the cached value if present, otherwise
 * the stored preference, otherwise a new UUID that it persists. clear drops both the cached and
 * the stored value. A single static lock guards the cache and the preference reads and writes, so
 * concurrent callers get the same id.
 */
package com.evrania.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

final class InstallIdStore {

    private static final String PREFS_NAME = "appinstall_sdk";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final Object LOCK = new Object();
    /**
     * Static, so all instances share it; it is null until the first load and again after clear.
     */
    private static String inMemoryInstallId;

    void clear(Context context) {
        synchronized (LOCK) {
            inMemoryInstallId = null;
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_INSTALL_ID)
                    .commit();
        }
    }

    String loadOrCreate(Context context) {
        synchronized (LOCK) {
            if (AppInstallTextUtils.hasText(inMemoryInstallId)) {
                return inMemoryInstallId;
            }
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existing = preferences.getString(KEY_INSTALL_ID, null);
            if (AppInstallTextUtils.hasText(existing)) {
                inMemoryInstallId = existing;
                return existing;
            }

            String created = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is on disk before it is cached and
            // returned.
            preferences.edit().putString(KEY_INSTALL_ID, created).commit();
            inMemoryInstallId = created;
            return created;
        }
    }
}
