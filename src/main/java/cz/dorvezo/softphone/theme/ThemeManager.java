package cz.dorvezo.softphone.theme;

import android.graphics.drawable.Drawable;

import cz.dorvezo.content.URL;

/**
 * The theme's shared images.
 */
public class ThemeManager {
	/** The photo shown for a contact that has none. */
	public static Drawable getSilhouettePhoto() {
		return new URL("theme:images/silhouette.png").asDrawable();
	}
}
