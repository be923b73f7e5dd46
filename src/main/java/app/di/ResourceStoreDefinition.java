package app.di;

import android.content.res.Resources;

import config.ResourceStore;

import u9.p_2;

import v9.l_2;
import v9.m_2;

final class ResourceStoreDefinition extends m_2<ResourceStore> implements p_2<ld.a_2, jd.a_2, ResourceStore> {

	public static final ResourceStoreDefinition INSTANCE;

	@Override
	public final ResourceStore m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		// Wraps the context's Resources. It is bound under the ResourcesModel key, which
		// PaymentProcessor and the presenter resolve.
		Resources resources = cd.a_2.a($receiver).getResources();
		l_2.b(resources, "androidContext().resources");
		return new ResourceStore(resources);
	}

	ResourceStoreDefinition() {
		super(2);
	}

	static {
		ResourceStoreDefinition kt = new ResourceStoreDefinition();
		INSTANCE = kt;
	}

}
