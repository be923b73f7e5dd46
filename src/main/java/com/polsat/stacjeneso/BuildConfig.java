package com.polsat.stacjeneso;

/**
 * What a Gradle build generates for the app (Maven has none): its application id and product
 * flavor. This build makes the app's own brand, not the partner brand, so the flavor is empty.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.polsat.stacjeneso";
    public static final String FLAVOR = "";
}
