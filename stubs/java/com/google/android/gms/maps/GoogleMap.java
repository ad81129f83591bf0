package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps, which can't be had here: it keeps the markers and the camera target,
 * and draws a blank view with one tappable pin per marker instead of map tiles.
 */
public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final FrameLayout view;
	private final LinearLayout pins;
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener markerClickListener;
	private LatLng cameraTarget = new LatLng(0, 0);
	private int nextId = 0;

	GoogleMap(Context context) {
		view = new FrameLayout(context);
		view.setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
		view.setMinimumHeight(300);
		pins = new LinearLayout(context);
		view.addView(pins);
	}

	View getView() {
		return view;
	}

	public Marker addMarker(LatLng position, String title, String snippet, int iconRes) {
		final Marker marker = new Marker("m" + (nextId++), position, title, snippet);
		markers.add(marker);
		ImageView pin = new ImageView(view.getContext());
		pin.setImageResource(iconRes);
		pin.setContentDescription(title);
		pin.setTag(marker.getId());
		pin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This stub drops the listener's return value. In Google Maps, a false return also
				// runs the default behaviour of centring on the marker and showing its info
				// window.
				if (markerClickListener != null)
					markerClickListener.onMarkerClick(marker);
			}
		});
		pins.addView(pin);
		return marker;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void clear() {
		markers.clear();
		pins.removeAllViews();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public void moveCamera(LatLng target) {
		cameraTarget = target;
	}
}
