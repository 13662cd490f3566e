// Stand-in for the indoor map SDK's server (PellatroConfiguration.serverUrl): OkHttp's MockWebServer on localhost answering through the routes below, state from mapserver-data.json.
package stubs.mapserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class MapServer {

    interface Handler {
        Object handle(Req r);
    }

    /** Ends a request with an HTTP error status and a JSON body. */
    static class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, String message) {
            this(code, message, new JsonObject());
        }

        Fail(int code, String message, JsonObject body) {
            super(message);
            this.code = code;
            this.body = body;
            body.addProperty("message", message);
        }
    }

    private static class Route {
        String method;
        Pattern pattern;
        List<String> names = new ArrayList<>();
        Handler handler;
    }

    private final List<Route> routes = new ArrayList<>();
    /** Held so that the level set on it stays: MockWebServer would log each request. */
    static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private final MockWebServer server = new MockWebServer();
    private final String base;
    final MapApi api;

    private MapServer(int port) throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return respond(new Req(request.getMethod(), request.getPath(), request.getBody().readByteArray()));
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        JsonObject data;
        try (InputStream in = MapServer.class.getResourceAsStream("/mapserver-data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        api = new MapApi(this, data);
        new Wayfinding(this, api);
    }

    public static MapServer start(int port) {
        try {
            return new MapServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getPort();
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        MapServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Map server stand-in on " + s.baseUrl() + " (API " + s.baseUrl() + "v1/)");
        Thread.currentThread().join();
    }

    /** Path relative to the server root with {name} parameters, e.g. "v1/places/{id}". */
    void route(String method, String path, Handler handler) {
        Route r = new Route();
        r.method = method;
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuilder regex = new StringBuilder();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            r.names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        r.pattern = Pattern.compile(regex.toString());
        r.handler = handler;
        routes.add(r);
    }

    private MockResponse respond(Req req) {
        int code = 200;
        Object result;
        try {
            result = dispatch(req);
        } catch (Fail f) {
            code = f.code;
            result = f.body;
        } catch (RuntimeException e) {
            code = 500;
            result = new Fail(500, String.valueOf(e)).body;
        }
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(String.valueOf(result));
    }

    private Object dispatch(Req req) {
        String path = req.path.replaceAll("^/+|/+$", "");
        boolean pathFound = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathFound = true;
            if (!route.method.equals(req.method)) {
                continue;
            }
            for (int i = 0; i < route.names.size(); i++) {
                req.params.put(route.names.get(i), decode(m.group(i + 1)));
            }
            synchronized (api) {
                api.key(req);
                return route.handler.handle(req);
            }
        }
        throw new Fail(pathFound ? 405 : 404, "No route for " + req.method + " /" + path);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** One request: path parameters, query and body. */
    static class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final String method;
        final String path;
        final byte[] body;

        Req(String method, String target, byte[] body) {
            this.method = method;
            this.body = body;
            int qm = target.indexOf('?');
            path = qm < 0 ? target : target.substring(0, qm);
            if (qm >= 0) {
                for (String pair : target.substring(qm + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) {
                        query.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        String p(String name) {
            return params.get(name);
        }

        String q(String name) {
            return query.get(name);
        }

        JsonElement json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Fail(400, "Invalid JSON body");
            }
        }
    }
}
