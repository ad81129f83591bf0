package com.google.android.gms.maps.model;

/** Stand-in for Google Maps: a pin on the map. */
public class Marker {

	private final String id;
	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(String id, LatLng position, String title, String snippet) {
		this.id = id;
		this.position = position;
		this.title = title;
		this.snippet = snippet;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
