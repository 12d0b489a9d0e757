package com.velvitec.smartstudy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.velvitec.smartstudy.database.StudyDBController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Answers every request on 127.0.0.1 with one status and body, for the tests' downloads. */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;

    public TestServer(int status, byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, so parallel tests never clash; url() reads
        // the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length is sent up front; with an empty body this 0 would make HttpServer send a
            // chunked reply instead.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Runs the main looper, where AsyncTask and Glide post their results, until done or 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets background download threads make progress between looper passes.
            Thread.sleep(10);
        }
        // Rechecked here so a timeout fails the test instead of returning quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Forgets the static state that outlives a Robolectric test while each test gets new folders:
     * the database helper and FileProvider's cached roots.
     */
    public static void resetStatics() throws ReflectiveOperationException {
        Field instance = StudyDBController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider's private field name; it must be cleared, or a URI would be built from an
        // earlier test's folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
