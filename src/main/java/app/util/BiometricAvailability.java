/*
 * Reports whether biometric authentication can be used right now. It returns true only for the
 * BiometricManager success status and logs the reason under the BiometricsHelper tag otherwise.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricManager;

public class BiometricAvailability {

    public static boolean canAuthenticate(Context context) {
        // Determine whether the device supports biometric authentication
        BiometricManager biometricManager = BiometricManager.from(context);
        // Uses the no-argument canAuthenticate, so the library decides which authenticators are
        // checked. Any status not listed below skips the switch and returns false without a log
        // line.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("BiometricsHelper", "App can authenticate using biometrics.");
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("BiometricsHelper", "No biometric features available on this device.");
                return false;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("BiometricsHelper", "Biometric features are currently unavailable.");
                return false;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("BiometricsHelper", "The user hasn't associated " +
                        "any biometric credentials with their account.");
                return false;
        }
        return false;
    }

}
