package com.eldalia.android.ozshop.other;

import android.view.View;

import com.eldalia.android.ozshop.activities.OfferStoreTabsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * The map of the stores tab screen: store pins, the camera, and a tap on a pin passed on to the
 * activity. The map exists once the map fragment's view does; until then pins are not kept.
 */
public class Map {
	private OfferStoreTabsActivity activity;
	private GoogleMap map;
	private View mapView;

	public Map(OfferStoreTabsActivity activity) {
		this.activity = activity;
	}

	// Returns the fragment's view, or null while the fragment has none yet
	public View setUpMapIfNeeded(SupportMapFragment mapFragment) {
		// The map is taken once. Later calls only refresh mapView, so the listener and the first
		// camera move are set up only once.
		if (map == null && mapFragment.getMap() != null) {
			map = mapFragment.getMap();
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					activity.onMarkerClickAction(marker.getId());
					return true;
				}
			});
			moveToCurrentLocation();
		}
		// Refreshed on every call, since the fragment can give a new view.
		mapView = mapFragment.getView();
		return mapView;
	}

	public LatLng getMapCenter() {
		// Only after setUpMapIfNeeded has found the map; map is null before that.
		return map.getCameraTarget();
	}

	public void showMap() {
		// mapView is null until setUpMapIfNeeded has been called.
		mapView.setVisibility(View.VISIBLE);
	}

	public void hideMap() {
		mapView.setVisibility(View.GONE);
	}

	public void moveToCurrentLocation() {
		if (map != null) {
			map.moveCamera(activity.locUpdates.getLocation());
		}
	}

	// Centres the camera on the middle of the pins
	public void calcMapBounds() {
		if (map != null && !map.getMarkers().isEmpty()) {
			// Starting at the far ends of the latitude and longitude ranges lets the first pin set
			// all four bounds.
			double minLat = 90, maxLat = -90, minLong = 180, maxLong = -180;
			for (Marker marker : map.getMarkers()) {
				LatLng pos = marker.getPosition();
				minLat = Math.min(minLat, pos.latitude);
				maxLat = Math.max(maxLat, pos.latitude);
				minLong = Math.min(minLong, pos.longitude);
				maxLong = Math.max(maxLong, pos.longitude);
			}
			// The middle of the box around the pins, not their average: pins at latitudes 10, 11
			// and 20 give 15. The zoom is not changed.
			map.moveCamera(new LatLng((minLat + maxLat) / 2, (minLong + maxLong) / 2));
		}
	}

	public void clearAllMarkers() {
		if (map != null) {
			map.clear();
		}
	}

	// Returns the new pin's id, unique even for pins with the same title, or null without a map
	public String addMapMarker(int iconRes, LatLng latLng, String title, String snippet) {
		// Without a map nothing is added and null is returned.
		return map == null ? null : map.addMarker(latLng, title, snippet, iconRes).getId();
	}
}
