/*
 * Finds content in the assets theme folder by rewriting the URL to an "asset:theme/" URL and
 * delegating to that URL's own open and as... methods. Each method tries the candidates from
 * allCombinations in order and returns the first non-null result. With the single candidate given
 * here that amounts to plain delegation, but a subclass can override allCombinations to add
 * fallback locations.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;

import java.io.InputStream;

/**
 * This scheme returns asset found at 'theme/' folder.
 *
 */
public class ThemeScheme implements IScheme {
	/**
	 * Path "icons/a.png" becomes "asset:theme/icons/a.png"; the query is dropped.
	 */
	protected String[] allCombinations(URL url) {
		return new String[] {
				"asset:theme/"+url.path
		};
	}
	
	public InputStream open(URL url) {
		for (String suburl: allCombinations(url)) {
			// Each candidate is a new URL, so the asset scheme's own null handling decides whether
			// to move on to the next one.
			InputStream out = new URL(suburl).open();
			if (out != null)
				return out;
		}
		return null;
	}

	@Override
	public Bitmap getBitmap(URL url) {
		for (String suburl: allCombinations(url)) {
			Bitmap out = new URL(suburl).asBitmap();
			if (out != null)
				return out;
		}
		return null;
	}

	@Override
	public Integer getColor(URL url) {
		for (String suburl: allCombinations(url)) {
			Integer out = new URL(suburl).asColor();
			if (out != null)
				return out;
		}
		return null;
	}

	@Override
	public Drawable getDrawable(URL url) {
		for (String suburl: allCombinations(url)) {
			Drawable out = new URL(suburl).asDrawable();
			if (out != null)
				return out;
		}
		return null;
	}

	@Override
	public String getString(URL url) {
		for (String suburl: allCombinations(url)) {
			String out = new URL(suburl).asString();
			if (out != null)
				return out;
		}
		return null;
	}

	@Override
	public Xml getXml(URL url) {
		for (String suburl: allCombinations(url)) {
			Xml out = new URL(suburl).asXml();
			if (out != null)
				return out;
		}
		return null;
	}
}
