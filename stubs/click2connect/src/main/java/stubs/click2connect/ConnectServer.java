// Stand-in for the Click2Connect beacon servers (Click2ConnectSDK's API host, ConnectSDK's API and telemetry hosts):
// OkHttp's MockWebServer on localhost answering through handle(), state seeded from click2connect-data.json.
package stubs.click2connect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ConnectServer {

    /** Ends a request with an HTTP error status and a JSON message. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Pattern MAC = Pattern.compile("[0-9A-F]{12}");
    private static final Pattern CONNECT_PATH = Pattern.compile("/click2connect/v2/connect/([^/]+)");

    /** Held so that the level set on it stays: MockWebServer would log each request. */
    static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private final MockWebServer server = new MockWebServer();
    private final JsonObject data;
    private final List<JsonObject> connections = new ArrayList<>();
    private final List<JsonObject> samples = new ArrayList<>();

    private ConnectServer(int port) throws IOException {
        try (InputStream in = ConnectServer.class.getResourceAsStream("/click2connect-data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serve(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public static ConnectServer start(int port) {
        try {
            return new ConnectServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getPort();
    }

    /** Without a trailing slash: the clients append "/click2connect/...", "/beacons" and "/telemetry/...". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ConnectServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
        System.out.println("Click2Connect server stand-in on " + s.baseUrl());
        Thread.currentThread().join();
    }

    /** The connection records stored from both clients' uploads. */
    public synchronized List<JsonObject> connections() {
        return new ArrayList<>(connections);
    }

    /** The RF samples stored from ConnectSDK's telemetry uploads. */
    public synchronized List<JsonObject> samples() {
        return new ArrayList<>(samples);
    }

    private MockResponse serve(RecordedRequest request) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : request.getHeaders().names()) {
            headers.put(name, request.getHeader(name));
        }
        int code;
        JsonElement reply;
        try {
            reply = handle(request.getMethod(), request.getPath(), headers, request.getBody().readUtf8());
            code = reply == null ? 204 : 200;
        } catch (Fail f) {
            code = f.code;
            reply = message(f.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            reply = message("Malformed request: " + e);
        }
        MockResponse response = new MockResponse().setResponseCode(code).setHeader("Connection", "close");
        return reply == null ? response : response.setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString());
    }

    private synchronized JsonElement handle(String method, String target, Map<String, String> headers, String body) {
        int qm = target.indexOf('?');
        String path = qm < 0 ? target : target.substring(0, qm);
        Map<String, String> query = new HashMap<>();
        for (String pair : qm < 0 ? new String[0] : target.substring(qm + 1).split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Matcher connect = CONNECT_PATH.matcher(path);
        switch (connect.matches() ? "/click2connect/v2/connect/" : path) {
            case "/click2connect/login/v2":
                allow(method, "GET");
                application(headers);
                return login(query.get("username"));
            case "/click2connect/v2/connect/":
                allow(method, "PUT");
                application(headers);
                connect(connect.group(1), query.get("initiator"), query.get("records"));
                return null;
            case "/beacons":
                allow(method, "GET");
                return beacons(thing(headers));
            case "/beacons/connections":
                allow(method, "POST");
                beaconConnections(thing(headers), JsonParser.parseString(body).getAsJsonArray());
                return null;
            case "/telemetry/rfsamples":
                allow(method, "POST");
                return rfSamples(thing(headers), JsonParser.parseString(body).getAsJsonArray());
            default:
                throw new Fail(404, "No route for " + path);
        }
    }

    private static void allow(String method, String allowed) {
        if (!allowed.equals(method)) {
            throw new Fail(405, method + " not allowed");
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private void application(Map<String, String> headers) {
        for (JsonElement e : data.getAsJsonArray("applications")) {
            JsonObject app = e.getAsJsonObject();
            if (app.get("id").getAsString().equals(headers.get("APPLICATIONID"))
                    && app.get("token").getAsString().equals(headers.get("AUTHENTICATIONTOKEN"))) {
                return;
            }
        }
        throw new Fail(401, "Invalid application credentials");
    }

    /** Click2ConnectSDK login: the user's tag address in each event, as "event_details" metric values. */
    private JsonObject login(String username) {
        JsonArray values = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            JsonElement tag = event.getAsJsonObject("tags").get(username);
            if (tag != null) {
                JsonObject v = new JsonObject();
                v.add("eventID", event.get("id"));
                v.add("eventName", event.get("name"));
                v.add("tagAddress", tag);
                values.add(v);
            }
        }
        if (values.size() == 0) {
            throw new Fail(404, "Unknown user " + username);
        }
        JsonObject metric = new JsonObject();
        metric.addProperty("key", "event_details");
        metric.add("values", values);
        JsonObject group = new JsonObject();
        group.add("metrics", new JsonArray());
        group.getAsJsonArray("metrics").add(metric);
        JsonObject reply = new JsonObject();
        reply.addProperty("username", username);
        reply.add("resultGroups", new JsonArray());
        reply.getAsJsonArray("resultGroups").add(group);
        return reply;
    }

    /** Click2ConnectSDK upload: records "time,ADDRESS|..." downloaded from the initiator's tag. */
    private void connect(String eventId, String initiator, String records) {
        JsonObject event = null;
        for (JsonElement e : data.getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("id").getAsString().equalsIgnoreCase(eventId)) {
                event = e.getAsJsonObject();
            }
        }
        if (event == null) {
            throw new Fail(404, "Unknown event " + eventId);
        }
        String from = holder(event, initiator);
        if (from == null) {
            throw new Fail(404, "Tag " + initiator + " is not registered for event " + eventId);
        }
        List<JsonObject> parsed = new ArrayList<>();
        for (String record : records.split("\\|")) {
            if (record.isEmpty()) {
                continue;
            }
            String[] f = record.split(",");
            if (f.length != 2 || !MAC.matcher(f[1]).matches()) {
                throw new Fail(400, "Malformed record " + record);
            }
            JsonObject c = new JsonObject();
            c.add("event", event.get("id"));
            c.addProperty("from", initiator);
            c.addProperty("fromUser", from);
            c.addProperty("to", f[1]);
            c.addProperty("toUser", holder(event, f[1]));
            c.addProperty("connectedAt", Long.parseLong(f[0]));
            parsed.add(c);
        }
        connections.addAll(parsed);
    }

    private static String holder(JsonObject event, String tag) {
        for (Map.Entry<String, JsonElement> e : event.getAsJsonObject("tags").entrySet()) {
            if (e.getValue().getAsString().equals(tag)) {
                return e.getKey();
            }
        }
        return null;
    }

    private JsonObject thing(Map<String, String> headers) {
        for (JsonElement e : data.getAsJsonArray("things")) {
            JsonObject thing = e.getAsJsonObject();
            if (thing.get("id").getAsString().equals(headers.get("X-Thing-Id"))
                    && thing.get("clickToConnectId").getAsString().equals(headers.get("X-Click-To-Connect-Id"))) {
                return thing;
            }
        }
        throw new Fail(401, "Unknown thing or click-to-connect id");
    }

    /** ConnectSDK login: the thing's assigned beacons and its RF sampling settings. */
    private static JsonObject beacons(JsonObject thing) {
        JsonObject reply = new JsonObject();
        reply.add("beacons", thing.get("beacons").deepCopy());
        reply.add("rfSamplingEnabled", thing.get("rfSamplingEnabled"));
        reply.add("rfSamplingInterval", thing.get("rfSamplingInterval"));
        return reply;
    }

    private void beaconConnections(JsonObject thing, JsonArray records) {
        List<JsonObject> parsed = new ArrayList<>();
        for (JsonElement e : records) {
            JsonObject r = e.getAsJsonObject();
            String action = r.get("action").getAsString();
            if (!MAC.matcher(r.get("fromMacAddress").getAsString()).matches() || !MAC.matcher(r.get("toMacAddress").getAsString()).matches()
                    || !action.equals("single-click") && !action.equals("double-click")) {
                throw new Fail(400, "Malformed connection " + r);
            }
            JsonObject c = new JsonObject();
            c.add("thing", thing.get("id"));
            c.add("from", r.get("fromMacAddress"));
            c.add("to", r.get("toMacAddress"));
            c.addProperty("action", action);
            c.addProperty("connectedAt", r.get("connectedAt").getAsLong());
            parsed.add(c);
        }
        connections.addAll(parsed);
    }

    /** Stores each sample of each batch; answers with the count received and the thing's total. */
    private JsonObject rfSamples(JsonObject thing, JsonArray batches) {
        List<JsonObject> parsed = new ArrayList<>();
        for (JsonElement b : batches) {
            JsonObject batch = b.getAsJsonObject();
            for (JsonElement e : batch.getAsJsonArray("Samples")) {
                JsonObject s = e.getAsJsonObject();
                if (!MAC.matcher(s.get("DeviceAddress").getAsString()).matches()) {
                    throw new Fail(400, "Malformed sample " + s);
                }
                JsonObject sample = new JsonObject();
                sample.add("thing", thing.get("id"));
                sample.addProperty("host", batch.get("HostAddress").getAsString());
                sample.addProperty("batchTimestamp", batch.get("BatchTimestamp").getAsLong());
                sample.add("device", s.get("DeviceAddress"));
                sample.addProperty("rss", s.get("RSS").getAsInt());
                sample.addProperty("timestamp", s.get("Timestamp").getAsLong());
                parsed.add(sample);
            }
        }
        samples.addAll(parsed);
        int total = 0;
        for (JsonObject s : samples) {
            total += s.get("thing").equals(thing.get("id")) ? 1 : 0;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("received", parsed.size());
        reply.addProperty("total", total);
        return reply;
    }
}
