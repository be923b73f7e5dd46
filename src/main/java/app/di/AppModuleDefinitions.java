package app.di;

import cache.CacheKey;
import config.AppConfig;
import config.ResourcesModel;
import device.DeviceRepository;
import device.SystemClock2;
import events.EventManager;
import payment.PaymentGateway;
import payment.PaymentService;
import pwa.bridge.SessionViewModelKey;
import repository.RepositoryKey;
import repository.ViewModelFactory;
import session.ProcessBridge;
import session.TimeSource;
import storage.StorageKey;

import j9.b0_2;

import java.util.List;

import u9.l_2;

import v9.m_2;
import v9.y_2;

/**
 * Lists every binding of the app. Each block pairs a definition callback with the class key that
 * other definitions resolve it by.
 */
final class AppModuleDefinitions extends m_2 implements l_2 {

	public static final AppModuleDefinitions INSTANCE;

	/**
	 * Keys and callbacks do not always share a name: PreferenceStoreDefinition is keyed by
	 * AppConfig, and EventBusDefinition by SystemClock2. The dependent definitions look things up
	 * by these keys, so change a key only together with every lookup of it.
	 */
	public final void defineModule(id.a_2 $receiver) {
		v9.l_2.f($receiver, "$receiver");
		// This is assigned inside the first block and reused by the next ten. Moving or removing
		// that block leaves it unassigned, and the file no longer compiles.
		gd.d_2 lifetime;
		{
			PreferenceStoreDefinition callback = PreferenceStoreDefinition.INSTANCE;
			gd.c_2 definitions = gd.c_2.a;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			// The inline assignment sets Single for this block and for every later single block.
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(AppConfig.class), null, callback, lifetime = gd.d_2.Single, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			ResourceStoreDefinition callback = ResourceStoreDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(ResourcesModel.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			StorageProviderDefinition callback = StorageProviderDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(StorageKey.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			PwaHostDefinition callback = PwaHostDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(RepositoryKey.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			SessionControllerDefinition callback = SessionControllerDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(ProcessBridge.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			DeviceSessionDefinition callback = DeviceSessionDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(DeviceRepository.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			MemoryStorageDefinition callback = MemoryStorageDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(EventManager.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			AdsLoaderDefinition callback = AdsLoaderDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(PaymentGateway.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			DefaultLoggerDefinition callback = DefaultLoggerDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			// Translator and DeviceInfo live in this package, so they need no import. PwaHost, the
			// presenter and SessionController all resolve them.
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(Translator.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			DeviceInfoDefinition callback = DeviceInfoDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(DeviceInfo.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			TimeSourceDefinition callback = TimeSourceDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(TimeSource.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		{
			EventBusDefinition callback = EventBusDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = $receiver.b(false, false);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(SystemClock2.class), null, callback, lifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
		}
		// This is set inside the RepositoryDefinition block and reused by the three blocks after
		// it, so that block must stay first among them.
		gd.d_2 factoryLifetime;
		{
			RepositoryDefinition callback = RepositoryDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			// Unlike the single blocks, these four build the qualifier through id.a_2.c and pass
			// the factory to dd.a_2.a after registering it. Keep both calls when adding a block
			// here.
			gd.e_2 qualifier = id.a_2.c($receiver, false, false, 2, null);
			List list = k9.m_2.f();
			gd.a_2 singleInstanceFactory = new gd.a_2<>(scopeQualifier, y_2.b(ViewModelFactory.class), null, callback, factoryLifetime = gd.d_2.Factory, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, singleInstanceFactory, false, 2, null);
			dd.a_2.a(singleInstanceFactory);
		}
		{
			SessionViewModelDefinition callback = SessionViewModelDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = id.a_2.c($receiver, false, false, 2, null);
			List list = k9.m_2.f();
			gd.a_2 factory = new gd.a_2<>(scopeQualifier, y_2.b(SessionViewModelKey.class), null, callback, factoryLifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, factory, false, 2, null);
			dd.a_2.a(factory);
		}
		{
			PaymentProcessorDefinition callback = PaymentProcessorDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = id.a_2.c($receiver, false, false, 2, null);
			List list = k9.m_2.f();
			gd.a_2 factory = new gd.a_2<>(scopeQualifier, y_2.b(PaymentService.class), null, callback, factoryLifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, factory, false, 2, null);
			dd.a_2.a(factory);
		}
		{
			CacheDefinition callback = CacheDefinition.INSTANCE;
			ld.b_2 scopeQualifier = $receiver.a();
			gd.e_2 qualifier = id.a_2.c($receiver, false, false, 2, null);
			List list = k9.m_2.f();
			gd.a_2 factory = new gd.a_2<>(scopeQualifier, y_2.b(CacheKey.class), null, callback, factoryLifetime, list, qualifier, null, null, 384, null);
			ld.b_2.f(scopeQualifier, factory, false, 2, null);
			dd.a_2.a(factory);
		}
	}

	AppModuleDefinitions() {
		super(1);
	}

	/**
	 * The argument must be an id.a_2, or the cast throws ClassCastException. The result is always
	 * b0_2.a.
	 */
	@Override
	public Object n(Object module) {
		defineModule((id.a_2) module);
		return b0_2.a;
	}

	static {
		AppModuleDefinitions kt = new AppModuleDefinitions();
		INSTANCE = kt;
	}

}
