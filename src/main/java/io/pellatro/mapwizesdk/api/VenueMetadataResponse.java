/*
 * Bundles the parsed result of a venue metadata request: the venue, its accessible universes,
 * floors and direction modes grouped by universe id, icons, style sheets and organization external
 * ids. Most values are stored as passed in. The style-sheet list, however, is reindexed into a map
 * keyed by style-sheet id so callers can look sheets up directly.
 */
package io.pellatro.mapwizesdk.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VenueMetadataResponse extends VenueMetadata {

   private Venue venue;
   private List<Universe> accessibleUniverses;
   private Map<String, List<Floor>> floorsByUniverseId;
   private List<PellatroIcon> pellatroIcons;
   /**
    * Initialized at declaration so the constructor can put entries into it.
    */
   private Map<String, StyleSheet> styleSheets = new HashMap<>();
   private Map<String, List<DirectionMode>> modesByUniverseId;
   private List<String> organizationExternalIds;

  VenueMetadataResponse(Venue venue,
                         List<Universe> accessibleUniverses,
                         Map<String, List<Floor>> floorsByUniverseId,
                         List<PellatroIcon> pellatroIcons,
                         List<StyleSheet> accessibleStyleSheets,
                         Map<String, List<DirectionMode>> modesByUniverseId,
                         List<String> organizationExternalIds) {
    this.venue = venue;
    this.accessibleUniverses = accessibleUniverses;
    this.floorsByUniverseId = floorsByUniverseId;
    this.pellatroIcons = pellatroIcons;
    // accessibleStyleSheets must not be null. If two sheets share an id, the later one replaces
    // the earlier one in the map.
    for (StyleSheet styleSheet: accessibleStyleSheets) {
      this.styleSheets.put(styleSheet.getId(), styleSheet);
    }
    this.modesByUniverseId = modesByUniverseId;
    this.organizationExternalIds = organizationExternalIds;

  }

  public List<Universe> getAccessibleUniverses() {
    return accessibleUniverses;
  }

  public Map<String, List<Floor>> getFloorsByUniverseId() {
    return floorsByUniverseId;
  }

  public Venue getVenue() {
    return venue;
  }

  public List<PellatroIcon> getPellatroIcons() {
    return pellatroIcons;
  }

  /**
   * Returns the internal map itself, so changes made by a caller show up in this object.
   */
  public Map<String, StyleSheet> getStyleSheets() {
    return styleSheets;
  }

  public Map<String, List<DirectionMode>> getModesByUniverseId() {
    return modesByUniverseId;
  }

  public List<String> getOrganizationExternalIds() {
    return organizationExternalIds;
  }
}
