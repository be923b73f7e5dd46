/*
 * Builds a browser-style user agent string from the device's Android release and model.
 */
package car.pace.pwakit

import android.os.Build

object UserAgentProvider {

    fun userAgent(): String =
        "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Mobile PWAKit"
}
