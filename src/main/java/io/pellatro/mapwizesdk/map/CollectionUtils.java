/*
 * Provides null-tolerant membership checks on lists of ids, universes and floors, plus a warning
 * log that lists floor numbers. A null list counts as containing nothing.
 */
package io.pellatro.mapwizesdk.map;

import android.util.Log;

import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.Universe;

import java.util.List;

class CollectionUtils {

    static boolean contains(String value, List<String> values) {
        return values != null && values.contains(value);
    }

    static boolean contains(Universe universe, List<Universe> universes) {
        if (universes == null) {
            return false;
        }
        for (Universe item : universes) {
            // Resolves to Universe.equals(Universe), so matching is by id; a null element in the
            // list throws NullPointerException.
            if (item.equals(universe)) {
                return true;
            }
        }
        return false;
    }

    static boolean containsFloorNumber(Double number, List<Floor> floors) {
        if (floors == null) {
            return false;
        }
        for (Floor floor : floors) {
            if (Floor.areSameFloor(number, floor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the floors available when the venue's default floor is not among them.
     */
    static void logFloorLookup(List<Floor> floors) {
        // Joins the numbers with single spaces; trim drops the trailing space, and a null or empty
        // list logs nothing after the colon.
        StringBuilder numbers = new StringBuilder();
        if (floors != null) {
            for (Floor floor : floors) {
                numbers.append(floor.getNumber()).append(' ');
            }
        }
        Log.w("io.pellatro.map", "Default floor not found among floors: " + numbers.toString().trim());
    }
}
