package app.di;

import android.content.Context;

import payment.AdsLoader;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

/**
 * Builds an AdsLoader from the Context binding. It is registered under PaymentGateway, which
 * PaymentProcessorDefinition passes on as its third argument.
 */
final class AdsLoaderDefinition extends m_2<AdsLoader> implements p_2<ld.a_2, jd.a_2, AdsLoader> {

	public static final AdsLoaderDefinition INSTANCE;

	@Override
	public final AdsLoader m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new AdsLoader((Context) $receiver.a(y_2.b(Context.class), null, null));
	}

	AdsLoaderDefinition() {
		super(2);
	}

	static {
		AdsLoaderDefinition kt = new AdsLoaderDefinition();
		INSTANCE = kt;
	}

}
