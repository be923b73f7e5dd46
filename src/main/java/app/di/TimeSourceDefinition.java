/*
 * Builds a TimeSource over the DeviceInfo binding. It is registered as a Single under its own
 * class, so SessionController and every other TimeSource lookup share it.
 */
package app.di;

import session.TimeSource;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

final class TimeSourceDefinition extends Lambda<TimeSource> implements Function2<Scope, DefinitionParameters, TimeSource> {

	public static final TimeSourceDefinition INSTANCE;

	@Override
	public final TimeSource invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// DeviceInfo is resolved only when this first runs, not at registration.
		return new TimeSource(scope.get(Reflection.getOrCreateKotlinClass(DeviceInfo.class), null, null));
	}

	TimeSourceDefinition() {
		super(2);
	}

	static {
		INSTANCE = new TimeSourceDefinition();
	}

}
