package cz.dorvezo.util;

import cz.dorvezo.content.URL;

/**
 * Texts that may name a string resource.
 */
public class Translator {
	/** "resource:key" gives the string resource key; any other text is returned as it is. */
	public static String translate(String text) {
		String translated = text != null && text.startsWith("resource:") ? new URL(text).asString() : null;
		return translated != null ? translated : text;
	}
}
