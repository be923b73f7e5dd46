/*
 * Looks up a string by Android resource id; ResourceStore implements it.
 */
package config;

public interface ResourcesModel {

    String getString(int resId);
}
