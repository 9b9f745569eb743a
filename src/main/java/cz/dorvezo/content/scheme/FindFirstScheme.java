package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * This Scheme returns result of first URL that returns a non-null value.
 * The path is a ':'-separated list of SCHEME=PREFIX entries (both URL-encoded),
 * the query is a '?'-separated list of suffixes.
 * Every prefix is combined with every suffix, in order, and the candidates are tried one by one.
 * First non-null result is returned.
 */
public class FindFirstScheme implements IScheme {
	
	/**
	 * Prefixes vary in the outer loop and suffixes in the inner one. Path
	 * "asset=theme:file=/sdcard" with query "a.png?b.png" gives "asset:theme/a.png",
	 * "asset:theme/b.png", "file:/sdcard/a.png", "file:/sdcard/b.png".
	 */
	protected String[] allCombinations(URL url) {
		ArrayList<String> arr = new ArrayList<String>();
		// An empty query splits to one empty suffix, so each prefix still yields one candidate.
		String[] suffices = url.query.split("\\?");
		String[] prefixes = url.path.split(":");
		for (String prefix_: prefixes) {
			// Limit 2 keeps any further '=' inside the value.
			String[] keyValue = prefix_.split("=", 2);
			String prefix = URL.decode(keyValue[0])+":";
			String value = "";
			// Without '=' the value stays empty and no '/' is inserted, giving "scheme:" + suffix.
			if (keyValue.length == 2) // Full key{=value} notation
				value = URL.decode(keyValue[1]);
			for (String suffix : suffices) {
				arr.add(prefix+value
						+((value.length() > 0 && suffix.length() > 0 && !value.endsWith("/") && !suffix.startsWith("/")) ? "/" : "")
						+suffix);
			}
		}
		return arr.toArray(new String[arr.size()]);
	}
	
	public InputStream open(URL url) {
		// Each candidate is resolved through its own scheme. The first non-null wins; later
		// candidates are never opened.
		for (String suburl: allCombinations(url)) {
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
