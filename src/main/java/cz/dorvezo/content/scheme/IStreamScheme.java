/*
 * Base for schemes that only supply open(URL): each typed getter opens a fresh stream and hands it
 * to the matching ConversionUtil converter, which closes it, so every call reopens the resource.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;

/**
 * Abstract scheme that converts input stream to every data type.
 *
 */
public abstract class IStreamScheme implements IScheme {
	
	@Override
	public Bitmap getBitmap(URL url) {
		return ConversionUtil.toBitmap(open(url));
	}
	@Override
	public Integer getColor(URL url) {
		return ConversionUtil.toColor(open(url));
	}
	@Override
	public Drawable getDrawable(URL url) {
		return ConversionUtil.toDrawable(open(url));
	}
	@Override
	public String getString(URL url) {
		return ConversionUtil.toString(open(url));
	}
	@Override
	public Xml getXml(URL url) {
		return ConversionUtil.toXml(open(url));
	}
}
