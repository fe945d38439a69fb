package eu.ixnoria.tjesgameschess;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
