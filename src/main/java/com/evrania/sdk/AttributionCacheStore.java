/*
 * Persists one attribution result in the "appinstall_sdk" shared preferences under a single key.
 * The result is wrapped in an envelope that also records the schema version, app key, install id,
 * cache time in epoch seconds and a request fingerprint. load accepts the envelope only when the
 * schema version and both identifiers match, and migrates an older flat layout once when it
 * qualifies. In every other failure case it clears the key, so a bad entry is read at most once.
 * save and clear write through apply.
 */
package com.evrania.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class AttributionCacheStore {
    private static final int SCHEMA_VERSION = 1;
    private static final String PREFS_NAME = "appinstall_sdk";
    private static final String KEY_CACHE = "attribution_cache";

    void clear(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_CACHE)
                .apply();
    }

    /**
     * appKey and installId must be non-null, since equals is called on them.
     */
    CacheRecord load(Context context, String appKey, String installId) {
        String cached = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CACHE, null);
        if (AppInstallTextUtils.isBlank(cached)) {
            return null;
        }
        try {
            JSONObject envelope = new JSONObject(cached);
            // An envelope without the current schema version is parsed as a flat legacy result. It
            // is kept only if its installId matches and hasResolvedChannelCode is true, and it is
            // then re-saved under the current schema with the current time and the fingerprint
            // "legacy".
            if (envelope.optInt("schemaVersion", 0) != SCHEMA_VERSION) {
                AppInstallAttributionResult legacyResult = readResult(envelope);
                if (installId.equals(legacyResult.installId) && legacyResult.hasResolvedChannelCode()) {
                    long now = System.currentTimeMillis() / 1000L;
                    save(context, appKey, installId, now, "legacy", legacyResult);
                    return new CacheRecord(legacyResult, now, "legacy");
                }
                clear(context);
                return null;
            }
            // A cache written for another app key or install id is discarded rather than returned.
            if (!appKey.equals(envelope.optString("appKey", null))
                    || !installId.equals(envelope.optString("installId", null))) {
                clear(context);
                return null;
            }
            JSONObject resultJson = envelope.optJSONObject("result");
            if (resultJson == null) {
                clear(context);
                return null;
            }
            AppInstallAttributionResult result = readResult(resultJson);
            // A missing cachedAtEpochSecond reads as 0, and a missing fingerprint as the empty
            // string.
            return new CacheRecord(
                    result,
                    envelope.optLong("cachedAtEpochSecond", 0L),
                    envelope.optString("requestFingerprint", "")
            );
        } catch (JSONException exception) {
            // Unparsable JSON is cleared as well, so the next load starts fresh.
            clear(context);
            return null;
        }
    }

    void save(
            Context context,
            String appKey,
            String installId,
            long cachedAtEpochSecond,
            String requestFingerprint,
            AppInstallAttributionResult result
    ) {
        try {
            // On Android's org.json, putting a null value removes the key, so null fields are
            // simply absent and readResult's defaults restore them on load.
            JSONObject resultJson = new JSONObject();
            resultJson.put("installId", result.installId);
            resultJson.put("channelCode", result.channelCode);
            resultJson.put("matchedBy", result.matchedBy);
            resultJson.put("confidence", result.confidence);
            resultJson.put("score", result.score);
            resultJson.put("sessionId", result.sessionId);
            resultJson.put("scoreDetail", result.scoreDetail);
            if (result.customParams != null) {
                resultJson.put("customParams", result.customParams);
            }
            resultJson.put("resolveState", result.resolveState);
            resultJson.put("retryAfterEpochSecond", result.retryAfterEpochSecond);
            resultJson.put("expiresAtEpochSecond", result.expiresAtEpochSecond);

            JSONObject envelope = new JSONObject();
            envelope.put("schemaVersion", SCHEMA_VERSION);
            envelope.put("appKey", appKey);
            envelope.put("installId", installId);
            envelope.put("cachedAtEpochSecond", cachedAtEpochSecond);
            envelope.put("requestFingerprint", requestFingerprint);
            envelope.put("result", resultJson);
            // apply writes to disk in the background, but a load right after save in the same
            // process already sees the new value.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CACHE, envelope.toString())
                    .apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Missing keys fall back to null, to "UNKNOWN" for matchedBy, to "NONE" for confidence and to
     * 0 for the numbers. The same reader handles both the legacy flat layout and the nested result
     * object.
     */
    private AppInstallAttributionResult readResult(JSONObject object) {
        AppInstallAttributionResult result = new AppInstallAttributionResult();
        result.installId = object.optString("installId", null);
        result.channelCode = object.optString("channelCode", null);
        result.matchedBy = object.optString("matchedBy", "UNKNOWN");
        result.confidence = object.optString("confidence", "NONE");
        result.score = object.optInt("score", 0);
        result.sessionId = object.optString("sessionId", null);
        result.scoreDetail = object.optString("scoreDetail", null);
        result.customParams = object.optJSONObject("customParams");
        result.resolveState = object.optString("resolveState", null);
        result.retryAfterEpochSecond = object.optLong("retryAfterEpochSecond", 0L);
        result.expiresAtEpochSecond = object.optLong("expiresAtEpochSecond", 0L);
        return result;
    }

    /**
     * Value returned by load: the result plus the envelope's cache time and fingerprint.
     */
    static final class CacheRecord {
        final AppInstallAttributionResult result;
        final long cachedAtEpochSecond;
        final String requestFingerprint;

        CacheRecord(AppInstallAttributionResult result, long cachedAtEpochSecond, String requestFingerprint) {
            this.result = result;
            this.cachedAtEpochSecond = cachedAtEpochSecond;
            this.requestFingerprint = requestFingerprint;
        }
    }
}
