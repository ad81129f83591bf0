package com.eldalia.android.ozshop;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
