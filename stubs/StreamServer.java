/*
 * Stand-in for the app's stream server, https://stream.example, which can't be had here. JDK only:
 *
 *     java stubs/StreamServer.java DATA [port]
 *
 * HTTPS on 127.0.0.1 (port 443 unless given) with a self-signed certificate for stream.example that
 * keytool makes on the first start into target/stream.p12 (password "changeit"); the app's JVM takes
 * the same store as its trust store. Every answer is computed from the DATA folder:
 *   /stream.mp3              an endless MP3 stream of silent frames at real-time pace
 *   /status-json.xsl         Icecast-style status: the open streams plus one for the recorder
 *   /clips/clips.json        DATA/clips/recording_<epoch seconds>.mp4 of the past hour
 *   /clips/days.json         all clips counted by local day, newest first; /clips/days/<yyyyMMdd>.json: one day
 *   any other path           the file under DATA (clips, codes.json, app-version.json, the APK)
 * The query (the app's ?t=) is ignored; anything else is 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StreamServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Pattern RECORDING = Pattern.compile("recording_(\\d+)\\.mp4");
    static final Pattern DAY = Pattern.compile("/clips/days/(\\d{8})\\.json");
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417 bytes and 1152 samples a frame.
    static final byte[] FRAME = new byte[417];
    static final long FRAME_NANOS = 1152L * 1_000_000_000L / 44_100;
    static final AtomicInteger listeners = new AtomicInteger();
    static Path data;

    record Clip(String file, long start, double duration) {}

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0x64;

        Path store = Path.of("target/stream.p12");
        if (!Files.exists(store)) {
            Files.createDirectories(store.getParent());
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            int rc = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-alias", "stream", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stream.example", "-ext", "SAN=dns:stream.example").inheritIO().start().waitFor();
            if (rc != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StreamServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stream server: https://stream.example:" + port + " from " + data);
    }

    static void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            Matcher day = DAY.matcher(path);
            long now = System.currentTimeMillis() / 1000;
            if (path.equals("/stream.mp3")) {
                stream(x);
            } else if (path.equals("/status-json.xsl")) {
                // Real Icecast's status-json.xsl also carries fields such as host, server_id and
                // server_start, and gives source as an array once more than one mount is up. This
                // stub always answers a single source object and no other fields.
                send(x, "application/json", "{\"icestats\":{\"source\":{\"listenurl\":\"https://stream.example/stream.mp3\","
                        + "\"listeners\":" + (listeners.get() + 1) + "}}}");
            } else if (path.equals("/clips/clips.json")) {
                send(x, "application/json", clipsJson(clips().stream().filter(c -> c.start > now - 3600).toList()));
            } else if (path.equals("/clips/days.json")) {
                Map<String, Long> counts = clips().stream().collect(Collectors.groupingBy(c -> dayOf(c.start), () -> new TreeMap<String, Long>(Comparator.reverseOrder()), Collectors.counting()));
                send(x, "application/json", "{\"days\":[" + counts.entrySet().stream()
                        .map(e -> "{\"day\":\"" + e.getKey() + "\",\"count\":" + e.getValue() + "}").collect(Collectors.joining(",")) + "]}");
            } else if (day.matches()) {
                send(x, "application/json", clipsJson(clips().stream().filter(c -> dayOf(c.start).equals(day.group(1))).toList()));
            } else {
                Path file = data.resolve(path.substring(1)).normalize();
                if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                    x.sendResponseHeaders(404, -1);
                    return;
                }
                x.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
                x.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = x.getResponseBody()) { Files.copy(file, out); }
            }
        }
    }

    /** Silent frames as fast as they play, a few ahead, until the listener goes. */
    static void stream(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "audio/mpeg");
        x.sendResponseHeaders(200, 0);
        listeners.incrementAndGet();
        long t0 = System.nanoTime(), sent = 0;
        try (OutputStream out = x.getResponseBody()) {
            while (true) {
                for (long due = (System.nanoTime() - t0) / FRAME_NANOS + 20; sent < due; sent++) out.write(FRAME);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the stream.
        } finally {
            listeners.decrementAndGet();
        }
    }

    static List<Clip> clips() throws IOException {
        List<Clip> clips = new ArrayList<>();
        Path dir = data.resolve("clips");
        if (!Files.isDirectory(dir)) return clips;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Matcher m = RECORDING.matcher(f.getFileName().toString());
                if (m.matches()) clips.add(new Clip(m.group(0), Long.parseLong(m.group(1)), duration(Files.readAllBytes(f))));
            }
        }
        return clips;
    }

    static String clipsJson(List<Clip> clips) {
        return "{\"clips\":[" + clips.stream().map(c -> String.format(java.util.Locale.ROOT,
                "{\"file\":\"%s\",\"start\":%d,\"duration\":%.3f}", c.file, c.start, c.duration)).collect(Collectors.joining(",")) + "]}";
    }

    static String dayOf(long epochSeconds) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(epochSeconds * 1000));
    }

    /** Seconds from the mvhd box inside moov; 0 when the file has none. */
    static double duration(byte[] mp4) {
        ByteBuffer b = ByteBuffer.wrap(mp4);
        int end = mp4.length;
        while (b.position() + 8 <= end) {
            int at = b.position();
            long size = b.getInt() & 0xFFFFFFFFL;
            String type = new String(mp4, at + 4, 4, StandardCharsets.ISO_8859_1);
            b.position(at + 8);
            if (size == 1) size = b.getLong();
            else if (size == 0) size = end - at;
            if (type.equals("moov")) {
                end = (int) (at + size);
                continue;
            }
            if (type.equals("mvhd")) {
                int version = b.get();
                b.position(b.position() + 3 + (version == 1 ? 16 : 8));
                long scale = b.getInt() & 0xFFFFFFFFL;
                long length = version == 1 ? b.getLong() : b.getInt() & 0xFFFFFFFFL;
                return scale == 0 ? 0 : (double) length / scale;
            }
            b.position((int) (at + size));
        }
        return 0;
    }

    static void send(HttpExchange x, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
