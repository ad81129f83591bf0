package com.facebook.model;

import java.util.Map;

/** Stand-in for the Facebook SDK: an object read from the stand-in's data file. */
public interface GraphObject {

	Map<String, Object> asMap();

	Object getProperty(String name);
}
