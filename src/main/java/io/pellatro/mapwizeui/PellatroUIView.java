/*
 * Callbacks a host of the map UI implements to receive the map and to steer what the UI shows.
 */
package io.pellatro.mapwizeui;

import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.PellatroObject;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizeui.details.PlaceDetailsConfig;

import java.util.List;

/**
 * The map UI's contract with its host.
 */
public interface PellatroUIView {

    interface OnViewInteractionListener {

        void onFragmentReady(PellatroMap pellatroMap);

        /**
         * PellatroFragment asks this on each floor list change with a non-null list; false hides
         * the floor controller.
         */
        boolean shouldDisplayFloorController(List<Floor> floors);

        boolean shouldDisplayInformationButton(PellatroObject pellatroObject);

        /**
         * PellatroFragment calls this with the fully loaded Place and a new default config.
         */
        PlaceDetailsConfig onPlaceSelected(PellatroObject pellatroObject, PlaceDetailsConfig placeDetailsConfig);

        void onInformationButtonClick(PellatroObject pellatroObject);

        void onFollowUserButtonClickWithoutLocation();

        void onMenuButtonClick();
    }
}
