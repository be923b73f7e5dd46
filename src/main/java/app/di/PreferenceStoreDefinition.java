package app.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import config.PreferenceStore;

import u9.p_2;

import v9.l_2;
import v9.m_2;

final class PreferenceStoreDefinition extends m_2<PreferenceStore> implements p_2<ld.a_2, jd.a_2, PreferenceStore> {

	public static final PreferenceStoreDefinition INSTANCE;

	@Override
	public final PreferenceStore m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		// Default shared preferences are one file per app, so every PreferenceStore built here
		// reads and writes the same data. It is bound under the AppConfig key.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cd.a_2.a($receiver));
		l_2.b(sharedPreferences, "PreferenceManager.getDef\u2026erences(androidContext())");
		return new PreferenceStore(sharedPreferences);
	}

	PreferenceStoreDefinition() {
		super(2);
	}

	static {
		PreferenceStoreDefinition kt = new PreferenceStoreDefinition();
		INSTANCE = kt;
	}

}
