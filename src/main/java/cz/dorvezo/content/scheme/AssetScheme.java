package cz.dorvezo.content.scheme;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens url.path from the application's assets. A missing asset gives null.
 */
public class AssetScheme extends IStreamScheme {
	@Override
	public InputStream open(URL url) {
		try {
			return AndroidUtil.getContext().getAssets().open(url.path);
		} catch (IOException e) {
			return null;
		}
	}
}
