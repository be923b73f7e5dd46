package app.di;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Creates a DefaultTranslator with no dependencies. It is registered under the Translator key that
 * several definitions resolve.
 */
final class DefaultTranslatorDefinition extends Lambda<DefaultTranslator> implements Function2<Scope, DefinitionParameters, DefaultTranslator> {

	public static final DefaultTranslatorDefinition INSTANCE;

	@Override
	public final DefaultTranslator invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		return new DefaultTranslator();
	}

	DefaultTranslatorDefinition() {
		super(2);
	}

	static {
		INSTANCE = new DefaultTranslatorDefinition();
	}

}
