package cz.dorvezo.softphone.theme;

import cz.dorvezo.content.URL;

/**
 * The theme's images, as theme: URLs (assets under theme/).
 */
public class Assets {
	public static class Images {
		public static final URL badge = new URL("theme:images/badge.png");
		public static final URL locked = new URL("theme:images/locked.png");
		public static final URL dragdropIcon = new URL("theme:images/dragdrop.png");
		public static final URL generalEdit = new URL("theme:images/edit.png");

		public static class Flags {
			/** The flag of the country with that ISO alpha-3 code, or the unknown flag. */
			public static URL get(String alpha3) {
				return new URL("findfirst:asset=theme/flags?" + alpha3 + ".png?unknown.png");
			}
		}
	}
}
