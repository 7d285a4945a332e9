/*
 * Carries one install-attribution answer as public mutable fields, filled by
 * AppInstallHttpClient.resolve. hasResolvedChannelCode reports whether channelCode holds text.
 */
package com.evrania.sdk;

import org.json.JSONObject;

public class AppInstallAttributionResult {
    public String installId;
    public String channelCode;
    public String matchedBy;
    public String confidence;
    public int score;
    public String sessionId;
    public String scoreDetail;
    public JSONObject customParams;
    public String resolveState;
    public long retryAfterEpochSecond;
    public long expiresAtEpochSecond;

    public boolean hasResolvedChannelCode() {
        return AppInstallTextUtils.hasText(channelCode);
    }
}
