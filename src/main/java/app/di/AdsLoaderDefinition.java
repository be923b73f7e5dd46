/*
 * Koin callback that builds an AdsLoader from the container's Context. AppModuleDefinitions
 * registers it as a Single under the PaymentGateway key, so one AdsLoader answers every
 * PaymentGateway lookup.
 */
package app.di;

import android.content.Context;

import payment.AdsLoader;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

final class AdsLoaderDefinition extends Lambda<AdsLoader> implements Function2<Scope, DefinitionParameters, AdsLoader> {

	public static final AdsLoaderDefinition INSTANCE;

	@Override
	public final AdsLoader invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// The Context lookup is by class with no qualifier, and it finds the context that
		// KoinHolder.start registers through androidContext.
		return new AdsLoader(scope.get(Reflection.getOrCreateKotlinClass(Context.class), null, null));
	}

	AdsLoaderDefinition() {
		super(2);
	}

	static {
		INSTANCE = new AdsLoaderDefinition();
	}

}
