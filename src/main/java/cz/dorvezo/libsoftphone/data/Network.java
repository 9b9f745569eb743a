package cz.dorvezo.libsoftphone.data;

/**
 * Kind of connectivity currently available; None means there is no network at all.
 */
public enum Network {
	/** No network present. */
	None,
	/** WiFi network with internet access present. */
	WiFi,
	/** Cellular network with internet access present. */
	Cellular
}
