/*
 * Checks that a resolve which fails leaves a pending flag and that the flag is retried later: on
 * activity start, at a fresh initialize, and only by the coordinator of the latest initialize. The
 * flag is read straight from PendingResolveStore in the Robolectric application context. awaitTrue
 * polls while the background retry runs. AttributionServer stubs loaded with shippedData count the
 * resolve requests.
 */
package com.evrania.sdk;

import static com.evrania.sdk.SdkTestSupport.config;
import static com.evrania.sdk.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AttributionServer;

@RunWith(RobolectricTestRunner.class)
public class AppInstallAutoRetryTest {
    private static final String FRIEND = "appinstall|v1|appKey=demo-app-key|sessionId=s1|token=FRIEND42";

    private final Context app = RuntimeEnvironment.getApplication();
    private final PendingResolveStore pendingStore = new PendingResolveStore();

    @Test
    public void activityStartRetriesAPendingResolve() throws Exception {
        // Nothing listens on this port yet, so the first resolve is refused. Later a server is
        // started on the same port, letting the same base URL succeed.
        int port = SdkTestSupport.refusedPort();
        AppInstallSDK sdk = initialize(config("http://127.0.0.1:" + port).pasteboardValueProvider(context -> FRIEND));
        try {
            sdk.resolveInstallIfNeeded();
            fail();
        } catch (Exception refused) {
            // The failed resolve must leave the pending flag set, so the retry has something to
            // pick up.
            assertTrue(pendingStore.load(app).pending);
        }

        AttributionServer server = AttributionServer.start(port, SdkTestSupport.shippedData());
        try {
            // Setting up an activity is what is expected to start the retry; no resolve call is
            // made here.
            Robolectric.buildActivity(Activity.class).setup();
            awaitTrue(() -> !pendingStore.load(app).pending);
            // Exactly one request shows the pending resolve ran once and was not repeated after it
            // cleared the flag.
            assertEquals(1, server.resolveRequests.get());
            assertEquals("CH-REFERRAL", sdk.cachedAttribution().channelCode);
        } finally {
            server.stop();
        }
    }

    @Test
    public void reinitializeReplacesTheRetryCoordinator() throws Exception {
        AttributionServer oldServer = AttributionServer.start(0, SdkTestSupport.shippedData());
        AttributionServer newServer = AttributionServer.start(0, SdkTestSupport.shippedData());
        try {
            // The old engine's cache key differs, so it would send a request if still driven.
            initialize(AppInstallConfiguration.builder(oldServer.baseUrl(), "old-key"));
            // The second argument is a time in epoch seconds, here one hour ahead.
            pendingStore.markPending(app, System.currentTimeMillis() / 1000L + 3600L);
            AppInstallSDK.initialize(app, config(newServer.baseUrl()).pasteboardValueProvider(context -> FRIEND).build());

            Robolectric.buildActivity(Activity.class).setup();
            awaitTrue(() -> !pendingStore.load(app).pending);
            // This gives a stale coordinator time to send a stray request before the old server's
            // count is checked for zero.
            Thread.sleep(500L);
            assertEquals(1, newServer.resolveRequests.get());
            assertEquals(0, oldServer.resolveRequests.get());
        } finally {
            oldServer.stop();
            newServer.stop();
        }
    }

    @Test
    public void pendingStateLeftEarlierIsRescheduledAtInitialize() throws Exception {
        AttributionServer server = AttributionServer.start(0, SdkTestSupport.shippedData());
        try {
            AppInstallConfiguration.Builder builder = config(server.baseUrl()).pasteboardValueProvider(context -> FRIEND);
            initialize(builder);
            // This time is one second in the past. No request is expected until the next
            // initialize.
            pendingStore.markPending(app, System.currentTimeMillis() / 1000L - 1L);
            assertFalse(server.resolveRequests.get() > 0);

            AppInstallSDK.initialize(app, builder.build());
            awaitTrue(() -> server.resolveRequests.get() == 1 && !pendingStore.load(app).pending);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aResolveThatOutlivesItsCoordinatorStillReturnsItsResult() throws Exception {
        AttributionServer server = AttributionServer.start(0, SdkTestSupport.shippedData());
        try {
            // Re-initializing mid-request stops the coordinator that this unmatched resolve then notifies.
            AppInstallSDK sdk = initialize(config(server.baseUrl()).networkTypeProvider(context -> {
                AppInstallSDK.initialize(app, config(server.baseUrl()).build());
                return "wifi";
            }));
            assertEquals("UNMATCHED", sdk.resolveInstall("NOBODY").resolveState);
            // An unmatched result still leaves the flag pending.
            assertTrue(pendingStore.load(app).pending);
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more so a timeout fails
     * as an assertion.
     */
    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50L);
        }
        assertTrue(condition.getAsBoolean());
    }
}
