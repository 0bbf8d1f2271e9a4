/*
 * The first caller starts the server on port 8000, and later callers from any test class get that
 * same running instance.
 */
package com.briritra.sanfara;

import com.briritra.sanfara.stubs.ContentServer;

import java.io.IOException;

/** Starts the content server stand-in once per test JVM on the port the app's URLs name. */
final class TestServer {
    private static ContentServer server;

    static synchronized ContentServer start() throws IOException {
        if (server == null) {
            server = ContentServer.start(8000);
        }
        return server;
    }
}
