/*
 * Stand-in for the ZBar Android bindings (net.sourceforge.zbar.ImageScanner) and the native zbar
 * library behind them: decodes a greyscale (Y800) frame with ZXing instead.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
	private int mXDensity = 1;
	private int mYDensity = 1;
	private SymbolSet mResults = new SymbolSet(new ArrayList<Symbol>());

	/**
	 * Symbology 0 stands for all symbologies, the only kind ZXing's reader has here. Only the
	 * densities are kept: ZXing reads the whole frame, so any positive density scans it, and
	 * both at 0 (nothing to scan) find nothing.
	 */
	public void setConfig(int symbology, int config, int value) {
		if (config == Config.X_DENSITY)
			mXDensity = value;
		else if (config == Config.Y_DENSITY)
			mYDensity = value;
	}

	/**
	 * Returns the number of codes found, 0 for none, or -1 when the image isn't a Y800 frame of
	 * its stated size (ZBar's error result). Only the luminance plane at the start of the data is
	 * read, so an NV21 camera frame can be passed as it is.
	 */
	public int scanImage(Image image) {
		List<Symbol> symbols = new ArrayList<Symbol>();
		mResults = new SymbolSet(symbols);
		byte[] data = image.getData();
		int width = image.getWidth();
		int height = image.getHeight();
		if (!"Y800".equals(image.getFormat()) || data == null || width <= 0 || height <= 0 || data.length < width * height)
			return -1;
		if (mXDensity <= 0 && mYDensity <= 0)
			return 0;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source))))
				symbols.add(new Symbol(result.getText()));
		} catch (NotFoundException e) {
		}
		return symbols.size();
	}

	public SymbolSet getResults() {
		return mResults;
	}
}
