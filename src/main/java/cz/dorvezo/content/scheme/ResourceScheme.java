/*
 * Resolves URLs to the application's Android resources. The path is either a numeric id or a
 * "type:name" reference that is looked up by reflection in the generated R inner classes, and the
 * resulting id is passed to Resources. Colour, drawable and string use the typed Resources
 * getters, while bitmap and XML read the raw stream. Failed lookups give null.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.lang.reflect.Field;

public class ResourceScheme implements IScheme {
	private static final Log.Tag TAG = new Log.Tag(ResourceScheme.class);

	/**
	 * Integer.decode accepts decimal, "0x" hex or leading-zero octal ids; otherwise
	 * "drawable:icon" reads field icon of R$drawable, and earlier colons become '$' for nested
	 * classes, e.g. "a:b:c" reads field c of R$a$b. Returns -1 when both attempts fail.
	 */
	private int _getID(URL url) {
		int id = -1;
		try {
			id = Integer.decode(url.path);
		} catch (NumberFormatException e) {
		  try {
		    int p = url.path.lastIndexOf(':');
		    if (p == -1) {
		      // no resource type given, default to string
		      url.path = "string:"+url.path;
		      p = url.path.lastIndexOf(':');
		    }

		    Class<?> clazz = Class.forName("cz.dorvezo.softphone.R$"+url.path.substring(0, p).replace(":", "$"));
		    Field field = clazz.getField(url.path.substring(p+1));
		    id = (Integer) field.get(null);
      } catch (Throwable e2) {
        Log.warning(TAG, "Failed to find resource <%s>: %s", url, e2.getMessage());
      }
		}
		return id;
	}

	@Override
	public InputStream open(URL url) {
		InputStream stream = null;
		try {
			// An id of -1 or a missing resource makes Resources throw, which is caught below and
			// leaves the stream null.
			stream = AndroidUtil.getContext().getResources().openRawResource(_getID(url));
		} catch (Exception e) {
			/* resource does not exist */
		}
		return stream;
	}

	@Override
	public Bitmap getBitmap(URL url) {
		return ConversionUtil.toBitmap(open(url));
	}

	@Override
	public Integer getColor(URL url) {
		Integer color = null;
		try {
			// The result is the resolved ARGB colour value.
			color = AndroidUtil.getContext().getResources().getColor(_getID(url));
		} catch (Exception e) {
			/* resource does not exist */
		}
		return color;
	}

	@Override
	public Drawable getDrawable(URL url) {
		Drawable drawable = null;
		try {
			drawable = AndroidUtil.getContext().getResources().getDrawable(_getID(url));
		} catch (Exception e) {
			/* resource does not exist */
		}
		return drawable;
	}

	@Override
	public String getString(URL url) {
		String string = null;
		try {
			string = AndroidUtil.getContext().getResources().getString(_getID(url));
		} catch (Exception e) {
			/* resource does not exist */
		}
		return string;
	}

	@Override
	public Xml getXml(URL url) {
		return ConversionUtil.toXml(open(url));
	}
}
