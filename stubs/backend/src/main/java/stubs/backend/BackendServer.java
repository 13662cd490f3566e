/*
 * Stand-in for the app's REST server: RetrofitApi.API_BASEURL (baseUrl() + "1/"),
 * API_BASEURL_NON_VERSIONED (baseUrl()) and the translation files (baseUrl() + "translations/").
 * OkHttp's MockWebServer on localhost (com.sun.net.httpserver refuses the raw "|" the app's filter
 * URLs carry) answers through the routes below; its state lives in memory, seeded from backend-data.json.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import stubs.http.Routes;

public class BackendServer {

    interface Handler {
        Object handle(Req r);
    }

    /** Ends a request with an HTTP error status. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A body sent as it is, without the {"data": …} envelope. */
    static class Raw {
        final byte[] bytes;
        final String type;

        Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    static final Gson GSON = new Gson();
    private final Routes<Handler> routes = new Routes<>();
    /** Held so that the level set on it stays: MockWebServer would log each request. */
    static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private final MockWebServer server = new MockWebServer();
    final Store store;

    private BackendServer(int port) throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return respond(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
        store = new Store("http://127.0.0.1:" + server.getPort() + "/");
        new AccountApi(this, store);
        new NetworkApi(this, store);
        new ScheduleApi(this, store);
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getPort();
    }

    public String baseUrl() {
        return store.base;
    }

    /** Sets one value of the config that GET config serves, e.g. ("login", "version", "2"). */
    public void setConfig(String section, String key, String value) {
        synchronized (store) {
            store.data.getAsJsonObject("config").getAsJsonObject("application").getAsJsonObject(section).addProperty(key, value);
        }
    }

    /** Sets one value of an event's extensions with the given layout, e.g. (1, "badge_scan", "system_scan", false). */
    public void setExtension(int cid, String layout, String key, Object value) {
        synchronized (store) {
            for (JsonElement e : store.container(cid).getAsJsonArray("extensions")) {
                if (layout.equals(Store.str(e.getAsJsonObject(), "layout"))) {
                    e.getAsJsonObject().add(key, GSON.toJsonTree(value));
                }
            }
        }
    }

    /** Sets one field of a stored event, e.g. (1, "floorplan_venue_id", "ven-harbour"). */
    public void setEvent(int cid, String key, Object value) {
        synchronized (store) {
            store.container(cid).add(key, GSON.toJsonTree(value));
        }
    }

    /** Moves the timeslot of a stored meeting (with every meeting in it) to start and end (epoch seconds). */
    public void moveMeeting(int meetingId, long start, long end) {
        synchronized (store) {
            JsonObject m = store.meetings.get(meetingId);
            for (JsonElement e : Store.arr(store.container(m.get("container_id").getAsInt()), "_slots")) {
                if (e.getAsJsonObject().get("slot_id").getAsInt() == m.get("slot_id").getAsInt()) {
                    e.getAsJsonObject().addProperty("time_start", start);
                    e.getAsJsonObject().addProperty("time_end", end);
                }
            }
        }
    }

    public void stop() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + s.baseUrl() + " (API " + s.baseUrl() + "1/)");
        Thread.currentThread().join();
    }

    /** Path relative to the server root, e.g. "1/container/{cid}/thing/{id}". */
    void route(String method, String path, Handler handler) {
        routes.add(method, path, handler);
    }

    /** Same as route() under the versioned API prefix "1/". */
    void api(String method, String path, Handler handler) {
        route(method, "1/" + path, handler);
    }

    private MockResponse respond(RecordedRequest request) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : request.getHeaders().names()) {
            headers.put(name, request.getHeader(name));
        }
        Req req = new Req(request.getMethod(), request.getPath(), headers, request.getBody().readByteArray(), store);
        int code = 200;
        Object result;
        try {
            result = dispatch(req);
        } catch (Fail f) {
            code = f.code;
            result = Store.message(f.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            result = Store.message(String.valueOf(e));
        }
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (result instanceof Raw) {
            body = ((Raw) result).bytes;
            type = ((Raw) result).type;
        } else {
            JsonElement env = GSON.toJsonTree(result);
            if (code == 200) {
                env = new JsonObject();
                ((JsonObject) env).add("data", GSON.toJsonTree(result));
            }
            body = env.toString().getBytes(StandardCharsets.UTF_8);
        }
        MockResponse response = new MockResponse().setResponseCode(code).setHeader("Content-Type", type);
        String accept = req.header("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            body = zipped.toByteArray();
            response.setHeader("Content-Encoding", "gzip");
        }
        return response.setBody(new Buffer().write(body));
    }

    private Object dispatch(Req req) {
        String path = req.path.replaceAll("^/+", "");
        Handler handler;
        try {
            handler = routes.find(req.method, path, req.params);
        } catch (Routes.Missing e) {
            throw new Fail(e.code, "no route for " + req.method + " /" + path);
        }
        req.params.replaceAll((name, value) -> URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        synchronized (store) {
            return handler.handle(req);
        }
    }

    /** One request: path parameters, query, headers, body and the signed-in user. */
    static class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final String method;
        final String path;
        final Map<String, String> headers;
        final byte[] body;
        private final Store store;

        Req(String method, String target, Map<String, String> headers, byte[] body, Store store) {
            this.method = method;
            this.headers = headers;
            this.body = body;
            this.store = store;
            int qm = target.indexOf('?');
            path = qm < 0 ? target : target.substring(0, qm);
            if (qm >= 0) {
                for (String pair : target.substring(qm + 1).split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
                    query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
        }

        String p(String name) {
            return params.get(name);
        }

        int pi(String name) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                throw new Fail(404, "bad id " + params.get(name));
            }
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String name) {
            return query.getOrDefault(name, new ArrayList<>());
        }

        int qi(String name, int def) {
            String v = q(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
        }

        String header(String name) {
            return headers.get(name);
        }

        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            JsonElement e = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        String str(String name) {
            JsonElement e = json().get(name);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        String token() {
            return header("X-Authorization");
        }

        /** The user of the X-Authorization token; 401 without one, 412 for an obsolete one. */
        JsonObject me() {
            if (token() == null) {
                throw new Fail(401, "missing user token");
            }
            Integer id = store.tokens.get(token());
            JsonObject u = id == null ? null : store.users.get(id);
            if (u == null) {
                throw new Fail(412, "obsolete user token");
            }
            return u;
        }

        int meId() {
            return me().get("id").getAsInt();
        }

        /** Calls made before sign-in carry the app key in Authorization. */
        void app() {
            String auth = header("Authorization");
            if (token() == null && (auth == null || !auth.startsWith(store.appKey))) {
                throw new Fail(401, "missing app authorization");
            }
        }
    }
}
