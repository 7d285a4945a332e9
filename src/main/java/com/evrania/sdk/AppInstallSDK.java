/*
 * Resolves install attribution for an Android app. It sends one JSON request describing the app,
 * the device and the pasteboard to an attribution server, caches the answer per app key and
 * install ID, and keeps retrying while the answer stays unmatched. A process-wide singleton holds
 * one Engine and one AutoRetryCoordinator, and initialize replaces both together; every public
 * call goes to the current Engine, which runs its resolves one at a time under a lock. On each
 * resolve the Engine asks AttributionRequestLimiter, given the stored cache and first-open time,
 * whether to answer from cache, to produce a final unmatched result, or to call the server over a
 * prioritized, cached list of server domains with failover and optional racing. The Engine stores
 * a pending flag and a retry time and reports them to the coordinator, which retries on a timer,
 * whenever an activity starts, or when a network becomes available.
 */
package com.evrania.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public instance method reaches the Engine through requireSdk, so each one throws
 * IllegalStateException until initialize has run. The exception is fetchAttribution, which reports
 * that error to its callback instead of throwing it.
 */
public final class AppInstallSDK {
    public static final String VERSION = "0.3.12";
    /**
     * 24 hours in seconds (86400). It is passed to the request limiter as the attribution window
     * and is added to the first-open time to give a final unmatched result its expiry.
     */
    private static final long ATTRIBUTION_WINDOW_SECONDS = 24L * 60L * 60L;
    /**
     * 300 seconds. It is the minimum gap between a stored result and the next server attempt, and
     * the default delay for a pending retry.
     */
    private static final long UNMATCHED_RETRY_COOLDOWN_SECONDS = 5L * 60L;
    /**
     * Six hours (21600 s). A stored server domain list younger than this is used without
     * contacting the server.
     */
    private static final long SERVER_DOMAIN_CACHE_TTL_SECONDS = 6L * 60L * 60L;
    /**
     * The resolveState value that marks a result as terminal: completePendingState clears pending
     * state for such a result instead of scheduling another attempt.
     */
    private static final String RESOLVE_STATE_FINAL_UNMATCHED = "FINAL_UNMATCHED";
    private static final String LOG_TAG = "AppInstall";

    /**
     * Lives as long as the singleton. It runs fetchAttribution work and automatic retries and is
     * handed to every coordinator that initialize creates, so it outlives re-initialization.
     */
    private final Executor callbackExecutor = Executors.newCachedThreadPool();
    /**
     * Both fields are volatile because initialize replaces them under the class lock while other
     * threads read them without locking.
     */
    private volatile AutoRetryCoordinator autoRetryCoordinator;
    private volatile Engine engine;

    /**
     * Created eagerly when the class loads; initialize configures this same instance and never
     * creates another one.
     */
    private static final AppInstallSDK SHARED = new AppInstallSDK();

    private AppInstallSDK() {
    }

    /**
     * The old coordinator is stopped first so it can no longer schedule retries. A fresh Engine
     * and coordinator are then wired together and published, and the coordinator is started last,
     * so a stored pending retry is scheduled only by the published coordinator. The method is
     * synchronized on the class so two initializations cannot interleave. An Engine from a
     * previous call is not stopped and may finish a resolve that is already running.
     */
    public static synchronized AppInstallSDK initialize(final Context context, final AppInstallConfiguration configuration) {
        final AppInstallSDK sdk = shared();
        final AutoRetryCoordinator current = sdk.autoRetryCoordinator;
        if (current != null) {
            current.stop();
        }
        final Engine nextEngine = new Engine(context, configuration);
        final AutoRetryCoordinator nextAutoRetry = new AutoRetryCoordinator(context.getApplicationContext(), nextEngine, sdk.callbackExecutor);
        // Must come before start(), because the Engine notifies this listener whenever a resolve
        // marks or reschedules pending state.
        nextEngine.setPendingStateListener(nextAutoRetry);
        sdk.engine = nextEngine;
        sdk.autoRetryCoordinator = nextAutoRetry;
        nextAutoRetry.start();
        return sdk;
    }

    /**
     * Reads the volatile field once into a local, so the null check and the return use the same
     * Engine even if initialize swaps it at the same moment.
     */
    private Engine requireSdk() {
        final Engine current = engine;
        if (current == null) {
            throw new IllegalStateException("AppInstall SDK is not initialized. Call AppInstallSDK.initialize(context, configuration) first.");
        }
        return current;
    }

    public static AppInstallSDK shared() {
        return SHARED;
    }

    /**
     * Returns the stored result for the current app key and install ID, or null when nothing is
     * cached. No network call or limiter check happens, but an install ID is created if none
     * exists yet.
     */
    public AppInstallAttributionResult cachedAttribution() {
        return requireSdk().cachedAttribution();
    }

    public void clearCache() {
        requireSdk().clearCache();
    }

    /**
     * Passing a null token resolves without an invite code and as a non-explicit request.
     */
    public void fetchAttribution(final AppInstallCallback<AppInstallAttributionResult> callback) {
        fetchAttribution(null, callback);
    }

