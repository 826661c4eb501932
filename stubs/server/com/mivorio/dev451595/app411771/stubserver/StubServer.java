package com.mivorio.dev451595.app411771.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside hosts the app fetches from (the podcast hosts' audio files): a small
 * HTTP server on 127.0.0.1 for runs and tests. It serves what it holds under a path with its
 * Content-Type and Content-Length, optionally slowly, and answers 404 for anything else. It starts
 * with /tone.wav (a one-second 440 Hz tone it generates) and /page.html (an HTML page where audio
 * was expected). The port is the system property stubserver.port (default 8480; 0 picks a free
 * one). Further content (a feed, a station) is added with put() or a handler of its own.
 */
public final class StubServer {

    public static final String PORT_PROPERTY = "stubserver.port";
    public static final int DEFAULT_PORT = 8480;

    private static final class Resource {
        final String contentType;
        final byte[] body;
        final int chunkDelayMs;

        Resource(String contentType, byte[] body, int chunkDelayMs) {
            this.contentType = contentType;
            this.body = body;
            this.chunkDelayMs = chunkDelayMs;
        }
    }

    private final HttpServer server;
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        put("/tone.wav", "audio/wav", wavTone(1000, 440));
        put("/page.html", "text/html; charset=utf-8",
                "<html><body><p>This is a web page, not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
    }

    /** Starts on the port of the stubserver.port setting. */
    public static StubServer start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void put(String path, String contentType, byte[] body) {
        put(path, contentType, body, 0);
    }

    /** Served in 4 KB pieces with chunkDelayMs between them, for a download that takes a while. */
    public void put(String path, String contentType, byte[] body, int chunkDelayMs) {
        resources.put(path, new Resource(contentType, body, chunkDelayMs));
    }

    public byte[] bytes(String path) {
        return resources.get(path).body;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Resource resource = resources.get(exchange.getRequestURI().getPath());
            if (resource == null) {
                byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", resource.contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : resource.body.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                for (int pos = 0; pos < resource.body.length; pos += 4096) {
                    out.write(resource.body, pos, Math.min(4096, resource.body.length - pos));
                    if (resource.chunkDelayMs > 0) {
                        out.flush();
                        Thread.sleep(resource.chunkDelayMs);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    /** A mono 16-bit 8 kHz PCM WAV file holding a sine tone. */
    public static byte[] wavTone(int millis, int hz) {
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * hz * i / rate)), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** Runs the server until the process ends. */
    public static void main(String[] args) throws IOException {
        StubServer server = start();
        System.out.println("Stub server on " + server.url("/"));
    }
}
