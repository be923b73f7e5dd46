package app.di;

import android.content.Context;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidDeviceInfo implements DeviceInfo {

	private final Context context;

	public AndroidDeviceInfo(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		this.context = context;
	}

	@Override
	public long getTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public double getDimensionPx(int dimenResId) {
		// getDimension already scales by the display density: 24dp at density 2.0 gives 48.0, and
		// 10.5 px gives ceil(10.5) = 11.0.
		// Throws Resources.NotFoundException for an unknown id.
		float px = this.context.getResources().getDimension(dimenResId);
		return Math.ceil(px);
	}

	@Override
	public Locale getLocale() {
		Locale locale = Locale.getDefault();
		Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
		return locale;
	}
}