    /**
     * Runs resolveInstallIfNeeded(token) on the shared pool and calls the callback on that pool
     * thread, not on the caller's thread. Every exception goes to onFailure: IllegalStateException
     * when the SDK is not initialized, and also any exception thrown by onSuccess itself. A null
     * callback makes the call fire-and-forget.
     */
    public void fetchAttribution(final String token, final AppInstallCallback<AppInstallAttributionResult> callback) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppInstallAttributionResult result = resolveInstallIfNeeded(token);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                } catch (Exception error) {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            }
        });
    }

    public List<String> refreshServerDomains() throws IOException {
        return requireSdk().refreshServerDomains();
    }

    /**
     * Clears all six stores, so the next call creates the install ID and first-open time afresh. A
     * retry timer that fires afterwards finds no pending flag and does nothing.
     */
    public void resetLocalState() {
        requireSdk().resetLocalState();
    }

    /**
     * A non-explicit resolve, so the limiter may answer from cache. Besides the declared
     * exceptions, a failure on the server path can reach the caller as an undeclared checked
     * exception such as IOException.
     */
    public AppInstallAttributionResult resolveInstall() throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
        return requireSdk().resolveInstall();
    }

    /**
     * The call counts as explicit only when the invite code has text; only then can a fingerprint
     * that differs from the cached one reach the limiter as a new request.
     */
    public AppInstallAttributionResult resolveInstall(String inviteCode)
            throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
        return requireSdk().resolveInstall(inviteCode);
    }

    /**
     * Always explicit, but it does not force a pasteboard read. The referrer joins the invite code
     * in the request fingerprint, so changing either one counts as a different request.
     */
    public AppInstallAttributionResult resolveInstall(String inviteCode, String referrer)
            throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
        return requireSdk().resolveInstall(inviteCode, referrer, null, true, false);
    }

    /**
     * Explicit and pasteboard-forced. Text from the first ClipData item, when present, is sent as
     * the pasteboard value ahead of any configured reader, and the fingerprint gets the pasteboard
     * prefix.
     */
    public AppInstallAttributionResult resolveInstall(String inviteCode, String referrer, ClipData clipData)
            throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
        return requireSdk().resolveInstall(inviteCode, referrer, clipData, true, true);
    }

    public AppInstallAttributionResult resolveInstallIfNeeded() throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
        return requireSdk().resolveInstallIfNeeded();
    }

    public AppInstallAttributionResult resolveInstallIfNeeded(String inviteCode) throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
        return requireSdk().resolveInstallIfNeeded(inviteCode);
    }

    /**
     * Explicit and pasteboard-forced without ClipData. The configured reader is therefore tried
     * even when its mode alone would not read, as long as read attempts remain.
     */
    public AppInstallAttributionResult resolveInstallUsingPasteboard() throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
        return requireSdk().resolveInstallUsingPasteboard();
    }

    public AppInstallAttributionResult resolveInstallUsingPasteboard(String inviteCode) throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
        return requireSdk().resolveInstallUsingPasteboard(inviteCode);
    }

    /**
     * Callback from the Engine to the retry coordinator. It carries the epoch second at which a
     * pending resolve should be tried again.
     */
    private interface PendingStateListener {
        void onPendingStateChanged(long nextRetryAtEpochSeconds);
    }

    /**
     * Holds the configuration and persistent stores of one initialize call and performs resolves;
     * all resolve work on an instance runs under resolveLock.
     */
    private static final class Engine {
        private final Context applicationContext;
        private final AppInstallConfiguration configuration;
        private final InstallIdStore installIdStore;
        private final AttributionCacheStore cacheStore;
        private final FirstOpenStore firstOpenStore;
        private final PasteboardStateStore pasteboardStateStore;
        private final PendingResolveStore pendingResolveStore;
        private final ServerDomainCacheStore serverDomainCacheStore;
        private final AppInstallHttpClient httpClient;
        /**
         * Serializes resolves so the load, decide and save steps over the cache, pending and
         * pasteboard stores do not interleave between automatic retries and caller requests.
         */
        private final Object resolveLock = new Object();
        /**
         * Volatile because initialize sets it after construction and any thread that runs a
         * resolve reads it.
         */
        private volatile PendingStateListener pendingStateListener;

        Engine(Context context, AppInstallConfiguration configuration) {
            this.applicationContext = context.getApplicationContext();
            this.configuration = configuration;
            this.installIdStore = new InstallIdStore();
            this.cacheStore = new AttributionCacheStore();
            this.firstOpenStore = new FirstOpenStore();
            this.pasteboardStateStore = new PasteboardStateStore();
            this.pendingResolveStore = new PendingResolveStore();
            this.serverDomainCacheStore = new ServerDomainCacheStore();
            this.httpClient = new AppInstallHttpClient();
        }

        /**
         * Runs ensureConfiguration first, so a blank base URL or app key throws even on this
         * read-only path.
         */
        AppInstallAttributionResult cachedAttribution() {
            ensureConfiguration();
            String installId = installIdStore.loadOrCreate(applicationContext);
            AttributionCacheStore.CacheRecord cacheRecord =
                    cacheStore.load(applicationContext, configuration.getAppKey(), installId);
            if (cacheRecord == null) {
                return null;
            }
            return cacheRecord.result;
        }

        void clearCache() {
            cacheStore.clear(applicationContext);
        }

        /**
         * Both methods read the persisted pending record afresh on each call. The coordinator uses
         * them at start and before every automatic retry.
         */
        boolean hasPendingResolve() {
            return pendingResolveStore.load(applicationContext).pending;
        }

        long pendingRetryAtEpochSecond() {
            return pendingResolveStore.load(applicationContext).retryAtEpochSecond;
        }

        /**
         * Manual refresh: it always downloads the list and stores it, even when the server returns
         * no domains, which the automatic path in resolveServerDomains does not do. Failures are
         * logged and rethrown unchanged. It returns only the base URLs, in server order, without
         * the sorting, filtering and deduplication used during resolves.
         */
        List<String> refreshServerDomains() throws IOException {
            ensureConfiguration();
            try {
                List<AppInstallServerDomain> domains = httpClient.fetchServerDomains(
                        configuration.getBaseUrl(),
                        AppInstallPlatform.ANDROID,
                        configuration.getResolvePolicy().getTimeoutMillis()
                );
                serverDomainCacheStore.save(applicationContext, configuration.getBaseUrl(), nowEpochSecond(), domains);
                logDomain("refresh source=manual domains=" + domainList(domains));
                List<String> baseUrls = new ArrayList<String>();
                for (AppInstallServerDomain domain : domains) {
                    baseUrls.add(domain.baseUrl);
                }
                return baseUrls;
            } catch (Exception error) {
                logDomain("refresh source=manual failed error=" + errorSummary(error));
                // Precise rethrow: this compiles with only IOException declared because the try
                // body throws no other checked type.
                throw error;
            }
        }

        void resetLocalState() {
            cacheStore.clear(applicationContext);
            firstOpenStore.clear(applicationContext);
            installIdStore.clear(applicationContext);
            pasteboardStateStore.clear(applicationContext);
            pendingResolveStore.clear(applicationContext);
            serverDomainCacheStore.clear(applicationContext);
        }

        AppInstallAttributionResult resolveInstall()
                throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
            return resolveInstall(null, null, null, false, false);
        }

        AppInstallAttributionResult resolveInstall(String inviteCode)
                throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
            // Explicit only when the invite code has text, the same rule as the public
            // single-argument overload.
            return resolveInstall(inviteCode, null, null, AppInstallTextUtils.hasText(inviteCode), false);
        }

        /**
         * The core resolve. Under resolveLock it loads or creates the install ID and first-open
         * time, fingerprints the request, and asks AttributionRequestLimiter what to do given the
         * cache. Three decisions return without any network call; every other decision marks the
         * install pending, calls the server, and caches and completes the result on success.
         * explicitResolve affects only the limiter's last argument, while forcePasteboardAttempt
         * both prefixes the fingerprint and makes the pasteboard read explicit.
         */
        AppInstallAttributionResult resolveInstall(String inviteCode, String referrer, ClipData clipData, boolean explicitResolve, boolean forcePasteboardAttempt)
                throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
            ensureConfiguration();
            synchronized (resolveLock) {
                String installId = installIdStore.loadOrCreate(applicationContext);
                long firstOpenAtEpochSecond = firstOpenStore.loadOrCreate(applicationContext);
                long nowEpochSecond = nowEpochSecond();
                String requestFingerprint = requestFingerprint(inviteCode, referrer, forcePasteboardAttempt);
                AttributionCacheStore.CacheRecord cacheRecord =
                        cacheStore.load(applicationContext, configuration.getAppKey(), installId);
                boolean hasCache = cacheRecord != null;
                // The earliest time another server attempt is allowed after a cached result: the
                // later of cache time plus the cooldown and the server's retryAfter. For example,
                // a result cached at 1000 with retryAfter 1100 gives max(1300, 1100) = 1300.
                // Without a cache the value is zero.
                long nextAllowedEpochSecond = hasCache
                        ? Math.max(
                                cacheRecord.cachedAtEpochSecond + UNMATCHED_RETRY_COOLDOWN_SECONDS,
                                cacheRecord.result.retryAfterEpochSecond
                        )
                        : 0L;
                // The last argument is true only for an explicit call that has no cache or whose
                // fingerprint differs from the one stored with the cached result. Repeating an
                // explicit request with the same inputs is therefore not treated as new.
                AttributionRequestLimiter.Decision decision = AttributionRequestLimiter.decide(
                        nowEpochSecond,
                        firstOpenAtEpochSecond,
                        ATTRIBUTION_WINDOW_SECONDS,
                        hasCache && cacheRecord.result.hasResolvedChannelCode(),
                        hasCache,
                        hasCache && RESOLVE_STATE_FINAL_UNMATCHED.equals(cacheRecord.result.resolveState),
                        nextAllowedEpochSecond,
                        explicitResolve && (!hasCache || !requestFingerprint.equals(cacheRecord.requestFingerprint))
                );

                // completePendingState clears pending state when the cached result has a channel
                // code or is final; otherwise it reschedules the retry.
                if (decision == AttributionRequestLimiter.Decision.RETURN_POSITIVE_CACHE) {
                    completePendingState(cacheRecord.result);
                    logAttribution("cache", cacheRecord.result);
                    return cacheRecord.result;
                }

                // Builds a terminal result that carries over match details from any cached result,
                // then saves it with this request's fingerprint so later calls find a
                // FINAL_UNMATCHED cache. Completing it clears pending state.
                if (decision == AttributionRequestLimiter.Decision.RETURN_FINAL_UNMATCHED) {
                    AppInstallAttributionResult result = finalUnmatchedResult(
                            installId,
                            firstOpenAtEpochSecond,
                            cacheRecord == null ? null : cacheRecord.result
                    );
                    cacheStore.save(
                            applicationContext,
                            configuration.getAppKey(),
                            installId,
                            nowEpochSecond,
                            requestFingerprint,
                            result
                    );
                    completePendingState(result);
                    logAttribution("expired-cache", result);
                    return result;
                }

                // Returns the stored result and keeps the pending record, rescheduled to
                // nextAllowedEpochSecond so the automatic retry fires once a server attempt is
                // allowed.
                if (decision == AttributionRequestLimiter.Decision.RETURN_UNMATCHED_CACHE) {
                    schedulePendingAt(nextAllowedEpochSecond);
                    logAttribution("cache", cacheRecord.result);
                    return cacheRecord.result;
                }

                // Pending state is stored before the network call, so a process that dies during
                // the request still leaves a retry recorded for now plus 300 seconds.
                long scheduledFallbackEpochSecond = nowEpochSecond + UNMATCHED_RETRY_COOLDOWN_SECONDS;
                pendingResolveStore.markPending(applicationContext, scheduledFallbackEpochSecond);
                AppInstallAttributionResult result;
                try {
                    result = performResolve(inviteCode, referrer, clipData, forcePasteboardAttempt, installId, firstOpenAtEpochSecond);
                } catch (Exception error) {
                    // On failure the record written above stays in place, and only the listener is
                    // told, so the coordinator schedules a retry at the fallback time. The
                    // exception then reaches the caller.
                    notifyPendingState(scheduledFallbackEpochSecond);
                    throw error;
                }
                // Takes a fresh timestamp because the request may have taken a long time; the
                // cooldown on later calls counts from when the answer arrived.
                cacheStore.save(
                        applicationContext,
                        configuration.getAppKey(),
                        installId,
                        nowEpochSecond(),
                        requestFingerprint,
                        result
                );
                completePendingState(result);
                logAttribution("resolve", result);
                return result;
            }
        }

        AppInstallAttributionResult resolveInstallIfNeeded()
                throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
            return resolveInstall(null, null, null, false, false);
        }

        AppInstallAttributionResult resolveInstallIfNeeded(String inviteCode)
                throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
            return resolveInstall(inviteCode, null, null, AppInstallTextUtils.hasText(inviteCode), false);
        }

        AppInstallAttributionResult resolveInstallUsingPasteboard()
                throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
            return resolveInstall(null, null, null, true, true);
        }

        AppInstallAttributionResult resolveInstallUsingPasteboard(String inviteCode)
                throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
            return resolveInstall(inviteCode, null, null, true, true);
        }

        void setPendingStateListener(PendingStateListener listener) {
            this.pendingStateListener = listener;
        }

        /**
         * Builds the request body from four sources: app identity from PackageManager, the
         * pasteboard snapshot, device and display details, and a deviceMeta object. It then sends
         * the body through the domain failover path. A missing package throws
         * NameNotFoundException. The pasteboard is read before the body is built, so a
         * RETRY_WITHIN_WINDOW reader can hold up the request.
         */
        private AppInstallAttributionResult performResolve(
                String inviteCode,
                String referrer,
                ClipData clipData,
                boolean forcePasteboardAttempt,
                String installId,
                long firstOpenAtEpochSecond
        ) throws PackageManager.NameNotFoundException, InterruptedException, JSONException {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            AppInstallPasteboardSnapshot pasteboardSnapshot = readPasteboardSnapshot(clipData, forcePasteboardAttempt);

            JSONObject body = new JSONObject();
            body.put("appKey", configuration.getAppKey());
            body.put("installId", installId);
            body.put("platform", AppInstallPlatform.ANDROID.getCode());
            body.put(
                    "distributionType",
                    configuration.getDistributionType() == null ? JSONObject.NULL : configuration.getDistributionType().getCode()
            );
            body.put("bundleIdOrPackage", applicationContext.getPackageName());
            body.put("appVersion", packageInfo.versionName);
            // The long version code, sent as a decimal string.
            body.put("buildNumber", String.valueOf(readVersionCode(packageInfo)));
            body.put("firstOpenAtClient", firstOpenAtEpochSecond);
            body.put("token", AppInstallJsonUtils.jsonValue(inviteCode));
            body.put("referrer", AppInstallJsonUtils.jsonValue(referrer));
            body.put("androidId", AppInstallJsonUtils.jsonValue(readAndroidId()));
            body.put("signatureSha1", AppInstallJsonUtils.jsonValue(readSignatureSha1()));
            body.put("deviceModel", AppInstallJsonUtils.jsonValue(AppInstallDeviceDefaults.deviceModel()));
            body.put("deviceBrand", AppInstallJsonUtils.jsonValue(AppInstallDeviceDefaults.deviceBrand()));
            body.put("buildId", AppInstallJsonUtils.jsonValue(Build.ID));
            body.put("buildDisplay", AppInstallJsonUtils.jsonValue(Build.DISPLAY));
            body.put("systemVersion", AppInstallJsonUtils.jsonValue(Build.VERSION.RELEASE));
            body.put("networkType", AppInstallJsonUtils.jsonValue(configuration.getNetworkType(applicationContext)));
            ScreenMetricSnapshot screenMetric = readScreenMetric();
            body.put("screenWidth", screenMetric.logicalWidth);
            body.put("screenHeight", screenMetric.logicalHeight);
            body.put("devicePixelRatio", screenMetric.density);
            body.put("screenMetricVersion", screenMetric.version);
            body.put("screenMetricSource", screenMetric.source);
            body.put("language", AppInstallDeviceDefaults.language());
            body.put("timezone", AppInstallDeviceDefaults.timezone());
            body.put("localIpList", AppInstallDeviceDefaults.localIpList());
            body.put("simulatorFlag", AppInstallDeviceDefaults.isProbablyEmulator());
            body.put("pasteboardType", AppInstallJsonUtils.jsonValue(pasteboardSnapshot.pasteboardType()));
            body.put("pasteboardValue", AppInstallJsonUtils.jsonValue(pasteboardSnapshot.pasteboardValue()));

            // The SDK's keys are written after the configured meta, so put replaces any configured
            // value under the same name. The raw build keys are added only when they have text.
            JSONObject deviceMeta = configuration.getDeviceMeta(applicationContext);
            deviceMeta.put("sdkPlatform", "android");
            deviceMeta.put("sdkVersion", VERSION);
            deviceMeta.put("pasteboardReadStatus", pasteboardSnapshot.statusCode());
            putDeviceMeta(deviceMeta, "rawBuildModel", AppInstallDeviceDefaults.rawDeviceModel());
            putDeviceMeta(deviceMeta, "rawBuildManufacturer", AppInstallDeviceDefaults.buildManufacturer());
            putDeviceMeta(deviceMeta, "rawBuildBrand", AppInstallDeviceDefaults.buildBrand());
            putDeviceMeta(deviceMeta, "rawBuildDevice", AppInstallDeviceDefaults.buildDevice());
            putDeviceMeta(deviceMeta, "rawBuildProduct", AppInstallDeviceDefaults.buildProduct());
            putDeviceMeta(deviceMeta, "rawBuildHardware", AppInstallDeviceDefaults.buildHardware());
            // Set only when a pasteboard read was attempted; an absent key means no attempt.
            if (pasteboardSnapshot.didAttempt()) {
                deviceMeta.put("pasteboardAttempted", "true");
            }
            if (configuration.getDistributionType() != null) {
                deviceMeta.put("distributionTypeSource", "manual");
            }
            body.put("deviceMeta", deviceMeta);

            return sendResolveRequest(body);
        }

        /**
         * Skips null or blank values, so deviceMeta never carries empty raw build fields.
         */
        private void putDeviceMeta(JSONObject deviceMeta, String key, String value) throws JSONException {
            if (AppInstallTextUtils.hasText(value)) {
                deviceMeta.put(key, value);
            }
        }

        /**
         * A fingerprint of what the caller asked for, stored with each cache entry. Inputs are
         * trimmed, and null or blank inputs become empty, so " ABC " and "ABC" match. For example,
         * a standard request with invite ABC and no referrer hashes "standard|ABC|", and the
         * result is the hex form of String.hashCode of that text.
         */
        private String requestFingerprint(String inviteCode, String referrer, boolean forcePasteboardAttempt) {
            String normalizedInviteCode = AppInstallTextUtils.hasText(inviteCode) ? inviteCode.trim() : "";
            String normalizedReferrer = AppInstallTextUtils.hasText(referrer) ? referrer.trim() : "";
            String source = (forcePasteboardAttempt ? "pasteboard" : "standard")
                    + "|"
                    + normalizedInviteCode
                    + "|"
                    + normalizedReferrer;
            return Integer.toHexString(source.hashCode());
        }

        /**
         * Domain failover. It starts from the candidate list and races availability probes only
         * when the domain policy is enabled and more than one candidate exists. Each failure that
         * shouldSwitchDomain accepts removes every attempted domain before the next selection.
         * When the list runs dry, one forced refresh of the list is tried, and after that the last
         * error is thrown.
         */
        private AppInstallAttributionResult sendResolveRequest(JSONObject body) {
            try {
                AppInstallResolvePolicy resolvePolicy = configuration.getResolvePolicy();
                Set<String> attemptedDomainKeys = new HashSet<String>();
                Exception lastDomainError = null;
                boolean refreshedAfterFailures = false;
                List<AppInstallServerDomain> domains = resolveServerDomains(attemptedDomainKeys, false);
                boolean useRace = configuration.getServerDomainPolicy().isEnabled() && domains.size() > 1;
                logDomain("resolve candidates=" + domainList(domains) + " race=" + useRace);

                while (true) {
                    AppInstallServerDomain selectedDomain = selectServerDomain(domains, useRace);
                    if (selectedDomain == null) {
                        if (lastDomainError != null && !refreshedAfterFailures) {
                            refreshedAfterFailures = true;
                            logDomain("refresh trigger=all-candidates-exhausted error=" + errorSummary(lastDomainError));
                            domains = resolveServerDomains(attemptedDomainKeys, true);
                            // The refresh can turn racing on but never off: a refreshed list with
                            // several untried domains enables it even if the first list held only
                            // one.
                            useRace = useRace || domains.size() > 1;
                            logDomain("resolve candidates=" + domainList(domains) + " race=" + useRace);
                            continue;
                        }
                        // For example, with the domain policy disabled the refreshed list is the
                        // configured domain minus the ones tried, so once it has failed the list
                        // is empty and its error is rethrown here.
                        if (lastDomainError != null) {
                            throw lastDomainError;
                        }
                        throw new IOException("No available AppInstall server domain");
                    }

                    // Recorded before sending, using the lowercase key without a trailing slash,
                    // so this domain is excluded from the next selection and from any forced
                    // refresh.
                    attemptedDomainKeys.add(normalizeDomainKey(selectedDomain.baseUrl));
                    try {
                        logDomain("resolve baseUrl=" + selectedDomain.baseUrl);
                        // Retries on this one domain are allowed only when not racing; in a race,
                        // failing over to another domain takes their place.
                        return sendResolveRequest(body, selectedDomain.baseUrl, resolvePolicy, !useRace);
                    } catch (Exception error) {
                        lastDomainError = error;
                        boolean shouldSwitch = shouldSwitchDomain(error, resolvePolicy);
                        logDomain("resolve failed baseUrl=" + selectedDomain.baseUrl + " error=" + errorSummary(error) + " switch=" + shouldSwitch);
                        if (!shouldSwitch) {
                            throw error;
                        }
                        domains = excludeDomains(domains, attemptedDomainKeys);
                    }
                }
            } catch (Throwable error) {
                // Checked failures reach the caller unchanged without being declared.
                throw sneakyThrow(error);
            }
        }

        /**
         * Casting to the type parameter is unchecked, so the compiler accepts throwing any
         * Throwable here. The RuntimeException return type exists only so the caller can write
         * throw.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Returns null for an empty list. Without racing it takes the head of the list, which
         * after normalization has the lowest priority value. With racing it asks
         * AppInstallServerDomainRacer, whose probe pings each candidate's health path with the
         * health-check timeout; a null answer is treated by the caller like an exhausted list.
         */
        private AppInstallServerDomain selectServerDomain(List<AppInstallServerDomain> domains, boolean useRace) throws InterruptedException {
            if (domains.isEmpty()) {
                return null;
            }
            if (!useRace) {
                AppInstallServerDomain domain = domains.get(0);
                logDomain("select strategy=priority baseUrl=" + domain.baseUrl);
                return domain;
            }

            logDomain("race start candidates=" + domainList(domains));

            AppInstallServerDomain domain = AppInstallServerDomainRacer.firstAvailable(
                    domains,
                    new AppInstallServerDomainRacer.Probe() {
                        @Override
                        public boolean isAvailable(AppInstallServerDomain candidate) {
                            AppInstallHttpClient.PingResult result = httpClient.ping(
                                    candidate.baseUrl,
                                    candidate.healthCheckPath,
                                    configuration.getServerDomainPolicy().getHealthCheckTimeoutMillis()
                            );
                            if (result.cancelled) {
                                logDomain("race probe baseUrl=" + candidate.baseUrl + " cancelled=true");
                            } else {
                                logDomain("race probe baseUrl=" + candidate.baseUrl + " available=" + result.available);
                            }
                            return result.available;
                        }
                    }
            );
            logDomain("race selected baseUrl=" + (domain == null ? "<none>" : domain.baseUrl));
            return domain;
        }

        /**
         * Single-domain send with retry. It retries only when retries are allowed, the error would
         * also justify switching domains, and fewer than maxRetryCount retries have run. The delay
         * starts at the initial value and is multiplied after each wait. For example, 500 ms
         * initial, multiplier 2 and max 2 wait 500 then 1000 ms, giving three sends before the
         * last error is thrown.
         */
        private AppInstallAttributionResult sendResolveRequest(
                JSONObject body,
                String baseUrl,
                AppInstallResolvePolicy resolvePolicy,
                boolean allowRetries
        ) throws IOException, InterruptedException {
            int attemptCount = 0;
            long retryDelayMillis = resolvePolicy.getInitialRetryDelayMillis();
            while (true) {
                try {
                    return httpClient.resolve(baseUrl, body, resolvePolicy.getTimeoutMillis());
                } catch (Exception error) {
                    if (!allowRetries || !shouldRetry(error, attemptCount, resolvePolicy)) {
                        throw error;
                    }
                    attemptCount += 1;
                    logDomain("retry baseUrl=" + baseUrl + " attempt=" + attemptCount + " delayMs=" + retryDelayMillis + " error=" + errorSummary(error));
                    if (retryDelayMillis > 0L) {
                        Thread.sleep(retryDelayMillis);
                    }
                    // Uses Math.round of the product; a zero initial delay stays zero, so retries
                    // then follow at once.
                    retryDelayMillis = Math.round(retryDelayMillis * resolvePolicy.getBackoffMultiplier());
                }
            }
        }

        /**
         * Builds the candidate list. With the domain policy enabled it uses the stored list and
         * refreshes from the server when forced or when the cache is missing or six hours old; a
         * failed or empty refresh keeps whatever was stored, even when stale. For example, a list
         * cached at 1000 stays fresh while now is below 22600. With the policy disabled the
         * configured base URL is the only candidate.
         */
        private List<AppInstallServerDomain> resolveServerDomains(Set<String> attemptedDomainKeys, boolean forceRefresh) {
            List<AppInstallServerDomain> domains;
            String message;
            if (configuration.getServerDomainPolicy().isEnabled()) {
                long nowEpochSecond = nowEpochSecond();
                ServerDomainCacheStore.CacheRecord cacheRecord = serverDomainCacheStore.load(applicationContext, configuration.getBaseUrl());
                List<AppInstallServerDomain> domainsToUse = cacheRecord == null
                        ? new ArrayList<AppInstallServerDomain>()
                        : cacheRecord.domains;
                boolean cacheFresh = cacheRecord != null
                        && nowEpochSecond < cacheRecord.cachedAtEpochSecond + SERVER_DOMAIN_CACHE_TTL_SECONDS;
                String source = cacheRecord == null ? "none" : (cacheFresh ? "cache" : "stale-cache");
                if (forceRefresh || !cacheFresh) {
                    try {
                        List<AppInstallServerDomain> remoteDomains = httpClient.fetchServerDomains(
                                configuration.getBaseUrl(),
                                AppInstallPlatform.ANDROID,
                                configuration.getResolvePolicy().getTimeoutMillis()
                        );
                        if (!remoteDomains.isEmpty()) {
                            // Only non-empty answers replace the cache, so an empty server reply
                            // cannot erase a usable list.
                            serverDomainCacheStore.save(applicationContext, configuration.getBaseUrl(), nowEpochSecond, remoteDomains);
                            domainsToUse = remoteDomains;
                            source = "remote";
                        } else {
                            logDomain("refresh source=remote result=empty");
                        }
                    } catch (Exception error) {
                        logDomain("refresh source=remote failed error=" + errorSummary(error));
                    }
                }
                // Normalization runs before exclusion, so the configured fallback is appended
                // first and then dropped if it was already tried.
                domains = excludeDomains(normalizeServerDomains(domainsToUse), attemptedDomainKeys);
                message = "candidates source=" + source
                        + " forceRefresh=" + forceRefresh
                        + " domains=" + domainList(domains);
            } else {
                List<AppInstallServerDomain> configuredDomains = new ArrayList<AppInstallServerDomain>();
                configuredDomains.add(configuredServerDomain());
                domains = excludeDomains(configuredDomains, attemptedDomainKeys);
                message = "candidates source=configured policy=disabled domains=" + domainList(domains);
            }
            logDomain(message);
            return domains;
        }

        /**
         * Drops null entries and blank URLs, sorts by ascending priority and then base URL, and
         * removes case-insensitive duplicates, keeping the first entry after sorting. It then
         * appends the configured base URL unless it is already present. That entry has priority
         * Integer.MAX_VALUE and is appended last, so it is tried after the server's domains, or
         * alone when the cache is empty.
         */
        private List<AppInstallServerDomain> normalizeServerDomains(List<AppInstallServerDomain> input) {
            List<AppInstallServerDomain> normalized = new ArrayList<AppInstallServerDomain>();
            if (input != null) {
                for (AppInstallServerDomain domain : input) {
                    if (domain != null && AppInstallTextUtils.hasText(domain.baseUrl)) {
                        normalized.add(domain);
                    }
                }
            }
            Collections.sort(normalized, new Comparator<AppInstallServerDomain>() {
                @Override
                public int compare(AppInstallServerDomain left, AppInstallServerDomain right) {
                    // Compares rather than subtracts, because subtracting priorities near the
                    // Integer.MAX_VALUE of the configured domain could overflow.
                    if (left.priority != right.priority) {
                        return left.priority < right.priority ? -1 : 1;
                    }
                    return left.baseUrl.compareTo(right.baseUrl);
                }
            });

            Set<String> seen = new HashSet<String>();
            List<AppInstallServerDomain> deduped = new ArrayList<AppInstallServerDomain>();
            for (AppInstallServerDomain domain : normalized) {
                String key = domain.baseUrl.toLowerCase(Locale.ROOT);
                if (seen.add(key)) {
                    deduped.add(domain);
                }
            }
            AppInstallServerDomain configuredDomain = configuredServerDomain();
            if (seen.add(normalizeDomainKey(configuredDomain.baseUrl))) {
                deduped.add(configuredDomain);
            }
            return deduped;
        }

        /**
         * Returns the same list instance when nothing has been attempted; otherwise it returns a
         * new list without any domain whose normalized key was tried.
         */
        private List<AppInstallServerDomain> excludeDomains(List<AppInstallServerDomain> domains, Set<String> attemptedDomainKeys) {
            if (attemptedDomainKeys.isEmpty()) {
                return domains;
            }
            List<AppInstallServerDomain> filtered = new ArrayList<AppInstallServerDomain>();
            for (AppInstallServerDomain domain : domains) {
                if (!attemptedDomainKeys.contains(normalizeDomainKey(domain.baseUrl))) {
                    filtered.add(domain);
                }
            }
            return filtered;
        }

        /**
         * The fallback candidate, built from the configured base URL with the largest priority
         * value and a fixed health-check path.
         */
        private AppInstallServerDomain configuredServerDomain() {
            return new AppInstallServerDomain(
                    AppInstallPlatform.ANDROID,
                    configuration.getBaseUrl(),
                    Integer.MAX_VALUE,
                    "/install/domain/ping"
            );
        }

        private String normalizeDomainKey(String baseUrl) {
            return AppInstallUrlUtils.stripTrailingSlash(baseUrl).toLowerCase(Locale.ROOT);
        }

        /**
         * Decides whether an error may move on to another domain; through shouldRetry it also
         * decides whether to retry the same one. An interruption restores the thread's interrupt
         * flag and stops. Timeouts and other IOExceptions switch. HTTP errors switch only for
         * status codes listed in the policy, and this check comes before the IOException case.
         * Anything else, such as JSONException, is final.
         */
        private boolean shouldSwitchDomain(Exception error, AppInstallResolvePolicy resolvePolicy) {
            if (error instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return false;
            }
            if (error instanceof SocketTimeoutException) {
                return true;
            }
            if (error instanceof AppInstallHttpClient.AppInstallHttpException) {
                AppInstallHttpClient.AppInstallHttpException httpException = (AppInstallHttpClient.AppInstallHttpException) error;
                return resolvePolicy.getRetriableHttpStatusCodes().contains(httpException.getStatusCode());
            }
            return error instanceof IOException;
        }

        private String domainList(List<AppInstallServerDomain> domains) {
            if (domains == null || domains.isEmpty()) {
                return "[]";
            }
            StringBuilder builder = new StringBuilder("[");
            for (int index = 0; index < domains.size(); index += 1) {
                if (index > 0) {
                    builder.append(",");
                }
                AppInstallServerDomain domain = domains.get(index);
                builder.append(domain.baseUrl)
                        .append("(priority=")
                        .append(domain.priority)
                        .append(")");
            }
            builder.append("]");
            return builder.toString();
        }

        /**
         * HTTP failures are logged as their status, such as http-503; other errors as the
         * exception's simple class name.
         */
        private String errorSummary(Exception error) {
            if (error instanceof AppInstallHttpClient.AppInstallHttpException) {
                return "http-" + ((AppInstallHttpClient.AppInstallHttpException) error).getStatusCode();
            }
            return error.getClass().getSimpleName();
        }

        private static void logDomain(String message) {
            Log.d(LOG_TAG, "domain " + message);
        }

        /**
         * attemptCount counts retries already made, not sends, so maxRetryCount 0 allows exactly
         * one send.
         */
        private boolean shouldRetry(Exception error, int attemptCount, AppInstallResolvePolicy resolvePolicy) {
            return attemptCount < resolvePolicy.getMaxRetryCount() && shouldSwitchDomain(error, resolvePolicy);
        }

        /**
         * Reads the field once into a local so the null check and the call see the same listener.
         */
        private void notifyPendingState(long nextRetryAtEpochSecond) {
            PendingStateListener listener = pendingStateListener;
            if (listener != null) {
                listener.onPendingStateChanged(nextRetryAtEpochSecond);
            }
        }

        /**
         * Stores the time before notifying, so a stopped or missing coordinator does not lose it;
         * the next coordinator picks it up in start.
         */
        private void schedulePendingAt(long nextRetryAtEpochSecond) {
            pendingResolveStore.markPending(applicationContext, nextRetryAtEpochSecond);
            notifyPendingState(nextRetryAtEpochSecond);
        }

        /**
         * A result with a channel code or in FINAL_UNMATCHED state ends retrying by clearing
         * pending state. Any other result, including null, schedules the next attempt at the later
         * of now plus 300 seconds and the result's retryAfter. For example, with now at 1000, a
         * retryAfter of 1500 gives 1500, and a retryAfter of 0 gives 1300.
         */
        private void completePendingState(AppInstallAttributionResult result) {
            if (result != null && (result.hasResolvedChannelCode() || RESOLVE_STATE_FINAL_UNMATCHED.equals(result.resolveState))) {
                pendingResolveStore.clear(applicationContext);
                return;
            }
            long nextRetryAtEpochSecond = nowEpochSecond() + UNMATCHED_RETRY_COOLDOWN_SECONDS;
            if (result != null) {
                nextRetryAtEpochSecond = Math.max(nextRetryAtEpochSecond, result.retryAfterEpochSecond);
            }
            schedulePendingAt(nextRetryAtEpochSecond);
        }

        /**
         * A blank base URL or app key fails before any store is touched.
         */
        private void ensureConfiguration() {
            if (AppInstallTextUtils.isBlank(configuration.getBaseUrl())) {
                throw new IllegalStateException("baseUrl is required");
            }
            if (AppInstallTextUtils.isBlank(configuration.getAppKey())) {
                throw new IllegalStateException("appKey is required");
            }
        }

        /**
         * The terminal unmatched result clears the channel code and session ID and copies match
         * details from an existing result when there is one. Its retryAfter is zero and its expiry
         * is the first-open time plus 24 hours; for example, a first open at 1000 gives an expiry
         * of 87400.
         */
        private AppInstallAttributionResult finalUnmatchedResult(String installId, long firstOpenAtEpochSecond, AppInstallAttributionResult existingResult) {
            AppInstallAttributionResult result = new AppInstallAttributionResult();
            result.installId = installId;
            result.channelCode = null;
            result.matchedBy = existingResult == null ? "008" : existingResult.matchedBy;
            result.confidence = "04";
            result.score = existingResult == null ? 0 : existingResult.score;
            result.sessionId = null;
            result.scoreDetail = existingResult == null ? null : existingResult.scoreDetail;
            result.customParams = existingResult != null ? existingResult.customParams : null;
            result.resolveState = RESOLVE_STATE_FINAL_UNMATCHED;
            result.retryAfterEpochSecond = 0L;
            result.expiresAtEpochSecond = firstOpenAtEpochSecond + ATTRIBUTION_WINDOW_SECONDS;
            return result;
        }

        /**
         * Logs each delivered result at info level, taking the invite code from customParams when
         * present.
         */
        private static void logAttribution(String source, AppInstallAttributionResult result) {
            if (result == null) {
                Log.i(LOG_TAG, "attribution received source=" + source + " result=<null>");
                return;
            }
            JSONObject customParams = result.customParams;
            String inviteCode = customParams == null ? null : customParams.optString("inviteCode", null);
            Log.i(
                    LOG_TAG,
                    "attribution received source=" + source
                            + " installId=" + logValue(result.installId)
                            + " channelCode=" + logValue(result.channelCode)
                            + " inviteCode=" + logValue(inviteCode)
                            + " matchedBy=" + logValue(result.matchedBy)
                            + " confidence=" + logValue(result.confidence)
                            + " score=" + result.score
                            + " sessionId=" + logValue(result.sessionId)
                            + " customParams=" + (customParams == null ? "{}" : customParams)
            );
        }

        private static String logValue(String value) {
            return AppInstallTextUtils.hasText(value) ? value : "<none>";
        }

        /**
         * Remaining attempts are checked first. After that, an explicit call always reads, while
         * an automatic one reads only in ONCE_ON_FIRST_LAUNCH or RETRY_WITHIN_WINDOW mode.
         */
        private boolean shouldAttemptPasteboard(AppInstallPasteboardPolicy policy, boolean explicitResolve) {
            if (!hasRemainingPasteboardAttempts(policy)) {
                return false;
            }
            if (explicitResolve) {
                return true;
            }
            switch (policy.getMode()) {
                case ONCE_ON_FIRST_LAUNCH:
                case RETRY_WITHIN_WINDOW:
                    return true;
                case DISABLED:
                case MANUAL_ONLY:
                default:
                    return false;
            }
        }

        /**
         * Compares the persisted read count, which performPasteboardAttempt increments on every
         * read, failed ones included.
         */
        private boolean hasRemainingPasteboardAttempts(AppInstallPasteboardPolicy policy) {
            return pasteboardStateStore.load(applicationContext).attemptCount < policy.getMaxAttemptCount();
        }

        /**
         * Reads through the configured reader under the pasteboard policy, and a missing policy
         * behaves as DISABLED. For automatic calls, a previously matched value is reused without a
         * new read or a counted attempt. In RETRY_WITHIN_WINDOW mode the method then keeps reading
         * at the retry interval until a value is found, access is refused, attempts run out, or
         * the window closes. This blocks the resolving thread.
         */
        private AppInstallPasteboardSnapshot readConfiguredPasteboardSnapshot(boolean explicitResolve) throws InterruptedException {
            AppInstallPasteboardReader reader = configuration.getPasteboardReader();
            if (reader == null) {
                return AppInstallPasteboardSnapshot.NOT_ATTEMPTED;
            }

            AppInstallPasteboardPolicy policy = configuration.getPasteboardPolicy();
            if (policy == null) {
                policy = AppInstallPasteboardPolicy.DISABLED;
            }

            if (!explicitResolve && policy.isReuseLastMatchedValue()) {
                PasteboardStateStore.PasteboardState state = pasteboardStateStore.load(applicationContext);
                if (AppInstallTextUtils.hasText(state.lastMatchedValue)
                        && policy.getMode() != AppInstallPasteboardPolicy.Mode.DISABLED
                        && policy.getMode() != AppInstallPasteboardPolicy.Mode.MANUAL_ONLY) {
                    return AppInstallPasteboardSnapshot.cachedMatchedValue(state.lastMatchedValue, configuration.getAppKey());
                }
            }

            if (!shouldAttemptPasteboard(policy, explicitResolve)) {
                return AppInstallPasteboardSnapshot.NOT_ATTEMPTED;
            }

            AppInstallPasteboardSnapshot snapshot = performPasteboardAttempt(reader, policy);
            if (policy.getMode() != AppInstallPasteboardPolicy.Mode.RETRY_WITHIN_WINDOW) {
                return snapshot;
            }

            long deadlineEpochMillis = pasteboardRetryDeadlineMillis(policy);
            // Passes true, so the mode check is skipped and only the remaining-attempt limit
            // applies.
            while (snapshot.pasteboardValue() == null
                    && !"no_access".equals(snapshot.statusCode())
                    && shouldAttemptPasteboard(policy, true)
                    && System.currentTimeMillis() <= deadlineEpochMillis) {
                if (policy.getRetryIntervalMillis() > 0L) {
                    Thread.sleep(policy.getRetryIntervalMillis());
                }
                snapshot = performPasteboardAttempt(reader, policy);
            }
            return snapshot;
        }

        /**
         * The window starts at the first recorded attempt, stored in seconds and scaled to
         * milliseconds, so it spans app launches. For example, a first attempt at 1000 s with a
         * 30000 ms window gives a deadline of 1030000 ms. A negative window counts as zero.
         */
        private long pasteboardRetryDeadlineMillis(AppInstallPasteboardPolicy policy) {
            PasteboardStateStore.PasteboardState state = pasteboardStateStore.load(applicationContext);
            long firstAttemptEpochMillis = state.firstAttemptAtEpochSecond > 0L
                    ? state.firstAttemptAtEpochSecond * 1000L
                    : System.currentTimeMillis();
            return firstAttemptEpochMillis + Math.max(0L, policy.getRetryWindowMillis());
        }

        /**
         * One counted read. An exception from the reader or from sanitization becomes a no-access
         * result. The persisted state records the attempt count, the first and last attempt times
         * and the status. The last matched value is replaced only when this read produced a value,
         * so a failed read keeps the earlier value for reuse.
         */
        private AppInstallPasteboardSnapshot performPasteboardAttempt(
                AppInstallPasteboardReader reader,
                AppInstallPasteboardPolicy policy
        ) {
            AppInstallPasteboardReadResult readResult;
            try {
                readResult = reader.read(applicationContext);
                readResult = sanitizePasteboardReadResult(readResult, policy);
            } catch (Exception error) {
                readResult = AppInstallPasteboardReadResult.noAccess();
            }

            PasteboardStateStore.PasteboardState state = pasteboardStateStore.load(applicationContext);
            long now = nowEpochSecond();
            state.attemptCount += 1;
            if (state.firstAttemptAtEpochSecond <= 0L) {
                state.firstAttemptAtEpochSecond = now;
            }
            state.lastAttemptAtEpochSecond = now;

            AppInstallPasteboardSnapshot snapshot = AppInstallPasteboardSnapshot.fromReadResult(readResult, configuration.getAppKey());
            state.lastStatusCode = snapshot.statusCode();
            if (snapshot.pasteboardValue() != null) {
                state.lastMatchedValue = snapshot.pasteboardValue();
            }
            pasteboardStateStore.save(applicationContext, state);
            return snapshot;
        }

        /**
         * Sources are tried in order: text from caller-supplied ClipData, then the configured
         * reader, then the configuration's static pasteboard value. The static value is used only
         * when the reader path made no attempt. ClipData text bypasses the policy, sanitization
         * and the attempt count.
         */
        private AppInstallPasteboardSnapshot readPasteboardSnapshot(ClipData clipData, boolean explicitResolve) throws InterruptedException {
            String clipboardText = readClipText(clipData);
            if (clipboardText != null) {
                return AppInstallPasteboardSnapshot.matchedValue(clipboardText, configuration.getAppKey());
            }
            AppInstallPasteboardSnapshot configuredSnapshot = readConfiguredPasteboardSnapshot(explicitResolve);
            if (!configuredSnapshot.isNotAttempted()) {
                return configuredSnapshot;
            }
            String fallbackClipboardText = configuration.getPasteboardValue(applicationContext);
            if (AppInstallTextUtils.hasText(fallbackClipboardText)) {
                return AppInstallPasteboardSnapshot.matchedValue(fallbackClipboardText, configuration.getAppKey());
            }
            return configuredSnapshot;
        }

        /**
         * Only the first item is used, and coerceToText converts non-text items such as URIs or
         * intents to text.
         */
        private String readClipText(ClipData clipData) {
            if (clipData == null) {
                return null;
            }
            if (clipData.getItemCount() == 0) {
                return null;
            }

            ClipData.Item item = clipData.getItemAt(0);
            CharSequence text = item.coerceToText(applicationContext);
            return text == null ? null : text.toString();
        }

        /**
         * Only MATCHED_VALUE and INVALID_FORMAT results are rechecked; other statuses pass through
         * unchanged. A blank value becomes empty, and a value longer than maxValueLength or
         * rejected by the policy becomes invalid format. Anything else becomes a matched value
         * built from the normalized string.
         */
        private AppInstallPasteboardReadResult sanitizePasteboardReadResult(
                AppInstallPasteboardReadResult result,
                AppInstallPasteboardPolicy policy
        ) {
            if (result == null) {
                return AppInstallPasteboardReadResult.notAttempted();
            }
            if (result.getStatus() != AppInstallPasteboardReadResult.Status.MATCHED_VALUE
                    && result.getStatus() != AppInstallPasteboardReadResult.Status.INVALID_FORMAT) {
                return result;
            }

            String normalizedValue = AppInstallJsonUtils.nullIfBlank(result.getValue());
            if (normalizedValue == null) {
                return AppInstallPasteboardReadResult.empty();
            }
            if (normalizedValue.length() > policy.getMaxValueLength()) {
                return AppInstallPasteboardReadResult.invalidFormat(normalizedValue);
            }
            if (!policy.accepts(normalizedValue)) {
                return AppInstallPasteboardReadResult.invalidFormat(normalizedValue);
            }
            return AppInstallPasteboardReadResult.matchedValue(normalizedValue);
        }

        private String readAndroidId() {
            return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        /**
         * Reports size in density-independent units: pixels divided by density, rounded. For
         * example, 1080 by 2400 pixels at density 2.625 give 411 by 914. From API level R the
         * maximum window bounds replace the pixel size while density stays from resources; before
         * R the real display metrics supply both size and density.
         */
        private ScreenMetricSnapshot readScreenMetric() {
            DisplayMetrics displayMetrics = applicationContext.getResources().getDisplayMetrics();
            // A zero or negative density falls back to 1, so the divisions below stay finite.
            float density = displayMetrics.density > 0f ? displayMetrics.density : 1f;
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // 1 = resource metrics fallback, 2 = window or real display metrics
            int version = 1;
            String source = "resource_display_metrics";
            WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
                        width = bounds.width();
                        height = bounds.height();
                        source = "maximum_window_metrics";
                        version = 2;
                    } else {
                        DisplayMetrics realMetrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getRealMetrics(realMetrics);
                        width = realMetrics.widthPixels;
                        height = realMetrics.heightPixels;
                        if (realMetrics.density > 0f) {
                            density = realMetrics.density;
                        }
                        source = "real_display_metrics";
                        version = 2;
                    }
                } catch (RuntimeException ignored) {
                    // Fall back to resource metrics below.
                }
            }
            return new ScreenMetricSnapshot(
                    Math.round(width / density),
                    Math.round(height / density),
                    density,
                    version,
                    source
            );
        }

        /**
         * getLongVersionCode exists only from API level P; older releases read the int field.
         */
        private long readVersionCode(PackageInfo packageInfo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        }

        /**
         * Hashes only the first certificate: the current APK signers from SigningInfo from API
         * level P, and the legacy signatures array before that. Any failure, including a missing
         * package, yields null rather than an exception.
         */
        private String readSignatureSha1() {
            try {
                PackageManager packageManager = applicationContext.getPackageManager();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    SigningInfo signingInfo = packageInfo.signingInfo;
                    if (signingInfo == null || signingInfo.getApkContentsSigners().length == 0) {
                        return null;
                    }
                    return sha1Hex(signingInfo.getApkContentsSigners()[0].toByteArray());
                }

                PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                if (signatures == null || signatures.length == 0) {
                    return null;
                }
                return sha1Hex(signatures[0].toByteArray());
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Each byte becomes two lowercase hex digits, so a 20-byte SHA-1 digest gives 40
         * characters. Formatter treats a negative Byte as unsigned, so no sign appears.
         */
        private String sha1Hex(byte[] bytes) throws NoSuchAlgorithmException {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] result = digest.digest(bytes);
            StringBuilder builder = new StringBuilder(result.length * 2);
            for (byte value : result) {
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        }

        /**
         * Truncates to whole seconds; every stored epoch time and retry comparison in the Engine
         * uses this unit.
         */
        private long nowEpochSecond() {
            return System.currentTimeMillis() / 1000L;
        }

        /**
         * Immutable holder for the screen values written into the request body.
         */
        private static final class ScreenMetricSnapshot {
            final int logicalWidth;
            final int logicalHeight;
            final float density;
            final int version;
            final String source;

            private ScreenMetricSnapshot(int logicalWidth, int logicalHeight, float density, int version, String source) {
                this.logicalWidth = logicalWidth;
                this.logicalHeight = logicalHeight;
                this.density = density;
                this.version = version;
                this.source = source;
            }
        }
    }

    /**
     * Drives automatic retries for one Engine while a resolve is pending. A scheduled timer at the
     * requested time, every activity start and every newly available network each call
     * triggerIfPending. It owns the timer, the lifecycle registration and the network callback,
     * and stop() releases all three.
     */
    private static final class AutoRetryCoordinator implements PendingStateListener, Application.ActivityLifecycleCallbacks {
        private final Context applicationContext;
        private final Engine engine;
        private final Executor executor;
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        private final ConnectivityManager connectivityManager;
        private final ConnectivityManager.NetworkCallback networkCallback;
        /**
         * Guarded by this object's monitor in stop and onPendingStateChanged. It is non-null only
         * while start's lifecycle registration is active.
         */
        private Application application;
        private ScheduledFuture<?> scheduledRetry;

        AutoRetryCoordinator(Context applicationContext, Engine engine, Executor executor) {
            this.applicationContext = applicationContext;
            this.engine = engine;
            this.executor = executor;
            this.connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            this.networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    triggerIfPending();
                }
            };
        }

        /**
         * Each call replaces the previously scheduled retry, so only the latest time is kept. This
         * is synchronized with stop() so that no timer is scheduled while shutdown is in progress.
         * A resolve that outlives a re-initialize still notifies this stopped coordinator; the
         * pending state stays stored, and the new coordinator drives the retry.
         */
        @Override
        public synchronized void onPendingStateChanged(long nextRetryAtEpochSecond) {
            if (scheduler.isShutdown()) {
                return;
            }
            Future<?> previous = scheduledRetry;
            if (previous != null) {
                previous.cancel(false);
            }

            // The delay is counted in whole seconds from now and clamped at zero. For example, a
            // retry at 1300 with now at 1000 waits 300 s, and a time already past runs at once.
            long delaySeconds = Math.max(0L, nextRetryAtEpochSecond - (System.currentTimeMillis() / 1000L));
            scheduledRetry = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    triggerIfPending();
                }
            }, delaySeconds, TimeUnit.SECONDS);
        }

        /**
         * Every activity start, not only app launch, checks for a pending resolve.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            triggerIfPending();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        /**
         * Lifecycle callbacks need an Application, so with any other Context type only the timer
         * and network triggers work. The network request uses default capabilities, so any network
         * that becomes available triggers a check. Finally, a pending state stored by an earlier
         * process or Engine is scheduled.
         */
        void start() {
            if (applicationContext instanceof Application) {
                application = (Application) applicationContext;
                application.registerActivityLifecycleCallbacks(this);
            }
            if (connectivityManager != null) {
                try {
                    NetworkRequest request = new NetworkRequest.Builder().build();
                    connectivityManager.registerNetworkCallback(request, networkCallback);
                } catch (RuntimeException ignored) {
                    // Network callbacks are best-effort. App launch retry still works without them.
                }
            }
            if (engine.hasPendingResolve()) {
                onPendingStateChanged(engine.pendingRetryAtEpochSecond());
            }
        }

        /**
         * Undoes start and cancels the timer. After shutdownNow, later onPendingStateChanged calls
         * return at once. The Engine and the shared executor keep running.
         */
        synchronized void stop() {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(this);
                application = null;
            }
            if (connectivityManager != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException ignored) {
                    // Ignore callback removal failures from the platform.
                }
            }
            if (scheduledRetry != null) {
                scheduledRetry.cancel(false);
                scheduledRetry = null;
            }
            scheduler.shutdownNow();
        }

        /**
         * The pending check runs on the calling thread, so a trigger without pending state posts
         * nothing. The resolve itself is the non-explicit automatic form; it runs on the shared
         * executor and is serialized with other resolves by the Engine's lock.
         */
        private void triggerIfPending() {
            if (!engine.hasPendingResolve()) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        engine.resolveInstallIfNeeded();
                    } catch (Exception ignored) {
                        // Automatic retries are best-effort. Explicit SDK calls surface errors to callers.
                    }
                }
            });
        }
    }
}
