/*
 * Builds a DeviceSession from the DeviceInfo binding. AppModuleDefinitions registers it as a
 * Single under the DeviceRepository key, so callers ask for DeviceRepository, not DeviceSession.
 */
package app.di;

import device.DeviceSession;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

final class DeviceSessionDefinition extends Lambda<DeviceSession> implements Function2<Scope, DefinitionParameters, DeviceSession> {

	public static final DeviceSessionDefinition INSTANCE;

	@Override
	public final DeviceSession invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// DeviceInfo is resolved when this first runs, so its place in the module's registration
		// order does not matter.
		return new DeviceSession(scope.get(Reflection.getOrCreateKotlinClass(DeviceInfo.class), null, null));
	}

	DeviceSessionDefinition() {
		super(2);
	}

	static {
		INSTANCE = new DeviceSessionDefinition();
	}

}
