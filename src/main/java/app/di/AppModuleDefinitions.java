/*
 * Registers the app's dependency graph into a Koin module. Twelve bindings get the Single
 * lifetime: each is built once per container and then shared. Four get the Factory lifetime: each
 * is rebuilt on every lookup and flagged as a view model. Each block pairs a stateless callback
 * instance with a class key in the module's root scope, and that key, not the built type, is what
 * callers pass to scope.get. Callbacks resolve their own dependencies only when invoked, so the
 * order of the blocks does not decide construction order.
 */
package app.di;

import cache.CacheKey;
import config.SavedUrlStore;
import config.ResourcesModel;
import device.DeviceRepository;
import device.EventBusKey;
import events.EventManager;
import payment.PaymentGateway;
import payment.PaymentService;
import car.pace.pwakit.pwa.webview.PWAWebViewModel;
import repository.PwaHostKey;
import repository.RepositoryViewModel;
import session.SessionControllerKey;
import session.TimeSource;
import storage.StorageKey;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.androidx.viewmodel.dsl.ModuleExtKt;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Callbacks;
import org.koin.core.definition.Kind;
import org.koin.core.definition.Options;
import org.koin.core.definition.Properties;
import org.koin.core.module.Module;
import org.koin.core.scope.ScopeDefinition;

/**
 * Arity-1 function over the Module being built. KoinHolder.start passes INSTANCE to
 * ModuleKt.module, which runs it against the new module.
 */
final class AppModuleDefinitions extends Lambda implements Function1 {

	/**
	 * Holds no state, so this one instance serves every module() call, and each call saves a fresh
	 * set of definitions into its own module.
	 */
	public static final AppModuleDefinitions INSTANCE;

	/**
	 * Keys and callbacks do not always share a name: PreferenceStoreDefinition is keyed by
	 * SavedUrlStore, and MemoryStorageDefinition by EventManager. The dependent definitions look things up
	 * by these keys, so change a key only together with every lookup of it.
	 */
	public final void defineModule(Module module) {
		// A null module is rejected before any definition is saved.
		Intrinsics.checkNotNullParameter(module, "$receiver");
		// Left unassigned here and set inside the first block's constructor call. The later single
		// blocks read it, so Java's definite-assignment rule stops compilation if that first block
		// is moved or its assignment is dropped.
		Kind lifetime;
		{
			PreferenceStoreDefinition callback = PreferenceStoreDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			// Neither override nor creation at start is requested. With the module's own flags
			// also false, as KoinHolder passes them, the instance is built lazily on its first
			// lookup.
			Options options = module.makeOptions(false, false);
			// There are no secondary types, so the definition answers only to its main class key.
			List secondaryTypes = CollectionsKt.emptyList();
			// The qualifier is null, so lookups must use exactly the SavedUrlStore class with no
			// name. Here, only SessionViewModelDefinition reads it.
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(SavedUrlStore.class), null, callback, lifetime = Kind.Single, secondaryTypes, options, new Properties(), new Callbacks<>());
			// With false, a second definition for the same key, qualifier and scope makes Koin
			// throw DefinitionOverrideException instead of replacing this one, because the options
			// above do not allow override either.
			rootScope.save(singleInstanceFactory, false);
		}
		{
			ResourceStoreDefinition callback = ResourceStoreDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// lifetime already holds Kind.Single from the first block. ResourcesModel is read by
			// the PaymentService and PWAWebViewModel factories.
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(ResourcesModel.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			StorageProviderDefinition callback = StorageProviderDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(StorageKey.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			PwaHostDefinition callback = PwaHostDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// PwaHost pulls StorageKey, EventBusKey, Translator and DeviceInfo, and all four are
			// Singles registered in this method.
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(PwaHostKey.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			SessionControllerDefinition callback = SessionControllerDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(SessionControllerKey.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			DeviceSessionDefinition callback = DeviceSessionDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// The key is DeviceRepository even though the callback builds a DeviceSession, so
			// lookups must ask for DeviceRepository.
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(DeviceRepository.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			MemoryStorageDefinition callback = MemoryStorageDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// Because this is a Single, every Repository, Cache and presenter that the factory
			// blocks build receives the same MemoryStorage instance.
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(EventManager.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			AdsLoaderDefinition callback = AdsLoaderDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// The callback builds an AdsLoader, but lookups use PaymentGateway. The PaymentService
			// factory is its reader here.
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(PaymentGateway.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			DefaultTranslatorDefinition callback = DefaultTranslatorDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(Translator.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			DeviceInfoDefinition callback = DeviceInfoDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// DeviceInfo is read by five of the callbacks registered here: DeviceSession, PwaHost,
			// SessionController, TimeSource and the presenter. Removing it makes all five fail at
			// lookup time, not at registration.
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(DeviceInfo.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			TimeSourceDefinition callback = TimeSourceDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// TimeSource depends on DeviceInfo and is read by SessionControllerDefinition.
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(TimeSource.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		{
			EventBusDefinition callback = EventBusDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			BeanDefinition singleInstanceFactory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(EventBusKey.class), null, callback, lifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(singleInstanceFactory, false);
		}
		// Same pattern as lifetime: it is assigned in the next block's constructor call and reused
		// by the three blocks after it.
		Kind factoryLifetime;
		{
			RepositoryDefinition callback = RepositoryDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			// Unlike the single blocks, these four build the qualifier through Module.makeOptions and pass
			// the factory to setIsViewModel after registering it. Keep both calls when adding a block
			// here.
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// Factory lifetime: each RepositoryViewModel lookup runs the callback anew, while the
			// EventManager inside stays the shared Single.
			BeanDefinition factory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(RepositoryViewModel.class), null, callback, factoryLifetime = Kind.Factory, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(factory, false);
			// Sets the view-model attribute in this definition's Properties. The definition is the
			// same object already saved, so the flag reaches the registered entry.
			ModuleExtKt.setIsViewModel(factory);
		}
		{
			SessionViewModelDefinition callback = SessionViewModelDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// All five of the presenter's dependencies are Singles above, so each new presenter
			// shares them.
			BeanDefinition factory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(PWAWebViewModel.class), null, callback, factoryLifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(factory, false);
			ModuleExtKt.setIsViewModel(factory);
		}
		{
			PaymentProcessorDefinition callback = PaymentProcessorDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// Each PaymentService lookup makes a new PaymentProcessor, with a new Handler on the
			// calling thread.
			BeanDefinition factory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(PaymentService.class), null, callback, factoryLifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(factory, false);
			ModuleExtKt.setIsViewModel(factory);
		}
		{
			CacheDefinition callback = CacheDefinition.INSTANCE;
			ScopeDefinition rootScope = module.getRootScope();
			Options options = module.makeOptions(false, false);
			List secondaryTypes = CollectionsKt.emptyList();
			// Each CacheKey lookup yields a new Cache over the shared EventManager.
			BeanDefinition factory = new BeanDefinition<>(rootScope, Reflection.getOrCreateKotlinClass(CacheKey.class), null, callback, factoryLifetime, secondaryTypes, options, new Properties(), new Callbacks<>());
			rootScope.save(factory, false);
			ModuleExtKt.setIsViewModel(factory);
		}
	}

	/**
	 * Arity 1 matches Function1.
	 */
	AppModuleDefinitions() {
		super(1);
	}

	/**
	 * The argument must be a Module, or the cast throws ClassCastException. The result is always
	 * Unit.INSTANCE.
	 */
	@Override
	public Object invoke(Object module) {
		defineModule((Module) module);
		return Unit.INSTANCE;
	}

	static {
		INSTANCE = new AppModuleDefinitions();
	}

}
