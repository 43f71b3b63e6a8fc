/*
 * Stand-in for the santral, the panel's server function that CallReceiver calls (the real one can't
 * be had here). A JDK HTTP server on loopback: GET ...?key=&arayan_no=&arama_id=&kaynak= answers 200
 * for its own key and 403 for any other, and records and prints each accepted call.
 * Run: java stubs/santral/Santral.java PORT KEY
 */
package santral;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Santral {

    /** Accepted calls, one "number id source" line each. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public Santral(int port, String key) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            int code = !"GET".equals(ex.getRequestMethod()) ? 405 : key.equals(q.get("key")) ? 200 : 403;
            if (code == 200) {
                String call = q.get("arayan_no") + " " + q.get("arama_id") + " " + q.get("kaynak");
                calls.add(call);
                System.out.println("santral: " + call);
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        new Santral(Integer.parseInt(args[0]), args[1]);
    }
}
