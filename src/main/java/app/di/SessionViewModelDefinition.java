package app.di;

import config.AppConfig;
import config.ResourcesModel;
import events.EventManager;
import pwa.bridge.PwaPaymentPresenter;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

/**
 * Builds the presenter from five bindings: AppConfig, Translator, EventManager, ResourcesModel and
 * DeviceInfo. Each is looked up by class key, so all five must stay registered. It is bound under
 * SessionViewModelKey.
 */
final class SessionViewModelDefinition extends m_2<PwaPaymentPresenter> implements p_2<ld.a_2, jd.a_2, PwaPaymentPresenter> {

	public static final SessionViewModelDefinition INSTANCE;

	@Override
	public final PwaPaymentPresenter m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new PwaPaymentPresenter((AppConfig) $receiver.a(y_2.b(AppConfig.class), null, null), (Translator) $receiver.a(y_2.b(Translator.class), null, null), (EventManager) $receiver.a(y_2.b(EventManager.class), null, null), (ResourcesModel) $receiver.a(y_2.b(ResourcesModel.class), null, null), (DeviceInfo) $receiver.a(y_2.b(DeviceInfo.class), null, null));
	}

	SessionViewModelDefinition() {
		super(2);
	}

	static {
		SessionViewModelDefinition kt = new SessionViewModelDefinition();
		INSTANCE = kt;
	}

}
