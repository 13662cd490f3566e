/*
 * Builds the map screen in code: a full-size PellatroView with a floor controller laid over its
 * end edge, both inside a FrameLayout. Map options travel as JSON text in the fragment arguments,
 * from newInstance to onCreateView. When the map is ready, onMapReady links floor clicks, floor
 * list changes and floor changes between map and controller, and turns map clicks into place
 * selection. Only after that is the host told through onFragmentReady. Lifecycle callbacks go on
 * to the view for as long as it exists.
 */
package io.pellatro.mapwizeui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.Serializer;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.map.ClickEvent;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.Parser;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizesdk.map.PellatroView;
import io.pellatro.mapwizesdk.map.PreviewCallback;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.map.controller.FloorControllerView;
import io.pellatro.mapwizeui.details.PlaceDetailsConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A fragment showing the map with a floor controller. The host activity implements
 * PellatroUIView.OnViewInteractionListener and gets the map in onFragmentReady. The map's
 * lifecycle follows the fragment's; the host may also forward its own lifecycle calls.
 */
public class PellatroFragment extends Fragment {

    /**
     * Key under which newInstance stores the serialized map options.
     */
    private static final String ARG_MAP_OPTIONS = "pellatro_map_options";

    /**
     * Null when the host context does not implement the listener; each use of it is guarded.
     */
    private PellatroUIView.OnViewInteractionListener listener;
    private PellatroView pellatroView;
    private FloorControllerView floorController;

    public static PellatroFragment newInstance(MapOptions mapOptions) {
        PellatroFragment fragment = new PellatroFragment();
        Bundle arguments = new Bundle();
        try {
            // Kept as a string in the arguments bundle, so the options survive fragment
            // recreation; onCreateView parses the same text back.
            arguments.putString(ARG_MAP_OPTIONS, Serializer.serializeMapOptions(mapOptions).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Map options cannot be written", e);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a host implementing the listener is kept; otherwise the fragment runs without host
        // callbacks.
        if (context instanceof PellatroUIView.OnViewInteractionListener) {
            listener = (PellatroUIView.OnViewInteractionListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapOptions mapOptions;
        try {
            // requireArguments throws IllegalStateException when no arguments were set, as happens
            // if newInstance was not used.
            mapOptions = Parser.parseMapOptions(new JSONObject(requireArguments().getString(ARG_MAP_OPTIONS)));
        } catch (JSONException e) {
            throw new IllegalStateException("Map options cannot be read", e);
        }
        FrameLayout root = new FrameLayout(requireContext());
        pellatroView = new PellatroView(requireContext(), PellatroConfiguration.getInstance(), mapOptions);
        root.addView(pellatroView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        floorController = new FloorControllerView(requireContext());
        // 16 dp in pixels, truncated: at density 2.75 this is 44, at 1.5 it is 24.
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        params.setMargins(margin, margin, margin, margin);
        // Added after the map view, so the FrameLayout draws the controller on top of the map.
        root.addView(floorController, params);
        // The view gets onCreate with the saved state before getMapAsync is called.
        pellatroView.onCreate(savedInstanceState);
        pellatroView.getMapAsync(this::onMapReady);
        return root;
    }

    private void onMapReady(PellatroMap pellatroMap) {
        // A tap on the controller asks the map for that floor number; the controller's highlight
        // then follows the map's floor change callbacks below.
        floorController.setOnFloorClickListener(floor -> pellatroMap.setFloor(floor.getNumber()));
        pellatroMap.addOnFloorsChangeListener(floors -> showFloors(pellatroMap, floors));
        pellatroMap.addOnFloorChangeListener(new PellatroMap.OnFloorChangeListener() {
            @Override
            public void onFloorWillChange(Floor floor) {
                floorController.onFloorWillChange(floor);
            }

            @Override
            public void onFloorChange(Floor floor) {
                floorController.onFloorChange(floor);
            }

            @Override
            public void onFloorChangeError(Floor floor, Throwable t) {
                // A failed change resets the controller to the floor the map still shows.
                floorController.onFloorChange(pellatroMap.getFloor());
            }
        });
        pellatroMap.addOnClickListener(event -> onMapClick(pellatroMap, event));
        // Floors loaded before the listener was added are shown once here.
        showFloors(pellatroMap, pellatroMap.getFloors());
        // The host hears last, once every map listener is in place.
        if (listener != null) {
            listener.onFragmentReady(pellatroMap);
        }
    }

    private void showFloors(PellatroMap pellatroMap, List<Floor> floors) {
        // Null floors hide the controller; with no host listener any non-null list is shown;
        // otherwise the host decides.
        boolean display = floors != null && (listener == null || listener.shouldDisplayFloorController(floors));
        floorController.onFloorsChange(floors, display, pellatroMap.getLanguage());
        // Marks the current floor again after the floor list is replaced.
        floorController.onFloorChange(pellatroMap.getFloor());
    }

    /**
     * A place click selects the place and hands it to the host; any other click clears the
     * selection.
     */
    private void onMapClick(PellatroMap pellatroMap, ClickEvent event) {
        // Only an event of type 1 that carries a place preview selects; every other click,
        // including type 1 without a preview, clears the selection.
        if (event.getEventType() != 1 || event.getPlacePreview() == null) {
            pellatroMap.unselectPlace();
            return;
        }
        // The selection shows at once from the preview; the host receives the full Place only when
        // the load returns.
        pellatroMap.selectPlace(event.getPlacePreview());
        event.getPlacePreview().getFullObjectAsync(new PreviewCallback<Place>() {
            @Override
            public void getObjectAsync(Place place) {
                if (listener != null) {
                    // Each selection passes a new default PlaceDetailsConfig.
                    listener.onPlaceSelected(place, new PlaceDetailsConfig());
                }
            }

            @Override
            public void error(Throwable t) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // pellatroView is null before onCreateView and after onDestroyView, so every forward
        // checks it.
        if (pellatroView != null) {
            // Start and resume reach the view after super; pause and stop reach it before super,
            // so the view is stopped while the fragment is still started.
            pellatroView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pellatroView != null) {
            pellatroView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (pellatroView != null) {
            pellatroView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (pellatroView != null) {
            pellatroView.onStop();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pellatroView != null) {
            // The map view's state goes into the same bundle that onCreateView later hands back to
            // pellatroView.onCreate.
            pellatroView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (pellatroView != null) {
            pellatroView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        if (pellatroView != null) {
            // Destroyed together with the fragment's view and then set to null, so onDestroy does
            // not destroy it a second time.
            pellatroView.onDestroy();
            pellatroView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Acts only on a view that onDestroyView has not already released.
        if (pellatroView != null) {
            pellatroView.onDestroy();
            pellatroView = null;
        }
        super.onDestroy();
    }
}
