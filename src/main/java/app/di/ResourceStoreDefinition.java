/*
 * Builds a ResourceStore over the Resources of the Android context registered with the container.
 * It is bound as a Single under ResourcesModel and read by PaymentProcessorDefinition and
 * SessionViewModelDefinition.
 */
package app.di;

import android.content.res.Resources;

import config.ResourceStore;

import kotlin.jvm.functions.Function2;

import org.koin.android.ext.koin.ModuleExtKt;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ResourceStoreDefinition extends Lambda<ResourceStore> implements Function2<Scope, DefinitionParameters, ResourceStore> {

	public static final ResourceStoreDefinition INSTANCE;

	@Override
	public final ResourceStore invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// androidContext(scope) returns the context that KoinHolder.start set from
		// getApplicationContext(), so these are the application's Resources.
		Resources resources = ModuleExtKt.androidContext(scope).getResources();
		Intrinsics.checkNotNullExpressionValue(resources, "androidContext().resources");
		return new ResourceStore(resources);
	}

	ResourceStoreDefinition() {
		super(2);
	}

	static {
		INSTANCE = new ResourceStoreDefinition();
	}

}
