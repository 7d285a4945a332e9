/*
 * Holds the immutable settings that drive install attribution: server base URL, app key,
 * distribution type, three policies, a pasteboard reader, and providers for network type,
 * pasteboard value and device metadata. Callers start with builder(baseUrl, appKey), set optional
 * parts on the Builder and call build, which normalises the URL and key once. Providers are
 * stored, not invoked, at build time. Each getter that takes a Context calls its provider afresh,
 * so values reflect the device at the moment of that call.
 */
package com.evrania.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class AppInstallConfiguration {
    private final String appKey;
    private final String baseUrl;
    private final ValueProvider<JSONObject> deviceMetaProvider;
    private final AppInstallDistributionType distributionType;
    private final ValueProvider<String> networkTypeProvider;
    private final AppInstallPasteboardPolicy pasteboardPolicy;
    private final AppInstallPasteboardReader pasteboardReader;
    private final ValueProvider<String> pasteboardValueProvider;
    private final AppInstallResolvePolicy resolvePolicy;
    private final AppInstallServerDomainPolicy serverDomainPolicy;

    /**
     * Copies the builder's fields at build time, so later changes to the Builder leave this
     * instance untouched. baseUrl goes through AppInstallUrlUtils.stripTrailingSlash and appKey
     * through nullIfBlank, so a blank key is stored as null.
     */
    private AppInstallConfiguration(Builder builder) {
        this.baseUrl = AppInstallUrlUtils.stripTrailingSlash(builder.baseUrl);
        this.appKey = AppInstallJsonUtils.nullIfBlank(builder.appKey);
        this.distributionType = builder.distributionType;
        this.networkTypeProvider = builder.networkTypeProvider;
        this.pasteboardValueProvider = builder.pasteboardValueProvider;
        this.pasteboardReader = builder.pasteboardReader;
        this.pasteboardPolicy = builder.pasteboardPolicy;
        this.deviceMetaProvider = builder.deviceMetaProvider;
        this.resolvePolicy = builder.resolvePolicy;
        this.serverDomainPolicy = builder.serverDomainPolicy;
    }

    public static Builder builder(String baseUrl, String appKey) {
        return new Builder(baseUrl, appKey);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Never returns null: an absent provider and a provider that returns null both yield a fresh
     * empty JSONObject, so callers can add fields without a check.
     */
    public JSONObject getDeviceMeta(Context context) {
        JSONObject value = deviceMetaProvider == null
                ? null
                : deviceMetaProvider.get(context);
        return value == null ? new JSONObject() : value;
    }

    public AppInstallDistributionType getDistributionType() {
        return distributionType;
    }

    /**
     * The Builder defaults this provider to AppInstallDeviceDefaults::networkType, so null here
     * means the caller cleared the provider or the provider itself returned null.
     */
    public String getNetworkType(Context context) {
        return networkTypeProvider == null ? null : networkTypeProvider.get(context);
    }

    public AppInstallPasteboardPolicy getPasteboardPolicy() {
        return pasteboardPolicy;
    }

    public AppInstallPasteboardReader getPasteboardReader() {
        return pasteboardReader;
    }

    /**
     * No default provider exists for the pasteboard value, so this returns null unless
     * pasteboardValueProvider was set.
     */
    public String getPasteboardValue(Context context) {
        return pasteboardValueProvider == null ? null : pasteboardValueProvider.get(context);
    }

    public AppInstallResolvePolicy getResolvePolicy() {
        return resolvePolicy;
    }

    public AppInstallServerDomainPolicy getServerDomainPolicy() {
        return serverDomainPolicy;
    }

    public static final class Builder {
        private final String appKey;
        private final String baseUrl;
        private ValueProvider<JSONObject> deviceMetaProvider;
        /**
         * Has no default, and its setter accepts null, so getDistributionType can return null. The
         * three policy setters below instead map null back to their defaults, so their getters
         * never return null.
         */
        private AppInstallDistributionType distributionType;
        private ValueProvider<String> networkTypeProvider = AppInstallDeviceDefaults::networkType;
        private AppInstallPasteboardPolicy pasteboardPolicy = AppInstallPasteboardPolicy.DISABLED;
        private AppInstallPasteboardReader pasteboardReader;
        private ValueProvider<String> pasteboardValueProvider;
        private AppInstallResolvePolicy resolvePolicy = AppInstallResolvePolicy.STANDARD;
        private AppInstallServerDomainPolicy serverDomainPolicy = AppInstallServerDomainPolicy.ENABLED;

        /**
         * Reachable only through AppInstallConfiguration.builder. Neither value is checked here;
         * normalisation happens in the outer constructor.
         */
        private Builder(String baseUrl, String appKey) {
            this.baseUrl = baseUrl;
            this.appKey = appKey;
        }

        public AppInstallConfiguration build() {
            return new AppInstallConfiguration(this);
        }

        public Builder deviceMetaProvider(ValueProvider<JSONObject> deviceMetaProvider) {
            this.deviceMetaProvider = deviceMetaProvider;
            return this;
        }

        public Builder distributionType(AppInstallDistributionType distributionType) {
            this.distributionType = distributionType;
            return this;
        }

        public Builder networkTypeProvider(ValueProvider<String> networkTypeProvider) {
            this.networkTypeProvider = networkTypeProvider;
            return this;
        }

        public Builder pasteboardPolicy(AppInstallPasteboardPolicy pasteboardPolicy) {
            this.pasteboardPolicy = pasteboardPolicy == null
                    ? AppInstallPasteboardPolicy.DISABLED
                    : pasteboardPolicy;
            return this;
        }

        public Builder pasteboardReader(AppInstallPasteboardReader pasteboardReader) {
            this.pasteboardReader = pasteboardReader;
            return this;
        }

        public Builder pasteboardValueProvider(ValueProvider<String> pasteboardValueProvider) {
            this.pasteboardValueProvider = pasteboardValueProvider;
            return this;
        }

        public Builder resolvePolicy(AppInstallResolvePolicy resolvePolicy) {
            this.resolvePolicy = resolvePolicy == null
                    ? AppInstallResolvePolicy.STANDARD
                    : resolvePolicy;
            return this;
        }

        public Builder serverDomainPolicy(AppInstallServerDomainPolicy serverDomainPolicy) {
            this.serverDomainPolicy = serverDomainPolicy == null
                    ? AppInstallServerDomainPolicy.ENABLED
                    : serverDomainPolicy;
            return this;
        }
    }

    /**
     * Called with the Context handed to the matching getter, once per call of that getter.
     */
    public interface ValueProvider<T> {
        T get(Context context);
    }
}
