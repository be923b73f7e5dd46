package app.di;

import android.os.Handler;

import car.pace.pwakit.pay.PaymentProcessor;
import config.ResourcesModel;
import payment.PaymentGateway;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

final class PaymentProcessorDefinition extends m_2<PaymentProcessor> implements p_2<ld.a_2, jd.a_2, PaymentProcessor> {

	public static final PaymentProcessorDefinition INSTANCE;

	@Override
	public final PaymentProcessor m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		// new Handler() binds to the calling thread's Looper and throws if that thread has none,
		// so resolve this binding on a Looper thread such as main.
		return new PaymentProcessor((ResourcesModel) $receiver.a(y_2.b(ResourcesModel.class), null, null), new Handler(), (PaymentGateway) $receiver.a(y_2.b(PaymentGateway.class), null, null));
	}

	PaymentProcessorDefinition() {
		super(2);
	}

	static {
		PaymentProcessorDefinition kt = new PaymentProcessorDefinition();
		INSTANCE = kt;
	}

}
