package app.di;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Creates a DefaultLogger with no dependencies. It is registered under the Translator key that
 * several definitions resolve.
 */
final class DefaultLoggerDefinition extends Lambda<DefaultLogger> implements Function2<Scope, DefinitionParameters, DefaultLogger> {

	public static final DefaultLoggerDefinition INSTANCE;

	@Override
	public final DefaultLogger invoke(Scope $receiver, DefinitionParameters it) {
		Intrinsics.checkNotNullParameter($receiver, "$receiver");
		Intrinsics.checkNotNullParameter(it, "it");
		return new DefaultLogger();
	}

	DefaultLoggerDefinition() {
		super(2);
	}

	static {
		INSTANCE = new DefaultLoggerDefinition();
	}

}
