/*
 * Exercises reading an invite payload from the clipboard: the system reader, the
 * once-on-first-launch and manual-only policies, payload parsing, and what each resolve puts in
 * the request body. The Robolectric clipboard is set directly, and a fresh AttributionServer runs
 * for each test. readStatus looks at deviceMeta in the last body the server received, so it only
 * means something after a resolve.
 */
package com.evrania.sdk;

import static com.evrania.sdk.SdkTestSupport.config;
import static com.evrania.sdk.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AttributionServer;

@RunWith(RobolectricTestRunner.class)
public class AppInstallPasteboardTest {
    /**
     * The two payloads differ in sessionId and token. With the shipped server data, FRIEND42
     * matches CH-REFERRAL and WELCOME2026 matches CH-SPRING.
     */
    private static final String FRIEND = "appinstall|v1|appKey=demo-app-key|sessionId=s1|token=FRIEND42";
    private static final String WELCOME = "appinstall|v1|appKey=demo-app-key|sessionId=s2|token=WELCOME2026";

    private final Context app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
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
    public void clipboardPayloadResolvesItsToken() throws Exception {
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", FRIEND));
        AppInstallSDK sdk = initialize(config(server.baseUrl())
                .pasteboardReader(AppInstallSystemPasteboard.reader())
                .pasteboardPolicy(AppInstallPasteboardPolicy.onceOnFirstLaunch()));

        // The caller's ClipData wins over the reader.
        assertEquals("CH-SPRING", sdk.resolveInstall(null, "ref", ClipData.newPlainText("x", WELCOME)).channelCode);

        // Clearing the cache forces the next resolve to reach the server, so the new body can be
        // inspected.
        sdk.clearCache();
        assertEquals("CH-REFERRAL", sdk.resolveInstallUsingPasteboard().channelCode);
        JSONObject body = new JSONObject(server.lastResolveBody);
        assertEquals("pbT.ai.v1", body.getString("pasteboardType"));
        assertEquals(FRIEND, body.getString("pasteboardValue"));
        assertEquals("matched_ai_v1", body.getJSONObject("deviceMeta").getString("pasteboardReadStatus"));

        // The one attempt is spent: the clipboard is not read again.
        sdk.clearCache();
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", WELCOME));
        // Under the once-on-first-launch policy the new clipboard content is ignored. No token is
        // sent and the server answers unmatched.
        assertEquals("UNMATCHED", sdk.resolveInstallUsingPasteboard().resolveState);
        assertEquals("not_attempted", readStatus());

        // A later automatic resolve reuses the last matched value.
        sdk.clearCache();
        // The expected CH-REFERRAL comes from the earlier FRIEND value, not the WELCOME value now
        // on the clipboard.
        assertEquals("CH-REFERRAL", sdk.resolveInstallIfNeeded().channelCode);
        assertEquals("cached_match", readStatus());
    }

    @Test
    public void readerPolicyAndPayloadRules() throws Exception {
        AppInstallPasteboardReader reader = AppInstallSystemPasteboard.reader();
        // Nothing has been put on this test's clipboard yet, so the read is expected to be EMPTY.
        assertEquals(AppInstallPasteboardReadResult.Status.EMPTY, reader.read(app).getStatus());
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "hello"));
        assertEquals("hello", reader.read(app).getValue());
        // With the "appinstall|" prefix, the same "hello" is rejected as INVALID_FORMAT instead of
        // returned.
        assertEquals(AppInstallPasteboardReadResult.Status.INVALID_FORMAT,
                AppInstallSystemPasteboard.prefixedReader("appinstall|").read(app).getStatus());

        // The second argument is the expected app key; null skips the key check, and text that is
        // not a payload gives null.
        assertNull(AppInstallPasteboardPayload.parse("hello", null));
        assertNull(AppInstallPasteboardPayload.parse(FRIEND, "other-key"));
        // This payload has appKey and token but no sessionId, and is expected to give null.
        assertNull(AppInstallPasteboardPayload.parse("appinstall|v1|appKey=demo-app-key|token=T", null));
        assertEquals("FRIEND42", AppInstallPasteboardPayload.parse(FRIEND, "demo-app-key").extractedToken());
        // With no token field, the sessionId value is what extractedToken returns.
        assertEquals("s", AppInstallPasteboardPayload.parse("appinstall|v1|appKey=k|sessionId=s", null).extractedToken());

        // Manual only: an automatic resolve leaves the clipboard and takes the configured value.
        AppInstallSDK sdk = initialize(config(server.baseUrl())
                .pasteboardReader(reader)
                .pasteboardPolicy(AppInstallPasteboardPolicy.manualOnly("appinstall|"))
                .pasteboardValueProvider(context -> FRIEND));
        assertEquals("CH-REFERRAL", sdk.resolveInstallIfNeeded().channelCode);
        assertEquals(FRIEND, new JSONObject(server.lastResolveBody).getString("pasteboardValue"));

        // An explicit one reads it, and the policy's prefix turns "hello" away.
        sdk.clearCache();
        // The returned result is not checked; only the read status in the body matters here.
        sdk.resolveInstallUsingPasteboard();
        assertEquals("invalid_format", readStatus());
    }

    private String readStatus() throws Exception {
        return new JSONObject(server.lastResolveBody).getJSONObject("deviceMeta").getString("pasteboardReadStatus");
    }
}
