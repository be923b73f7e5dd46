package app.di;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.dsl.ModuleKt;

/**
 * Holds the single instance and the container that start builds from AppModuleDefinitions.INSTANCE.
 */
public final class KoinHolder {

	public static final KoinHolder INSTANCE;

	public static Koin koin;

	private KoinHolder() {
	}

	public final Koin getKoin() {
		Koin koin = KoinHolder.koin;
		if (koin == null) {
			Intrinsics.throwUninitializedPropertyAccessException("koin");
		}
		return koin;
	}

	/**
	 * Creates a new container over the app context; call it before a PWAWebView is attached.
	 */
	public final void start(Context context) {
		KoinApplication application = KoinApplication.init();
		KoinExtKt.androidContext(application, context.getApplicationContext());
		koin = application.modules(ModuleKt.module(false, false, AppModuleDefinitions.INSTANCE)).getKoin();
	}

	static {
		INSTANCE = new KoinHolder();
	}
}
