/*
 * Reads content from the file system by joining a directory prefix with the URL path and passing
 * the opened stream to ConversionUtil. A missing file gives a null stream, which each getter turns
 * into null.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileScheme implements IScheme {

	protected String _prefix = "";
	
	public FileScheme() {
		
	}
	
	/**
	 * Appends the separator when it is missing, so prefix "data" with path "a.png" opens
	 * "data/a.png"; the no-argument constructor leaves the prefix empty and uses the path as
	 * given.
	 */
	public FileScheme(String prefix) {
		_prefix = prefix;
		if (!_prefix.endsWith("/"))
			_prefix += "/";  
	}
	
	public InputStream open(URL url) {
		InputStream stream = null;
		try {
			// The query part of the URL is not used; only the path locates the file.
			stream = new FileInputStream(_prefix+url.path);
		} catch (FileNotFoundException e) {
			// It is normal that a file with given name does not exists. 
			// return null.
		}
		return stream;
	}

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
		return ConversionUtil.toDrawable(getBitmap(url));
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
