/*
 * Persists offline venue data in SQLite and reads it back as SDK objects. initialize must run
 * before any other method, because every query goes through the helper it creates. The regions
 * table records which venue universes are downloaded and at which zoom range; the venues table
 * holds one row per venue with its metadata and per-floor GeoJSON; contents keeps each universe's
 * content answer; and layers, places and placelists hold one row per object and universe with a
 * lowercased search column. Single-object readers return null when Parser rejects a stored object,
 * whereas list readers and search turn that into IllegalStateException.
 */
package io.pellatro.mapwizesdk.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of the venues downloaded for offline use. Objects are kept as the server's JSON and
 * read back through Parser. The venue content of a region is
 * {"layers", "placelists", "mainFroms", "mainSearches", "graph"}; the venue and its accessible
 * universes come from the venue metadata.
 */
class LocalStore {

    /**
     * Database file name; the schema version passed to the helper is 1.
     */
    private static final String DATABASE = "pellatro_offline.db";

    private SQLiteOpenHelper helper;

    void initialize(Context context) {
        // SQLiteOpenHelper creates the schema lazily on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        helper = new SQLiteOpenHelper(context, DATABASE, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // One row per downloaded (venue, universe) pair; getLastUpdate reads lastUpdate
                // back.
                db.execSQL("CREATE TABLE regions (venueId TEXT, universeId TEXT, minZoom INTEGER, maxZoom INTEGER, lastUpdate INTEGER, PRIMARY KEY (venueId, universeId))");
                // universes holds the accessible universe list and geojsons the per-floor GeoJSON
                // array, both stored as JSON text.
                db.execSQL("CREATE TABLE venues (id TEXT PRIMARY KEY, alias TEXT, name TEXT, json TEXT, universes TEXT, metadata TEXT, geojsons TEXT)");
                // Keeps each universe's whole content answer, from which mainFroms, mainSearches
                // and the graph are read later.
                db.execSQL("CREATE TABLE contents (venueId TEXT, universeId TEXT, json TEXT, PRIMARY KEY (venueId, universeId))");
                for (String table : new String[]{"layers", "places", "placelists"}) {
                    // Keyed by (id, universeId), so an object stored for two universes gives two
                    // rows; searchTable groups them back by id.
                    db.execSQL("CREATE TABLE " + table + " (id TEXT, venueId TEXT, universeId TEXT, alias TEXT, name TEXT, search TEXT, json TEXT, PRIMARY KEY (id, universeId))");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /*
     * Regions
     */

    void saveOfflineRegion(String venueId, String universeId, int minZoom, int maxZoom, long lastUpdate) {
        ContentValues values = new ContentValues();
        values.put("venueId", venueId);
        values.put("universeId", universeId);
        values.put("minZoom", minZoom);
        values.put("maxZoom", maxZoom);
        values.put("lastUpdate", lastUpdate);
        // CONFLICT_REPLACE makes saving a region that is already stored overwrite its zoom range
        // and lastUpdate.
        helper.getWritableDatabase().insertWithOnConflict("regions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void removeOfflineRegion(String venueId, String universeId) {
        // Deletes only the region row; the stored venue data goes separately through
        // removeVenueData.
        helper.getWritableDatabase().delete("regions", "venueId = ? AND universeId = ?", new String[]{venueId, universeId});
    }

    OfflineRegion getOfflineRegion(String venueId, String universeId) {
        List<OfflineRegion> regions = readRegions("venueId = ? AND universeId = ?", new String[]{venueId, universeId});
        // The primary key allows at most one match, so the first row is the region, or null when
        // there is none.
        return regions.isEmpty() ? null : regions.get(0);
    }

    List<OfflineRegion> getOfflineRegions() {
        return readRegions(null, null);
    }

    private List<OfflineRegion> readRegions(String selection, String[] args) {
        List<OfflineRegion> regions = new ArrayList<>();
        // A null selection with null args reads every region.
        try (Cursor cursor = helper.getReadableDatabase().query("regions", new String[]{"venueId", "universeId", "minZoom", "maxZoom"},
                selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                // A region whose venue row is missing or rejected by Parser is skipped rather than
                // returned half-built.
                Venue venue = getVenue(cursor.getString(0));
                if (venue == null) {
                    continue;
                }
                // Starts from a universe holding only the stored id and an empty second value. The
                // loop then swaps in the matching accessible universe saved with the venue, if
                // there is one.
                Universe universe = new Universe(cursor.getString(1), "");
                for (Universe accessible : getAccessibleUniverses(venue.getId())) {
                    if (accessible.equals(universe)) {
                        universe = accessible;
                    }
                }
                regions.add(new OfflineRegion(venue, universe, cursor.getInt(2), cursor.getInt(3)));
            }
        }
        return regions;
    }

    long getLastUpdate(String venueId, String universeId) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT lastUpdate FROM regions WHERE venueId = ? AND universeId = ?",
                new String[]{venueId, universeId})) {
            // Gives 0 when the region is not stored.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    boolean hasVenue(String venueId) {
        // Counts region rows, so a venue whose region rows were removed reports false even if its
        // data rows remain.
        return count("SELECT COUNT(*) FROM regions WHERE venueId = ?", venueId) > 0;
    }

    boolean hasUniverse(String venueId, String universeId) {
        return count("SELECT COUNT(*) FROM regions WHERE venueId = ? AND universeId = ?", venueId, universeId) > 0;
    }

    private long count(String sql, String... args) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            // COUNT(*) yields one row; the 0 fallback covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /*
     * Saving and removing venue data
     */

    void saveVenueMetadata(JSONObject metadata, JSONArray geojsons) throws JSONException {
        // getJSONObject and getString throw JSONException when venue or its _id is missing, and in
        // that case nothing is written.
        JSONObject venue = metadata.getJSONObject("venue");
        ContentValues values = new ContentValues();
        values.put("id", venue.getString("_id"));
        // optString with a null default stores SQL NULL for a missing alias or name, so a lookup
        // by alias or name cannot match that row.
        values.put("alias", venue.optString("alias", null));
        values.put("name", venue.optString("name", null));
        values.put("json", venue.toString());
        // The universe list comes from accessibleUniverses when present, otherwise from the
        // venue's own universes, otherwise an empty array.
        JSONArray universes = metadata.optJSONArray("accessibleUniverses");
        if (universes == null) {
            universes = venue.optJSONArray("universes");
        }
        values.put("universes", universes != null ? universes.toString() : "[]");
        values.put("metadata", metadata.toString());
        values.put("geojsons", geojsons.toString());
        // Replacing the row overwrites the venue's earlier metadata and geojsons.
        helper.getWritableDatabase().insertWithOnConflict("venues", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored venue metadata answer, or null.
     */
    String getVenueMetadata(String venueId) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT metadata FROM venues WHERE id = ?", new String[]{venueId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The stored venue content answer of the floor, or null.
     */
    String getVenueGeojson(String venueId, String universeId, Double floor) {
        // Scans the venue's stored GeoJSON array for the entry with the same universeId and
        // floorNumber. A malformed array raises IllegalStateException.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT geojsons FROM venues WHERE id = ?", new String[]{venueId})) {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                return null;
            }
            JSONArray geojsons = new JSONArray(cursor.getString(0));
            for (int i = 0; i < geojsons.length(); i++) {
                JSONObject geojson = geojsons.getJSONObject(i);
                // floor is unboxed for the comparison, so floor 2.0 matches floorNumber 2. A
                // missing floorNumber gives NaN from optDouble and never matches.
                if (universeId.equals(geojson.optString("universeId")) && floor != null && floor == geojson.optDouble("floorNumber")) {
                    return geojson.toString();
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return null;
    }

    void saveVenueContent(OfflineRegion region, JSONObject content, boolean replace) throws JSONException {
        String venueId = region.getVenue().getId();
        String universeId = region.getUniverse().getId();
        // With replace true, rows that already exist are overwritten; with false, they are kept
        // and the new duplicates are dropped.
        int conflict = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction makes the content row and its layer and place list rows land together or
        // not at all. If insertObjects throws, setTransactionSuccessful is skipped and
        // endTransaction rolls everything back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("venueId", venueId);
            values.put("universeId", universeId);
            values.put("json", content.toString());
            db.insertWithOnConflict("contents", null, values, conflict);
            insertObjects(db, "layers", venueId, universeId, content.optJSONArray("layers"), conflict);
            // Places are not taken from the content here; savePlaces writes them.
            insertObjects(db, "placelists", venueId, universeId, content.optJSONArray("placelists"), conflict);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts the places of one venue universe in a single transaction; a JSONException rolls back
     * every place of the call.
     */
    void savePlaces(String venueId, String universeId, JSONArray places) throws JSONException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            insertObjects(db, "places", venueId, universeId, places, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertObjects(SQLiteDatabase db, String table, String venueId, String universeId, JSONArray objects, int conflict) throws JSONException {
        // A missing array, for which optJSONArray returned null, inserts nothing.
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            // The search text joins the name, the alias and each translation title with spaces,
            // and missing ones add empty text. For name Cafe, alias cafe1 and a title Coffee Shop
            // it becomes 'cafe cafe1 coffee shop' after lowercasing.
            StringBuilder search = new StringBuilder(object.optString("name")).append(' ').append(object.optString("alias"));
            JSONArray translations = object.optJSONArray("translations");
            for (int j = 0; translations != null && j < translations.length(); j++) {
                search.append(' ').append(translations.getJSONObject(j).optString("title"));
            }
            ContentValues values = new ContentValues();
            // getString throws JSONException for an object without _id, which aborts the caller's
            // transaction.
            values.put("id", object.getString("_id"));
            values.put("venueId", venueId);
            values.put("universeId", universeId);
            values.put("alias", object.optString("alias", null));
            values.put("name", object.optString("name", null));
            // Locale.ROOT lowercases the same way on every device locale, matching the lowercased
            // query built in search.
            values.put("search", search.toString().toLowerCase(Locale.ROOT));
            values.put("json", object.toString());
            db.insertWithOnConflict(table, null, values, conflict);
        }
    }

    /**
     * Removes what was stored for the venue universe; with removeVenue the venue itself goes too
     * once no other universe of it is stored.
     */
    void removeVenueData(String venueId, String universeId, boolean removeVenue) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] args = new String[]{venueId, universeId};
        // Clears the venue universe from each per-universe table. Region rows are left for
        // removeOfflineRegion.
        for (String table : new String[]{"contents", "layers", "places", "placelists"}) {
            db.delete(table, "venueId = ? AND universeId = ?", args);
        }
        // Runs after the deletes, so the count sees only the venue's other universes. Zero means
        // none remains, and the venue row goes too.
        if (removeVenue && count("SELECT COUNT(*) FROM contents WHERE venueId = ?", venueId) == 0) {
            db.delete("venues", "id = ?", new String[]{venueId});
        }
    }

    /*
     * Reading
     */

    private List<JSONObject> readJson(String sql, String... args) {
        // The first column of each row must hold JSON text; one bad row aborts the whole read with
        // IllegalStateException.
        List<JSONObject> objects = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                objects.add(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return objects;
    }

    Venue getVenue(String venueId) {
        return firstVenue("SELECT json FROM venues WHERE id = ?", venueId);
    }

    Venue getVenueWithAlias(String alias) {
        return firstVenue("SELECT json FROM venues WHERE alias = ?", alias);
    }

    Venue getVenueWithName(String name) {
        return firstVenue("SELECT json FROM venues WHERE name = ?", name);
    }

    /**
     * Alias and name are not unique keys, so only the first matching row is parsed. When Parser
     * rejects it, the result is null.
     */
    private Venue firstVenue(String sql, String arg) {
        List<JSONObject> venues = readJson(sql, arg);
        try {
            return venues.isEmpty() ? null : Parser.parseVenue(venues.get(0));
        } catch (JSONException e) {
            return null;
        }
    }

    List<Universe> getAccessibleUniverses(String venueId) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT universes FROM venues WHERE id = ?", new String[]{venueId})) {
            // A missing row or a NULL column gives an empty list; unreadable JSON raises
            // IllegalStateException.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return Parser.parseFullUniverses(new JSONArray(cursor.getString(0)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return new ArrayList<>();
    }

    Layer getLayer(String layerId) {
        // Looks the layer up by id across all venues and universes; when it is stored for several
        // universes, the first row returned is used.
        return firstLayer(readJson("SELECT json FROM layers WHERE id = ?", layerId));
    }

    Layer getLayerWithAlias(String alias, String venueId) {
        return firstLayer(readJson("SELECT json FROM layers WHERE alias = ? AND venueId = ?", alias, venueId));
    }

    Layer getLayerWithName(String name, String venueId) {
        return firstLayer(readJson("SELECT json FROM layers WHERE name = ? AND venueId = ?", name, venueId));
    }

    private Layer firstLayer(List<JSONObject> layers) {
        try {
            return layers.isEmpty() ? null : Parser.parseLayer(layers.get(0));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Unlike getLayer, a layer that Parser rejects fails the whole list with
     * IllegalStateException.
     */
    List<Layer> getLayers(String venueId, String universeId) {
        List<Layer> layers = new ArrayList<>();
        try {
            for (JSONObject json : readJson("SELECT json FROM layers WHERE venueId = ? AND universeId = ?", venueId, universeId)) {
                layers.add(Parser.parseLayer(json));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return layers;
    }

    Place getPlace(String placeId) {
        return firstPlace(readJson("SELECT json FROM places WHERE id = ?", placeId));
    }

    Place getPlaceWithAlias(String alias, String venueId) {
        return firstPlace(readJson("SELECT json FROM places WHERE alias = ? AND venueId = ?", alias, venueId));
    }

    Place getPlaceWithName(String name, String venueId) {
        return firstPlace(readJson("SELECT json FROM places WHERE name = ? AND venueId = ?", name, venueId));
    }

    private Place firstPlace(List<JSONObject> places) {
        try {
            return places.isEmpty() ? null : Parser.parsePlace(places.get(0));
        } catch (JSONException e) {
            return null;
        }
    }

    List<Place> getPlaces(String venueId, String universeId) {
        List<Place> places = new ArrayList<>();
        try {
            for (JSONObject json : readJson("SELECT json FROM places WHERE venueId = ? AND universeId = ?", venueId, universeId)) {
                places.add(Parser.parsePlace(json));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return places;
    }

    List<Place> getPlacesForPlacelist(String placelistId) {
        List<Place> places = new ArrayList<>();
        Placelist placelist = getPlacelist(placelistId);
        if (placelist != null) {
            // Keeps the place list's order and skips ids not stored locally, so the result can be
            // shorter than the list.
            for (String placeId : placelist.getPlaceIds()) {
                Place place = getPlace(placeId);
                if (place != null) {
                    places.add(place);
                }
            }
        }
        return places;
    }

    Placelist getPlacelist(String placelistId) {
        return firstPlacelist(readJson("SELECT json FROM placelists WHERE id = ?", placelistId));
    }

    Placelist getPlacelistWithAlias(String alias, String venueId) {
        return firstPlacelist(readJson("SELECT json FROM placelists WHERE alias = ? AND venueId = ?", alias, venueId));
    }

    Placelist getPlacelistWithName(String name, String venueId) {
        return firstPlacelist(readJson("SELECT json FROM placelists WHERE name = ? AND venueId = ?", name, venueId));
    }

    private Placelist firstPlacelist(List<JSONObject> placelists) {
        try {
            return placelists.isEmpty() ? null : Parser.parsePlacelist(placelists.get(0));
        } catch (JSONException e) {
            return null;
        }
    }

    List<Placelist> getPlacelists(String venueId, String universeId) {
        List<Placelist> placelists = new ArrayList<>();
        try {
            for (JSONObject json : readJson("SELECT json FROM placelists WHERE venueId = ? AND universeId = ?", venueId, universeId)) {
                placelists.add(Parser.parsePlacelist(json));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return placelists;
    }

    /**
     * Collects mainFroms from every stored universe content of the venue in turn, so a place
     * listed in two universes appears twice.
     */
    List<Place> getMainFroms(String venueId) {
        List<Place> places = new ArrayList<>();
        try {
            for (JSONObject content : readJson("SELECT json FROM contents WHERE venueId = ?", venueId)) {
                JSONArray mainFroms = content.optJSONArray("mainFroms");
                for (int i = 0; mainFroms != null && i < mainFroms.length(); i++) {
                    places.add(Parser.parsePlace(mainFroms.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return places;
    }

    /**
     * Works like getMainFroms, but each entry goes through parsePellatroObject because main
     * searches can hold several object kinds.
     */
    List<PellatroObject> getMainSearches(String venueId) {
        List<PellatroObject> objects = new ArrayList<>();
        try {
            for (JSONObject content : readJson("SELECT json FROM contents WHERE venueId = ?", venueId)) {
                JSONArray mainSearches = content.optJSONArray("mainSearches");
                for (int i = 0; mainSearches != null && i < mainSearches.length(); i++) {
                    objects.add(Parser.parsePellatroObject(mainSearches.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return objects;
    }

    /**
     * The stored routing graph of the venue (from the first stored universe that has one).
     */
    RawGraph getGraph(String venueId) throws JSONException {
        // Returns null when no stored content carries a graph object; RawGraph receives the graph
        // JSON as stored.
        for (JSONObject content : readJson("SELECT json FROM contents WHERE venueId = ?", venueId)) {
            JSONObject graph = content.optJSONObject("graph");
            if (graph != null) {
                return new RawGraph(graph);
            }
        }
        return null;
    }

    /**
     * Places and place lists (and venues) whose name, alias or translated title contain the query,
     * limited to the venue, universe and object classes of the params.
     */
    List<PellatroObject> search(SearchParams params) {
        List<PellatroObject> results = new ArrayList<>();
        // A null query becomes '%%', which LIKE matches against any non-null text; a query 'Caf'
        // becomes '%caf%'.
        String query = "%" + (params.getQuery() != null ? params.getQuery().toLowerCase(Locale.ROOT) : "") + "%";
        try {
            if (wants(params, "venue")) {
                // Venues have no search column, so name and alias are lowercased in SQL. The venue
                // filter is applied afterwards, on each row's JSON _id.
                for (JSONObject json : readJson("SELECT json FROM venues WHERE LOWER(name) LIKE ? OR LOWER(alias) LIKE ?", query, query)) {
                    if (params.getVenueId() == null || params.getVenueId().equals(json.optString("_id"))) {
                        results.add(Parser.parseVenue(json));
                    }
                }
            }
            // Results come in a fixed order: venues first, then places, then place lists.
            if (wants(params, "place")) {
                for (JSONObject json : searchTable("places", params, query)) {
                    results.add(Parser.parsePlace(json));
                }
            }
            if (wants(params, "placeList")) {
                for (JSONObject json : searchTable("placelists", params, query)) {
                    results.add(Parser.parsePlacelist(json));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupted offline data", e);
        }
        return results;
    }

    private boolean wants(SearchParams params, String objectClass) {
        // When no object classes are requested, every class is searched.
        if (params.getObjectClass() == null) {
            return true;
        }
        for (String wanted : params.getObjectClass()) {
            // The match ignores case, so 'Place' or 'PLACE' selects places.
            if (objectClass.equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    private List<JSONObject> searchTable(String table, SearchParams params, String query) {
        List<String> args = new ArrayList<>();
        // Only the table name is concatenated; search passes the constant places or placelists,
        // and every caller value is bound through a ? argument.
        StringBuilder sql = new StringBuilder("SELECT json FROM ").append(table).append(" WHERE search LIKE ?");
        args.add(query);
        if (params.getVenueId() != null) {
            sql.append(" AND venueId = ?");
            args.add(params.getVenueId());
        }
        if (params.getUniverseId() != null) {
            sql.append(" AND universeId = ?");
            args.add(params.getUniverseId());
        }
        // Without a universe filter, an object stored for two universes matches twice; GROUP BY id
        // keeps one row per id.
        sql.append(" GROUP BY id");
        return readJson(sql.toString(), args.toArray(new String[0]));
    }
}
