package app.di;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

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
		// Metrics are read fresh on each call. For example, 24 px at density 2.0 gives ceil(48.0)
		// = 48.0, and 10.5 px at density 1.5 gives 16.0.
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// Throws Resources.NotFoundException for an unknown id.
		float px = this.context.getResources().getDimension(dimenResId);
		return Math.ceil((double) (px * metrics.density));
	}

	@Override
	public Locale getLocale() {
		Locale locale = Locale.getDefault();
		Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
		return locale;
	}
}
