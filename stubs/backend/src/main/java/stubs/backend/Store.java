/*
 * In-memory state of the backend stand-in (stubs.backend.BackendServer), seeded from
 * backend-data.json, and the JSON views the app's models read. Keys starting with "_" are server-side
 * only and never sent.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {

    static final int PAGE_SIZE = 20;
    static final Set<String> SELF_ONLY = new HashSet<>(java.util.Arrays.asList(
            "email", "phone_number", "registration_id", "current_container_id", "last_community_swiped_id", "access_token"));

    final String base;
    final String appKey;
    final JsonObject data;
    final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    final Map<Integer, JsonObject> containers = new LinkedHashMap<>();
    final Map<Integer, JsonObject> sessions = new LinkedHashMap<>();
    final Map<Integer, JsonObject> meetings = new LinkedHashMap<>();
    final List<JsonObject> messages = new ArrayList<>();
    final List<JsonObject> notifications = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** "cid:from:to" → "yes" / "no". */
    final Map<String, String> answers = new LinkedHashMap<>();
    /** "low:high" user ids → container the connection was made in. */
    final Map<String, Integer> connections = new LinkedHashMap<>();
    /** {container_id, from, to} of every badge / QR scan. */
    final List<int[]> scans = new ArrayList<>();
    final Set<String> verifiedCodes = new HashSet<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    /** "cid:adId:contentType:source" → clicks. */
    final Map<String, Integer> adClicks = new HashMap<>();
    /** Mails the server would send: "to: subject". */
    final List<String> outbox = new ArrayList<>();
    private int nextId = 1000;

    Store(String base) {
        this.base = base;
        String text;
        try (InputStream in = Store.class.getResourceAsStream("/backend-data.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        data = BackendServer.GSON.fromJson(text.replace("{base}", base), JsonObject.class);
        appKey = data.get("app_key").getAsString();
        index(users, "users", "id");
        index(containers, "containers", "id");
        index(sessions, "sessions", "session_id");
        index(meetings, "meetings", "meeting_id");
        for (JsonElement e : data.getAsJsonArray("messages")) {
            messages.add(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("notifications")) {
            notifications.add(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("answers")) {
            JsonObject a = e.getAsJsonObject();
            setAnswer(a.get("container_id").getAsInt(), a.get("from").getAsInt(), a.get("to").getAsInt(), a.get("answer").getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("scans")) {
            JsonObject s = e.getAsJsonObject();
            scans.add(new int[]{s.get("container_id").getAsInt(), s.get("from").getAsInt(), s.get("to").getAsInt()});
        }
    }

    private void index(Map<Integer, JsonObject> map, String key, String idKey) {
        for (JsonElement e : data.getAsJsonArray(key)) {
            map.put(e.getAsJsonObject().get(idKey).getAsInt(), e.getAsJsonObject());
        }
    }

    synchronized int newId() {
        return ++nextId;
    }

    long now() {
        return System.currentTimeMillis() / 1000L;
    }

    String login(JsonObject u) {
        String token = "tok-" + UUID.randomUUID();
        tokens.put(token, u.get("id").getAsInt());
        return token;
    }

    JsonObject user(int id) {
        JsonObject u = users.get(id);
        if (u == null) {
            throw new BackendServer.Fail(404, "no thing " + id);
        }
        return u;
    }

    JsonObject container(int id) {
        JsonObject c = containers.get(id);
        if (c == null) {
            throw new BackendServer.Fail(404, "no container " + id);
        }
        return c;
    }

    JsonObject userBy(String key, String value) {
        for (JsonObject u : users.values()) {
            if (value != null && u.has(key) && value.trim().equalsIgnoreCase(u.get(key).getAsString())) {
                return u;
            }
        }
        return null;
    }

    static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) {
            o.add(key, new JsonObject());
        }
        return o.getAsJsonObject(key);
    }

    static boolean has(JsonArray a, int value) {
        return a.contains(new JsonPrimitive(value));
    }

    boolean member(JsonObject u, int cid) {
        return has(arr(u, "_containers"), cid);
    }

    List<JsonObject> members(int cid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : users.values()) {
            if (member(u, cid)) {
                list.add(u);
            }
        }
        return list;
    }

    String answer(int cid, int from, int to) {
        return answers.get(cid + ":" + from + ":" + to);
    }

    void setAnswer(int cid, int from, int to, String answer) {
        String key = cid + ":" + from + ":" + to;
        if (answer == null) {
            answers.remove(key);
        } else {
            answers.put(key, answer);
        }
        if ("yes".equals(answer) && "yes".equals(answer(cid, to, from))) {
            connections.put(pair(from, to), cid);
        }
    }

    static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    boolean connected(int a, int b) {
        return connections.containsKey(pair(a, b));
    }

    boolean scanned(int cid, int from, int to) {
        for (int[] s : scans) {
            if (s[0] == cid && s[1] == from && s[2] == to) {
                return true;
            }
        }
        return false;
    }

    /** has_match_* / has_connection, as the app's Connection.STATUS reads it. */
    String status(int cid, int me, int other) {
        if (connected(me, other)) {
            return "has_connection";
        }
        String a = cid > 0 ? answer(cid, me, other) : null;
        if (a == null) {
            for (Map.Entry<String, String> e : answers.entrySet()) {
                if (e.getKey().endsWith(":" + me + ":" + other)) {
                    a = e.getValue();
                }
            }
        }
        return a == null ? "has_match_none" : "has_match_" + a;
    }

    static JsonObject copy(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                c.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return c;
    }

    /** The signed-in user's own record (UserLogged). */
    JsonObject self(JsonObject u, String token) {
        JsonObject v = copy(u);
        v.addProperty("access_token", token);
        int me = id(u);
        int unread = 0;
        for (JsonObject m : messages) {
            if (m.get("receiver_id").getAsInt() == me && m.get("is_read").getAsInt() == 0) {
                unread++;
            }
        }
        int pending = 0;
        for (JsonObject m : meetings.values()) {
            if ("pending".equals(str(m, "status")) && m.get("requestor_id").getAsInt() != me && has(arr(m, "_attendee_ids"), me)) {
                pending++;
            }
        }
        v.addProperty("unread_messages_count", unread);
        v.addProperty("action_needed_meetings", pending);
        return v;
    }

    /** Another person as `viewer` sees them (User / thing). */
    JsonObject thing(JsonObject u, JsonObject viewer, int cid) {
        JsonObject v = copy(u);
        for (String k : SELF_ONLY) {
            v.remove(k);
        }
        v.addProperty("rtm", u.has("rtm") ? u.get("rtm").toString() : "");
        if (!v.has("extra_info")) {
            v.add("extra_info", new JsonObject());
        }
        if (viewer != null) {
            int me = id(viewer);
            v.addProperty("did_answer_yes", "yes".equals(answer(cid, id(u), me)) ? 1 : 0);
            JsonArray common = new JsonArray();
            for (JsonObject c : containers.values()) {
                if (member(viewer, id(c)) && member(u, id(c))) {
                    JsonObject o = new JsonObject();
                    o.add("name", c.get("name"));
                    common.add(o);
                }
            }
            v.add("common_containers", common);
            JsonArray mutual = new JsonArray();
            for (JsonObject o : users.values()) {
                if (id(o) != me && id(o) != id(u) && connected(me, id(o)) && connected(id(u), id(o))) {
                    JsonObject c = new JsonObject();
                    c.add("name", o.get("name"));
                    c.add("picture_url", o.get("picture_url"));
                    mutual.add(c);
                }
            }
            v.add("common_connections", mutual);
        }
        return v;
    }

    JsonArray things(List<JsonObject> list, JsonObject viewer, int cid) {
        JsonArray a = new JsonArray();
        for (JsonObject u : list) {
            a.add(thing(u, viewer, cid));
        }
        return a;
    }

    JsonObject containerView(JsonObject c, JsonObject viewer) {
        JsonObject v = copy(c);
        int cid = id(c);
        List<JsonObject> members = members(cid);
        v.addProperty("user_count", members.size());
        int unswiped = 0;
        for (JsonObject u : members) {
            if (viewer != null && id(u) != id(viewer) && answer(cid, id(viewer), id(u)) == null) {
                unswiped++;
            }
        }
        v.addProperty("unswiped_user_count", unswiped);
        v.addProperty("has_joined", viewer != null && member(viewer, cid));
        JsonObject owner = users.get(c.get("owner_id").getAsInt());
        if (owner != null) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "name", "picture_url", "company_name", "job_title"}) {
                if (owner.has(k)) {
                    o.add(k, owner.get(k));
                }
            }
            v.add("owner", o);
        }
        if (viewer != null && id(viewer) == c.get("owner_id").getAsInt() && c.has("_ref_code")) {
            v.add("ref_code", c.get("_ref_code"));
        }
        return v;
    }

    static JsonArray page(List<? extends JsonElement> all, BackendServer.Req r) {
        int page = Math.max(1, r.qi("page", 1));
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            a.add(all.get(i));
        }
        return a;
    }

    static boolean matches(JsonObject o, String search, String... keys) {
        if (search == null || search.trim().isEmpty()) {
            return true;
        }
        String s = search.trim().toLowerCase();
        for (String k : keys) {
            String v = str(o, k);
            if (v != null && v.toLowerCase().contains(s)) {
                return true;
            }
        }
        return false;
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    void notify(int thingId, int cid, String action, String message, JsonObject params) {
        JsonObject n = new JsonObject();
        n.addProperty("broadcast_id", newId());
        n.addProperty("thing_id", thingId);
        n.addProperty("container_id", cid);
        n.addProperty("date_created", now());
        n.addProperty("action", action);
        n.addProperty("message", message);
        n.addProperty("action_flag", false);
        JsonObject texts = new JsonObject();
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            texts.addProperty(e.getKey(), e.getValue().getAsString());
        }
        n.add("action_parameters", texts);
        notifications.add(n);
    }
}
