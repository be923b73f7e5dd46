package app.di;

import car.pace.pwakit.pwa.PwaHost;
import device.SystemClock2;
import storage.StorageKey;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

final class PwaHostDefinition extends m_2<PwaHost> implements p_2<ld.a_2, jd.a_2, PwaHost> {

	public static final PwaHostDefinition INSTANCE;

	@Override
	public final PwaHost m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		// Arguments follow constructor order: StorageKey, then SystemClock2 (the EventBus
		// binding), then Translator and DeviceInfo. It is bound under RepositoryKey.
		return new PwaHost((StorageKey) $receiver.a(y_2.b(StorageKey.class), null, null), (SystemClock2) $receiver.a(y_2.b(SystemClock2.class), null, null), (Translator) $receiver.a(y_2.b(Translator.class), null, null), (DeviceInfo) $receiver.a(y_2.b(DeviceInfo.class), null, null));
	}

	PwaHostDefinition() {
		super(2);
	}

	static {
		PwaHostDefinition kt = new PwaHostDefinition();
		INSTANCE = kt;
	}

}
