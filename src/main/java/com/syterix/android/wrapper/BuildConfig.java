package com.syterix.android.wrapper;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
