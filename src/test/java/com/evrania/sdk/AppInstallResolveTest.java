/*
 * Covers resolving an install token against a local AttributionServer. The tests check the request
 * body, caching of matched and unmatched results, the limiter's decisions, domain fallback,
 * handling of HTTP failures and retries, callback delivery on another thread, and the difference
 * between clearing the cache and resetting local state. A fresh server starts before each test and
 * stops after it. Tests that need a specific reply use FixedReply instead.
 */
package com.evrania.sdk;

import static com.evrania.sdk.SdkTestSupport.config;
import static com.evrania.sdk.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AttributionServer;

@RunWith(RobolectricTestRunner.class)
public class AppInstallResolveTest {
    private AttributionServer server;

    @Before
    public void startServer() throws Exception {
        server = AttributionServer.start(0, SdkTestSupport.shippedData());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void resolveSendsTheDeviceBodyAndCachesTheMatch() throws Exception {
        AppInstallSDK sdk = initialize(config(server.baseUrl()));

        AppInstallAttributionResult result = sdk.resolveInstall("WELCOME2026");

        assertEquals("CH-SPRING", result.channelCode);
        assertEquals("WELCOME2026", result.customParams.getString("inviteCode"));
        JSONObject body = new JSONObject(server.lastResolveBody);
        assertEquals("demo-app-key", body.getString("appKey"));
        // The install id in the result must be the one sent, which ties the cache to this install.
        assertEquals(result.installId, body.getString("installId"));
        assertEquals("02", body.getString("platform"));
        assertEquals("WELCOME2026", body.getString("token"));
        assertEquals(AppInstallSDK.VERSION, body.getJSONObject("deviceMeta").getString("sdkVersion"));

        // The repeated resolve and the automatic one are both served from cache, which the single
        // counted request confirms.
        assertEquals("CH-SPRING", sdk.resolveInstall("WELCOME2026").channelCode);
        assertEquals("CH-SPRING", sdk.resolveInstallIfNeeded().channelCode);
        assertEquals(1, server.resolveRequests.get());
        assertEquals("CH-SPRING", sdk.cachedAttribution().channelCode);
    }

    @Test
    public void unmatchedIsServedFromCacheUnlessAnotherCodeIsAsked() throws Exception {
        AppInstallSDK sdk = initialize(config(server.baseUrl()));

        assertEquals("UNMATCHED", sdk.resolveInstall("NOT-A-TOKEN").resolveState);
        // A repeat of the same unmatched token and an automatic resolve both reuse the cached
        // unmatched result.
        assertEquals("UNMATCHED", sdk.resolveInstall("NOT-A-TOKEN").resolveState);
        assertEquals("UNMATCHED", sdk.resolveInstallIfNeeded().resolveState);
        assertEquals(1, server.resolveRequests.get());

        // A different token bypasses the unmatched cache and makes a second request.
        assertEquals("CH-REFERRAL", sdk.resolveInstall("FRIEND42").channelCode);
        assertEquals(2, server.resolveRequests.get());
    }

    @Test
    public void limiterRules() {
        // A positive cache wins even after the window.
        assertEquals(AttributionRequestLimiter.Decision.RETURN_POSITIVE_CACHE,
                AttributionRequestLimiter.decide(5000, 1000, 600, true, true, false, 0, true));
        // Window over: final unmatched, whatever else.
        assertEquals(AttributionRequestLimiter.Decision.RETURN_FINAL_UNMATCHED,
                AttributionRequestLimiter.decide(1600, 1000, 600, false, false, false, 0, true));
        // A final unmatched cache is not refreshed, even when forced.
        assertEquals(AttributionRequestLimiter.Decision.RETURN_UNMATCHED_CACHE,
                AttributionRequestLimiter.decide(1100, 1000, 600, false, true, true, 0, true));
        // Cooldown: unmatched cache until the allowed time, unless forced.
        assertEquals(AttributionRequestLimiter.Decision.RETURN_UNMATCHED_CACHE,
                AttributionRequestLimiter.decide(1100, 1000, 600, false, true, false, 1300, false));
        // This is the same case as above, but with the last flag true: a forced request ignores
        // the cooldown that ends at 1300.
        assertEquals(AttributionRequestLimiter.Decision.REQUEST,
                AttributionRequestLimiter.decide(1100, 1000, 600, false, true, false, 1300, true));
        // At 1300 the allowed time is reached, and the request goes ahead without forcing.
        assertEquals(AttributionRequestLimiter.Decision.REQUEST,
                AttributionRequestLimiter.decide(1300, 1000, 600, false, true, false, 1300, false));
    }

    @Test
    public void domainsAreListedAndARefusedOneIsPassedOver() throws Exception {
        String refused = "http://127.0.0.1:" + SdkTestSupport.refusedPort();
        Properties data = SdkTestSupport.shippedData();
        // A domain entry pointing at a port with no listener is added to the server's data, and
        // the server is restarted so that it serves the new list.
        data.setProperty("domain.10", refused);
        server.stop();
        server = AttributionServer.start(0, data);
        AppInstallSDK sdk = initialize(config(server.baseUrl()));

        // The refused domain is listed first, so the resolve that follows must pass over it to
        // reach the live server.
        assertEquals(Arrays.asList(refused, server.baseUrl()), sdk.refreshServerDomains());
        assertEquals("CH-SPRING", sdk.resolveInstall("WELCOME2026").channelCode);
    }

    @Test
    public void httpFailuresAreRetriedOrThrownByStatus() throws Exception {
        // 503 is in FAST_RETRIES' retry set, so it is sent once plus the maximum number of
        // retries.
        assertResolveFails(503, "busy", 503, SdkTestSupport.FAST_RETRIES.getMaxRetryCount() + 1);
        // 400 is not in the retry set, so a single request fails at once.
        assertResolveFails(400, "bad", 400, 1);
        // Even with HTTP 200, a status of 403 in the JSON body is raised as a 403 failure without
        // a retry.
        assertResolveFails(200, "{\"status\":403,\"message\":\"denied\",\"body\":{}}", 403, 1);

        // The stub server rejects an unknown app key with 401.
        AppInstallSDK sdk = initialize(AppInstallConfiguration.builder(server.baseUrl(), "other-key"));
        try {
            sdk.resolveInstall("WELCOME2026");
            fail();
        } catch (Exception error) {
            assertEquals(401, ((AppInstallHttpClient.AppInstallHttpException) error).getStatusCode());
        }
    }

    private static void assertResolveFails(int httpStatus, String body, int expectedStatus, int expectedRequests)
            throws Exception {
        SdkTestSupport.FixedReply reply = new SdkTestSupport.FixedReply(httpStatus, body);
        try {
            AppInstallSDK sdk = initialize(config(reply.baseUrl())
                    .serverDomainPolicy(AppInstallServerDomainPolicy.DISABLED));
            sdk.resolveInstall("WELCOME2026");
            fail();
        } catch (Exception error) {
            assertEquals(expectedStatus, ((AppInstallHttpClient.AppInstallHttpException) error).getStatusCode());
            assertEquals(expectedRequests, reply.resolveRequests.get());
        } finally {
            // Stops the server immediately (delay 0) so the next case gets its own server.
            reply.http.stop(0);
        }
    }

    @Test
    public void fetchAttributionDeliversOnThePool() throws Exception {
        AppInstallSDK sdk = initialize(config(server.baseUrl()));
        assertEquals("CH-REFERRAL", fetch(sdk, "FRIEND42").channelCode);

        sdk = initialize(AppInstallConfiguration.builder(server.baseUrl(), "other-key"));
        try {
            fetch(sdk, "FRIEND42");
            fail();
        } catch (Exception error) {
            assertEquals(401, ((AppInstallHttpClient.AppInstallHttpException) error).getStatusCode());
        }
    }

    /**
     * Blocks for up to 10 seconds until one callback fires, records which thread it ran on, and
     * rethrows a reported failure so callers can assert on it.
     */
    private static AppInstallAttributionResult fetch(AppInstallSDK sdk, String token) throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        sdk.fetchAttribution(token, new AppInstallCallback<AppInstallAttributionResult>() {
            @Override
            public void onSuccess(AppInstallAttributionResult result) {
                outcome.set(result);
                thread.set(Thread.currentThread());
                done.countDown();
            }

            @Override
            public void onFailure(Exception error) {
                outcome.set(error);
                thread.set(Thread.currentThread());
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The callback must run on a thread other than the caller's.
        assertNotSame(Thread.currentThread(), thread.get());
        if (outcome.get() instanceof Exception) {
            throw (Exception) outcome.get();
        }
        return (AppInstallAttributionResult) outcome.get();
    }

    @Test
    public void clearCacheKeepsTheInstallIdAndResetGivesANewOne() throws Exception {
        AppInstallSDK sdk = initialize(config(server.baseUrl()));
        String installId = sdk.resolveInstall("WELCOME2026").installId;

        sdk.clearCache();
        assertNull(sdk.cachedAttribution());
        // clearCache drops the attribution but keeps the install id, and the next resolve goes
        // back to the server.
        assertEquals(installId, sdk.resolveInstall("WELCOME2026").installId);
        assertEquals(2, server.resolveRequests.get());

        sdk.resetLocalState();
        // resetLocalState also replaces the install id.
        assertNotEquals(installId, sdk.resolveInstall("WELCOME2026").installId);
    }
}
