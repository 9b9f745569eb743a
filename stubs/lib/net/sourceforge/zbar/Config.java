/*
 * Stand-in for the ZBar Android bindings (net.sourceforge.zbar.Config): the scanner configuration
 * keys the app sets, with ZBar's values.
 */
package net.sourceforge.zbar;

public class Config {
	/** Scan every n-th column; 0 turns scanning across the image off. */
	public static final int X_DENSITY = 0x100;
	/** Scan every n-th row; 0 turns scanning down the image off. */
	public static final int Y_DENSITY = 0x101;
}
