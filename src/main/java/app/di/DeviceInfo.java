/*
 * Clock, density-scaled dimension and locale lookups, implemented by AndroidDeviceInfo.
 */
package app.di;

import java.util.Locale;

public interface DeviceInfo {

	long getTimeMillis();

	double getDimensionPx(int dimenResId);

	Locale getLocale();

}
