/*
 * Every request reaches serve on a thread of the cached pool. /stream, and /7.html when statusPage
 * is set, are answered from live state; any other path is looked up in the resources map, which
 * the constructor fills through put with the tone, the page, the covers, the feeds and the episode
 * files. The listener count and peak change only under the server's own lock. The volatile onAir
 * flag is read on every pass of each stream loop, and stop clears it and then interrupts the pool,
 * so open streams end. Each episode tone is 200 + 100 × seconds Hz, so the five-second episode
 * plays at 700 Hz. Its itunes:duration is written as HH:MM:SS, M:SS or plain seconds, by the
 * item's position.
 */
package com.mivorio.dev451595.app411771.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the outside hosts the app fetches from: the podcast hosts (feeds and their audio
 * files) and the radio station. A small HTTP server on 127.0.0.1 for runs and tests. It serves
 * what it holds under a path with its Content-Type and Content-Length, optionally slowly, and
 * answers 404 for anything else. It starts with /tone.wav (a one-second 440 Hz tone it generates),
 * /page.html (an HTML page where audio was expected) and, for each of PODCASTS, an RSS 2.0 feed
 * /&lt;podcast&gt;/feed.xml whose three items enclose WAV tones it serves (/&lt;podcast&gt;/epN.wav), with
 * the channel's cover.png. The station: /stream sends a WAV header and then PCM for as long as the
 * listener stays (the tone of the song on air; the song changes every SONG_MILLIS), and /7.html
 * is its SHOUTcast v1 status page with figures from its own state; startWithoutStatusPage() makes
 * a station whose /7.html is a 404. The port is the system property stubserver.port (default
 * 8480; 0 picks a free one). Further content is added with put().
 */
public final class StubServer {

    public static final String PORT_PROPERTY = "stubserver.port";
    public static final int DEFAULT_PORT = 8480;

    public static final String[] PODCASTS = {"podcast34676", "podcast30277"};
    public static final String[] SONG_TITLES = {
            "Test Artist - Song, Live", "The Tones - Middle C, Slowly", "Stub Orchestra - Night Drive"};
    private static final int[] SONG_HZ = {440, 523, 659};
    public static final int SONG_MILLIS = 60000;
    public static final int MAX_LISTENERS = 32;
    private static final int RATE = 8000;
    private static final int BITS = 16;
    private static final int CHANNELS = 1;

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

    /** One item of a podcast's feed; its enclosure is the tone at path, seconds long. */
    public static final class Episode {
        public final String path;
        public final String title;
        public final String description;
        public final String pubDate;
        public final int seconds;

        Episode(String podcast, int number, String title, String description, String pubDate, int seconds) {
            this.path = "/" + podcast + "/ep" + number + ".wav";
            this.title = title;
            this.description = description;
            this.pubDate = pubDate;
            this.seconds = seconds;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    private final Map<String, List<Episode>> episodes = new ConcurrentHashMap<>();
    private final long startedAt = System.currentTimeMillis();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;
    private volatile boolean onAir = true;
    private final boolean statusPage;

    private StubServer(int port, boolean statusPage) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        this.statusPage = statusPage;
        put("/tone.wav", "audio/wav", wavTone(1000, 440));
        put("/page.html", "text/html; charset=utf-8",
                "<html><body><p>This is a web page, not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        putPodcast(PODCASTS[0], "Local Test Podcast", "Short tones, one episode a week.", "Stub Studio", 0xFFA000,
                new Episode(PODCASTS[0], 3, "Episode 3: Five seconds", "A tone & nothing else, five seconds long.", "17 Jun 2025 09:00 +0000", 5),
                new Episode(PODCASTS[0], 2, "Episode 2: Three seconds", "A higher tone, three seconds long.", "Tue, 10 Jun 2025 09:00:00 GMT", 3),
                new Episode(PODCASTS[0], 1, "Episode 1: Two seconds", "The first tone, two seconds long.", "Tue, 03 Jun 2025 09:00:00 +0000", 2));
        putPodcast(PODCASTS[1], "Second Test Podcast", "Longer tones on Mondays.", "Stub Radio Crew", 0x00A0C0,
                new Episode(PODCASTS[1], 3, "Show 3: Seven", "Seven seconds of tone.", "Mon, 16 Jun 2025 18:30:00 -0400", 7),
                new Episode(PODCASTS[1], 2, "Show 2: Six", "Six seconds.", "Mon, 09 Jun 2025 18:30:00 EDT", 6),
                new Episode(PODCASTS[1], 1, "Show 1: Four", "Four seconds.", "02 Jun 25 22:30:00 GMT", 4));
        server.start();
    }

