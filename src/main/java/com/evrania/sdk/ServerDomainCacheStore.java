/*
 * Caches a list of server domains as one JSON string in the shared SDK preferences, tied to the
 * base URL they were fetched from. save drops domains whose base URL is blank and stores the
 * normalized source URL, the fetch time and the domain objects. load returns them only while the
 * source still matches. It clears the entry on a mismatch, a missing array or a parse error, so a
 * bad record is not read twice.
 */
package com.evrania.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServerDomainCacheStore {

    private static final String PREFS_NAME = "appinstall_sdk";
    private static final String KEY_CACHE = "server_domain_cache";

    static final class CacheRecord {
        final List<AppInstallServerDomain> domains;
        final long cachedAtEpochSecond;

        CacheRecord(List<AppInstallServerDomain> domains, long cachedAtEpochSecond) {
            this.domains = domains;
            this.cachedAtEpochSecond = cachedAtEpochSecond;
        }
    }

    /**
     * Both save and load pass URLs through this, so they compare the same way regardless of letter
     * case.
     */
    private String normalizedBaseUrl(String baseUrl) {
        return AppInstallUrlUtils.stripTrailingSlash(baseUrl).toLowerCase(Locale.ROOT);
    }

    void clear(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_CACHE)
                .apply();
    }

    CacheRecord load(Context context, String sourceBaseUrl) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = preferences.getString(KEY_CACHE, null);
        if (AppInstallTextUtils.isBlank(raw)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(raw);
            String cachedSource = object.optString("sourceBaseUrl", null);
            // The stored value was already normalized by save, so only the argument is normalized
            // here. A missing key yields null, which fails the match.
            if (!normalizedBaseUrl(sourceBaseUrl).equals(cachedSource)) {
                clear(context);
                return null;
            }
            JSONArray domainArray = object.optJSONArray("domains");
            if (domainArray == null) {
                clear(context);
                return null;
            }

            List<AppInstallServerDomain> domains = new ArrayList<>();
            for (int index = 0; index < domainArray.length(); index += 1) {
                // Entries that are not JSON objects are skipped instead of failing the whole
                // record.
                JSONObject domainObject = domainArray.optJSONObject(index);
                if (domainObject == null) {
                    continue;
                }
                AppInstallServerDomain domain = AppInstallServerDomain.fromJson(domainObject);
                // Domains without a usable base URL are dropped, so the returned list may be
                // empty.
                if (AppInstallTextUtils.hasText(domain.baseUrl)) {
                    domains.add(domain);
                }
            }
            // A missing timestamp reads as 0, as if the cache were written at the epoch start.
            long cachedAtEpochSecond = object.optLong("cachedAtEpochSecond", 0L);
            return new CacheRecord(domains, cachedAtEpochSecond);
        } catch (JSONException ignored) {
            clear(context);
        }
        return null;
    }

    void save(
            Context context,
            String sourceBaseUrl,
            long cachedAtEpochSecond,
            List<AppInstallServerDomain> domains
    ) {
        JSONArray domainArray = new JSONArray();
        for (AppInstallServerDomain domain : domains) {
            if (AppInstallTextUtils.isBlank(domain.baseUrl)) {
                continue;
            }
            domainArray.put(domain.toJson());
        }
        // If a JSONException occurs, nothing is written and any previous cache stays.
        try {
            JSONObject payload = new JSONObject();
            // Stored normalized so that load can compare it with a plain equals.
            payload.put("sourceBaseUrl", normalizedBaseUrl(sourceBaseUrl));
            payload.put("cachedAtEpochSecond", cachedAtEpochSecond);
            payload.put("domains", domainArray);
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CACHE, payload.toString())
                    .apply();
        } catch (JSONException ignored) {
        }
    }
}
