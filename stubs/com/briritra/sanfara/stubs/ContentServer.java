// Stand-in for the content server that the app's remote tracks, M3U playlists and live stream live on;
// serves them on localhost for tests and the README's start.
package com.briritra.sanfara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {

    private static final int SAMPLE_RATE = 8000;
    private static final int BITS_PER_SAMPLE = 8;
    private static final int MAX_LISTENERS = 32;
    private static final int LIVE_PITCH = 330;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final Map<String, byte[]> tracks = new HashMap<String, byte[]>();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running;
    private volatile String songTitle = "Sanfara test tone";

    private ContentServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
        this.port = server.getAddress().getPort();
        tracks.put("track3", wav(440));
        tracks.put("track4", wav(550));
        tracks.put("track5", wav(660));
    }

    public static ContentServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        final ContentServer content = new ContentServer(http, pool);
        http.createContext("/", exchange -> content.handle(exchange));
        http.setExecutor(pool);
        content.running = true;
        http.start();
        return content;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public synchronized int currentListeners() {
        return currentListeners;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        ContentServer content = start(port);
        System.out.println("ContentServer listening on http://localhost:" + content.port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", bytes("Method not allowed\n"));
            } else if (path.startsWith("/audio/") && path.endsWith(".wav")
                    && tracks.containsKey(path.substring(7, path.length() - 4))) {
                send(exchange, 200, "audio/wav", tracks.get(path.substring(7, path.length() - 4)));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html", bytes("<html><body><p>Not audio.</p></body></html>\n"));
            } else if (path.equals("/playlist.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", bytes(playlist(exchange)));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", bytes(statusPage()));
            } else if (path.equals("/live")) {
                live(exchange);
            } else {
                send(exchange, 404, "text/plain", bytes("Not found\n"));
            }
        } finally {
            exchange.close();
        }
    }

    private String playlist(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = host != null && !host.isEmpty() ? "http://" + host : "http://localhost:" + port;
        return "#EXTM3U\n"
                + "#EXTINF:-1,Remote track four\n" + base + "/audio/track4.wav\n"
                + "#EXTINF:-1,Remote track five\n" + base + "/audio/track5.wav\n";
    }

    private synchronized String statusPage() {
        int bitrate = SAMPLE_RATE * BITS_PER_SAMPLE / 1000;
        int status = running ? 1 : 0;
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS
                + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    private void live(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        listenerJoined(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            OutputStream out = exchange.getResponseBody();
            out.write(header(0x7FFFFFFF - 36));
            long sample = 0;
            while (running) {
                byte[] chunk = new byte[SAMPLE_RATE];
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = sample(LIVE_PITCH, sample++);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // Client went away or the server is stopping.
        } finally {
            listenerLeft();
        }
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerLeft() {
        currentListeners--;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte sample(int pitch, long index) {
        return (byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * pitch * index / SAMPLE_RATE)));
    }

    private static byte[] wav(int pitch) {
        byte[] head = header(SAMPLE_RATE);
        byte[] wav = new byte[head.length + SAMPLE_RATE];
        System.arraycopy(head, 0, wav, 0, head.length);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            wav[head.length + i] = sample(pitch, i);
        }
        return wav;
    }

    private static byte[] header(int dataSize) {
        byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        le(h, 4, 36 + dataSize, 4);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);
        le(h, 22, 1, 2);
        le(h, 24, SAMPLE_RATE, 4);
        le(h, 28, SAMPLE_RATE * BITS_PER_SAMPLE / 8, 4);
        le(h, 32, BITS_PER_SAMPLE / 8, 2);
        le(h, 34, BITS_PER_SAMPLE, 2);
        ascii(h, 36, "data");
        le(h, 40, dataSize, 4);
        return h;
    }

    private static void ascii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void le(byte[] target, int offset, int value, int size) {
        for (int i = 0; i < size; i++) {
            target[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
