package app.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import config.PreferenceStore;

import kotlin.jvm.functions.Function2;

import org.koin.android.ext.koin.ModuleExtKt;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PreferenceStoreDefinition extends Lambda<PreferenceStore> implements Function2<Scope, DefinitionParameters, PreferenceStore> {

	public static final PreferenceStoreDefinition INSTANCE;

	@Override
	public final PreferenceStore invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// Default shared preferences are one file per app, so every PreferenceStore built here
		// reads and writes the same data. It is bound under the SavedUrlStore key.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ModuleExtKt.androidContext(scope));
		Intrinsics.checkNotNullExpressionValue(sharedPreferences, "PreferenceManager.getDef\u2026erences(androidContext())");
		return new PreferenceStore(sharedPreferences);
	}

	PreferenceStoreDefinition() {
		super(2);
	}

	static {
		INSTANCE = new PreferenceStoreDefinition();
	}

}
