/*
 * Holds an immutable set of clipboard-reading settings: a mode, an attempt count, a retry interval
 * and window in milliseconds, the accepted value prefixes, a maximum value length and a reuse
 * flag. Instances come only from the DISABLED constant and the three static factories. Each of
 * these goes through the private constructor, which clamps out-of-range numbers. accepts checks a
 * read value against the prefix list, and the other members only expose the stored settings.
 */
package com.evrania.sdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AppInstallPasteboardPolicy {
    public enum Mode {
        DISABLED,
        ONCE_ON_FIRST_LAUNCH,
        RETRY_WITHIN_WINDOW,
        MANUAL_ONLY
    }

    /**
     * Default policy with mode DISABLED, using the same one attempt, 256-character limit and reuse
     * flag as the factories.
     */
    public static final AppInstallPasteboardPolicy DISABLED =
            new AppInstallPasteboardPolicy(
                    Mode.DISABLED,
                    1,
                    0L,
                    0L,
                    Collections.<String>emptyList(),
                    256,
                    true
            );

    private final Mode mode;
    private final int maxAttemptCount;
    private final long retryIntervalMillis;
    private final long retryWindowMillis;
    private final List<String> acceptedPrefixes;
    private final int maxValueLength;
    private final boolean reuseLastMatchedValue;

    /**
     * Clamps instead of rejecting. A negative attempt count, interval or window becomes 0, a
     * maxValueLength below 1 becomes 1, and a null prefix list becomes an empty list, which
     * accepts treats as accept-everything.
     */
    private AppInstallPasteboardPolicy(
            Mode mode,
            int maxAttemptCount,
            long retryIntervalMillis,
            long retryWindowMillis,
            List<String> acceptedPrefixes,
            int maxValueLength,
            boolean reuseLastMatchedValue
    ) {
        this.mode = mode;
        this.maxAttemptCount = Math.max(0, maxAttemptCount);
        this.retryIntervalMillis = Math.max(0L, retryIntervalMillis);
        this.retryWindowMillis = Math.max(0L, retryWindowMillis);
        this.acceptedPrefixes = acceptedPrefixes == null
                ? Collections.<String>emptyList()
                : CollectionUtils.unmodifiableCopy(acceptedPrefixes);
        this.maxValueLength = Math.max(1, maxValueLength);
        this.reuseLastMatchedValue = reuseLastMatchedValue;
    }

    /**
     * manualOnly and onceOnFirstLaunch differ only in mode: both fix one attempt, no retry
     * interval or window, 256 characters and reuse on.
     */
    public static AppInstallPasteboardPolicy manualOnly(String... acceptedPrefixes) {
        return new AppInstallPasteboardPolicy(
                Mode.MANUAL_ONLY,
                1,
                0L,
                0L,
                prefixes(acceptedPrefixes),
                256,
                true
        );
    }

    public static AppInstallPasteboardPolicy onceOnFirstLaunch(String... acceptedPrefixes) {
        return new AppInstallPasteboardPolicy(
                Mode.ONCE_ON_FIRST_LAUNCH,
                1,
                0L,
                0L,
                prefixes(acceptedPrefixes),
                256,
                true
        );
    }

    /**
     * Null or zero-length varargs give an empty list; otherwise Arrays.asList returns a fixed-size
     * list backed by the caller's array, which the constructor then passes to
     * CollectionUtils.unmodifiableCopy.
     */
    private static List<String> prefixes(String... acceptedPrefixes) {
        if (acceptedPrefixes == null || acceptedPrefixes.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(acceptedPrefixes);
    }

    /**
     * For example, retryWithinWindow(3, 500, 5000, "evr:") keeps all three numbers as given, while
     * retryWithinWindow(-1, -5, 5000) stores 0 attempts and a 0 ms interval.
     */
    public static AppInstallPasteboardPolicy retryWithinWindow(
            int maxAttemptCount,
            long retryIntervalMillis,
            long retryWindowMillis,
            String... acceptedPrefixes
    ) {
        return new AppInstallPasteboardPolicy(
                Mode.RETRY_WITHIN_WINDOW,
                maxAttemptCount,
                retryIntervalMillis,
                retryWindowMillis,
                prefixes(acceptedPrefixes),
                256,
                true
        );
    }

    /**
     * An empty prefix list accepts every value; otherwise the value must start with at least one
     * non-null prefix. With prefixes "evr:" and null, "evr:abc" passes and "abc" fails. value must
     * be non-null when prefixes exist, since startsWith is called on it.
     */
    boolean accepts(String value) {
        if (acceptedPrefixes.isEmpty()) {
            return true;
        }
        for (String prefix : acceptedPrefixes) {
            if (prefix != null && value.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getAcceptedPrefixes() {
        return acceptedPrefixes;
    }

    public int getMaxAttemptCount() {
        return maxAttemptCount;
    }

    public int getMaxValueLength() {
        return maxValueLength;
    }

    public Mode getMode() {
        return mode;
    }

    public long getRetryIntervalMillis() {
        return retryIntervalMillis;
    }

    public long getRetryWindowMillis() {
        return retryWindowMillis;
    }

    public boolean isReuseLastMatchedValue() {
        return reuseLastMatchedValue;
    }
}
