/*
 * Stand-in for the game's score server, which is not rebuilt here. It keeps in memory the times
 * that save_time.php is sent, and return_best_times.php?puzzle=N answers that puzzle's entries as
 * name,time,platform triples joined by commas, the form ScoreBoardActivity parses.
 *
 * Start it with: java -cp target/classes scoreserver.ScoreServerStandIn PORT
 * The app keeps its own addresses; the JVM's proxy settings http.proxyHost=127.0.0.1 and
 * http.proxyPort=PORT point them here, and as a proxy it is sent the full address of each request.
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServerStandIn {

    private final HttpServer server;
    private final List<Map<String, String>> entries = new ArrayList<Map<String, String>>();

    /** Starts serving on the loopback address; port 0 takes a free one. */
    public ScoreServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hashi3d/save_time.php", this::saveTime);
        server.createContext("/hashi3d/return_best_times.php", this::returnBestTimes);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void saveTime(HttpExchange exchange) throws IOException {
        entries.add(query(exchange));
        answer(exchange, "OK");
    }

    private synchronized void returnBestTimes(HttpExchange exchange) throws IOException {
        String puzzle = query(exchange).get("puzzle");
        StringBuilder triples = new StringBuilder();
        for (Map<String, String> entry : entries) {
            if (puzzle != null && puzzle.equals(entry.get("puzzle"))) {
                if (triples.length() > 0) {
                    triples.append(',');
                }
                // A comma would split the name into two fields.
                triples.append(String.valueOf(entry.get("name")).replace(',', ' ')).append(',')
                        .append(entry.get("time")).append(',').append(entry.get("platform"));
            }
        }
        answer(exchange, triples.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ScoreServerStandIn standIn = new ScoreServerStandIn(Integer.parseInt(args[0]));
        System.out.println("Score server stand-in on 127.0.0.1:" + standIn.getPort());
    }
}
