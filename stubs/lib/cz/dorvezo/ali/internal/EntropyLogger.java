/*
 * Stand-in for the vendor SDK's EntropyLogger: feeds event data into the engine's random pool,
 * here a SecureRandom that every logged event reseeds.
 */
package cz.dorvezo.ali.internal;

import java.security.SecureRandom;

public class EntropyLogger {
	private static final SecureRandom sPool = new SecureRandom();
	private static long sEvents;

	public void log(int sourceType, String data) {
		synchronized (sPool) {
			sPool.setSeed((sourceType + ":" + data).getBytes());
			sEvents++;
		}
	}

	public static long getEventCount() {
		synchronized (sPool) {
			return sEvents;
		}
	}
}
