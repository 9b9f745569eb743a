package cz.dorvezo.libsoftphone.data;

import java.net.Inet4Address;
import java.net.Inet6Address;

/**
 * Details about a specific network interface as seen by the networking API
 * of the platform.
 */
public final class NetworkInterface {
	/**
	 * The name of the interface as provided by the platform. Notably, the
	 * interface name is a part of the state that cannot be observed
	 * independently. Thus, it can be used in implementing custom network
	 * monitoring.
	 */
	public String name;

	/**
	 * The flags of the network interface. It is composed of the flag constants
	 * from {@link Flags}.
	 */
	public int flags;

	/**
	 * The type of the underlying transport. Matches one of the constants from
	 * {@link Transport}. In case of VPN, it will always match either
	 * {@link Transport#TUNNEL} if supported by the platform and
	 * {@link Transport#VPN} as a fallback only.
	 */
	public int transport;

	/**
	 * The address of the networking interface. Can be null in case the
	 * interface was not configured yet (e.g. when using DHCP).
	 */
	public Address address;

	/**
	 * A relative priority of the interface, compared to the other interfaces.
	 * This value heavily depends on the underlying platform and may change at
	 * any time. Interfaces with lower priority are considered to be used as a
	 * fallback only and should be avoided unless necessary.
	 */
	public int priority;

	/**
	 * Transport type constants. The list is subject to change and not
	 * restricted to the constants declared in this class.
	 */
	public static final class Transport {
		/** Generic interface of an unknown family. */
		public static final int UNKNOWN = 0;
		/** A loopback interface. */
		public static final int LOOPBACK = 1;
		/** A WiFi network in a client role. */
		public static final int WIFI_CLIENT = 2;
		/** A WiFi network in an access point role. */
		public static final int WIFI_AP = 3;
		/** A cellular network interface. */
		public static final int CELLULAR = 4;
		/** An Ethernet network or cable modem. */
		public static final int CABLE = 5;
		/** A VPN using a tunneling protocol. */
		public static final int VPN = 6;
		/** A generic tunneling protocol. */
		public static final int TUNNEL = 7;
	}

	/**
	 * Bit values combined with bitwise OR into flags, e.g. UP | MULTICAST = 0x9. Test a flag with
	 * (flags & UP) != 0.
	 */
	public static final class Flags {
		/** The interface is up. */
		public static final int UP = 0x1;
		/** The interface is a loopback and does not connect to the internet. */
		public static final int LOOPBACK = 0x2;
		/**
		 * The interface is using a point-to-point connection (requires two
		 * endpoints).
		 */
		public static final int POINT_TO_POINT = 0x4;
		/** The interface supports multicast. */
		public static final int MULTICAST = 0x8;
	}

	/**
	 * A representation of the networks address of the interface. Maybe
	 * a combination of both IPv4 and IPv6 addresses. Both may also be set to
	 * null.
	 */
	public static final class Address {
		/**
		 * Each address is set or null independently of the other.
		 */
		public Inet4Address ipv4;
		public Inet6Address ipv6;

		/**
		 * Implemented in native code, so the text format is defined outside Java.
		 */
		@Override
		public native String toString();
	}

	/**
	 * Implemented in native code, so the text format is defined outside Java.
	 */
	@Override
	public native String toString();
}
