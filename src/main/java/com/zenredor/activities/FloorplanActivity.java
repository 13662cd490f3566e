/*
 * Shows an indoor map centred on either a venue or a place in its own activity, started through
 * static helpers that put the ids and toolbar settings into intent extras. onCreate reads those
 * extras, sets up the SDK configuration and adds the map fragment, and each lifecycle callback is
 * then passed on to that fragment by hand. When the fragment reports its map ready, an indoor
 * location provider is attached if fine location permission is granted and the feature flag is on.
 * onStart also tries that setup, and onDestroy stops the provider.
 */
package com.zenredor.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.pelvevik.PelveVikIndoorLocationProvider;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;

import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.PellatroObject;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizeui.PellatroFragment;
import io.pellatro.mapwizeui.PellatroFragmentUISettings;
import io.pellatro.mapwizeui.PellatroUIView;
import io.pellatro.mapwizeui.details.PlaceDetailsConfig;

import java.util.List;

public class FloorplanActivity extends AppCompatActivity implements PellatroUIView.OnViewInteractionListener {

	/**
	 * Intent extra keys written by the launch helpers and read back in onCreate, so both sides
	 * must use the same constants.
	 */
	private static final String ARGS_FLOORPLAN_PLACE_ID = "ARGS_FLOORPLAN_PLACE_ID";
	private static final String ARGS_FLOORPLAN_VENUE_ID = "ARGS_FLOORPLAN_VENUE_ID";
	private static final String ARGS_SHOULD_SHOW_TOP_TOOLBAR = "ARGS_SHOULD_SHOW_TOP_TOOLBAR";
	private static final String ARGS_TOOLBAR_TEXT = "ARGS_TOOLBAR_TEXT";

	private String placeToShow;
	private String venueToShow;
	private boolean shouldShowTopToolbar;
	/**
	 * onCreate overwrites this with getStringExtra, which gives null when the extra is absent, as
	 * it is when the activity is started through showMapActivity.
	 */
	private String titleText = "";

	private ViewGroup fragmentContainer;
	private ViewGroup topToolbar;
	private TextView toolbarTitle;

