// Stands in for the app's HTTP server (service.example / api.example): server host look-up
// (/getHost, /getHostList) and city place id (/getPlaceId). Plain JDK (com.sun.net.httpserver),
// on 127.0.0.1, for tests and standalone runs.
package com.zenlavex.irhost.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpServerStub {

    private final int port;
    private final List<String> hosts;
    private final Map<String, Integer> counts = new HashMap<>();
    /** "COUNTRY/city" (country upper case, city lower case) -> place id. */
    private final Map<String, String> places = new HashMap<>();
    private HttpServer server;
    /** Print one line per request (main() turns it on). */
    public volatile boolean verbose;

    public HttpServerStub(int port, List<String> hosts) {
        this.port = port;
        this.hosts = new ArrayList<>(hosts);
        places.put("US/boston", "101");
        places.put("DE/berlin", "202");
        places.put("JP/tokyo", "303");
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bound port (useful with port 0). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** Requests received for a path such as "/getHost" (any method, any query). */
    public synchronized int requestCount(String path) {
        Integer n = counts.get(path);
        return n == null ? 0 : n;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        synchronized (this) {
            counts.merge(path, 1, Integer::sum);
        }
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        String body;
        switch (path) {
        case "/getHost":
            body = hosts.isEmpty() ? "{\"Errorcode\":1}"
                    : "{\"Errorcode\":0,\"ip\":\"" + json(hosts.get(0)) + "\"}";
            break;
        case "/getHostList":
            body = hosts.isEmpty() ? "{\"Errorcode\":1}"
                    : "{\"Errorcode\":0,\"ip\":\"" + json(String.join(";", hosts)) + "\"}";
            break;
        case "/getPlaceId": {
            String country = query.get("country");
            String city = query.get("city");
            String id = country == null || city == null ? null
                    : places.get(country.trim().toUpperCase(Locale.ROOT) + "/" + city.trim().toLowerCase(Locale.ROOT));
            body = id == null ? "{\"Errorcode\":3}" : "{\"Errorcode\":0,\"placeId\":\"" + id + "\"}";
            break;
        }
        default:
            body = null;
            break;
        }
        if (verbose) {
            System.out.println("[HttpServerStub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                    + (body == null ? "404" : body));
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                q.put(k, v); // malformed escape: keep as is
            }
        }
        return q;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServerStub stub = new HttpServerStub(port, Arrays.asList("127.0.0.2", "127.0.0.3"));
        stub.verbose = true;
        stub.start();
        System.out.println("HttpServerStub on 127.0.0.1:" + stub.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
