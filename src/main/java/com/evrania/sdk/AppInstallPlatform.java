/*
 * Lists the target platforms, each tied to a fixed two-digit code string returned by getCode.
 */
package com.evrania.sdk;

public enum AppInstallPlatform {
    ALL("00"),
    IOS("01"),
    ANDROID("02"),
    WEB("03");

    private final String code;

    AppInstallPlatform(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