	private PellatroFragment pellatroFragment;
	private PellatroMap pellatroMap;
	private PelveVikIndoorLocationProvider locationProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floorplan);
		bindView();
		placeToShow = getIntent().getStringExtra(ARGS_FLOORPLAN_PLACE_ID);
		venueToShow = getIntent().getStringExtra(ARGS_FLOORPLAN_VENUE_ID);
		shouldShowTopToolbar = getIntent().getBooleanExtra(ARGS_SHOULD_SHOW_TOP_TOOLBAR,false);
		titleText = getIntent().getStringExtra(ARGS_TOOLBAR_TEXT);
		// The boolean extra defaults to false, so a launch by place id or by the public venue
		// helper keeps the toolbar hidden.
		topToolbar.setVisibility(shouldShowTopToolbar ? View.VISIBLE : View.GONE);
		toolbarTitle.setText(titleText);
		FontContainer.setFont(App.latoBold,toolbarTitle);

		MapOptions mapOptions;
		// A venue id wins over a place id. For example, showMapActivity sets only the place extra,
		// so venueToShow is null and the map centres on the place.
		if (venueToShow != null) {
			mapOptions = new MapOptions.Builder().centerOnVenue(venueToShow).build();
		} else {
			mapOptions = new MapOptions.Builder().centerOnPlace(placeToShow).build();
		}

		App.getInstance().setPellatroConfiguration();

		new PellatroFragmentUISettings.Builder()
				.compassHidden(true)
				.floorControllerHidden(false)
				.followUserButtonHidden(true)
				.menuButtonHidden(true)
				.build();

		// The fragment is added to the back stack, but onBackPressed finishes the activity
		// directly, so one back press closes the whole map.
		pellatroFragment = PellatroFragment.newInstance(mapOptions);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.fragment_container, pellatroFragment);
		transaction.addToBackStack("MAP Fragment");
		transaction.commit();
	}

	public static void showMapActivity(Activity context, String placeId) {
		if (Properties.getInstance().isFloorPlansEnabled()) {
			Intent intent = new Intent(context, FloorplanActivity.class);
			intent.putExtra(ARGS_FLOORPLAN_PLACE_ID, placeId);
			context.startActivity(intent);
		}
	}

	/**
	 * The feature flag is checked only here, because the private overload below it does no check
	 * of its own. This helper always passes a hidden toolbar and an empty title.
	 */
	public static void showMapActivityForVenue(FragmentActivity context, String venueId) {
		if (Properties.getInstance().isFloorPlansEnabled()) {
			showMapActivityForVenue(context, venueId, false, "");
		}
	}

	private static void showMapActivityForVenue(FragmentActivity context, String venueId, boolean shouldShowTopToolbar, String titleText) {
		Intent intent = new Intent(context, FloorplanActivity.class);
		intent.putExtra(ARGS_FLOORPLAN_VENUE_ID, venueId);
		intent.putExtra(ARGS_SHOULD_SHOW_TOP_TOOLBAR, shouldShowTopToolbar);
		intent.putExtra(ARGS_TOOLBAR_TEXT, titleText);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void onBackArrowClick() {
		finish();
	}

	/**
	 * Until this callback runs, pellatroMap is null and setupLocationProvider returns without
	 * doing anything.
	 */
	@Override
	public void onFragmentReady(@NonNull PellatroMap pellatroMap) {
		this.pellatroMap = pellatroMap;
		startLocationService();
	}

	@Override
	public boolean shouldDisplayFloorController(@Nullable List<Floor> allFloors) {
		return true;
	}

	@Override
	public boolean shouldDisplayInformationButton(@NonNull PellatroObject pellatroObject) {
		return false;
	}

	@Override
	public PlaceDetailsConfig onPlaceSelected(@NonNull PellatroObject pellatroObject, @NonNull PlaceDetailsConfig placeDetailsConfig) {
		placeDetailsConfig.setPreventExpandDetails(true);
		return placeDetailsConfig;
	}

	@Override
	public void onFollowUserButtonClickWithoutLocation() {

	}

	@Override
	public void onMenuButtonClick() {

	}

	@Override
	public void onInformationButtonClick(@NonNull PellatroObject pellatroObject) {

	}

	/**
	 * The provider setup runs before the fragment starts. On the first start the map isn't ready
	 * yet, so it does nothing. On later starts it creates the provider if none exists yet.
	 */
	@Override
	public void onStart() {
		setupLocationProvider();
		pellatroFragment.onStart();
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		pellatroFragment.onResume();
	}

	@Override
	public void onPause() {
		pellatroFragment.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		pellatroFragment.onStop();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		pellatroFragment.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
		pellatroFragment.onLowMemory();
	}

	/**
	 * The provider is stopped before the fragment is destroyed. The null check covers runs in
	 * which the map never became ready or the flag was off.
	 */
	@Override
	public void onDestroy() {
		if (locationProvider != null) {
			locationProvider.stop();
		}
		pellatroFragment.onDestroy();
		super.onDestroy();
	}

	private void startLocationService() {
		// The permission is only checked here, never requested. Without a grant, this path leaves
		// the map without the indoor provider.
		if (ContextCompat.checkSelfPermission(FloorplanActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				setupLocationProvider();
		}
	}

	private void setupLocationProvider() {
		if (pellatroMap != null) {
			if(Properties.getInstance().isPelveVikEnabled()) {
				// A single provider is created and started on the first call that gets past both checks.
				if (locationProvider == null) {
					locationProvider = new PelveVikIndoorLocationProvider(this.getApplication());
					locationProvider.start();
					pellatroMap.setIndoorLocationProvider(locationProvider);
				}
			}
		}
	}

	/**
	 * Must run after setContentView and before onCreate touches topToolbar or toolbarTitle, or
	 * findViewById would return null.
	 */
	private void bindView() {
		fragmentContainer = findViewById(R.id.fragment_container);
		topToolbar = findViewById(R.id.top_fragment_toolbar);
		toolbarTitle = findViewById(R.id.top_toolbar_title);
		findViewById(R.id.toolbar_back_arrow).setOnClickListener(v -> onBackArrowClick());
	}
}
