// Stand-in for the map server's content endpoints (venues, places, place lists, layers, universes, SDK data, search, issues, access, account).
package stubs.mapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubs.mapserver.MapServer.Fail;
import stubs.mapserver.MapServer.Req;

class MapApi {

    private static final Set<String> INTERNAL = new HashSet<>(Arrays.asList(
            "isPublic", "floors", "modes", "styleSheets", "mainFroms", "mainSearches", "organizationExternalIds"));
    private static final int PAGE = 10;

    final JsonObject data;
    final String base;
    final Map<String, JsonObject> venues;
    final Map<String, JsonObject> places;
    final Map<String, JsonObject> placelists;
    final Map<String, JsonObject> layers;
    final Map<String, JsonObject> universes;
    private final Map<String, Set<String>> grants = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final JsonArray telemetry = new JsonArray();
    private int issueCount;

    MapApi(MapServer s, JsonObject data) {
        this.data = data;
        this.base = s.baseUrl();
        venues = index("venues");
        places = index("places");
        placelists = index("placelists");
        layers = index("layers");
        universes = index("universes");
        s.route("GET", "v1/venues", r -> list(r, venues, "Venue"));
        s.route("GET", "v1/venues/{id}", r -> out(r, venue(r, r.p("id")), "Venue"));
        s.route("GET", "v1/venues/{id}/details", r -> out(r, venue(r, r.p("id")), "Venue"));
        s.route("GET", "v1/venues/{id}/universes", r -> venueUniverses(r, venue(r, r.p("id")), "true".equals(r.q("expand"))));
        s.route("GET", "v1/venues/{id}/mainFroms", r -> objects(r, venue(r, r.p("id")).getAsJsonArray("mainFroms")));
        s.route("GET", "v1/venues/{id}/mainSearches", r -> objects(r, venue(r, r.p("id")).getAsJsonArray("mainSearches")));
        s.route("GET", "v1/venues/{id}/hasChanged", r -> hasChanged(r));
        s.route("GET", "v1/places", r -> list(r, places, "Place"));
        s.route("GET", "v1/places/{id}", r -> out(r, object(r, places, r.p("id")), "Place"));
        s.route("GET", "v1/places/{id}/details", r -> placeDetails(r, object(r, places, r.p("id"))));
        s.route("GET", "v1/placeLists", r -> list(r, placelists, "Placelist"));
        s.route("GET", "v1/placeLists/{id}", r -> out(r, object(r, placelists, r.p("id")), "Placelist"));
        s.route("GET", "v1/placeLists/{id}/places", r -> objects(r, object(r, placelists, r.p("id")).getAsJsonArray("placeIds")));
        s.route("GET", "v1/layers", r -> list(r, layers, "Layer"));
        s.route("GET", "v1/layers/{id}", r -> out(r, object(r, layers, r.p("id")), "Layer"));
        s.route("GET", "v1/universes", r -> universeList(r));
        s.route("GET", "v1/universes/{id}", r -> universe(r, r.p("id")));
        s.route("GET", "v1/issuetypes", r -> data.get("issueTypes"));
        s.route("GET", "v1/issues", r -> issues(r));
        s.route("POST", "v1/issues", r -> createIssue(r));
        s.route("GET", "v1/sdk/config", r -> key(r).get("sdkConfig"));
        s.route("GET", "v1/sdk/venues", r -> sdkVenues(r));
        s.route("GET", "v1/sdk/venues/{id}", r -> sdkVenue(r, venue(r, r.p("id"))));
        s.route("GET", "v1/sdk/venues/{id}/content", r -> sdkContent(r, venue(r, r.p("id"))));
        s.route("GET", "v1/content/venues/{id}", r -> offlineContent(r, venue(r, r.p("id"))));
        s.route("GET", "v1/content/venues/{id}/places", r -> offlinePlaces(r, venue(r, r.p("id"))));
        s.route("POST", "v1/search", r -> search(r, r.json().getAsJsonObject()));
        s.route("POST", "v1/parse-url", r -> parseUrl(r, str(r.json().getAsJsonObject(), "url")));
        s.route("POST", "v1/telemetry", r -> telemetry(r));
        s.route("GET", "v1/access/{key}", r -> access(r, r.p("key")));
        s.route("GET", "v1/users/me", r -> me(r));
        s.route("GET", "auth/token/{token}", r -> signin(r, r.p("token")));
        s.route("GET", "auth/signout", r -> {
            sessions.remove(r.q("api_key"));
            return new JsonObject();
        });
    }

