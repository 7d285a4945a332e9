/*
 * Ties each Android distribution channel to the fixed code string that getCode returns.
 */
package com.evrania.sdk;

public enum AppInstallDistributionType {
    ANDROID_APK("03"),
    ANDROID_STORE("04");

    private final String code;

    AppInstallDistributionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
