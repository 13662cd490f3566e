/*
 * Backend stand-in (see BackendServer): events (containers) and membership, people, swipes and
 * matches, lists, search and filters, scans, chats, notifications, home feed, ads, tutorial cards.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer.Fail;
import stubs.backend.BackendServer.Req;

class NetworkApi {

    private static final String[] SEARCH_KEYS = {"name", "headline", "company_name", "job_title", "summary", "location"};
    private final Store s;

    NetworkApi(BackendServer server, Store s) {
        this.s = s;
        server.api("GET", "user/permission", this::permissions);
        server.api("GET", "thing/user_id/container", r -> containers(r, true));
        server.api("GET", "container/recommended", r -> containers(r, false));
        server.api("GET", "container", this::searchContainers);
        server.api("POST", "container", this::createContainer);
        server.api("POST", "container/verify/{cid}", this::verifyCode);
        server.api("GET", "container/{cid}", r -> s.containerView(s.container(r.pi("cid")), r.me()));
        server.api("PATCH", "container/{cid}", this::editContainer);
        server.api("DELETE", "container/{cid}", this::deleteContainer);
        server.api("PUT", "container/{cid}/thing/user_id", this::join);
        server.api("DELETE", "container/{cid}/thing/user_id", this::leave);
        server.api("GET", "container/{cid}/thing/user_id/mutual", this::mutual);
        server.api("GET", "container/{cid}/thing/user_id/match", this::deck);
        server.api("POST", "container/{cid}/thing/user_id/match/{answer}/to_thing/{id}", r -> swipe(r, false));
        server.api("POST", "container/{cid}/thing/user_id/match_manual/{answer}/to_thing/{id}", r -> swipe(r, true));
        server.api("POST", "container/{cid}/thing/user_id/match_reset", this::reset);
        server.api("DELETE", "container/{cid}/thing/{me}/match/{answer}/to_thing/{id}", this::unswipe);
        server.api("GET", "container/{cid}/thing/registered/detail", r -> registered(r, false));
        server.api("GET", "container/{cid}/thing/registered/promoted/detail", r -> registered(r, true));
        server.api("GET", "container/{cid}/thing/user_id/{type}", this::list);
        server.api("POST", "container/{cid}/thing/{me}/mutual/scan", this::scan);
        server.api("GET", "container/{cid}/thing/{id}/contact_details", this::contactDetails);
        server.api("GET", "container/{cid}/thing/{id}", r -> person(r, r.pi("cid")));
        server.api("GET", "thing/{id}", r -> person(r, 0));
        server.api("DELETE", "thing/user_id/mutual/{id}", this::disconnect);
        server.api("GET", "thing/user_id/match/{id}/status", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("status", s.status(current(r.me()), r.meId(), Store.id(s.user(r.pi("id")))));
            return o;
        });
        server.api("GET", "container/{cid}/search/filter/value", r -> filterValues(r, "_filters", "search_filter_key"));
        server.api("GET", "container/{cid}/search/facet/value", r -> filterValues(r, "_facets", "facet"));
        server.api("GET", "container/{cid}/search", this::search);
        server.api("GET", "chat/latest", this::chats);
        server.api("GET", "chat/thing/{id}", this::chat);
        server.api("POST", "chat/thing/{id}", this::sendChat);
        server.api("GET", "user/notification", this::notifications);
        server.api("POST", "user/notification/{dateCreated}", this::notificationAction);
        server.api("GET", "userfeed/container/{cid}/thing/user_id", r -> feed(r, null));
        server.api("GET", "userfeed/container/{cid}/block/{blockId}", r -> feed(r, r.p("blockId")));
        server.api("GET", "container/{cid}/ad", this::ads);
        server.api("POST", "container/{cid}/ad/{adId}/thing/{me}/{contentType}/click", this::adClick);
        server.api("GET", "container/{cid}/thing/{me}/mode", this::mode);
        server.api("GET", "tutorial/cards/index", this::tutorial);
    }

    static String scanIdOf(JsonObject u, int cid) {
        return "S" + cid + "-" + u.get("registration_id").getAsString();
    }

    static int current(JsonObject me) {
        return me.has("current_container_id") ? me.get("current_container_id").getAsInt() : 0;
    }

    private JsonObject member(Req r) {
        JsonObject me = r.me();
        s.container(r.pi("cid"));
        if (!s.member(me, r.pi("cid"))) {
            throw new Fail(403, "not a member of this event");
        }
        return me;
    }

    private Object permissions(Req r) {
        JsonObject me = r.me();
        JsonArray list = new JsonArray();
        for (JsonObject c : s.containers.values()) {
            if (!s.member(me, Store.id(c))) {
                continue;
            }
            JsonObject cp = new JsonObject();
            cp.addProperty("container_id", Store.id(c));
            JsonArray perms = new JsonArray();
            for (JsonElement a : Store.arr(c, "_permissions")) {
                JsonObject p = new JsonObject();
                p.add("action", a);
                perms.add(p);
            }
            cp.add("permissions", perms);
            list.add(cp);
        }
        JsonObject out = new JsonObject();
        out.add("container_permissions", list);
        return out;
    }

    private Object containers(Req r, boolean joined) {
        JsonObject me = r.me();
        JsonArray out = new JsonArray();
        for (JsonObject c : s.containers.values()) {
            boolean in = s.member(me, Store.id(c));
            if (joined ? in : !in && "public".equals(Store.str(c, "type"))) {
                out.add(s.containerView(c, me));
            }
        }
        return out;
    }

    private Object searchContainers(Req r) {
        JsonObject me = r.me();
        JsonArray out = new JsonArray();
        for (JsonObject c : s.containers.values()) {
            if (Store.matches(c, r.q("search"), "name", "description")) {
                out.add(s.containerView(c, me));
            }
        }
        return out;
    }

    private Object createContainer(Req r) {
        JsonObject me = r.me();
        if (r.str("name") == null || r.str("name").trim().isEmpty()) {
            throw new Fail(400, "name required");
        }
        JsonObject c = new JsonObject();
        int id = s.newId();
        c.addProperty("id", id);
        c.addProperty("name", r.str("name").trim());
        c.addProperty("color", r.str("color"));
        c.addProperty("type", r.str("type") == null ? "public" : r.str("type"));
        c.addProperty("_ref_code", r.str("ref_code"));
        c.addProperty("owner_id", Store.id(me));
        c.addProperty("has_sessions", false);
        c.add("extensions", new JsonArray());
        s.containers.put(id, c);
        Store.arr(me, "_containers").add(id);
        return s.containerView(c, me);
    }

    private JsonObject owned(Req r) {
        JsonObject c = s.container(r.pi("cid"));
        if (c.get("owner_id").getAsInt() != r.meId()) {
            throw new Fail(403, "only the owner may change this event");
        }
        return c;
    }

    private Object editContainer(Req r) {
        JsonObject c = owned(r);
        for (String k : new String[]{"name", "website_url", "description"}) {
            if (r.str(k) != null) {
                c.addProperty(k, r.str(k));
            }
        }
        return Store.message("event updated");
    }

    private Object deleteContainer(Req r) {
        int cid = Store.id(owned(r));
        s.containers.remove(cid);
        for (JsonObject u : s.users.values()) {
            Store.arr(u, "_containers").remove(new com.google.gson.JsonPrimitive(cid));
            if (current(u) == cid) {
                u.addProperty("current_container_id", 0);
            }
        }
        return Store.message("event deleted");
    }

    /** The app reads the answer's "id" as the event to join next. */
    private Object verifyCode(Req r) {
        JsonObject me = r.me();
        JsonObject c = s.container(r.pi("cid"));
        String code = r.str("ref_code");
        if (code == null || !code.equalsIgnoreCase(Store.str(c, "_ref_code"))) {
            throw new Fail(404, "wrong code");
        }
        s.verifiedCodes.add(Store.id(me) + ":" + Store.id(c));
        return s.containerView(c, me);
    }

    private Object join(Req r) {
        JsonObject me = r.me();
        JsonObject c = s.container(r.pi("cid"));
        int cid = Store.id(c);
        if ("private".equals(Store.str(c, "type")) && !s.member(me, cid) && c.get("owner_id").getAsInt() != Store.id(me)
                && !s.verifiedCodes.contains(Store.id(me) + ":" + cid)) {
            throw new Fail(403, "private event: enter its code first");
        }
        if (!s.member(me, cid)) {
            Store.arr(me, "_containers").add(cid);
        }
        me.addProperty("current_container_id", cid);
        return s.containerView(c, me);
    }

    private Object leave(Req r) {
        JsonObject me = member(r);
        int cid = r.pi("cid");
        JsonArray list = Store.arr(me, "_containers");
        list.remove(new com.google.gson.JsonPrimitive(cid));
        if (current(me) == cid) {
            me.addProperty("current_container_id", list.size() > 0 ? list.get(0).getAsInt() : 0);
        }
        return s.containerView(s.container(cid), me);
    }

    private Object mutual(Req r) {
        JsonObject me = member(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : s.members(r.pi("cid"))) {
            if (s.connected(Store.id(me), Store.id(u))) {
                list.add(u);
            }
        }
        return s.things(list, me, r.pi("cid"));
    }

    /** Recommendations: members not yet answered, people who said yes to me first. */
    private Object deck(Req r) {
        JsonObject me = member(r);
        int cid = r.pi("cid");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : s.members(cid)) {
            if (Store.id(u) != Store.id(me) && s.answer(cid, Store.id(me), Store.id(u)) == null
                    && !s.connected(Store.id(me), Store.id(u)) && !Store.has(Store.arr(me, "_hidden"), Store.id(u))
                    && (!u.has("can_swipe") || Store.flag(u, "can_swipe"))) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparing(u -> s.answer(cid, Store.id(u), Store.id(me)) == null ? 1 : 0));
        return s.things(list, me, cid);
    }

    private Object swipe(Req r, boolean manual) {
        JsonObject me = member(r);
        int cid = r.pi("cid");
        int other = Store.id(s.user(r.pi("id")));
        String answer = r.p("answer");
        if (!answer.equals("yes") && !answer.equals("no")) {
            throw new Fail(400, "answer must be yes or no");
        }
        if (other == Store.id(me)) {
            throw new Fail(400, "cannot answer yourself");
        }
        boolean wasConnected = s.connected(Store.id(me), other);
        s.setAnswer(cid, Store.id(me), other, answer);
        me.addProperty("last_community_swiped_id", cid);
        if (manual && answer.equals("yes")) {
            s.connections.put(Store.pair(Store.id(me), other), cid);
        }
        boolean match = s.connected(Store.id(me), other);
        if (match && !wasConnected) {
            JsonObject params = new JsonObject();
            params.addProperty("thing_id", Store.id(me));
            params.addProperty("thing_name", Store.str(me, "name"));
            s.notify(other, cid, "view_profile", "You and " + Store.str(me, "name") + " are now connected", params);
        }
        JsonObject out = new JsonObject();
        out.addProperty("container_id", cid);
        out.addProperty("thing_id", Store.id(me));
        out.addProperty("to_thing_id", other);
        out.addProperty("answer", answer);
        out.addProperty("did_answer_yes", "yes".equals(s.answer(cid, other, Store.id(me))) ? 1 : 0);
        out.addProperty("is_match", match ? 1 : 0);
        return out;
    }

    /** Forgets my answers in this event, except those that made a connection. */
    private Object reset(Req r) {
        JsonObject me = member(r);
        String prefix = r.pi("cid") + ":" + Store.id(me) + ":";
        s.answers.keySet().removeIf(k -> k.startsWith(prefix)
                && !s.connected(Store.id(me), Integer.parseInt(k.substring(prefix.length()))));
        return Store.message("swipes reset");
    }

    private Object unswipe(Req r) {
        JsonObject me = member(r);
        if (r.pi("me") != Store.id(me)) {
            throw new Fail(403, "not your swipe");
        }
        int cid = r.pi("cid");
        int other = r.pi("id");
        if (!r.p("answer").equals(s.answer(cid, Store.id(me), other))) {
            throw new Fail(404, "no such swipe");
        }
        s.setAnswer(cid, Store.id(me), other, null);
        s.connections.remove(Store.pair(Store.id(me), other));
        return Store.message("swipe removed");
    }

    private Object disconnect(Req r) {
        int me = r.meId();
        int other = r.pi("id");
        if (s.connections.remove(Store.pair(me, other)) == null) {
            throw new Fail(404, "not connected");
        }
        s.answers.keySet().removeIf(k -> k.endsWith(":" + me + ":" + other) && "yes".equals(s.answers.get(k)));
        return Store.message("connection removed");
    }

    /** Members (of type_id when given); the promoted variant keeps promoted ones, of promotion_level when given. */
    private Object registered(Req r, boolean promoted) {
        JsonObject me = member(r);
        List<JsonObject> list = new ArrayList<>();
        String level = r.q("promotion_level");
        for (JsonObject u : s.members(r.pi("cid"))) {
            boolean shown = !promoted || (u.has("promoted") && u.get("promoted").getAsInt() == 1
                    && (level == null || level.equals(Store.str(u, "promotion_level"))));
            if (shown && Store.matches(u, r.q("search"), SEARCH_KEYS) && (r.q("type_id") == null || r.q("type_id").equals(Store.str(u, "type_id")))) {
                list.add(u);
            }
        }
        return Store.page(toJson(s.things(list, me, r.pi("cid"))), r);
    }

    private static List<JsonElement> toJson(JsonArray a) {
        List<JsonElement> list = new ArrayList<>();
        a.forEach(list::add);
        return list;
    }

    /** interested, interested_in_you, skipped, scanned, scanned_you. */
    private Object list(Req r) {
        JsonObject me = member(r);
        int cid = r.pi("cid");
        int my = Store.id(me);
        String type = r.p("type");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : s.members(cid)) {
            int id = Store.id(u);
            boolean in;
            switch (type) {
                case "interested":
                    in = "yes".equals(s.answer(cid, my, id)) && !s.connected(my, id);
                    break;
                case "interested_in_you":
                    in = "yes".equals(s.answer(cid, id, my)) && s.answer(cid, my, id) == null;
                    break;
                case "skipped":
                    in = "no".equals(s.answer(cid, my, id));
                    break;
                case "scanned":
                    in = s.scanned(cid, my, id);
                    break;
                case "scanned_you":
                    in = s.scanned(cid, id, my);
                    break;
                default:
                    throw new Fail(404, "unknown list " + type);
            }
            if (in && id != my && Store.matches(u, r.q("search"), SEARCH_KEYS)) {
                list.add(u);
            }
        }
        return Store.page(toJson(s.things(list, me, cid)), r);
    }

    private Object scan(Req r) {
        JsonObject me = member(r);
        int cid = r.pi("cid");
        if (r.pi("me") != Store.id(me)) {
            throw new Fail(403, "scans are made by the signed-in user");
        }
        String scanId = r.str("scan_id");
        JsonObject found = null;
        for (JsonObject u : s.members(cid)) {
            if (scanId != null && (scanId.equals(scanIdOf(u, cid)) || scanId.equalsIgnoreCase(Store.str(u, "registration_id")))) {
                found = u;
            }
        }
        if (found == null || found == me) {
            throw new Fail(404, "no attendee with this badge in the event");
        }
        int other = Store.id(found);
        if (!s.scanned(cid, Store.id(me), other)) {
            s.scans.add(new int[]{cid, Store.id(me), other});
        }
        s.connections.put(Store.pair(Store.id(me), other), cid);
        JsonObject scan = new JsonObject();
        scan.addProperty("thing_id", other);
        scan.add("name", found.get("name"));
        scan.add("headline", found.get("headline"));
        scan.add("profile_image_url", found.get("picture_url"));
        scan.addProperty("scan_id", scanId);
        JsonArray out = new JsonArray();
        out.add(scan);
        return out;
    }

    private Object person(Req r, int cid) {
        JsonObject me = r.me();
        JsonObject u = s.user(r.pi("id"));
        if (cid > 0 && !s.member(u, s.container(cid).get("id").getAsInt())) {
            throw new Fail(404, "not in this event");
        }
        return s.thing(u, me, cid > 0 ? cid : current(me));
    }

    private Object contactDetails(Req r) {
        JsonObject me = member(r);
        JsonObject u = s.user(r.pi("id"));
        String sharing = Store.obj(u, "_contact_sharing").has(r.p("cid"))
                ? Store.obj(u, "_contact_sharing").get(r.p("cid")).getAsString()
                : Store.str(s.container(r.pi("cid")), "_default_contact_sharing");
        boolean connected = s.connected(Store.id(me), Store.id(u));
        boolean show = Store.id(u) == Store.id(me) || "public".equals(sharing) || ("connection".equals(sharing) && connected);
        JsonObject out = new JsonObject();
        out.addProperty("thing_id", Store.id(u));
        out.addProperty("contact_sharing", sharing);
        out.addProperty("is_connection", connected ? 1 : 0);
        out.add("email", show ? u.get("email") : null);
        out.add("phone_number", show ? u.get("phone_number") : null);
        return out;
    }

    /** AND over keys, OR over one key's values ("key:v1|v2"); "active:1" keeps all but inactive. */
    private static boolean passes(JsonObject u, List<String> filters) {
        for (String f : filters) {
            int colon = f.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = f.substring(0, colon);
            String value = Store.str(u, key);
            if (key.equals("active") && value == null) {
                continue;
            }
            JsonElement meta = Store.obj(u, "_metadata_values").get(key);
            boolean any = false;
            for (String v : f.substring(colon + 1).split("\\|")) {
                v = decoded(v);
                any |= v.equalsIgnoreCase(value) || (meta != null && meta.isJsonArray() && meta.toString().toLowerCase().contains("\"" + v.toLowerCase() + "\""));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The app's filter URL encodes search text and filter values twice. */
    private static String decoded(String v) {
        try {
            return v == null ? null : java.net.URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return v;
        }
    }

    private Object search(Req r) {
        JsonObject me = member(r);
        int cid = r.pi("cid");
        List<String> filters = new ArrayList<>(r.qs("filters"));
        filters.addAll(r.qs("facets"));
        String typeId = r.q("type_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : s.members(cid)) {
            if (Store.id(u) != Store.id(me) && Store.matches(u, decoded(r.q("search")), SEARCH_KEYS) && passes(u, filters)
                    && (typeId == null || typeId.isEmpty() || typeId.equals(Store.str(u, "type_id")))) {
                list.add(u);
            }
        }
        String sort = r.q("sort");
        if (sort != null) {
            list.sort(Comparator.comparing(u -> String.valueOf(Store.str(u, sort)).toLowerCase()));
        }
        return Store.page(toJson(s.things(list, me, cid)), r);
    }

    /** Configured filters / facets with their values counted over the event's people. */
    private Object filterValues(Req r, String kind, String keyName) {
        member(r);
        int cid = r.pi("cid");
        JsonArray out = new JsonArray();
        for (JsonElement e : Store.arr(s.container(cid), kind)) {
            JsonObject f = Store.copy(e.getAsJsonObject());
            String key = f.get(keyName).getAsString();
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JsonObject u : s.members(cid)) {
                if (r.q("type_id") != null && !r.q("type_id").isEmpty() && !r.q("type_id").equals(Store.str(u, "type_id"))) {
                    continue;
                }
                JsonElement meta = Store.obj(u, "_metadata_values").get(key);
                List<String> values = new ArrayList<>();
                if (meta != null && meta.isJsonArray()) {
                    meta.getAsJsonArray().forEach(v -> values.add(v.getAsString()));
                } else if (Store.str(u, key) != null) {
                    values.add(Store.str(u, key));
                }
                for (String v : values) {
                    counts.merge(v, 1, Integer::sum);
                }
            }
            JsonArray values = new JsonArray();
            for (Map.Entry<String, Integer> c : counts.entrySet()) {
                JsonObject v = new JsonObject();
                v.addProperty("value", c.getKey());
                v.addProperty("count", c.getValue());
                values.add(v);
            }
            f.add("values", values);
            out.add(f);
        }
        return out;
    }

    private List<JsonObject> conversation(int a, int b) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : s.messages) {
            int from = m.get("sender_id").getAsInt();
            int to = m.get("receiver_id").getAsInt();
            if ((from == a && to == b) || (from == b && to == a)) {
                list.add(m);
            }
        }
        return list;
    }

    private Object chats(Req r) {
        int me = r.meId();
        Map<Integer, List<JsonObject>> byOther = new LinkedHashMap<>();
        for (JsonObject m : s.messages) {
            int from = m.get("sender_id").getAsInt();
            int to = m.get("receiver_id").getAsInt();
            if (from == me || to == me) {
                byOther.computeIfAbsent(from == me ? to : from, k -> new ArrayList<>()).add(m);
            }
        }
        List<JsonObject> items = new ArrayList<>();
        for (Map.Entry<Integer, List<JsonObject>> e : byOther.entrySet()) {
            JsonObject other = s.users.get(e.getKey());
            if (other == null || !Store.matches(other, r.q("search"), "name", "company_name")) {
                continue;
            }
            JsonObject last = e.getValue().get(e.getValue().size() - 1);
            int unread = 0;
            for (JsonObject m : e.getValue()) {
                if (m.get("sender_id").getAsInt() != me && m.get("is_read").getAsInt() == 0) {
                    unread++;
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("thing_id", e.getKey());
            item.add("name", other.get("name"));
            item.add("picture_url", other.get("picture_url"));
            item.add("last_message", last.get("message"));
            item.add("last_message_date", last.get("date_created"));
            item.addProperty("last_message_is_read", last.get("sender_id").getAsInt() == me ? 1 : last.get("is_read").getAsInt());
            item.addProperty("new_messages_count", unread);
            items.add(item);
        }
        items.sort(Comparator.comparing(i -> -i.get("last_message_date").getAsLong()));
        return Store.page(items, r);
    }

    private Object chat(Req r) {
        int me = r.meId();
        int other = Store.id(s.user(r.pi("id")));
        JsonArray out = new JsonArray();
        for (JsonObject m : conversation(me, other)) {
            out.add(m.deepCopy());
            if ("true".equals(r.q("mark_as_read")) && m.get("receiver_id").getAsInt() == me) {
                m.addProperty("is_read", 1);
            }
        }
        return out;
    }

    private Object sendChat(Req r) {
        JsonObject me = r.me();
        int other = Store.id(s.user(r.pi("id")));
        if (!s.connected(Store.id(me), other)) {
            throw new Fail(404, "not connected to this user");
        }
        String text = r.str("message");
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(400, "empty message");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", s.newId());
        m.addProperty("sender_id", Store.id(me));
        m.addProperty("receiver_id", other);
        m.addProperty("message", text);
        m.addProperty("is_read", 0);
        m.addProperty("date_created", s.now());
        s.messages.add(m);
        JsonObject params = new JsonObject();
        params.addProperty("thing_id", Store.id(me));
        params.addProperty("thing_name", Store.str(me, "name"));
        s.notify(other, current(me), "view_chat", Store.str(me, "name") + " sent you a message", params);
        return Store.message("message sent");
    }

    private Object notifications(Req r) {
        int me = r.meId();
        int cid = r.qi("container_id", 0);
        JsonArray list = new JsonArray();
        for (int i = s.notifications.size() - 1; i >= 0; i--) {
            JsonObject n = s.notifications.get(i);
            boolean mine = !n.has("thing_id") || n.get("thing_id").getAsInt() == me;
            if (mine && (cid == 0 || n.get("container_id").getAsInt() == cid)) {
                list.add(n);
            }
        }
        JsonObject out = new JsonObject();
        out.add("notifications", list);
        return out;
    }

    private Object notificationAction(Req r) {
        int me = r.meId();
        for (JsonObject n : s.notifications) {
            boolean mine = !n.has("thing_id") || n.get("thing_id").getAsInt() == me;
            if (mine && n.get("date_created").getAsString().equals(r.p("dateCreated"))
                    && (r.str("broadcast_id") == null || r.str("broadcast_id").equals(n.get("broadcast_id").getAsString()))) {
                n.addProperty("action_flag", true);
                return Store.message("notification actioned");
            }
        }
        throw new Fail(404, "no such notification");
    }

    private Object feed(Req r, String blockId) {
        member(r);
        List<JsonObject> blocks = new ArrayList<>();
        for (JsonElement e : Store.arr(s.container(r.pi("cid")), "_feed")) {
            if (blockId == null || blockId.equals(Store.str(e.getAsJsonObject(), "block_id"))) {
                blocks.add(e.getAsJsonObject());
            }
        }
        if (blockId != null) {
            if (blocks.isEmpty()) {
                throw new Fail(404, "no block " + blockId);
            }
            return block(blocks.get(0), r.me(), r.pi("cid"));
        }
        blocks.sort(Comparator.comparing(b -> b.get("row_order").getAsInt()));
        JsonArray out = new JsonArray();
        for (JsonObject b : blocks) {
            out.add(block(b, r.me(), r.pi("cid")));
        }
        return out;
    }

    /** A block with "_source" lists the user's own people or sessions as its items. */
    private JsonObject block(JsonObject b, JsonObject me, int cid) {
        JsonObject v = Store.copy(b);
        String source = Store.str(b, "_source");
        if (source == null) {
            return v;
        }
        JsonArray items = new JsonArray();
        if (source.equals("interested_in_you")) {
            for (JsonObject u : s.members(cid)) {
                if ("yes".equals(s.answer(cid, Store.id(u), Store.id(me))) && s.answer(cid, Store.id(me), Store.id(u)) == null) {
                    JsonObject i = new JsonObject();
                    i.add("id", u.get("id"));
                    i.add("thing_id", u.get("id"));
                    i.add("name", u.get("name"));
                    i.add("headline", u.get("headline"));
                    i.add("picture_url", u.get("picture_url"));
                    i.addProperty("content_type", "thing_native");
                    i.addProperty("primary_action", "view_profile");
                    items.add(i);
                }
            }
        } else if (source.equals("sessions")) {
            for (JsonObject x : s.sessions.values()) {
                if (x.get("container_id").getAsInt() == cid && Store.has(Store.arr(x, "_attendee_ids"), Store.id(me))) {
                    JsonObject i = new JsonObject();
                    i.add("id", x.get("session_id"));
                    i.add("title", x.get("name"));
                    i.add("name", x.get("name"));
                    for (String k : new String[]{"date_start", "date_end", "timezone", "color"}) {
                        i.add(k, x.get(k));
                    }
                    i.addProperty("content_type", "session");
                    i.addProperty("primary_action", "view_session");
                    items.add(i);
                }
            }
        }
        v.add("items", items);
        return v;
    }

    /** The event's ads, each with the clicks recorded on it. */
    private Object ads(Req r) {
        member(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : Store.arr(s.container(r.pi("cid")), "_ads")) {
            JsonObject ad = e.getAsJsonObject().deepCopy();
            int clicks = 0;
            for (Map.Entry<String, Integer> c : s.adClicks.entrySet()) {
                if (c.getKey().startsWith(r.p("cid") + ":" + ad.get("id").getAsString() + ":")) {
                    clicks += c.getValue();
                }
            }
            ad.addProperty("click_count", clicks);
            out.add(ad);
        }
        return out;
    }

    private Object adClick(Req r) {
        JsonObject me = member(r);
        if (r.pi("me") != Store.id(me)) {
            throw new Fail(403, "clicks are made by the signed-in user");
        }
        for (JsonElement e : Store.arr(s.container(r.pi("cid")), "_ads")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(r.p("adId"))) {
                s.adClicks.merge(r.p("cid") + ":" + r.p("adId") + ":" + r.p("contentType") + ":" + r.q("source"), 1, Integer::sum);
                return Store.message("click recorded");
            }
        }
        throw new Fail(404, "no ad " + r.p("adId"));
    }

    private Object mode(Req r) {
        JsonObject me = member(r);
        JsonObject c = s.container(r.pi("cid"));
        JsonObject own = Store.obj(me, "_mode");
        JsonObject m = own.has(r.p("cid")) ? own.getAsJsonObject(r.p("cid")) : Store.obj(c, "_mode");
        JsonObject out = new JsonObject();
        out.addProperty("mode", m.has("mode") ? m.get("mode").getAsString() : "regular");
        out.addProperty("phase", m.has("phase") ? m.get("phase").getAsString() : "open");
        return out;
    }

    private Object tutorial(Req r) {
        r.me();
        String lang = r.q("lang");
        JsonArray out = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("tutorial_cards")) {
            JsonObject card = e.getAsJsonObject().deepCopy();
            JsonArray tr = new JsonArray();
            for (JsonElement t : Store.arr(card, "translations")) {
                if (lang == null || lang.equalsIgnoreCase(Store.str(t.getAsJsonObject(), "location_code"))) {
                    tr.add(t);
                }
            }
            card.add("translations", tr);
            out.add(card);
        }
        return out;
    }
}
