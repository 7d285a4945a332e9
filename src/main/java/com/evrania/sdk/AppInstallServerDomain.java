/*
 * Describes one candidate server (platform, base URL, priority and health-check path) and converts
 * it to and from JSON. The constructor normalizes its input, so domains read by fromJson and
 * domains built directly follow the same rules.
 */
package com.evrania.sdk;

import org.json.JSONObject;

final class AppInstallServerDomain {
    final AppInstallPlatform platform;
    final String baseUrl;
    final int priority;
    final String healthCheckPath;

    /**
     * Trailing slashes are stripped from baseUrl, and a blank healthCheckPath falls back to
     * "/install/domain/ping".
     */
    AppInstallServerDomain(AppInstallPlatform platform, String baseUrl, int priority, String healthCheckPath) {
        this.platform = platform;
        this.baseUrl = AppInstallUrlUtils.stripTrailingSlash(baseUrl);
        this.priority = priority;
        this.healthCheckPath = AppInstallTextUtils.isBlank(healthCheckPath)
                ? "/install/domain/ping"
                : healthCheckPath;
    }

    /**
     * Missing fields default to platform ANDROID, a null baseUrl and priority 100.
     */
    static AppInstallServerDomain fromJson(JSONObject object) {
        return new AppInstallServerDomain(
                AppInstallJsonUtils.readPlatform(object.opt("platform"), AppInstallPlatform.ANDROID),
                object.optString("baseUrl", null),
                object.optInt("priority", 100),
                object.optString("healthCheckPath", "/install/domain/ping")
        );
    }

    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("platform", platform.getCode());
            object.put("baseUrl", baseUrl);
            object.put("priority", priority);
            object.put("healthCheckPath", healthCheckPath);
        } catch (Exception ignored) {
        }
        return object;
    }
}