    /** Starts on the port of the stubserver.port setting. */
    public static StubServer start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port, true);
    }

    /** A station whose status page fails: /7.html answers 404; the rest as start(port). */
    public static StubServer startWithoutStatusPage(int port) throws IOException {
        return new StubServer(port, false);
    }

    public void stop() {
        onAir = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public String feedUrl(String podcast) {
        return url("/" + podcast + "/feed.xml");
    }

    public String streamUrl() {
        return url("/stream");
    }

    /** The items of a podcast's feed, in the feed's order (newest first). */
    public List<Episode> episodes(String podcast) {
        return episodes.get(podcast);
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

    /** The title of the song the station is sending now. */
    public String songTitle() {
        return SONG_TITLES[song()];
    }

    /** Off air, /stream answers 503 and ends the streams it sends, and the status page shows status 0. */
    public void setOnAir(boolean onAir) {
        this.onAir = onAir;
    }

    public static int bitrate() {
        return RATE * BITS * CHANNELS / 1000;
    }

    private int song() {
        return (int) ((System.currentTimeMillis() - startedAt) / SONG_MILLIS % SONG_TITLES.length);
    }

    private void putPodcast(String podcast, String title, String description, String author, int cover, Episode... items) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16 * 16; i++) {
            image.setRGB(i % 16, i / 16, cover);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        put("/" + podcast + "/cover.png", "image/png", png.toByteArray());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        xml.append(" <title>").append(escape(title)).append("</title>\n")
                .append(" <link>").append(url("/" + podcast + "/")).append("</link>\n")
                .append(" <description>").append(escape(description)).append("</description>\n")
                .append(" <itunes:author>").append(escape(author)).append("</itunes:author>\n")
                .append(" <image><url>").append(url("/" + podcast + "/cover.png")).append("</url><title>")
                .append(escape(title)).append("</title><link>").append(url("/" + podcast + "/")).append("</link></image>\n")
                .append(" <itunes:image href=\"").append(url("/" + podcast + "/cover.png")).append("\"/>\n");
        for (int i = 0; i < items.length; i++) {
            Episode item = items[i];
            byte[] audio = wavTone(item.seconds * 1000, 200 + 100 * item.seconds);
            put(item.path, "audio/wav", audio);
            int s = item.seconds;
            String duration = i == 2 ? String.valueOf(s) : i == 1 ? String.format("%d:%02d", s / 60, s % 60)
                    : String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
            xml.append(" <item>\n  <title>").append(escape(item.title)).append("</title>\n")
                    .append("  <description>").append(escape(item.description)).append("</description>\n")
                    .append("  <pubDate>").append(item.pubDate).append("</pubDate>\n")
                    .append("  <guid isPermaLink=\"false\">").append(item.path).append("</guid>\n")
                    .append("  <enclosure url=\"").append(url(item.path)).append("\" length=\"").append(audio.length)
                    .append("\" type=\"audio/wav\"/>\n")
                    .append("  <itunes:duration>").append(duration).append("</itunes:duration>\n")
                    .append("  <itunes:author>").append(escape(author)).append("</itunes:author>\n </item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        put("/" + podcast + "/feed.xml", "application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        episodes.put(podcast, Arrays.asList(items));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/stream")) {
            stream(exchange);
            return;
        }
        if (path.equals("/7.html") && statusPage) {
            statusPage(exchange);
            return;
        }
        try {
            Resource resource = resources.get(path);
            if (resource == null) {
                send(exchange, 404, "Not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", resource.contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A Range header is never read: every request other than HEAD gets status 200 and the
            // whole body, never a 206 partial response.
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

    /** The live stream: a WAV header, then 100 ms of the song on air every 100 ms, chunked, until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (!onAir || listeners >= MAX_LISTENERS) {
                send(exchange, 503, "Service unavailable");
                exchange.close();
                return;
            }
            peakListeners = Math.max(peakListeners, ++listeners);
        }
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stub Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            // Length 0 makes the reply a chunked HTTP 200. A SHOUTcast v1 server instead answers
            // with an ICY 200 OK status line. This stub never sends icy-metaint or titles inside
            // the stream, even when a client asks, so the song title is only available on /7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(-1));
            byte[] piece = new byte[RATE / 10 * BITS / 8 * CHANNELS];
            for (long n = 0; onAir; ) {
                int hz = SONG_HZ[song()];
                for (int pos = 0; pos < piece.length; pos += 2, n++) {
                    int sample = (int) (8000 * Math.sin(2 * Math.PI * hz * n / RATE));
                    piece[pos] = (byte) sample;
                    piece[pos + 1] = (byte) (sample >> 8);
                }
                out.write(piece);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stopped
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    /** SHOUTcast v1: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    private void statusPage(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            figures = listeners + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + bitrate() + "," + songTitle();
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            send(exchange, 200, "<html><body>" + figures + "</body></html>");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A mono 16-bit 8 kHz PCM WAV file holding a sine tone. */
    public static byte[] wavTone(int millis, int hz) {
        int samples = RATE * millis / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = wavHeader(samples * 2);
        out.write(header, 0, header.length);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * hz * i / RATE)), 2);
        }
        return out.toByteArray();
    }

    /** The 44-byte header of a mono 16-bit 8 kHz PCM WAV file; -1 as dataBytes for a stream of no set length. */
    private static byte[] wavHeader(int dataBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, dataBytes == -1 ? -1 : 36 + dataBytes, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, CHANNELS, 2);
        writeInt(out, RATE, 4);
        writeInt(out, RATE * BITS / 8 * CHANNELS, 4);
        writeInt(out, BITS / 8 * CHANNELS, 2);
        writeInt(out, BITS, 2);
        writeAscii(out, "data");
        writeInt(out, dataBytes, 4);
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
        for (String podcast : PODCASTS) {
            System.out.println("Feed: " + server.feedUrl(podcast));
        }
        System.out.println("Station: " + server.streamUrl() + ", status page " + server.url("/7.html"));
    }
}
