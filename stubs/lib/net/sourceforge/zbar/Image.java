/*
 * Stand-in for the ZBar Android bindings (net.sourceforge.zbar.Image): a frame with its size, its
 * fourcc format and its pixel bytes.
 */
package net.sourceforge.zbar;

public class Image {
	private final int mWidth;
	private final int mHeight;
	private final String mFormat;
	private byte[] mData;

	public Image(int width, int height, String format) {
		mWidth = width;
		mHeight = height;
		mFormat = format;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	int getWidth() {
		return mWidth;
	}

	int getHeight() {
		return mHeight;
	}

	String getFormat() {
		return mFormat;
	}

	byte[] getData() {
		return mData;
	}
}
