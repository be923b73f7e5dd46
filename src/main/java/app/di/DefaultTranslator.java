package app.di;

import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translator without a catalogue: texts fall back as given, URLs get their query parameters set.
 */
public final class DefaultTranslator implements Translator {

	/**
	 * Sets each argument as a query parameter of the URL text, replacing a parameter of that name.
	 */
	@Override
	public String interpolate(String text, Map<String, String> args) {
		Uri uri = Uri.parse(text);
		Uri.Builder builder = uri.buildUpon().clearQuery();
		for (String name : uri.getQueryParameterNames()) {
			if (!args.containsKey(name)) {
				for (String value : uri.getQueryParameters(name)) {
					builder.appendQueryParameter(name, value);
				}
			}
		}
		for (Map.Entry<String, String> arg : args.entrySet()) {
			builder.appendQueryParameter(arg.getKey(), arg.getValue());
		}
		return builder.build().toString();
	}

	@Override
	public String translate(String key, String fallback) {
		return fallback;
	}

	/**
	 * Fills each occurrence of the placeholder text with the next argument.
	 */
	@Override
	public String translateWithArgs(String key, String fallback, String text, List<String> args) {
		String result = translate(key, fallback);
		for (String arg : args) {
			result = result.replaceFirst(Pattern.quote(text), Matcher.quoteReplacement(arg));
		}
		return result;
	}
}
