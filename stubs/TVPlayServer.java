// Stand-in for the TV server that TV Play talks to: outside code that can't be had here.
// JDK only; run from the project's root: java stubs/TVPlayServer.java [port] (8088 unless given).
// Its data lies beside it: canales.tsv (the channels), usuarios.tsv (users and passwords),
// logos/ (a logo per channel) and segmento.ts (the one MPEG-TS segment every stream repeats).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TVPlayServer {
    static final Path DATA = Path.of("stubs");
    static final int SEGMENT_SECONDS = 2;
    static final long START = System.currentTimeMillis();
    /** id, nombre, imagen, m3u8, descripcion, idcategoria, nombrecategoria; ordered by category. */
    static List<String[]> channels = new ArrayList<>();
    static Map<String, String> users = new HashMap<>();
    /** user to session id, made on the user's first login. */
    static Map<String, String> sessions = new ConcurrentHashMap<>();
    static byte[] segment;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        for (String line : Files.readAllLines(DATA.resolve("canales.tsv"))) {
            if (!line.isBlank()) channels.add(line.split("\t"));
        }
        channels.sort(Comparator.comparingInt(c -> Integer.parseInt(c[5])));
        for (String line : Files.readAllLines(DATA.resolve("usuarios.tsv"))) {
            String[] user = line.split("\t");
            if (user.length == 2) users.put(user[0], user[1]);
        }
        segment = Files.readAllBytes(DATA.resolve("segmento.ts"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TVPlayServer::handle);
        server.start();
        System.out.println("TV Play server stand-in on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "text/html; charset=utf-8";
        int status = 200;
        byte[] body;
        if (path.equals("/")) {
            body = page(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/tvplay/apis/obtenercanales.php")) {
            type = "application/json; charset=utf-8";
            body = channelList(exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/tvplay/img/canales/") && channel(2, path.substring(20)) != null) {
            type = "image/png";
            body = Files.readAllBytes(DATA.resolve("logos").resolve(path.substring(20)));
        } else if (path.startsWith("/Live/")) {
            String[] parts = path.split("/");
            String name = parts.length == 4 ? parts[3] : "";
            String m3u8 = name.endsWith(".playlist.m3u8") ? name.substring(0, name.length() - 14)
                    : name.replaceFirst("\\.\\d+\\.ts$", "");
            if (!sessions.containsValue(parts.length > 2 ? parts[2] : "")) {
                status = 403;
                body = "Forbidden".getBytes(StandardCharsets.UTF_8);
            } else if (channel(3, m3u8) == null || name.equals(m3u8)) {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            } else if (name.endsWith(".ts")) {
                type = "video/mp2t";
                body = segment;
            } else {
                type = "application/vnd.apple.mpegurl";
                body = playlist(m3u8).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
    }

    /** The login page: its script hands the user's session id to the app's "Android" interface. */
    static String page(Map<String, String> query) {
        if (!query.containsKey("tvwatch")) {
            return "<html><body><p>TV Play</p></body></html>";
        }
        String user = query.getOrDefault("username", "");
        if (!users.containsKey(user) || !users.get(user).equals(query.get("token"))) {
            return "<html><body><p>Usuario o contraseña incorrectos.</p></body></html>";
        }
        String id = sessions.computeIfAbsent(user, u -> UUID.randomUUID().toString().replace("-", ""));
        return "<html><body><script>Android.storesession(\"" + id + "\");</script></body></html>";
    }

    static String channelList(String host) {
        StringBuilder json = new StringBuilder("[");
        for (String[] c : channels) {
            if (json.length() > 1) json.append(",");
            json.append("{\"id\":\"").append(c[0])
                    .append("\",\"nombre\":\"").append(escape(c[1]))
                    .append("\",\"imagen\":\"").append(escape(c[2]))
                    .append("\",\"m3u8\":\"").append(escape(c[3]))
                    .append("\",\"descripcion\":\"").append(escape(c[4]))
                    .append("\",\"idcategoria\":\"").append(c[5])
                    .append("\",\"nombrecategoria\":\"").append(escape(c[6]))
                    .append("\",\"url\":\"http://").append(host).append("/Live/")
                    .append(escape(c[3])).append(".playlist.m3u8\"}");
        }
        return json.append("]").toString();
    }

    /**
     * A live media playlist: a window of three segments that slides with the clock. Every segment
     * is the same file, so each starts a new discontinuity, numbered as its media sequence.
     */
    static String playlist(String m3u8) {
        long first = (System.currentTimeMillis() - START) / (SEGMENT_SECONDS * 1000L);
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + first + "\n");
        for (long i = first; i < first + 3; i++) {
            if (i > first) text.append("#EXT-X-DISCONTINUITY\n");
            text.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(m3u8).append(".").append(i).append(".ts\n");
        }
        return text.toString();
    }

    static String[] channel(int field, String value) {
        for (String[] c : channels) {
            if (c[field].equals(value)) return c;
        }
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
