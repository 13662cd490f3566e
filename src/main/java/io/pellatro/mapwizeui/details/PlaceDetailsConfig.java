package io.pellatro.mapwizeui.details;

/**
 * How the details of a selected place are shown; the host may change it in onPlaceSelected.
 */
public class PlaceDetailsConfig {

    private boolean preventExpandDetails;

    public void setPreventExpandDetails(boolean preventExpandDetails) {
        this.preventExpandDetails = preventExpandDetails;
    }
}
