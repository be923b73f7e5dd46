/*
 * Builds a PaymentProcessor from the ResourcesModel and PaymentGateway singles plus a fresh
 * Handler. It is registered as a Factory under PaymentService, so each lookup gets a new processor
 * and a new Handler.
 */
package app.di;

import android.os.Handler;

import car.pace.pwakit.pay.PaymentProcessor;
import config.ResourcesModel;
import payment.PaymentGateway;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

final class PaymentProcessorDefinition extends Lambda<PaymentProcessor> implements Function2<Scope, DefinitionParameters, PaymentProcessor> {

	public static final PaymentProcessorDefinition INSTANCE;

	@Override
	public final PaymentProcessor invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// Handler() binds to the calling thread's Looper and throws on a thread without one, so
		// PaymentService must be resolved on a thread that has a Looper.
		return new PaymentProcessor(scope.get(Reflection.getOrCreateKotlinClass(ResourcesModel.class), null, null), new Handler(), scope.get(Reflection.getOrCreateKotlinClass(PaymentGateway.class), null, null));
	}

	PaymentProcessorDefinition() {
		super(2);
	}

	static {
		INSTANCE = new PaymentProcessorDefinition();
	}

}
