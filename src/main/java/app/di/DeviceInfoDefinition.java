/*
 * Wraps the container's Context in an AndroidDeviceInfo, bound as a Single under DeviceInfo. That
 * is the key DeviceSession, TimeSource, SessionController, PwaHost and the presenter look up.
 */
package app.di;

import android.content.Context;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

final class DeviceInfoDefinition extends Lambda<AndroidDeviceInfo> implements Function2<Scope, DefinitionParameters, AndroidDeviceInfo> {

	public static final DeviceInfoDefinition INSTANCE;

	@Override
	public final AndroidDeviceInfo invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// As a Single this runs at most once per container, and every dependent shares the result.
		return new AndroidDeviceInfo(scope.get(Reflection.getOrCreateKotlinClass(Context.class), null, null));
	}

	DeviceInfoDefinition() {
		super(2);
	}

	static {
		INSTANCE = new DeviceInfoDefinition();
	}

}
