/*
 * Normalizes URL strings by trimming them and removing trailing slashes, and joins a base URL to a
 * path with exactly one slash between them.
 */
package com.evrania.sdk;

final class AppInstallUrlUtils {
    private AppInstallUrlUtils() {
    }

    /**
     * For example, base "api/v1//" with path " //ping" gives "api/v1/ping", and a null path gives
     * the base followed by a single "/".
     */
    static String appendPath(String baseUrl, String path) {
        String resolvedBaseUrl = stripTrailingSlash(baseUrl);
        String resolvedPath = path == null ? "" : path.trim();
        while (resolvedPath.startsWith("/")) {
            resolvedPath = resolvedPath.substring(1);
        }
        return resolvedBaseUrl + "/" + resolvedPath;
    }

    static String stripTrailingSlash(String url) {
        if (url == null) {
            return null;
        }
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
