package app.testing;

import java.lang.reflect.Field;

/**
 * Play services keep the first Application's PackageManager and the manifest meta-data they read in static
 * fields, which outlive Robolectric's Application of one test: reset() when the Backend rule makes the phone
 * (names of play-services-basement 18.1.0).
 */
public final class GmsStatics {
    private GmsStatics() {
    }

    public static void reset() {
        try {
            Class<?> wrappers = Class.forName("com.google.android.gms.common.wrappers.Wrappers");
            Object instance = field(wrappers, "zza").get(null);
            field(wrappers, "zzb").set(instance, null);
            field(Class.forName("com.google.android.gms.common.internal.zzag"), "zzb").setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-basement internals changed", e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
