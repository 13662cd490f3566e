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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import stubs.http.Routes;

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

    private final Routes<Handler> routes = new Routes<>();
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
        routes.add(method, path, handler);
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
        Handler handler;
        try {
            handler = routes.find(req.method, path, req.params);
        } catch (Routes.Missing e) {
            throw new Fail(e.code, "No route for " + req.method + " /" + path);
        }
        req.params.replaceAll((name, value) -> decode(value));
        synchronized (api) {
            api.key(req);
            return handler.handle(req);
        }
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
