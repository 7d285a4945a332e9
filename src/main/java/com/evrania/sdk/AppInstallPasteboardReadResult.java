/*
 * Carries the outcome of one clipboard read as a status plus an optional value. The three statuses
 * without a value reuse shared instances, while invalidFormat keeps the rejected text and
 * matchedValue keeps the accepted text.
 */
package com.evrania.sdk;

/**
 * Android 版本剪贴板读取结果。
 */
public final class AppInstallPasteboardReadResult {
    public enum Status {
        NOT_ATTEMPTED,
        NO_ACCESS,
        EMPTY,
        INVALID_FORMAT,
        MATCHED_VALUE
    }

    /**
     * These statuses carry no value, so one shared instance each is enough, and getValue returns
     * null for them.
     */
    private static final AppInstallPasteboardReadResult NOT_ATTEMPTED = new AppInstallPasteboardReadResult(Status.NOT_ATTEMPTED, null);
    private static final AppInstallPasteboardReadResult NO_ACCESS = new AppInstallPasteboardReadResult(Status.NO_ACCESS, null);
    private static final AppInstallPasteboardReadResult EMPTY = new AppInstallPasteboardReadResult(Status.EMPTY, null);

    private final Status status;
    private final String value;

    private AppInstallPasteboardReadResult(Status status, String value) {
        this.status = status;
        this.value = value;
    }

    public static AppInstallPasteboardReadResult empty() {
        return EMPTY;
    }

    public static AppInstallPasteboardReadResult invalidFormat(String value) {
        return new AppInstallPasteboardReadResult(Status.INVALID_FORMAT, value);
    }

    /**
     * A value that isBlank reports as blank is downgraded to the shared EMPTY result, so a
     * MATCHED_VALUE result never carries such a value.
     */
    public static AppInstallPasteboardReadResult matchedValue(String value) {
        return AppInstallTextUtils.isBlank(value)
                ? EMPTY
                : new AppInstallPasteboardReadResult(Status.MATCHED_VALUE, value);
    }

    public static AppInstallPasteboardReadResult noAccess() {
        return NO_ACCESS;
    }

    public static AppInstallPasteboardReadResult notAttempted() {
        return NOT_ATTEMPTED;
    }

    public Status getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }
}