    private Map<String, JsonObject> index(String name) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            map.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        }
        return map;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            a.forEach(e -> list.add(e.getAsString()));
        }
        return list;
    }

    /*
     * Api keys and access: a venue is open when public, owned by the key's organization or granted
     * by an access key; a universe when public or granted.
     */

    JsonObject key(Req r) {
        for (JsonElement e : data.getAsJsonArray("apiKeys")) {
            if (e.getAsJsonObject().get("key").getAsString().equals(r.q("api_key"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(401, "Invalid api key");
    }

    private boolean granted(Req r, String id) {
        return grants.getOrDefault(r.q("api_key"), new HashSet<>()).contains(id);
    }

    boolean venueOpen(Req r, JsonObject v) {
        return v.get("isPublic").getAsBoolean() || str(v, "owner").equals(str(key(r), "owner")) || granted(r, str(v, "_id"));
    }

    boolean universeOpen(Req r, String id) {
        JsonObject u = universes.get(id);
        return u != null && (u.get("isPublic").getAsBoolean() || granted(r, id));
    }

    List<String> openUniverses(Req r, JsonObject o) {
        List<String> open = new ArrayList<>();
        for (String id : strings(o.getAsJsonArray("universes"))) {
            if (universeOpen(r, id)) {
                open.add(id);
            }
        }
        return open;
    }

    /** Venues answer for themselves; other objects when their venue and one of their universes are open. */
    boolean visible(Req r, JsonObject o) {
        JsonObject v = venues.get(o.has("venueId") ? str(o, "venueId") : str(o, "_id"));
        return v != null && venueOpen(r, v) && !openUniverses(r, o).isEmpty();
    }

    JsonObject venue(Req r, String id) {
        return object(r, venues, id);
    }

    private JsonObject object(Req r, Map<String, JsonObject> map, String id) {
        JsonObject o = map.get(id);
        if (o == null || !visible(r, o)) {
            throw new Fail(404, "Object not found");
        }
        return o;
    }

    /*
     * Output: data objects with their universes expanded, icon URLs, floor details and objectClass.
     */

    JsonObject out(Req r, JsonObject o, String objectClass) {
        JsonObject c = o.deepCopy();
        INTERNAL.forEach(c::remove);
        c.addProperty("objectClass", objectClass);
        JsonArray us = new JsonArray();
        openUniverses(r, o).forEach(id -> us.add(universeJson(id)));
        c.add("universes", us);
        if (o.has("icon")) {
            c.add("iconUrl", data.getAsJsonObject("icons").get(str(o, "icon")));
        }
        if ("Place".equals(objectClass)) {
            c.add("floorDetails", floorsOf(str(o, "venueId")).get(o.get("floor").getAsDouble()));
            c.getAsJsonObject("marker").add("floor", o.get("floor"));
            c.getAsJsonObject("entrance").add("floor", o.get("floor"));
        }
        if ("Layer".equals(objectClass)) {
            double[] b = bounds(o.get("featureCollection"), new double[]{90, 180, -90, -180});
            JsonArray bounds = new JsonArray();
            Arrays.stream(b).forEach(bounds::add);
            c.add("bounds", bounds);
            c.add("geometry", polygon(b));
        }
        return c;
    }

    private JsonObject universeJson(String id) {
        JsonObject u = universes.get(id).deepCopy();
        u.remove("isPublic");
        u.addProperty("objectClass", "Universe");
        return u;
    }

    Map<Double, JsonObject> floorsOf(String venueId) {
        Map<Double, JsonObject> floors = new HashMap<>();
        for (JsonElement f : venues.get(venueId).getAsJsonArray("floors")) {
            floors.put(f.getAsJsonObject().get("number").getAsDouble(), f.getAsJsonObject());
        }
        return floors;
    }

    /** [south, west, north, east] of every coordinate in a GeoJSON value. */
    static double[] bounds(JsonElement e, double[] b) {
        if (e.isJsonArray() && e.getAsJsonArray().size() > 0 && e.getAsJsonArray().get(0).isJsonPrimitive()) {
            double lng = e.getAsJsonArray().get(0).getAsDouble();
            double lat = e.getAsJsonArray().get(1).getAsDouble();
            b[0] = Math.min(b[0], lat);
            b[1] = Math.min(b[1], lng);
            b[2] = Math.max(b[2], lat);
            b[3] = Math.max(b[3], lng);
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> bounds(x, b));
        } else if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(x -> bounds(x.getValue(), b));
        }
        return b;
    }

    private static JsonObject polygon(double[] b) {
        JsonArray ring = new JsonArray();
        double[][] corners = {{b[1], b[0]}, {b[3], b[0]}, {b[3], b[2]}, {b[1], b[2]}, {b[1], b[0]}};
        for (double[] c : corners) {
            JsonArray p = new JsonArray();
            p.add(c[0]);
            p.add(c[1]);
            ring.add(p);
        }
        JsonArray rings = new JsonArray();
        rings.add(ring);
        JsonObject g = new JsonObject();
        g.addProperty("type", "Polygon");
        g.add("coordinates", rings);
        return g;
    }

    /*
     * Lists filtered by the SDK's ApiFilter query parameters.
     */

    private JsonArray list(Req r, Map<String, JsonObject> map, String objectClass) {
        JsonArray result = new JsonArray();
        for (JsonObject o : map.values()) {
            if (visible(r, o) && matches(r, o)) {
                result.add(out(r, o, objectClass));
            }
        }
        return result;
    }

    private boolean matches(Req r, JsonObject o) {
        String venueId = o.has("venueId") ? str(o, "venueId") : str(o, "_id");
        JsonObject marker = o.has("marker") ? o.getAsJsonObject("marker") : null;
        return (r.q("venueId") == null || r.q("venueId").equals(venueId))
                && (r.q("venueIds") == null || Arrays.asList(r.q("venueIds").split(",")).contains(venueId))
                && (r.q("universeId") == null || strings(o.getAsJsonArray("universes")).contains(r.q("universeId")))
                && (r.q("isVisible") == null || Boolean.parseBoolean(r.q("isVisible")) == (!o.has("isVisible") || o.get("isVisible").getAsBoolean()))
                && (r.q("alias") == null || r.q("alias").equals(str(o, "alias")))
                && (r.q("name") == null || r.q("name").equals(str(o, "name")))
                && (r.q("floor") == null || o.has("floor") && Double.parseDouble(r.q("floor")) == o.get("floor").getAsDouble())
                && (r.q("organizationId") == null || r.q("organizationId").equals(str(venues.get(venueId), "owner")))
                && (r.q("latitudeMin") == null || marker != null && inBox(r, marker));
    }

    private static boolean inBox(Req r, JsonObject p) {
        double lat = p.get("latitude").getAsDouble();
        double lng = p.get("longitude").getAsDouble();
        return lat >= Double.parseDouble(r.q("latitudeMin")) && lat <= Double.parseDouble(r.q("latitudeMax"))
                && lng >= Double.parseDouble(r.q("longitudeMin")) && lng <= Double.parseDouble(r.q("longitudeMax"));
    }

    /** Places and place lists named by id, in the given order, that the key may see. */
    private JsonArray objects(Req r, JsonArray ids) {
        JsonArray result = new JsonArray();
        for (String id : strings(ids)) {
            JsonObject o = places.containsKey(id) ? places.get(id) : placelists.get(id);
            if (o != null && visible(r, o)) {
                result.add(out(r, o, places.containsKey(id) ? "Place" : "Placelist"));
            }
        }
        return result;
    }

    private JsonArray venueUniverses(Req r, JsonObject v, boolean expand) {
        JsonArray result = new JsonArray();
        openUniverses(r, v).forEach(id -> {
            if (expand) {
                result.add(universeJson(id));
            } else {
                result.add(id);
            }
        });
        return result;
    }

    private JsonArray universeList(Req r) {
        JsonArray result = new JsonArray();
        for (String id : universes.keySet()) {
            JsonObject u = universes.get(id);
            boolean inVenue = false;
            for (JsonObject v : venues.values()) {
                inVenue |= venueOpen(r, v) && strings(v.getAsJsonArray("universes")).contains(id)
                        && (r.q("venueId") == null || r.q("venueId").equals(str(v, "_id")));
            }
            if (inVenue && universeOpen(r, id)
                    && (r.q("name") == null || r.q("name").equals(str(u, "name")))
                    && (r.q("alias") == null || r.q("alias").equals(str(u, "alias")))
                    && (r.q("organizationId") == null || r.q("organizationId").equals(str(u, "owner")))) {
                result.add(universeJson(id));
            }
        }
        return result;
    }

    private JsonObject universe(Req r, String id) {
        if (!universeOpen(r, id)) {
            throw new Fail(404, "Object not found");
        }
        return universeJson(id);
    }

    private JsonObject hasChanged(Req r) {
        JsonObject v = venue(r, r.p("id"));
        long since = Long.parseLong(r.q("since"));
        boolean changed = v.get("updated").getAsLong() > since;
        for (JsonObject o : places.values()) {
            changed |= str(v, "_id").equals(str(o, "venueId")) && o.has("updated") && o.get("updated").getAsLong() > since;
        }
        JsonObject result = new JsonObject();
        result.addProperty("hasChanged", changed);
        return result;
    }

    private JsonObject placeDetails(Req r, JsonObject p) {
        JsonObject d = out(r, p, "PlaceDetails");
        JsonObject v = venues.get(str(p, "venueId"));
        d.add("floor", floorsOf(str(v, "_id")).get(p.get("floor").getAsDouble()));
        d.add("markerCoordinate", p.get("marker"));
        for (JsonElement t : data.getAsJsonArray("placeTypes")) {
            if (str(t.getAsJsonObject(), "_id").equals(str(p, "placeTypeId"))) {
                d.add("placeType", t);
            }
        }
        JsonObject venue = new JsonObject();
        venue.add("_id", v.get("_id"));
        venue.add("name", v.get("name"));
        venue.add("alias", v.get("alias"));
        d.add("venue", venue);
        JsonObject style = p.getAsJsonObject("style").deepCopy();
        style.add("iconName", p.get("icon"));
        style.add("minZoom", p.get("minZoom"));
        style.add("maxZoom", p.get("maxZoom"));
        style.addProperty("titleDisplay", true);
        style.addProperty("shapeDisplay", true);
        d.add("style", style);
        d.addProperty("shareLink", base + "venue/" + str(v, "alias") + "/place/" + str(p, "alias"));
        d.add("issueTypes", data.get("issueTypes"));
        return d;
    }

    /*
     * SDK map data: venue GeoJSON, venue metadata and the content of one floor.
     */

    private JsonObject sdkVenues(Req r) {
        JsonArray features = new JsonArray();
        for (JsonObject v : venues.values()) {
            if (venueOpen(r, v) && matches(r, v)) {
                JsonObject props = titles(v);
                props.addProperty("object-class", "venue");
                props.add("default-center", v.get("defaultCenter"));
                for (String k : new String[]{"Zoom", "Floor", "Bearing", "Pitch"}) {
                    props.add("default-" + k.toLowerCase(Locale.ROOT), v.get("default" + k));
                }
                props.addProperty("marker-display", true);
                props.add("marker-icon-name", v.get("icon"));
                props.addProperty("max-zoom", v.get("defaultZoom").getAsDouble() - 1);
                features.add(feature(props, point(v.getAsJsonObject("marker"))));
                features.add(feature(props, v.get("geometry")));
            }
        }
        JsonObject result = new JsonObject();
        result.add("icons", data.get("icons"));
        result.addProperty("featureCollection", collection(features).toString());
        return result;
    }

    private JsonObject sdkVenue(Req r, JsonObject v) {
        JsonObject result = new JsonObject();
        result.add("icons", data.get("icons"));
        result.add("venue", out(r, v, "Venue"));
        result.add("organizationExternalIds", v.get("organizationExternalIds"));
        result.add("accessibleUniverses", venueUniverses(r, v, true));
        JsonObject floors = new JsonObject();
        JsonObject modes = new JsonObject();
        for (String id : openUniverses(r, v)) {
            floors.add(id, v.get("floors"));
            JsonArray ms = new JsonArray();
            for (JsonElement m : v.getAsJsonArray("modes")) {
                JsonObject mode = m.getAsJsonObject().deepCopy();
                mode.remove("avoid");
                ms.add(mode);
            }
            modes.add(id, ms);
        }
        result.add("floorsByUniverse", floors);
        result.add("styleSheets", v.get("styleSheets"));
        result.add("modesByUniverse", modes);
        return result;
    }

    private String universeParam(Req r, JsonObject v) {
        String id = r.q("universeId");
        if (id == null || !openUniverses(r, v).contains(id)) {
            throw new Fail(403, "Universe not accessible");
        }
        return id;
    }

    private JsonObject sdkContent(Req r, JsonObject v) {
        String universeId = universeParam(r, v);
        double floor = Double.parseDouble(r.q("floor"));
        JsonArray ls = new JsonArray();
        for (JsonObject l : layers.values()) {
            if (inUniverse(r, l, v, universeId) && l.get("floor").getAsDouble() == floor) {
                ls.add(out(r, l, "Layer"));
            }
        }
        JsonArray features = new JsonArray();
        for (JsonObject p : places.values()) {
            if (inUniverse(r, p, v, universeId) && p.get("floor").getAsDouble() == floor && p.get("isVisible").getAsBoolean()) {
                JsonObject props = titles(p);
                JsonObject style = p.getAsJsonObject("style");
                props.addProperty("object-class", "place");
                props.add("default-center", p.get("marker"));
                props.add("floor", p.get("floor"));
                props.add("order", p.get("order"));
                props.add("min-zoom", p.get("minZoom"));
                props.add("max-zoom", p.get("maxZoom"));
                props.add("is-clickable", p.get("isClickable"));
                props.add("marker-display", style.get("markerDisplay"));
                props.add("marker-icon-name", p.get("icon"));
                props.addProperty("polygon-display", true);
                props.addProperty("title-display", true);
                for (String k : new String[]{"fillColor", "fillOpacity", "strokeColor", "strokeOpacity", "strokeWidth"}) {
                    props.add(k.replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT), style.get(k));
                }
                if (p.has("externalIds")) {
                    props.add("externalIds", p.get("externalIds"));
                }
                features.add(feature(props, point(p.getAsJsonObject("marker"))));
                features.add(feature(props, p.get("geometry")));
            }
        }
        JsonObject result = new JsonObject();
        result.add("venueId", v.get("_id"));
        result.addProperty("universeId", universeId);
        result.addProperty("floorNumber", floor);
        result.add("layers", ls);
        result.addProperty("featureCollection", collection(features).toString());
        return result;
    }

    private boolean inUniverse(Req r, JsonObject o, JsonObject v, String universeId) {
        return str(v, "_id").equals(str(o, "venueId")) && strings(o.getAsJsonArray("universes")).contains(universeId) && visible(r, o);
    }

    private JsonObject titles(JsonObject o) {
        JsonObject props = new JsonObject();
        props.add("_id", o.get("_id"));
        props.add("title", o.get("name"));
        props.add("icon-url", data.getAsJsonObject("icons").get(str(o, "icon")));
        for (JsonElement t : o.getAsJsonArray("translations")) {
            props.add("title_" + str(t.getAsJsonObject(), "language"), t.getAsJsonObject().get("title"));
            if (t.getAsJsonObject().has("subtitle")) {
                props.add("subtitle_" + str(t.getAsJsonObject(), "language"), t.getAsJsonObject().get("subtitle"));
            }
        }
        return props;
    }

    private static JsonObject point(JsonObject latLng) {
        JsonArray c = new JsonArray();
        c.add(latLng.get("longitude"));
        c.add(latLng.get("latitude"));
        JsonObject g = new JsonObject();
        g.addProperty("type", "Point");
        g.add("coordinates", c);
        return g;
    }

    private static JsonObject feature(JsonObject props, JsonElement geometry) {
        JsonObject f = new JsonObject();
        f.addProperty("type", "Feature");
        f.add("properties", props);
        f.add("geometry", geometry);
        return f;
    }

    private static JsonObject collection(JsonArray features) {
        JsonObject c = new JsonObject();
        c.addProperty("type", "FeatureCollection");
        c.add("features", features);
        return c;
    }

    /*
     * Offline download: the content of one universe (with its routing graph) and its places by pages.
     */

    private JsonObject offlineContent(Req r, JsonObject v) {
        String universeId = universeParam(r, v);
        JsonObject result = new JsonObject();
        result.add("venue", out(r, v, "Venue"));
        JsonArray ls = new JsonArray();
        layers.values().stream().filter(l -> inUniverse(r, l, v, universeId)).forEach(l -> ls.add(out(r, l, "Layer")));
        result.add("layers", ls);
        JsonArray pls = new JsonArray();
        placelists.values().stream().filter(l -> inUniverse(r, l, v, universeId)).forEach(l -> pls.add(out(r, l, "Placelist")));
        result.add("placelists", pls);
        result.add("mainFroms", objects(r, v.getAsJsonArray("mainFroms")));
        result.add("mainSearches", objects(r, v.getAsJsonArray("mainSearches")));
        result.add("graph", Wayfinding.rawGraph(this, v));
        return result;
    }

    private JsonObject offlinePlaces(Req r, JsonObject v) {
        String universeId = universeParam(r, v);
        int page = r.q("page") == null ? 0 : Integer.parseInt(r.q("page"));
        List<JsonObject> all = new ArrayList<>();
        places.values().stream().filter(p -> inUniverse(r, p, v, universeId)).forEach(all::add);
        JsonArray ps = new JsonArray();
        for (int i = page * PAGE; i < Math.min(all.size(), (page + 1) * PAGE); i++) {
            ps.add(out(r, all.get(i), "Place"));
        }
        JsonObject result = new JsonObject();
        result.add("places", ps);
        result.addProperty("next", (page + 1) * PAGE >= all.size() ? null : base + "v1/content/venues/" + str(v, "_id")
                + "/places?api_key=" + r.q("api_key") + "&universeId=" + universeId + "&offline=true&page=" + (page + 1));
        return result;
    }

    /*
     * Search: every word of the query in the name, alias or translations, accents and case ignored.
     */

    private JsonArray search(Req r, JsonObject params) {
        String query = norm(str(params, "query"));
        List<String> classes = params.has("objectClass") ? strings(params.getAsJsonArray("objectClass")) : null;
        List<String> venueIds = params.has("venueIds") ? strings(params.getAsJsonArray("venueIds")) : null;
        List<Object[]> hits = new ArrayList<>();
        Object[][] sources = {{"Venue", venues}, {"Place", places}, {"Placelist", placelists}};
        for (Object[] source : sources) {
            String cls = (String) source[0];
            if (classes != null && classes.stream().noneMatch(cls::equalsIgnoreCase)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, JsonObject> map = (Map<String, JsonObject>) source[1];
            for (JsonObject o : map.values()) {
                String venueId = o.has("venueId") ? str(o, "venueId") : str(o, "_id");
                if (!visible(r, o) || (o.has("isSearchable") && !o.get("isSearchable").getAsBoolean())
                        || (str(params, "venueId") != null && !str(params, "venueId").equals(venueId))
                        || (venueIds != null && !venueIds.contains(venueId))
                        || (str(params, "organizationId") != null && !str(params, "organizationId").equals(str(venues.get(venueId), "owner")))
                        || (str(params, "universeId") != null && !openUniverses(r, o).contains(str(params, "universeId")))
                        || (str(params, "floor") != null && (!o.has("floor") || o.get("floor").getAsDouble() != params.get("floor").getAsDouble()))) {
                    continue;
                }
                StringBuilder text = new StringBuilder(str(o, "name")).append(' ').append(str(o, "alias"));
                for (JsonElement t : o.getAsJsonArray("translations")) {
                    t.getAsJsonObject().entrySet().forEach(e -> text.append(e.getKey().contains("title") ? " " + e.getValue().getAsString() : ""));
                }
                String hay = norm(text.toString());
                String name = norm(str(o, "name"));
                if (Arrays.stream(query.split(" ")).allMatch(hay::contains)) {
                    int score = name.startsWith(query) ? 0 : (" " + name).contains(" " + query) ? 1 : 2;
                    hits.add(new Object[]{score, name, out(r, o, cls)});
                }
            }
        }
        hits.sort(Comparator.comparing((Object[] h) -> (Integer) h[0]).thenComparing(h -> (String) h[1]));
        JsonArray result = new JsonArray();
        hits.forEach(h -> result.add((JsonObject) h[2]));
        return result;
    }

    private static String norm(String s) {
        String d = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return d.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Reads a map link like BASE/venue/{alias}/place/{alias}?floor=1 (ids or aliases). */
    private JsonObject parseUrl(Req r, String url) {
        if (url == null) {
            throw new Fail(400, "url is required");
        }
        URI uri = URI.create(url.replace(" ", "%20"));
        String[] parts = (uri.getPath() == null ? "" : uri.getPath()).replaceAll("^/+", "").split("/");
        JsonObject result = new JsonObject();
        Object[][] kinds = {{"venue", venues, "Venue"}, {"place", places, "Place"}, {"placeList", placelists, "Placelist"}};
        for (int i = 0; i + 1 < parts.length; i += 2) {
            for (Object[] kind : kinds) {
                @SuppressWarnings("unchecked")
                Map<String, JsonObject> map = (Map<String, JsonObject>) kind[1];
                for (JsonObject o : map.values()) {
                    if (kind[0].equals(parts[i]) && (parts[i + 1].equals(str(o, "_id")) || parts[i + 1].equals(str(o, "alias"))) && visible(r, o)) {
                        result.add((String) kind[0], out(r, o, (String) kind[2]));
                    }
                }
            }
            if ("universe".equals(parts[i]) && universeOpen(r, parts[i + 1])) {
                result.add("universe", universeJson(parts[i + 1]));
            }
        }
        if (result.size() == 0) {
            throw new Fail(404, "Nothing found for " + url);
        }
        if (uri.getQuery() != null && uri.getQuery().startsWith("floor=")) {
            result.addProperty("floor", Double.parseDouble(uri.getQuery().substring(6)));
        }
        return result;
    }

    /*
     * Issues, telemetry, access keys and the signed-in user.
     */

    private JsonArray issues(Req r) {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("issues")) {
            JsonObject v = venues.get(str(e.getAsJsonObject(), "venueId"));
            if (venueOpen(r, v) && (r.q("venueId") == null || r.q("venueId").equals(str(v, "_id")))) {
                result.add(e);
            }
        }
        return result;
    }

    private JsonObject createIssue(Req r) {
        JsonObject in = r.json().getAsJsonObject();
        JsonArray errors = new JsonArray();
        JsonObject v = venues.get(str(in, "venueId"));
        JsonObject p = places.get(str(in, "placeId"));
        if (v == null || !venueOpen(r, v)) {
            error(errors, "venueId", v == null && str(in, "venueId") == null ? "error.required" : "error.notfound", "Unknown venue");
        } else if (p == null || !str(p, "venueId").equals(str(v, "_id")) || !visible(r, p)) {
            error(errors, "placeId", str(in, "placeId") == null ? "error.required" : "error.notfound", "Unknown place in this venue");
        }
        String email = str(in, "reporterEmail");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error(errors, "reporerEmail", email == null ? "error.required" : "error.other", "A valid reporter email is required");
        }
        if (str(in, "summary") == null || str(in, "summary").trim().isEmpty()) {
            error(errors, "summary", "error.required", "A summary is required");
        }
        boolean typeFound = false;
        for (JsonElement t : data.getAsJsonArray("issueTypes")) {
            typeFound |= str(t.getAsJsonObject(), "_id").equals(str(in, "issueTypeId"));
        }
        if (!typeFound) {
            error(errors, "issueTypeId", str(in, "issueTypeId") == null ? "error.required" : "error.notfound", "Unknown issue type");
        }
        if (in.has("priority") && !Arrays.asList("low", "medium", "high").contains(str(in, "priority"))) {
            error(errors, "priority", "error.enum", "Unknown priority").add("expected", strArray("low", "medium", "high"));
        }
        if (errors.size() > 0) {
            JsonObject body = new JsonObject();
            body.add("errors", errors);
            throw new Fail(400, "Issue not valid", body);
        }
        JsonObject issue = in.deepCopy();
        issue.remove("objectClass");
        issue.addProperty("_id", "iss-" + (++issueCount));
        issue.addProperty("owner", str(v, "owner"));
        issue.addProperty("status", "open");
        if (!issue.has("priority")) {
            issue.addProperty("priority", "low");
        }
        issue.addProperty("created", System.currentTimeMillis());
        data.getAsJsonArray("issues").add(issue);
        return issue;
    }

    private static JsonObject error(JsonArray errors, String field, String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("errorField", field);
        e.addProperty("errorCode", code);
        errors.add(e);
        return e;
    }

    private static JsonArray strArray(String... values) {
        JsonArray a = new JsonArray();
        Arrays.stream(values).forEach(a::add);
        return a;
    }

    private JsonObject telemetry(Req r) {
        JsonElement events = r.json();
        if (!events.isJsonArray()) {
            throw new Fail(400, "Expected an array of events");
        }
        telemetry.addAll(events.getAsJsonArray());
        JsonObject result = new JsonObject();
        result.addProperty("received", events.getAsJsonArray().size());
        return result;
    }

    private JsonObject access(Req r, String accessKey) {
        JsonArray ids = data.getAsJsonObject("accessKeys").getAsJsonArray(accessKey);
        if (ids == null) {
            throw new Fail(404, "Unknown access key");
        }
        grants.computeIfAbsent(r.q("api_key"), k -> new HashSet<>()).addAll(strings(ids));
        JsonObject result = new JsonObject();
        result.add("granted", ids);
        return result;
    }

    private JsonObject user(String field, String value) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (value != null && value.equals(str(u.getAsJsonObject(), field))) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject signin(Req r, String token) {
        JsonObject u = user("token", token);
        if (u == null) {
            throw new Fail(401, "Invalid token");
        }
        sessions.put(r.q("api_key"), str(u, "email"));
        return new JsonObject();
    }

    private JsonObject me(Req r) {
        JsonObject u = user("email", sessions.get(r.q("api_key")));
        if (u == null) {
            throw new Fail(401, "Not signed in");
        }
        JsonObject c = u.deepCopy();
        c.remove("token");
        c.add("objectClass", new JsonPrimitive("UserInfo"));
        return c;
    }
}
