/*
 * Stand-in for the vendor engine's native code: Robolectric shadows for the app's `native`
 * methods, doing what the engine would by delegating to the engine stand-in (Instance in stubs/lib).
 */
package cz.dorvezo.host;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.internal.AccountTemplate;
import cz.dorvezo.internal.NetworkManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.NetworkInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Each shadow hands its call to a static part of Instance. Both alarm handlers call
 * Registration.refresh, which re-runs update and bumps the refresh count. Their period and delay
 * come from preferences, defaulting to 30 and 600 seconds. The address-book shadows pass their
 * real object, so Contacts can ignore a source left from an earlier Instance.load.
 */
public class EngineShadows {
	@Implements(className = "cz.dorvezo.internal.Alarm$KeepAlive")
	public static class KeepAlive {
		@Implementation
		protected static void handleAlarm() {
			Instance.Registration.refresh();
		}

		@Implementation
		protected static int getPeriod() {
			return Instance.Registration.getKeepAlivePeriod();
		}
	}

	@Implements(className = "cz.dorvezo.internal.Alarm$Reregistration")
	public static class Reregistration {
		@Implementation
		protected static void handleAlarm() {
			Instance.Registration.refresh();
		}

		@Implementation
		protected static int getDelay() {
			return Instance.Registration.getReregistrationDelay();
		}
	}

	@Implements(NetworkManager.class)
	public static class NetworkManagerShadow {
		@Implementation
		protected void update(Network network) {
			Instance.System.networkChanged(network);
		}
	}

	@Implements(className = "cz.dorvezo.internal.AddressBook$Source")
	public static class AddressBookSource {
		@RealObject
		private Object mReal;

		@Implementation
		protected void commit() {
			Instance.Contacts.commit(mReal);
		}

		@Implementation
		protected void collect(Object data) {
			Instance.Contacts.collect(mReal, data);
		}

		@Implementation
		protected String hash(byte[] data) {
			return Instance.Contacts.hash(data);
		}
	}

	@Implements(className = "cz.dorvezo.internal.AddressBook$Observer")
	public static class AddressBookObserver {
		@Implementation
		protected void onChange() {
			Instance.Contacts.changed();
		}
	}

	@Implements(AccountTemplate.class)
	public static class AccountTemplateShadow {
		@Implementation
		public Xml getNodeWithTag(String source, String tag) {
			return Instance.Registration.getAccountTemplate().getChildWithAttribute(source, "tag", tag);
		}
	}

	/** "name [flags] transport priority address", e.g. "wlan0 [UP,MULTICAST] WIFI_CLIENT 10 192.168.0.2". */
	@Implements(NetworkInterface.class)
	public static class NetworkInterfaceShadow {
		private static final String[] FLAGS = {"UP", "LOOPBACK", "POINT_TO_POINT", "MULTICAST"};
		private static final String[] TRANSPORTS = {"UNKNOWN", "LOOPBACK", "WIFI_CLIENT", "WIFI_AP", "CELLULAR", "CABLE", "VPN", "TUNNEL"};

		@RealObject
		private NetworkInterface mReal;

		@Implementation
		public String toString() {
			StringBuilder flags = new StringBuilder();
			for (int i = 0; i < FLAGS.length; i++)
				if ((mReal.flags & (1 << i)) != 0)
					flags.append(flags.length() > 0 ? "," : "").append(FLAGS[i]);
			String transport = mReal.transport >= 0 && mReal.transport < TRANSPORTS.length ? TRANSPORTS[mReal.transport] : String.valueOf(mReal.transport);
			return mReal.name + " [" + flags + "] " + transport + " " + mReal.priority + " " + mReal.address;
		}
	}

	/** The IPv4 and IPv6 addresses that are set, separated by a space, or "none". */
	@Implements(NetworkInterface.Address.class)
	public static class AddressShadow {
		@RealObject
		private NetworkInterface.Address mReal;

		@Implementation
		public String toString() {
			String v4 = mReal.ipv4 == null ? null : mReal.ipv4.getHostAddress();
			String v6 = mReal.ipv6 == null ? null : mReal.ipv6.getHostAddress();
			return v4 == null && v6 == null ? "none" : v4 == null ? v6 : v6 == null ? v4 : v4 + " " + v6;
		}
	}
}
