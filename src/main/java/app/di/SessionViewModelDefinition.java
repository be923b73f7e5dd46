package app.di;

import config.SavedUrlStore;
import config.ResourcesModel;
import events.EventManager;
import pwa.bridge.PwaPaymentPresenter;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Builds the presenter from five bindings: SavedUrlStore, Translator, EventManager, ResourcesModel and
 * DeviceInfo. Each is looked up by class key, so all five must stay registered. It is bound under
 * PWAWebViewModel.
 */
final class SessionViewModelDefinition extends Lambda<PwaPaymentPresenter> implements Function2<Scope, DefinitionParameters, PwaPaymentPresenter> {

	public static final SessionViewModelDefinition INSTANCE;

	@Override
	public final PwaPaymentPresenter invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		return new PwaPaymentPresenter(scope.get(Reflection.getOrCreateKotlinClass(SavedUrlStore.class), null, null), scope.get(Reflection.getOrCreateKotlinClass(Translator.class), null, null), scope.get(Reflection.getOrCreateKotlinClass(EventManager.class), null, null), scope.get(Reflection.getOrCreateKotlinClass(ResourcesModel.class), null, null), scope.get(Reflection.getOrCreateKotlinClass(DeviceInfo.class), null, null));
	}

	SessionViewModelDefinition() {
		super(2);
	}

	static {
		INSTANCE = new SessionViewModelDefinition();
	}

}
