/*
 * Assembles a PwaHost from four root-scope bindings, all Singles in AppModuleDefinitions. It is
 * itself a Single there, so the one PwaHost per container shares the StorageProvider, EventBus,
 * Translator and DeviceInfo instances.
 */
package app.di;

import car.pace.pwakit.pwa.PwaHost;
import device.EventBusKey;
import storage.StorageKey;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

final class PwaHostDefinition extends Lambda<PwaHost> implements Function2<Scope, DefinitionParameters, PwaHost> {

	public static final PwaHostDefinition INSTANCE;

	@Override
	public final PwaHost invoke(Scope scope, DefinitionParameters parameters) {
		// Koin passes the receiver scope and the parameters, which go unused here. A null for
		// either is rejected before any lookup.
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// Arguments follow constructor order: StorageKey, then EventBusKey (the EventBus
		// binding), then Translator and DeviceInfo. It is bound under PwaHostKey.
		return new PwaHost(scope.get(Reflection.getOrCreateKotlinClass(StorageKey.class), null, null), scope.get(Reflection.getOrCreateKotlinClass(EventBusKey.class), null, null), scope.get(Reflection.getOrCreateKotlinClass(Translator.class), null, null), scope.get(Reflection.getOrCreateKotlinClass(DeviceInfo.class), null, null));
	}

	PwaHostDefinition() {
		super(2);
	}

	static {
		INSTANCE = new PwaHostDefinition();
	}

}
