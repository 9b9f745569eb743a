package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;

/**
 * Receives the engine's reports and hands them to the app's listeners.
 */
public class Softphone implements Instance.Observer {
	public interface NetworkStateListener {
		void onNetworkStateChanged(Network network);
	}

	private static NetworkStateListener sNetworkStateListener;

	/** Only one listener is kept; a new one replaces the previous. */
	public static void setNetworkStateListener(NetworkStateListener listener) {
		sNetworkStateListener = listener;
	}

	@Override
	public void onNetworkChanged(Network network) {
		if (sNetworkStateListener != null)
			sNetworkStateListener.onNetworkStateChanged(network);
	}
}
