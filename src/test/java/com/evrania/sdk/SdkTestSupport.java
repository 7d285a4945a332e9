/*
 * Tests build a configuration with config and hand it to initialize, which resets local state so
 * nothing carries over between tests. They point it at an AttributionServer loaded from
 * shippedData, or at a FixedReply that gives every request the same answer. refusedPort supplies
 * an address where nothing listens.
 */
package com.evrania.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/** Starts the SDK against a server on this machine, with fresh local state. */
final class SdkTestSupport {
    /** No delay between same-domain retries, so retry tests run at once. */
    static final AppInstallResolvePolicy FAST_RETRIES =
            new AppInstallResolvePolicy(2000, 2, 0L, 1D, Collections.singleton(503));

    private SdkTestSupport() {
    }

    static Properties shippedData() throws IOException {
        Properties data = new Properties();
        // The path is relative, so tests must run with the project root as the working directory.
        try (Reader reader = new FileReader("stubs/server/attribution.properties", StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        return data;
    }

    static AppInstallSDK initialize(AppInstallConfiguration.Builder builder) {
        AppInstallSDK sdk = AppInstallSDK.initialize(RuntimeEnvironment.getApplication(), builder.build());
        // Resetting after initialize clears the cache, pending state and install id left by
        // earlier tests.
        sdk.resetLocalState();
        return sdk;
    }

    static AppInstallConfiguration.Builder config(String baseUrl) {
        // "demo-app-key" matches the appKey inside the test payloads and the shipped server data;
        // other keys get 401.
        return AppInstallConfiguration.builder(baseUrl, "demo-app-key").resolvePolicy(FAST_RETRIES);
    }

    /** A port that refuses connections. */
    static int refusedPort() throws IOException {
        // The socket binds a free port and is closed on return, so nothing listens on it. Another
        // process could still take the port before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Answers every request with the given HTTP status and body, and counts them (domain policy off: only resolves). */
    static final class FixedReply {
        final AtomicInteger resolveRequests = new AtomicInteger();
        final HttpServer http;

        FixedReply(int status, String body) throws IOException {
            // Port 0 picks a free port, and backlog 0 asks for the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                // The request body is read in full before the reply is sent.
                exchange.getRequestBody().readAllBytes();
                resolveRequests.incrementAndGet();
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The length is given in bytes, so the UTF-8 body is encoded before the headers go
                // out.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            http.start();
        }

        String baseUrl() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }
    }
}
