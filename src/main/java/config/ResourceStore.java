/*
 * Implements ResourcesModel by reading strings from the Android Resources it wraps.
 */
package config;

import android.content.res.Resources;

public final class ResourceStore implements ResourcesModel {
    private final Resources resources;

    public ResourceStore(Resources resources) {
        this.resources = resources;
    }

    @Override
    public String getString(int resId) {
        // An unknown id makes Resources throw NotFoundException.
        return resources.getString(resId);
    }
}
