/*
 * Parses a scheme:path?query string and hands loading to the IScheme registered for its scheme in
 * a shared static table. Each as* method and open return null when the scheme is unknown,
 * including the empty scheme of a string without a colon.
 */
package cz.dorvezo.content;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.scheme.AssetScheme;
import cz.dorvezo.content.scheme.FileScheme;
import cz.dorvezo.content.scheme.FindFirstScheme;
import cz.dorvezo.content.scheme.IScheme;
import cz.dorvezo.content.scheme.ResourceScheme;
import cz.dorvezo.content.scheme.ThemeScheme;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource locator of the form scheme:path[?query]. The scheme picks the IScheme that loads it;
 * an unknown scheme loads nothing.
 */
public class URL {
	/**
	 * Keys match the scheme exactly, case included.
	 */
	private static final Map<String, IScheme> sSchemes = new HashMap<String, IScheme>();
	static {
		sSchemes.put("file", new FileScheme());
		sSchemes.put("asset", new AssetScheme());
		sSchemes.put("resource", new ResourceScheme());
		sSchemes.put("theme", new ThemeScheme());
		sSchemes.put("findfirst", new FindFirstScheme());
	}

	public final String scheme;
	public String path;
	public String query = "";

	public URL(String url) {
		// Only the first colon splits, and only the first ? after it: "asset:img/a.png?x=1" gives
		// scheme "asset", path "img/a.png" and query "x=1". Without a colon the whole string
		// becomes the path and the scheme is empty.
		int colon = url.indexOf(':');
		scheme = colon < 0 ? "" : url.substring(0, colon);
		String rest = url.substring(colon + 1);
		int q = rest.indexOf('?');
		if (q >= 0) {
			query = rest.substring(q + 1);
			rest = rest.substring(0, q);
		}
		path = rest;
	}

	/**
	 * URL-decodes with UTF-8, reading + as a space; the constructor leaves path and query encoded.
	 */
	public static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private IScheme getScheme() {
		return sSchemes.get(scheme);
	}

	public InputStream open() {
		return getScheme() == null ? null : getScheme().open(this);
	}

	public Bitmap asBitmap() {
		return getScheme() == null ? null : getScheme().getBitmap(this);
	}

	public Integer asColor() {
		return getScheme() == null ? null : getScheme().getColor(this);
	}

	public Drawable asDrawable() {
		return getScheme() == null ? null : getScheme().getDrawable(this);
	}

	public String asString() {
		return getScheme() == null ? null : getScheme().getString(this);
	}

	public Xml asXml() {
		return getScheme() == null ? null : getScheme().getXml(this);
	}

	@Override
	public String toString() {
		return scheme + ":" + path + (query.length() > 0 ? "?" + query : "");
	}
}
