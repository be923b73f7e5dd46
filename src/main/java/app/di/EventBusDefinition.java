package app.di;

import device.EventBus;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Creates an EventBus with no dependencies. It is registered under the EventBusKey key with the
 * Single lifetime.
 */
final class EventBusDefinition extends Lambda<EventBus> implements Function2<Scope, DefinitionParameters, EventBus> {

	public static final EventBusDefinition INSTANCE;

	@Override
	public final EventBus invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		return new EventBus();
	}

	EventBusDefinition() {
		super(2);
	}

	static {
		INSTANCE = new EventBusDefinition();
	}

}
