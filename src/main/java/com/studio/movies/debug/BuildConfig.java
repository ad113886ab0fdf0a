package com.studio.movies.debug;

public final class BuildConfig {
    public static final Boolean ANIME_APP = false;
    public static final String APPLICATION_ID = "com.prohd.movies";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "com_prohd_movies";
    public static final int VERSION_CODE = 507;
    public static final String VERSION_NAME = "HD 5.0.7";
}
