// Stand-in for the indoor map SDK's server (PellatroConfiguration.serverUrl): a small HTTP/1.1 server on localhost, state from mapserver-data.json.
package stubs.mapserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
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
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mapserver-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final String base;
    final MapApi api;

    private MapServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        JsonObject data;
        try (InputStream in = MapServer.class.getResourceAsStream("/mapserver-data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        api = new MapApi(this, data);
        new Wayfinding(this, api);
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

    public static MapServer start(int port) {
        try {
            return new MapServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String baseUrl() {
        return base;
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
                byte[] body = new byte[0];
                if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
                    ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                    for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                         size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                        chunks.write(in.readNBytes(size));
                        readLine(in);
                    }
                    readLine(in);
                    body = chunks.toByteArray();
                } else if (headers.containsKey("Content-Length")) {
                    body = in.readNBytes(Integer.parseInt(headers.get("Content-Length")));
                }
                respond(out, new Req(start[0], start[1], body));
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

    private void respond(OutputStream out, Req req) throws IOException {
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
        byte[] body = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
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
