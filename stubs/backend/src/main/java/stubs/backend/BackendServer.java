/*
 * Stand-in for the app's REST server: RetrofitApi.API_BASEURL (baseUrl() + "1/"),
 * API_BASEURL_NON_VERSIONED (baseUrl()) and the translation files (baseUrl() + "translations/").
 * A small HTTP/1.1 server on localhost (own, since com.sun.net.httpserver refuses the raw "|" the
 * app's filter URLs carry); its state lives in memory, seeded from backend-data.json.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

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

    private static class Route {
        String method;
        Pattern pattern;
        List<String> names = new ArrayList<>();
        Handler handler;
    }

    static final Gson GSON = new Gson();
    private final List<Route> routes = new ArrayList<>();
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    final Store store;

    private BackendServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        store = new Store("http://127.0.0.1:" + socket.getLocalPort() + "/");
        new AccountApi(this, store);
        new NetworkApi(this, store);
        new ScheduleApi(this, store);
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    clients.add(client);
                    pool.execute(() -> connection(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return socket.getLocalPort();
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

    public void stop() {
        try {
            socket.close();
            for (Socket c : clients) {
                c.close();
            }
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + s.baseUrl() + " (API " + s.baseUrl() + "1/)");
        Thread.currentThread().join();
    }

    /** Path relative to the server root, e.g. "1/container/{cid}/thing/{id}". */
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

    /** Same as route() under the versioned API prefix "1/". */
    void api(String method, String path, Handler handler) {
        route(method, "1/" + path, handler);
    }

    /** Serves the requests of one keep-alive connection. */
    private void connection(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] start = line.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
                byte[] body = readBody(in, headers);
                Req r = new Req(start[0], start[1], headers, body, store);
                respond(out, r);
                if ("close".equalsIgnoreCase(headers.get("Connection"))) {
                    return;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            clients.remove(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("ISO-8859-1");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
        } else if (headers.containsKey("Content-Length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("Content-Length"))));
        }
        return body.toByteArray();
    }

    private void respond(OutputStream out, Req req) throws IOException {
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
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\n");
        String accept = req.header("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            head.append("Content-Encoding: gzip\r\n");
        }
        head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private Object dispatch(Req req) throws IOException {
        String path = req.path.replaceAll("^/+", "");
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
                req.params.put(route.names.get(i), URLDecoder.decode(m.group(i + 1).replace("+", "%2B"), "UTF-8"));
            }
            synchronized (store) {
                return route.handler.handle(req);
            }
        }
        throw new Fail(pathFound ? 405 : 404, "no route for " + req.method + " /" + path);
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

        Req(String method, String target, Map<String, String> headers, byte[] body, Store store) throws IOException {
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
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8");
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
