package com.ixvolia.berkovitsa;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
