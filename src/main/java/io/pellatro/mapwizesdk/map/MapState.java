package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.StyleSheet;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class holds the map state of a venue.
 * It manages the universe, language and floor.
 */

class MapState {

    private String language;
    private Universe universe;
    private List<Universe> universes;
    private Double floorNumber;
    private Venue venue;
    private Map<String, List<Floor>> floorsByUniverse;
    private Map<String, StyleSheet> styleSheets;
    List<String> supportedLanguages;

    private Map<String, List<DirectionMode>> directionModesByUniverse;

    MapState(Venue venue, List<Universe> universes, Map<String, List<Floor>> floorsByUniverse, Map<String, StyleSheet> styleSheets, Map<String, List<DirectionMode>> directionModesByUniverse, List<String> supportedLanguages) {
        this.venue = venue;
        this.universes = universes;
        this.floorsByUniverse = floorsByUniverse;
        this.styleSheets = styleSheets;
        this.directionModesByUniverse = directionModesByUniverse;
        this.supportedLanguages = supportedLanguages;
    }

    void setUniverses(List<Universe> universes) {
        this.universes = universes;
    }

    public StyleSheet getStyleSheet(String universeId) {
        return styleSheets.get(universeId);
    }

    /**
     * With no floor number set, this looks up the venue's default floor in the current universe.
     * If several match, the last one wins. It goes through getUniverse(), so the universe
     * defaults to the first one when none is set.
     */
    Floor getSelectedFloor() {
        Universe universe = getUniverse();
        if (floorNumber == null) {
            Floor selectedFloor = null;
            List<Floor> floors = floorsByUniverse.get(universe.getId());
            if (floors != null) {
                for (Floor floor : floors) {
                    if (floor.getNumber().equals(venue.getDefaultFloor())) {
                        selectedFloor = floor;
                    }
                }
            }
            if (selectedFloor == null) {
                CollectionUtils.logFloorLookup(floorsByUniverse.get(universe.getId()));
            }
            // The number is cached only when the default floor exists. Otherwise the lookup
            // repeats on every call.
            if (selectedFloor != null) {
                floorNumber = selectedFloor.getNumber();
            }
        }

        List<Floor> defaultFloors = floorsByUniverse.get(universe.getId());
        if (defaultFloors == null) {
            // This fallback is a new object on every call, so compare by number, not identity.
            return new Floor(0.0, "Default");
        }
        for (Floor floor : defaultFloors) {
            if (floor.getNumber().equals(floorNumber)) {
                return floor;
            }
        }
        return new Floor(0.0, "Default");
    }

    List<Floor> getFloors() {
        return floorsByUniverse.get(getUniverse().getId());
    }

    String getLanguage() {
        if (language == null) {
            language = venue.getDefaultLanguage();
        }
        return language;
    }

    Universe getUniverse() {
        // Defaults to the first universe, so universes must not be empty.
        if (universe == null) {
            universe = universes.get(0);
        }
        if (universe.getName().length() == 0) {
            // indexOf uses equals, so this swaps in the equal instance held in universes.
            universe = universes.get(universes.indexOf(universe));
        }
        return universe;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }


    Venue getVenue() {
        return venue;
    }

    List<Universe> getUniverses() {
        return universes;
    }

    List<DirectionMode> getDirectionModes() {
        if (universe == null) {
            return new ArrayList<>();
        }
        // Returns null when the universe has no entry in the map.
        return directionModesByUniverse.get(universe.getId());
    }

    /**
     * Set the language.
     *
     * @param language the new language
     * @return true if the language has been set, false if it is not supported by the venue
     */
    boolean setLanguage(String language) {

        // Checked against the venue's own supported languages, not the supportedLanguages field.
        if (!CollectionUtils.contains(language, venue.getSupportedLanguages())) {
            return false;
        }

        this.language = language;
        return true;
    }

    /**
     * Set the universe.
     *
     * @param universe the new universe
     * @return true if the universe has been set, false if it is not one of the known universes
     */
    boolean setUniverse(Universe universe) {
        // Null is always accepted. It clears the universe, so getUniverse() falls back to the
        // first one.
        if (universe != null) {
            if (!CollectionUtils.contains(universe, universes)) {
                return false;
            }
        }
        this.universe = universe;
        return true;
    }

    public void setDirectionModes(Map<String, List<DirectionMode>> directionModesByUniverse) {
        this.directionModesByUniverse = directionModesByUniverse;
    }


    void setFloors(Map<String, List<Floor>> floorsByUniverse) {
        this.floorsByUniverse = floorsByUniverse;
    }

    /**
     * Set the selected floor.
     *
     * @param floorNumber the new floor selected
     * @return true if the selected floor changed, false if the floor is unknown or already selected
     */
    boolean setFloor(Double floorNumber) {
        // Null is always accepted and brings back the default-floor lookup in getSelectedFloor().
        if (floorNumber != null) {
            // getFloors() goes through getUniverse(), so this may default the universe as a side
            // effect.
            if (!CollectionUtils.containsFloorNumber(floorNumber, getFloors())) {
                return false;
            }
            if (this.floorNumber != null && this.floorNumber.equals(floorNumber)) {
                return false;
            }
        }
        this.floorNumber = floorNumber;
        return true;
    }

}
