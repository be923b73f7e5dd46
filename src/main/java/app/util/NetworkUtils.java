/*
 * Reports whether the device has an active network that is connected or connecting. It returns
 * false for a null activity, or when no connectivity service or active network is found.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Activity activity) {
        boolean isConnected = false;

        if (activity != null) {
            ConnectivityManager ConnectionManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (ConnectionManager != null) {
                NetworkInfo activeNetwork = ConnectionManager.getActiveNetworkInfo();

                // A network that is still connecting counts as available, so true does not yet
                // guarantee that a request will go through.
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    isConnected = true;
                }
            }
        }
        return isConnected;
    }

}
