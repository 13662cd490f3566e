/*
 * Holds the full record of one place as plain values set once by the constructor: identity, name,
 * floor, geometry kept as raw text, marker, style, translations, universes, contact details,
 * opening hours, events, issue types and external ids. Callers read it back through getters that
 * return the stored references as they are. Geometry is the one value computed on read, because
 * getGeometry parses the stored text on each call. getTranslation picks one entry from the stored
 * translation list by language.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.geojson.Geometry;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * A place with additional details
 */
public class PlaceDetails {

    private String placeId;
    private String name;
    private FloorDetails floor;
    /**
     * Geometry kept as unparsed text; getGeometry parses it on demand and getGeometryAsString
     * returns it unchanged.
     */
    private String geometryString;
    private LatLngFloor marker;
    /**
     * Place type, venue, data, opening hours and events stay as loose key/value maps, so nothing
     * here checks their keys or value types.
     */
    private Map<String, Object> placetype;
    private Map<String, Object> venue;
    private Style style;
    private Map<String, Object> data;
    private List<Translation> translations;
    private List<Universe> universes;
    private String calendarEmail;
    private List<String> photos;
    private List<Map<String, Object>> openingHours;
    private String phone;
    private String website;
    private Integer capacity;
    private String timezone;
    private String shareLink;
    private List<Map<String, Object>> events;
    /**
     * The only final field, but final fixes just the reference; the list contents are whatever the
     * caller passed in.
     */
    private final List<IssueType> issueTypes;
    private List<String> externalIds;

    /**
     * Stores every argument as given, with no copying or null checks, so lists and maps stay
     * shared with the caller. The first argument is stored as placeId and the fourth as
     * geometryString.
     */
    public PlaceDetails(String id, String name, FloorDetails floor, String geometry, LatLngFloor marker, Map<String, Object> placetype, Map<String, Object> venue,
                        Style style, Map<String, Object> data, List<Translation> translations, List<Universe> universes, String calendarEmail,
                        List<String> photos, List<Map<String, Object>> openingHours, String phone, String website, Integer capacity, String timezone, String shareLink,
                        List<Map<String, Object>> events, List<IssueType> issueTypes, List<String> externalIds) {
        this.placeId = id;
        this.name = name;
        this.floor = floor;
        this.geometryString = geometry;
        this.marker = marker;
        this.placetype = placetype;
        this.venue = venue;
        this.style = style;
        this.data = data;
        this.translations = translations;
        this.universes = universes;
        this.calendarEmail = calendarEmail;
        this.photos = photos;
        this.openingHours = openingHours;
        this.phone = phone;
        this.website = website;
        this.capacity = capacity;
        this.timezone = timezone;
        this.shareLink = shareLink;
        this.events = events;
        this.issueTypes = issueTypes;
        this.externalIds = externalIds;
    }

    public String getCalendarEmail() {
        return calendarEmail;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public List<String> getExternalIds() {
        return externalIds;
    }

    public FloorDetails getFloor() {
        return this.floor;
    }

    /**
     * Parses geometryString anew on every call, so the parsing work repeats each time. A
     * JSONException from Parser is swallowed and surfaces as a null result.
     */
    public Geometry getGeometry() {
        try {
            return Parser.parseGeometry(geometryString);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getGeometryAsString() {
        return geometryString;
    }

    @SuppressWarnings("WeakerAccess")
    public String getId() {
        return placeId;
    }

    public List<IssueType> getIssueTypes() {
        return issueTypes;
    }

    public LatLngFloor getMarker() {
        return marker;
    }

    public String getName() {
        return name;
    }

    public List<Map<String, Object>> getOpeningHours() {
        return openingHours;
    }

    public String getPhone() {
        return phone;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public Map<String, Object> getPlacetype() {
        return placetype;
    }

    public String getShareLink() {
        return shareLink;
    }

    public Style getStyle() {
        return style;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * Scans translations in order and returns the first whose language equals the argument; if
     * none matches it falls back to the first entry. Example: with [en, fr], a call for "de"
     * returns the en entry. An empty list makes get(0) throw IndexOutOfBoundsException.
     */
    @SuppressWarnings("WeakerAccess")
    public Translation getTranslation(String language) {
        for (Translation translation : translations) {
            if (translation.getLanguage().equals(language)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    public List<Translation> getTranslations() {
        return translations;
    }

    public List<Universe> getUniverses() {
        return universes;
    }

    public Map<String, Object> getVenue() {
        return venue;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Lists every field for logging; geometry appears as its raw text, not as a parsed Geometry.
     */
    @Override
    public String toString() {
        return "PlaceDetails{" +
                "id='" + placeId + '\'' +
                ", name='" + name + '\'' +
                ", floor=" + floor +
                ", geometry='" + geometryString + '\'' +
                ", marker=" + marker +
                ", placetype=" + placetype +
                ", venue=" + venue +
                ", style=" + style +
                ", data=" + data +
                ", translations=" + translations +
                ", universes=" + universes +
                ", calendarEmail='" + calendarEmail + '\'' +
                ", photos=" + photos +
                ", openingHours=" + openingHours +
                ", phone='" + phone + '\'' +
                ", website='" + website + '\'' +
                ", capacity=" + capacity +
                ", timezone='" + timezone + '\'' +
                ", shareLink='" + shareLink + '\'' +
                ", events=" + events +
                ", issueTypes=" + issueTypes +
                ", externalIds=" + externalIds +
                '}';
    }
}
