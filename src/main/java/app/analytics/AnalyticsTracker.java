package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records which screens the user opens. One tracker serves the whole app; init sets it up from
 * the first activity, getInstance from any context.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    private final String appName;

    private AnalyticsTracker(Context context) {
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void init(Activity activity) {
        getInstance(activity);
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void logScreen(String screenName) {
        Log.i("AnalyticsTracker", appName + " screen: " + screenName);
    }
}
