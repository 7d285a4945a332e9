/*
 * Chooses whether to send an attribution request or answer from cache, checking the inputs in a
 * fixed order in which earlier rules win.
 */
package com.evrania.sdk;

final class AttributionRequestLimiter {
    enum Decision {
        REQUEST,
        RETURN_POSITIVE_CACHE,
        RETURN_UNMATCHED_CACHE,
        RETURN_FINAL_UNMATCHED
    }

    private AttributionRequestLimiter() {
    }

    /**
     * Take firstOpenAt 1000 and a window of 600. A positive cache always wins, and at now 1600 or
     * later the answer is final unmatched. At now 1300, with an unmatched cache and retryAfter
     * 1400, it returns the cache unless forceRefresh is set. forceRefresh never overrides a final
     * unmatched cache.
     */
    static Decision decide(
            long nowSeconds,
            long firstOpenAt,
            long windowSeconds,
            boolean hasPositiveCachedResult,
            boolean hasUnmatchedCache,
            boolean unmatchedCacheRepresentsFinalResult,
            long retryAfterEpochSecond,
            boolean forceRefresh
    ) {
        if (hasPositiveCachedResult) {
            return Decision.RETURN_POSITIVE_CACHE;
        }
        if (nowSeconds >= firstOpenAt + windowSeconds) {
            return Decision.RETURN_FINAL_UNMATCHED;
        }
        if (unmatchedCacheRepresentsFinalResult) {
            return Decision.RETURN_UNMATCHED_CACHE;
        }
        if (hasUnmatchedCache && !forceRefresh && nowSeconds < retryAfterEpochSecond) {
            return Decision.RETURN_UNMATCHED_CACHE;
        }
        return Decision.REQUEST;
    }
}
