/*
 * Converts an input stream into a bitmap, colour, drawable, string or parsed XML for the scheme
 * classes. toString reads the text and is the base for toColor and toXml, while toDrawable builds
 * on toBitmap. Every converter closes the stream it is given, and a null stream yields null rather
 * than an exception.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConversionUtil {
	static public Bitmap toBitmap(InputStream in) {
		// decodeStream returns null when the bytes are not a decodable image. The stream is closed
		// here.
		Bitmap bitmap = (in == null) ? null : BitmapFactory.decodeStream(in);
		close(in);
		return bitmap;
	}

	static public Integer toColor(InputStream in) {
		Integer result = null;
		String value = toString(in);
		if (!TextUtils.isEmpty(value)) {
			try {
				// Color.parseColor takes forms such as "#RRGGBB" or a colour name, e.g. "#ff0000"
				// gives 0xFFFF0000; any other text leaves the result null.
				result = Color.parseColor(value);
			} catch (IllegalArgumentException e) {
				//Parsing failed.
			}
		}
		return result;
	}

	static public Drawable toDrawable(InputStream in) {
		return toDrawable(toBitmap(in));
	}

	static public Drawable toDrawable(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		Drawable drawable = null;
		// Create drawable for given image.
		byte[] chunk = bitmap.getNinePatchChunk();
		// Only bitmaps decoded from compiled nine-patch images carry a chunk, so those keep their
		// stretch data and all other images become a plain BitmapDrawable.
		if (chunk != null) {
			drawable = new NinePatchDrawable(AndroidUtil.getResources(), bitmap, chunk, new Rect(), null);
		} else {
			drawable = new BitmapDrawable(AndroidUtil.getResources(), bitmap);
		}
		return drawable;
	}

	/**
	 * Lines are rejoined with '\n', so the final line terminator is dropped and "\r\n" becomes
	 * "\n", e.g. "a\r\nb\n" gives "a\nb".
	 */
	static public String toString(InputStream in) {
		String result = null;
		if (in != null) {

			StringBuffer str = new StringBuffer();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line = reader.readLine();
				// An empty stream returns null here, not "", and the finally block still closes
				// the stream.
				if (line == null)
					return result;

				str.append(line);
				while ((line = reader.readLine()) != null) {
					str.append('\n');
					str.append(line);
				}
				reader.close();
			} catch (IOException e) {
				// keep whatever was read so far
			} finally {
				close(in);
			}
			// After an IOException the text read up to that point is still returned.
			result = str.toString();
		}
		return result;
	}

	/**
	 * Accepts null and ignores close failures, so callers can call it unconditionally once they
	 * are done.
	 */
	static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			// nothing more to release
		}
	}

	static public Xml toXml(InputStream in) {
		return toXml(toString(in));
	}

	static public Xml toXml(String str) {
		// A null string, e.g. from an empty or missing stream, gives null without reaching the
		// parser.
		return (str == null) ? null : Xml.parse(str);
	}
}
