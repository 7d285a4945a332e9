/*
 * Holds immutable settings for resolve requests: a timeout, a retry count, an initial retry delay,
 * a backoff multiplier and the HTTP status codes treated as retriable. STANDARD supplies the
 * default values, and the public constructor clamps custom ones.
 */
package com.evrania.sdk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AppInstallResolvePolicy {
    public static final AppInstallResolvePolicy STANDARD = new AppInstallResolvePolicy(
            8000,
            2,
            600L,
            2.0D,
            setOf(408, 429, 500, 502, 503, 504)
    );

    private final int timeoutMillis;
    private final int maxRetryCount;
    private final long initialRetryDelayMillis;
    private final double backoffMultiplier;
    private final Set<Integer> retriableHttpStatusCodes;

    /**
     * Sets floors: the timeout is at least 1000 ms, the retry count and delay at least 0, and the
     * multiplier at least 1. So a timeout of 200 becomes 1000 and a multiplier of 0.5 becomes 1.0.
     * The status set must be non-null; it is copied into a new HashSet and wrapped as
     * unmodifiable, so later changes by the caller do not show through.
     */
    public AppInstallResolvePolicy(
            int timeoutMillis,
            int maxRetryCount,
            long initialRetryDelayMillis,
            double backoffMultiplier,
            Set<Integer> retriableHttpStatusCodes
    ) {
        this.timeoutMillis = Math.max(1000, timeoutMillis);
        this.maxRetryCount = Math.max(0, maxRetryCount);
        this.initialRetryDelayMillis = Math.max(0L, initialRetryDelayMillis);
        this.backoffMultiplier = Math.max(1D, backoffMultiplier);
        this.retriableHttpStatusCodes = Collections.unmodifiableSet(new HashSet<Integer>(retriableHttpStatusCodes));
    }

    private static Set<Integer> setOf(Integer... values) {
        HashSet<Integer> result = new HashSet<Integer>();
        Collections.addAll(result, values);
        return result;
    }

    public double getBackoffMultiplier() {
        return backoffMultiplier;
    }

    public long getInitialRetryDelayMillis() {
        return initialRetryDelayMillis;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public Set<Integer> getRetriableHttpStatusCodes() {
        return retriableHttpStatusCodes;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }
}
