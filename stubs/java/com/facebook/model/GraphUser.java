package com.facebook.model;

/** Stand-in for the Facebook SDK: a Facebook user as the app reads it. */
public interface GraphUser extends GraphObject {

	String getId();

	String getName();

	String getFirstName();

	String getLastName();

	/** MM/dd/yyyy */
	String getBirthday();

	GraphPlace getLocation();
}
