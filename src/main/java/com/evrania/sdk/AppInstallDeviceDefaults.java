/*
 * Supplies default device facts for attribution requests: build identifiers, a display model name,
 * an emulator guess, locale, time zone, local IP addresses and the active network type. Build
 * fields pass through trim, which turns blank values and the literal "unknown" into null, so
 * callers see null for a missing value rather than a placeholder. The class is stateless.
 * localIpList and networkType swallow exceptions and return an empty array or null instead of
 * throwing.
 */
package com.evrania.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

final class AppInstallDeviceDefaults {
    private AppInstallDeviceDefaults() {
    }

    static String buildBrand() {
        return trim(Build.BRAND);
    }

    static String buildDevice() {
        return trim(Build.DEVICE);
    }

    static String buildHardware() {
        return trim(Build.HARDWARE);
    }

    static String buildManufacturer() {
        return trim(Build.MANUFACTURER);
    }

    static String buildProduct() {
        return trim(Build.PRODUCT);
    }

    /**
     * Prefers the manufacturer and falls back to the brand; returns null when both are blank or
     * "unknown".
     */
    static String deviceBrand() {
        return firstNonBlank(trim(Build.MANUFACTURER), trim(Build.BRAND));
    }

    /**
     * Emulators get "Android Emulator (suffix)". Otherwise the manufacturer is prefixed unless the
     * model already starts with it, ignoring case: manufacturer Maker with model X1 gives "Maker
     * X1", while model "Maker Tab" stays "Maker Tab". With no model the fallback chain ends at
     * "Android", so this never returns null.
     */
    static String deviceModel() {
        String model = trim(Build.MODEL);
        if (isProbablyEmulator()) {
            String suffix = firstNonBlank(model, trim(Build.PRODUCT), trim(Build.DEVICE));
            return suffix == null ? "Android Emulator" : "Android Emulator (" + suffix + ")";
        }
        String manufacturer = trim(Build.MANUFACTURER);
        if (model == null) {
            return firstNonBlank(manufacturer, trim(Build.DEVICE), trim(Build.PRODUCT), "Android");
        }
        if (manufacturer != null && !model.toLowerCase(Locale.ROOT)
                .startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Each candidate is trimmed again, so blank and "unknown" entries are skipped; returns null
     * only when every candidate is skipped.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            String trimmed = trim(value);
            if (trimmed != null) {
                return trimmed;
            }
        }
        return null;
    }

    /**
     * A heuristic over lower-cased Build fields. Because && binds tighter than ||, brand and
     * device must both start with "generic" for that one clause to count.
     */
    static boolean isProbablyEmulator() {
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String manufacturer = lower(Build.MANUFACTURER);
        String brand = lower(Build.BRAND);
        String device = lower(Build.DEVICE);
        String product = lower(Build.PRODUCT);
        return fingerprint.startsWith("generic")
                || fingerprint.contains("vbox")
                || fingerprint.contains("test-keys")
                || model.contains("emulator")
                || model.contains("android sdk built for")
                || manufacturer.contains("genymotion")
                || brand.startsWith("generic") && device.startsWith("generic")
                || product.contains("sdk")
                || product.contains("emulator");
    }

    static String language() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Collects, as host strings, every IPv4 and IPv6 address that is not a loopback address, from
     * each interface that is up and not loopback. An exception partway through keeps the addresses
     * already added. A null interface enumeration makes Collections.list throw, which is caught
     * here and leaves an empty array.
     */
    static JSONArray localIpList() {
        JSONArray result = new JSONArray();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                for (InetAddress address : Collections.list(addresses)) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    result.put(address.getHostAddress());
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Maps null to an empty string so the emulator checks can call startsWith and contains without
     * null tests.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null when the network-state permission is missing, no ConnectivityManager is
     * available, or anything throws. Returns "none" when there is no active network, and "unknown"
     * when capabilities are missing or match no checked transport.
     */
    static String networkType(Context context) {
        try {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
            );
            if (manager == null) {
                return null;
            }
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return "none";
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities == null ? "unknown" : readNetworkCapabilities(capabilities);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String rawDeviceModel() {
        return trim(Build.MODEL);
    }

    /**
     * The checks run in this order, so a network that reports both Wi-Fi and cellular transports
     * reads as "wifi".
     */
    private static String readNetworkCapabilities(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "unknown";
    }

    static String timezone() {
        return TimeZone.getDefault().getID();
    }

    private static String trim(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() || "unknown".equalsIgnoreCase(trimmed) ? null : trimmed;
    }
}
