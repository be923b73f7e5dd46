/*
 * Koin callback for the SessionControllerKey Single, run once per container. It resolves
 * DeviceInfo and TimeSource from the same scope, and since both are Singles, the TimeSource it
 * gets wraps the same AndroidDeviceInfo it receives directly.
 */
package app.di;

import session.SessionController;
import session.TimeSource;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Builds a SessionController from DeviceInfo and TimeSource. TimeSource itself needs DeviceInfo,
 * so DeviceInfo must be registered. It is bound under SessionControllerKey.
 */
final class SessionControllerDefinition extends Lambda<SessionController> implements Function2<Scope, DefinitionParameters, SessionController> {

	public static final SessionControllerDefinition INSTANCE;

	@Override
	public final SessionController invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// The argument order must match the SessionController constructor: DeviceInfo first, then
		// TimeSource.
		return new SessionController(scope.get(Reflection.getOrCreateKotlinClass(DeviceInfo.class), null, null), scope.get(Reflection.getOrCreateKotlinClass(TimeSource.class), null, null));
	}

	SessionControllerDefinition() {
		super(2);
	}

	static {
		INSTANCE = new SessionControllerDefinition();
	}

}
