/*
 * Contract for a URL scheme handler: each method resolves a URL either to a raw stream or to one
 * typed value, and the implementations here return null when nothing is found.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;

import java.io.InputStream;

public interface IScheme {
	public InputStream open(URL url);
	
	public Bitmap getBitmap(URL url);

	public Integer getColor(URL url);

	public Drawable getDrawable(URL url);

	public String getString(URL url);

	public Xml getXml(URL url);
}
