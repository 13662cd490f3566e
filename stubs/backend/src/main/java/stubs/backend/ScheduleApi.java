/*
 * Backend stand-in (see BackendServer): meetings (free timeslots and locations, requests,
 * reschedules, answers, virtual rooms, ratings), the event program (sessions, attendance,
 * recommendations) and the personal schedule.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import stubs.backend.BackendServer.Fail;
import stubs.backend.BackendServer.Req;

class ScheduleApi {

    private final Store s;

    ScheduleApi(BackendServer server, Store s) {
        this.s = s;
        server.api("GET", "meeting/thing/user_id", this::myMeetings);
        server.api("GET", "meeting/check/thing/user_id/to_thing/{id}", this::check);
        server.api("GET", "container/{cid}/thing/{me}/meeting/pending_limit", this::pendingLimit);
        server.api("GET", "meeting/dates/thing/user_id/to_thing/{id}", this::dates);
        server.api("POST", "meeting", r -> create(r));
        server.api("PATCH", "meeting/{mid}", this::reschedule);
        server.api("DELETE", "meeting/{mid}", this::cancel);
        server.api("PATCH", "meeting/{mid}/thing/{tid}/status", this::answer);
        server.api("POST", "meeting/{mid}/virtual", this::virtual);
        server.api("POST", "meeting/{mid}/thing/{tid}/feedback", r -> feedback(r, participant(meeting(r), r.me()), "_feedback"));
        server.api("GET", "extended_feedback/meeting/container/{cid}", this::extendedFeedback);
        server.api("GET", "schedule/thing/user_id", this::schedule);
        server.api("GET", "session/container/{cid}", this::program);
        server.api("GET", "session/{sid}", r -> sessionView(session(r), r.me()));
        server.api("GET", "session/{sid}/sponsor", r -> s.things(users(Store.arr(session(r), "_sponsor_ids")), r.me(), session(r).get("container_id").getAsInt()));
        server.api("PUT", "session/{sid}/attendee/attendee/{tid}", this::attend);
        server.api("DELETE", "session/{sid}/attendee/attendee/{tid}", this::unattend);
        server.api("POST", "session/{sid}/recommendation/skip", r -> {
            Store.arr(r.me(), "_skipped_sessions").add(session(r).get("session_id"));
            return Store.message("recommendation skipped");
        });
        server.api("POST", "session/{sid}/thing/{tid}/feedback", r -> feedback(r, session(r), "_feedback"));
    }

    private List<JsonObject> users(JsonArray ids) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : ids) {
            if (s.users.containsKey(id.getAsInt())) {
                list.add(s.users.get(id.getAsInt()));
            }
        }
        return list;
    }

    private static List<Integer> ints(JsonArray a) {
        List<Integer> list = new ArrayList<>();
        a.forEach(e -> list.add(e.getAsInt()));
        return list;
    }

    private JsonObject meeting(Req r) {
        JsonObject m = s.meetings.get(r.pi("mid"));
        if (m == null) {
            throw new Fail(404, "no meeting " + r.p("mid"));
        }
        return m;
    }

    private static boolean active(JsonObject m) {
        String st = Store.str(m, "status");
        return "pending".equals(st) || "accepted".equals(st);
    }

    private static List<Integer> people(JsonObject m) {
        List<Integer> ids = new ArrayList<>();
        ids.add(m.get("requestor_id").getAsInt());
        ids.addAll(ints(Store.arr(m, "_attendee_ids")));
        return ids;
    }

    private JsonObject participant(JsonObject m, JsonObject me) {
        if (!people(m).contains(Store.id(me))) {
            throw new Fail(403, "not a participant of this meeting");
        }
        return m;
    }

    private JsonObject slot(JsonObject c, int slotId) {
        for (JsonElement e : Store.arr(c, "_slots")) {
            if (e.getAsJsonObject().get("slot_id").getAsInt() == slotId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject location(JsonObject c, int locationId) {
        for (JsonElement e : Store.arr(c, "_locations")) {
            if (e.getAsJsonObject().get("location_id").getAsInt() == locationId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Active meetings in a slot, other than the ones being rescheduled. */
    private List<JsonObject> inSlot(int cid, int slotId, Set<String> ignore) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : s.meetings.values()) {
            if (active(m) && m.get("container_id").getAsInt() == cid && m.get("slot_id").getAsInt() == slotId
                    && !ignore.contains(m.get("meeting_id").getAsString())) {
                list.add(m);
            }
        }
        return list;
    }

    /** Locations of the slot still free when everyone in `who` is free then. */
    private JsonArray freeLocations(JsonObject c, JsonObject slot, List<Integer> who, Set<String> ignore) {
        JsonArray free = new JsonArray();
        int slotId = slot.get("slot_id").getAsInt();
        Set<Integer> usedLocations = new HashSet<>();
        for (JsonObject m : inSlot(Store.id(c), slotId, ignore)) {
            for (int p : people(m)) {
                if (who.contains(p)) {
                    return free;
                }
            }
            usedLocations.add(m.get("location_id").getAsInt());
        }
        if (slot.get("time_end").getAsLong() < s.now()) {
            return free;
        }
        for (JsonElement e : Store.arr(c, "_locations")) {
            JsonObject l = e.getAsJsonObject();
            if (!usedLocations.contains(l.get("location_id").getAsInt())) {
                JsonObject v = Store.copy(l);
                v.addProperty("slot_id", slotId);
                v.addProperty("container_id", Store.id(c));
                free.add(v);
            }
        }
        return free;
    }

    private static Set<String> ids(String csv) {
        return csv == null ? new HashSet<>() : new HashSet<>(Arrays.asList(csv.split(",")));
    }

    private JsonObject meetingView(JsonObject m) {
        JsonObject v = Store.copy(m);
        JsonObject c = s.containers.get(m.get("container_id").getAsInt());
        JsonObject slot = c == null ? null : slot(c, m.get("slot_id").getAsInt());
        JsonObject loc = c == null ? null : location(c, m.get("location_id").getAsInt());
        v.addProperty("event_name", c == null ? null : Store.str(c, "name"));
        v.addProperty("timezone", c == null ? null : Store.str(c, "timezone"));
        if (slot != null) {
            v.add("date_start_timestamp", slot.get("time_start"));
            v.add("date_end_timestamp", slot.get("time_end"));
        }
        if (loc != null) {
            v.add("location", loc.get("location_name"));
            v.add("meeting_location", loc.get("location_name"));
            v.add("external_location_id", loc.get("external_location_id"));
        }
        for (String role : new String[]{"requestor", "recipient"}) {
            JsonObject u = s.users.get(m.get(role + "_id").getAsInt());
            if (u != null) {
                v.add(role, u.get("name"));
                v.add(role + "_image", u.get("picture_url"));
            }
        }
        JsonArray attendees = new JsonArray();
        JsonObject feedback = Store.obj(m, "_feedback");
        for (int id : people(m)) {
            JsonObject u = s.users.get(id);
            if (u == null) {
                continue;
            }
            JsonObject a = new JsonObject();
            a.addProperty("id", String.valueOf(id));
            for (String k : new String[]{"name", "picture_url", "company_name", "headline", "type_id"}) {
                a.add(k, u.get(k));
            }
            JsonObject f = feedback.getAsJsonObject(String.valueOf(id));
            a.add("feedback", f == null ? null : f.get("feedback"));
            a.add("extended_feedback_ids", f == null ? null : f.get("extended_feedback_ids"));
            a.addProperty("seen", true);
            attendees.add(a);
        }
        v.add("attendees", attendees);
        return v;
    }

    private Object myMeetings(Req r) {
        int me = r.meId();
        String search = r.q("search");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : s.meetings.values()) {
            List<Integer> who = people(m);
            if (who.contains(me) && (search == null || search.isEmpty() || who.contains(Integer.valueOf(search.trim())))) {
                list.add(meetingView(m));
            }
        }
        list.sort(Comparator.comparing(m -> m.has("date_start_timestamp") ? m.get("date_start_timestamp").getAsLong() : 0L));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private int pendingSent(int me, int cid) {
        int n = 0;
        for (JsonObject m : s.meetings.values()) {
            if ("pending".equals(Store.str(m, "status")) && m.get("requestor_id").getAsInt() == me && m.get("container_id").getAsInt() == cid) {
                n++;
            }
        }
        return n;
    }

    private int limit(JsonObject c) {
        return c.has("_pending_limit") ? c.get("_pending_limit").getAsInt() : Integer.MAX_VALUE;
    }

    private Object pendingLimit(Req r) {
        JsonObject me = r.me();
        JsonObject c = s.container(r.pi("cid"));
        if (r.pi("me") != Store.id(me) || !s.member(me, Store.id(c))) {
            throw new Fail(403, "not your limit");
        }
        JsonObject out = new JsonObject();
        if (!c.has("_pending_limit")) {
            out.addProperty("pending_meetings_limit", "unlimited");
            out.addProperty("pending_meetings_left", "unlimited");
            return out;
        }
        out.addProperty("pending_meetings_limit", limit(c));
        out.addProperty("pending_meetings_left", Math.max(0, limit(c) - pendingSent(Store.id(me), Store.id(c))));
        return out;
    }

    /** Events both people are in, narrowed to `allowed` when given. */
    private List<JsonObject> shared(JsonObject me, JsonObject other, String allowed) {
        List<JsonObject> list = new ArrayList<>();
        Set<String> only = ids(allowed);
        for (JsonObject c : s.containers.values()) {
            if (s.member(me, Store.id(c)) && s.member(other, Store.id(c)) && (only.isEmpty() || only.contains(c.get("id").getAsString()))) {
                list.add(c);
            }
        }
        return list;
    }

    private Object check(Req r) {
        JsonObject me = r.me();
        JsonObject other = s.user(r.pi("id"));
        Set<String> ignore = ids(r.q("meeting_ids"));
        boolean available = false;
        boolean limitHit = false;
        for (JsonObject c : shared(me, other, null)) {
            for (JsonElement e : Store.arr(c, "_slots")) {
                available |= freeLocations(c, e.getAsJsonObject(), Arrays.asList(Store.id(me), Store.id(other)), ignore).size() > 0;
            }
            limitHit |= Store.id(c) == NetworkApi.current(me) && pendingSent(Store.id(me), Store.id(c)) >= limit(c);
        }
        JsonObject out = new JsonObject();
        out.addProperty("meeting_available", available);
        out.addProperty("pending_limit_hit", limitHit);
        return out;
    }

    private Object dates(Req r) {
        JsonObject me = r.me();
        JsonObject other = s.user(r.pi("id"));
        Set<String> ignore = ids(r.q("meeting_ids"));
        Map<String, JsonObject> byDate = new LinkedHashMap<>();
        for (JsonObject c : shared(me, other, r.q("allowed_containers"))) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            String tz = r.q("tz") != null ? r.q("tz") : Store.str(c, "timezone");
            day.setTimeZone(TimeZone.getTimeZone(tz));
            for (JsonElement e : Store.arr(c, "_slots")) {
                JsonObject slot = e.getAsJsonObject();
                JsonArray free = freeLocations(c, slot, Arrays.asList(Store.id(me), Store.id(other)), ignore);
                if (free.size() == 0) {
                    continue;
                }
                long start = slot.get("time_start").getAsLong();
                String date = day.format(new Date(start * 1000L));
                JsonObject d = byDate.get(date);
                if (d == null) {
                    d = new JsonObject();
                    d.addProperty("date", date);
                    try {
                        d.addProperty("date_timestamp", day.parse(date).getTime() / 1000L);
                    } catch (java.text.ParseException ex) {
                        throw new IllegalStateException(ex);
                    }
                    d.add("timeslots", new JsonArray());
                    byDate.put(date, d);
                }
                JsonObject t = Store.copy(slot);
                t.addProperty("container_id", Store.id(c));
                t.add("locations", free);
                d.getAsJsonArray("timeslots").add(t);
            }
        }
        return new ArrayList<>(byDate.values());
    }

    /** Checks slot, location and everyone's time for a new or moved meeting. */
    private JsonObject place(Req r, JsonObject c, List<Integer> who, Set<String> ignore) {
        JsonObject slot = slot(c, r.json().has("slot_id") ? r.json().get("slot_id").getAsInt() : -1);
        if (slot == null) {
            throw new Fail(404, "unknown timeslot");
        }
        int loc = r.json().has("location_id") ? r.json().get("location_id").getAsInt() : -1;
        for (JsonElement l : freeLocations(c, slot, who, ignore)) {
            if (l.getAsJsonObject().get("location_id").getAsInt() == loc) {
                return slot;
            }
        }
        throw new Fail(409, "timeslot or location no longer available");
    }

    private List<Integer> attendeeIds(Req r) {
        JsonElement a = r.json().get("attendee_ids");
        List<Integer> list = new ArrayList<>();
        if (a != null && a.isJsonArray()) {
            a.getAsJsonArray().forEach(e -> list.add(e.getAsInt()));
        } else if (a != null && !a.isJsonNull()) {
            for (String id : a.getAsString().split(",")) {
                list.add(Integer.parseInt(id.trim()));
            }
        }
        return list;
    }

    private Object create(Req r) {
        JsonObject me = r.me();
        JsonObject c = s.container(r.json().has("container_id") ? r.json().get("container_id").getAsInt() : 0);
        List<Integer> attendees = attendeeIds(r);
        attendees.remove(Integer.valueOf(Store.id(me)));
        if (attendees.isEmpty()) {
            throw new Fail(400, "no attendees");
        }
        List<Integer> who = new ArrayList<>(attendees);
        who.add(Store.id(me));
        for (int id : who) {
            if (!s.member(s.user(id), Store.id(c))) {
                throw new Fail(404, "attendee " + id + " is not in this event");
            }
        }
        if (pendingSent(Store.id(me), Store.id(c)) >= limit(c)) {
            throw new Fail(400, "pending meeting limit reached");
        }
        place(r, c, who, new HashSet<>());
        JsonObject m = new JsonObject();
        int id = s.newId();
        m.addProperty("meeting_id", id);
        m.addProperty("container_id", Store.id(c));
        m.add("slot_id", r.json().get("slot_id"));
        m.add("location_id", r.json().get("location_id"));
        m.addProperty("requestor_id", Store.id(me));
        m.addProperty("recipient_id", attendees.get(0));
        m.addProperty("organizer_id", r.json().has("organizer_id") ? r.json().get("organizer_id").getAsInt() : Store.id(me));
        JsonArray a = new JsonArray();
        attendees.forEach(a::add);
        m.add("_attendee_ids", a);
        m.addProperty("status", "pending");
        m.addProperty("message", r.str("message"));
        m.addProperty("type", attendees.size() > 1 ? "multiuser" : "regular");
        m.addProperty("need_reschedule", false);
        m.addProperty("lock_status", 0);
        s.meetings.put(id, m);
        tell(m, Store.id(me), "sent you a meeting request");
        JsonObject out = new JsonObject();
        out.addProperty("meeting_id", id);
        return out;
    }

    private void tell(JsonObject m, int from, String what) {
        JsonObject sender = s.users.get(from);
        for (int p : people(m)) {
            if (p != from) {
                JsonObject params = new JsonObject();
                params.add("meeting_id", m.get("meeting_id"));
                params.addProperty("meeting_thing_id", from);
                params.addProperty("meeting_thing_name", Store.str(sender, "name"));
                s.notify(p, m.get("container_id").getAsInt(), "view_meeting", Store.str(sender, "name") + " " + what, params);
            }
        }
    }

    private Object reschedule(Req r) {
        JsonObject me = r.me();
        JsonObject m = participant(meeting(r), me);
        JsonObject c = s.container(m.get("container_id").getAsInt());
        Set<String> self = new HashSet<>();
        self.add(m.get("meeting_id").getAsString());
        place(r, c, people(m), self);
        m.add("slot_id", r.json().get("slot_id"));
        m.add("location_id", r.json().get("location_id"));
        if (r.str("message") != null) {
            m.addProperty("message", r.str("message"));
        }
        if (m.get("requestor_id").getAsInt() != Store.id(me)) {
            m.add("recipient_id", m.get("requestor_id"));
            JsonArray a = new JsonArray();
            for (int p : people(m)) {
                if (p != Store.id(me)) {
                    a.add(p);
                }
            }
            m.add("_attendee_ids", a);
            m.addProperty("requestor_id", Store.id(me));
        }
        m.addProperty("status", "pending");
        m.addProperty("need_reschedule", false);
        tell(m, Store.id(me), "proposed a new time for your meeting");
        return Store.message("meeting rescheduled");
    }

    private Object cancel(Req r) {
        JsonObject m = meeting(r);
        if (m.get("requestor_id").getAsInt() != r.meId()) {
            throw new Fail(403, "only the requestor may delete a meeting");
        }
        s.meetings.remove(r.pi("mid"));
        return Store.message("meeting deleted");
    }

    private Object answer(Req r) {
        JsonObject me = r.me();
        JsonObject m = participant(meeting(r), me);
        if (r.pi("tid") != Store.id(me)) {
            throw new Fail(403, "answer for yourself only");
        }
        String status = r.str("status");
        JsonObject c = s.containers.get(m.get("container_id").getAsInt());
        JsonObject slot = c == null ? null : slot(c, m.get("slot_id").getAsInt());
        if (slot != null && slot.get("time_end").getAsLong() < s.now()) {
            throw new Fail(400, "meeting has ended");
        }
        if ("accepted".equals(status)) {
            if (!"pending".equals(Store.str(m, "status")) || m.get("requestor_id").getAsInt() == Store.id(me)) {
                throw new Fail(400, "only a pending request can be accepted, by its recipient");
            }
        } else if (!"declined".equals(status)) {
            throw new Fail(400, "status must be accepted or declined");
        }
        m.addProperty("status", status);
        tell(m, Store.id(me), status + " your meeting");
        return Store.message("meeting " + status);
    }

    private Object virtual(Req r) {
        JsonObject m = participant(meeting(r), r.me());
        JsonObject c = s.container(m.get("container_id").getAsInt());
        if (!Store.flag(c, "allowed_virtual_meeting") || !"accepted".equals(Store.str(m, "status"))) {
            throw new Fail(400, "no virtual room for this meeting");
        }
        JsonObject out = new JsonObject();
        out.addProperty("virtual_meeting_id", "vm-" + m.get("meeting_id").getAsString());
        out.addProperty("virtual_meeting_url", s.base + "virtual/vm-" + m.get("meeting_id").getAsString());
        return out;
    }

    private Object feedback(Req r, JsonObject target, String key) {
        JsonObject me = r.me();
        if (r.pi("tid") != Store.id(me)) {
            throw new Fail(403, "rate for yourself only");
        }
        JsonObject f = new JsonObject();
        for (String k : new String[]{"feedback", "extended_feedback_ids", "feedback_message"}) {
            f.add(k, r.json().get(k));
        }
        Store.obj(target, key).add(String.valueOf(Store.id(me)), f);
        return Store.message("feedback saved");
    }

    private Object extendedFeedback(Req r) {
        r.me();
        JsonArray out = new JsonArray();
        List<String> objects = r.qs("object_type_id");
        for (JsonElement e : Store.arr(s.container(r.pi("cid")), "_extended_feedback")) {
            JsonObject f = e.getAsJsonObject();
            if ((r.q("subject_type_id") == null || r.q("subject_type_id").equals(Store.str(f, "subject_type_id")))
                    && (objects.isEmpty() || objects.contains(Store.str(f, "object_type_id")))) {
                out.add(f);
            }
        }
        return out;
    }

    private JsonObject session(Req r) {
        for (JsonObject x : s.sessions.values()) {
            if (x.get("session_id").getAsString().equals(r.p("sid"))) {
                return x;
            }
        }
        throw new Fail(404, "no session " + r.p("sid"));
    }

    private boolean recommended(JsonObject session, JsonObject me) {
        return Store.has(Store.arr(me, "_recommended_sessions"), session.get("session_id").getAsInt())
                && !Store.has(Store.arr(me, "_skipped_sessions"), session.get("session_id").getAsInt());
    }

    private JsonObject sessionView(JsonObject x, JsonObject me) {
        JsonObject v = Store.copy(x);
        int cid = x.get("container_id").getAsInt();
        JsonArray attendees = Store.arr(x, "_attendee_ids");
        v.addProperty("participants_current", attendees.size());
        v.addProperty("is_attending", Store.has(attendees, Store.id(me)) ? 1 : 0);
        v.addProperty("is_recommended", recommended(x, me) ? 1 : 0);
        v.add("speakers", s.things(users(Store.arr(x, "_speaker_ids")), me, cid));
        v.add("sponsors", s.things(users(Store.arr(x, "_sponsor_ids")), me, cid));
        JsonObject mine = Store.obj(x, "_feedback").getAsJsonObject(String.valueOf(Store.id(me)));
        v.add("feedback", mine == null ? null : mine.get("feedback"));
        return v;
    }

    private Object program(Req r) {
        JsonObject me = r.me();
        int cid = s.container(r.pi("cid")).get("id").getAsInt();
        JsonArray out = new JsonArray();
        for (JsonObject x : s.sessions.values()) {
            if (x.get("container_id").getAsInt() == cid) {
                out.add(sessionView(x, me));
            }
        }
        return out;
    }

    private Object attend(Req r) {
        JsonObject me = r.me();
        JsonObject x = session(r);
        if (r.pi("tid") != Store.id(me) || !s.member(me, x.get("container_id").getAsInt())) {
            throw new Fail(403, "join sessions of your own events for yourself only");
        }
        JsonArray attendees = Store.arr(x, "_attendee_ids");
        if (Store.has(attendees, Store.id(me))) {
            return Store.message("already attending");
        }
        if (x.has("max_participants") && !x.get("max_participants").isJsonNull()
                && attendees.size() >= x.get("max_participants").getAsInt()) {
            throw new Fail(409, "session is full");
        }
        attendees.add(Store.id(me));
        return Store.message("added to your schedule");
    }

    private Object unattend(Req r) {
        JsonObject me = r.me();
        JsonObject x = session(r);
        if (r.pi("tid") != Store.id(me) || !Store.arr(x, "_attendee_ids").remove(new com.google.gson.JsonPrimitive(Store.id(me)))) {
            throw new Fail(404, "not attending");
        }
        return Store.message("removed from your schedule");
    }

    /** Meetings, attended sessions and recommended sessions of one event, by start time. */
    private Object schedule(Req r) {
        JsonObject me = r.me();
        int cid = r.qi("container_id", NetworkApi.current(me));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject m : s.meetings.values()) {
            if (m.get("container_id").getAsInt() != cid || !people(m).contains(Store.id(me))) {
                continue;
            }
            JsonObject v = meetingView(m);
            JsonObject i = new JsonObject();
            i.add("id", m.get("meeting_id"));
            i.addProperty("item_type", "meeting");
            i.add("type", m.get("type"));
            i.addProperty("title", "Meeting: " + (m.get("requestor_id").getAsInt() == Store.id(me) ? Store.str(v, "recipient") : Store.str(v, "requestor")));
            i.add("date_start", v.get("date_start_timestamp"));
            i.add("date_end", v.get("date_end_timestamp"));
            i.add("timezone", v.get("timezone"));
            i.add("status", m.get("status"));
            i.add("location", v.get("location"));
            i.add("attendees", v.get("attendees"));
            i.add("need_reschedule", m.get("need_reschedule"));
            i.addProperty("is_requestor", m.get("requestor_id").getAsInt() == Store.id(me) ? 1 : 0);
            i.add("other_party_id", m.get("requestor_id").getAsInt() == Store.id(me) ? m.get("recipient_id") : m.get("requestor_id"));
            items.add(i);
        }
        for (JsonObject x : s.sessions.values()) {
            boolean attending = Store.has(Store.arr(x, "_attendee_ids"), Store.id(me));
            if (x.get("container_id").getAsInt() != cid || !(attending || recommended(x, me))) {
                continue;
            }
            JsonObject i = new JsonObject();
            i.add("id", x.get("session_id"));
            i.addProperty("item_type", "session");
            i.add("type", x.get("session_type"));
            i.add("session_type", x.get("session_type"));
            i.add("title", x.get("name"));
            i.add("date_start", x.get("date_start"));
            i.add("date_end", x.get("date_end"));
            i.add("timezone", x.get("timezone"));
            i.add("location", x.get("session_location"));
            i.add("color", x.get("color"));
            i.addProperty("status", attending ? "accepted" : "recommended");
            i.addProperty("is_attending", attending ? 1 : 0);
            i.addProperty("is_recommended", recommended(x, me) ? 1 : 0);
            items.add(i);
        }
        items.sort(Comparator.comparing(i -> i.has("date_start") ? i.get("date_start").getAsLong() : 0L));
        return items;
    }
}
