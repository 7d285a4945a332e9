/*
 * Performs the SDK's HTTP exchanges with the attribution server over HttpURLConnection: a GET for
 * the server domain list, a GET ping that reports availability, and a JSON POST that resolves an
 * install. Every response passes through readJsonResponse, which turns non-2xx statuses into
 * AppInstallHttpException, parses the body as JSON, and unwraps a status/body envelope when both
 * keys are present. The client has no fields. Each request opens its own connection and applies
 * the given timeout to both connect and read.
 */
package com.evrania.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppInstallHttpClient {
    /**
     * Returns an empty list when the response has no "domains" array. Skips entries that are not
     * objects or whose baseUrl lacks text, and passes HTTP and parse failures on to the caller.
     */
    List<AppInstallServerDomain> fetchServerDomains(
            String baseUrl,
            AppInstallPlatform platform,
            int timeoutMillis
    ) throws IOException {
        String encodedPlatform = URLEncoder.encode(
                platform.getCode(),
                StandardCharsets.UTF_8.name()
        );
        JSONObject response = getJson(
                AppInstallUrlUtils.appendPath(baseUrl, "install/domain/list")
                        + "?platform=" + encodedPlatform,
                timeoutMillis
        );
        JSONArray values = response.optJSONArray("domains");
        List<AppInstallServerDomain> domains = new ArrayList<>();
        if (values == null) {
            return domains;
        }
        for (int index = 0; index < values.length(); index += 1) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) {
                continue;
            }
            AppInstallServerDomain domain = AppInstallServerDomain.fromJson(value);
            if (AppInstallTextUtils.hasText(domain.baseUrl)) {
                domains.add(domain);
            }
        }
        return domains;
    }

    /**
     * Never throws. Interruption is checked before and after the request, so a cancelled caller
     * gets cancelled() instead of a false availability. Any other failure counts as unavailable,
     * and a missing "available" field reads as false.
     */
    PingResult ping(String baseUrl, String path, int timeoutMillis) {
        try {
            if (Thread.currentThread().isInterrupted()) {
                return PingResult.cancelled();
            }
            JSONObject response = getJson(AppInstallUrlUtils.appendPath(baseUrl, path), timeoutMillis);
            if (Thread.currentThread().isInterrupted()) {
                return PingResult.cancelled();
            }
            return PingResult.completed(response.optBoolean("available", false));
        } catch (Exception exception) {
            return isCancellation(exception)
                    ? PingResult.cancelled()
                    : PingResult.completed(false);
        }
    }

    /**
     * Absent strings become null and absent numbers 0, while matchedBy and confidence fall back to
     * the codes "008" and "04". readCode accepts either a plain value or an object carrying
     * "code".
     */
    AppInstallAttributionResult resolve(String baseUrl, JSONObject body, int timeoutMillis) throws IOException {
        JSONObject response = postJson(
                AppInstallUrlUtils.appendPath(baseUrl, "install/resolve"),
                body,
                timeoutMillis
        );
        AppInstallAttributionResult result = new AppInstallAttributionResult();
        result.installId = response.optString("installId", null);
        result.channelCode = response.optString("channelCode", null);
        result.matchedBy = AppInstallJsonUtils.readCode(response.opt("matchedBy"));
        if (result.matchedBy == null) {
            result.matchedBy = "008";
        }
        result.confidence = AppInstallJsonUtils.readCode(response.opt("confidence"));
        if (result.confidence == null) {
            result.confidence = "04";
        }
        result.score = response.optInt("score", 0);
        result.sessionId = response.optString("sessionId", null);
        result.scoreDetail = response.optString("scoreDetail", null);
        result.customParams = response.optJSONObject("customParams");
        result.resolveState = response.optString("resolveState", null);
        result.retryAfterEpochSecond = response.optLong("retryAfterEpochSecond", 0);
        result.expiresAtEpochSecond = response.optLong("expiresAtEpochSecond", 0);
        return result;
    }

    /**
     * SocketTimeoutException extends InterruptedIOException, so a ping that times out is also
     * reported as cancelled rather than unavailable.
     */
    private static boolean isCancellation(Exception exception) {
        return Thread.currentThread().isInterrupted()
                || exception instanceof InterruptedIOException;
    }

    /**
     * Connecting and each read are bounded separately, so the whole call can take longer than
     * timeoutMillis.
     */
    private JSONObject getJson(String rawUrl, int timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        return readJsonResponse(connection, "Request failed");
    }

    private JSONObject postJson(String rawUrl, JSONObject body, int timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setDoOutput(true);
        // HttpURLConnection throws unless setDoOutput is set before getOutputStream. The body is
        // written and the stream closed before readJsonResponse asks for the status.
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return readJsonResponse(connection, "Resolve failed");
    }

    /**
     * Yields null when there is no error stream or reading it fails, which makes readJsonResponse
     * fall back to its generic message.
     */
    private String readErrorBody(HttpURLConnection connection) {
        try (InputStream inputStream = connection.getErrorStream()) {
            return inputStream == null ? null : readFully(inputStream);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Decodes only after all bytes are collected, so a multi-byte UTF-8 character split across two
     * 1024-byte reads stays intact.
     */
    private String readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A 503 with no error body throws "Request failed with status 503" (or "Resolve failed with
     * status 503" for the POST); an error body, when present, becomes the message as is. new
     * JSONObject throws the checked JSONException on a non-JSON body. Catching Throwable and
     * rethrowing through sneakyThrow lets that exception, and any other, leave unchanged without a
     * throws clause.
     */
    private JSONObject readJsonResponse(HttpURLConnection connection, String failurePrefix) {
        try {
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                String errorBody = readErrorBody(connection);
                throw new AppInstallHttpException(
                        statusCode,
                        errorBody == null
                                ? failurePrefix + " with status " + statusCode
                                : errorBody
                );
            }

            try (InputStream inputStream = connection.getInputStream()) {
                String body = readFully(inputStream);
                return unwrapApiResponse(new JSONObject(body));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Only an object with both "status" and "body" counts as an envelope; anything else is
     * returned as it is. For {"status":200,"body":{"domains":[]}} the inner object comes back, a
     * body that is not an object gives an empty object, and any other status throws with the
     * envelope's message.
     */
    private JSONObject unwrapApiResponse(JSONObject object) throws AppInstallHttpException {
        if (!object.has("status") || !object.has("body")) {
            return object;
        }

        int responseStatus = object.optInt("status", 200);
        if (responseStatus != 200) {
            throw new AppInstallHttpException(
                    responseStatus,
                    object.optString("message", "Request failed with status " + responseStatus)
            );
        }
        JSONObject body = object.optJSONObject("body");
        return body == null ? new JSONObject() : body;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Extends IOException so that HTTP and envelope failures travel through the throws IOException
     * signatures. statusCode holds whichever of those two statuses raised it.
     */
    static final class AppInstallHttpException extends IOException {
        private final int statusCode;

        AppInstallHttpException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * A cancelled result always has available false, so checking available alone treats
     * cancellation as unavailable.
     */
    static final class PingResult {
        final boolean available;
        final boolean cancelled;

        private PingResult(boolean available, boolean cancelled) {
            this.available = available;
            this.cancelled = cancelled;
        }

        static PingResult cancelled() {
            return new PingResult(false, true);
        }

        static PingResult completed(boolean available) {
            return new PingResult(available, false);
        }
    }
}
