package com.evrania.sdk;

final class AppInstallTextUtils {
    private AppInstallTextUtils() {
    }

    /**
     * True when the value is non-null and holds a non-whitespace character.
     */
    static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    static boolean isBlank(String value) {
        return !hasText(value);
    }

    /**
     * Blank gives null; anything else is returned trimmed, so " k " gives "k".
     */
    static String nullIfBlank(String value) {
        return hasText(value) ? value.trim() : null;
    }
}
