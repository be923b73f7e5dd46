package app.di;

import java.util.List;
import java.util.Map;

/**
 * Bound to DefaultTranslator. PwaHost and the presenter resolve it by this key.
 */
public interface Translator {

	String interpolate(String text, Map<String, String> args);

	String translate(String key, String fallback);

	String translateWithArgs(String key, String fallback, String text, List<String> args);

}
