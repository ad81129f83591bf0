package com.facebook.model;

/** Stand-in for the Facebook SDK: a user's location; its "name" is "City, State". */
public interface GraphPlace extends GraphObject {
}
