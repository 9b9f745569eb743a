/*
 * Robolectric tests that drive the softphone engine through real Android broadcasts, alarms and
 * the main looper, then assert on the engine's public state. setNetwork swaps the shadow
 * ConnectivityManager's active network and sends a connectivity broadcast, then idles the main
 * looper so the engine's receiver has run before the caller asserts. saveAccount stores a minimal
 * SIP account. resetAlarm runs before each test because Alarm's static fields survive from one
 * test's application to the next. connectionLocked reads a private NetworkManager flag by
 * reflection. The remaining tests check ActivityList foreground timing, Callee formats,
 * AccountTemplate lookup and NetworkInterface.toString.
 */
package cz.dorvezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.internal.AccountTemplate;
import cz.dorvezo.internal.Alarm;
import cz.dorvezo.internal.NetworkManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.NetworkInterface;
import cz.dorvezo.libsoftphone.support.ActivityList;
import cz.dorvezo.libsoftphone.support.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Inet4Address;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/**
	 * Each test gets a fresh application from Robolectric, so every context-bound service below
	 * belongs to the current test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Alarm keeps its AlarmManager in static fields, which outlive a test's application. */
	@Before
	public void resetAlarm() throws Exception {
		// The nested classes are named by binary name with '$'; Class.forName throws if any of the
		// three is missing, so the test errors instead of silently skipping the reset.
		for (String name : new String[] {"cz.dorvezo.internal.Alarm", "cz.dorvezo.internal.Alarm$KeepAlive", "cz.dorvezo.internal.Alarm$Reregistration"}) {
			for (Field field : Class.forName(name).getDeclaredFields()) {
				// The fields are private statics, so access must be forced, and set(null, ...)
				// works only because they are static.
				field.setAccessible(true);
				// Nulling sAlarmManager drops the manager of a previous test's application;
				// sScheduled is put back to false.
				if (field.getName().equals("sAlarmManager"))
					field.set(null, null);
				else if (field.getName().equals("sScheduled"))
					field.set(null, false);
			}
		}
	}

	/**
	 * The id is spliced unescaped into the XML as both the id attribute and the title, so it must
	 * be plain text without quotes or markup characters.
	 */
	static void saveAccount(String id) {
		Instance.Registration.saveAccount(Xml.parse("<account id=\"" + id + "\"><title>" + id + "</title><type>sip</type></account>"));
	}

	private void setNetwork(int type, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// "Not connected" is modelled as no active network at all (null), not as a DISCONNECTED
		// NetworkInfo; a connected network gets the given type, subtype 0 and available true.
		shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered only when the main looper runs, so idling here makes the
		// engine handle it before the caller's next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registeredAccountArmsAlarmsUntilTheLastGoes() throws Exception {
		// The network is up before the accounts are saved, so saving them is expected to make
		// account "a" ready for messaging and leave two alarms scheduled.
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		saveAccount("a");
		saveAccount("b");
		assertTrue(Instance.Registration.accountReadyForMessaging("a"));
		assertEquals(2, alarms.getScheduledAlarms().size());

		// The refresh count is read before firing so the check is relative; sending each alarm's
		// PendingIntent and idling should add exactly one refresh per alarm, here 2.
		int refreshes = Instance.Registration.getRefreshCount();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(refreshes + 2, Instance.Registration.getRefreshCount());
		// the keep-alive re-arms itself; the engine arms the next re-registration once it re-registered
		assertEquals(2, alarms.getScheduledAlarms().size());

		// Dropping the network is expected to cancel every scheduled alarm, not just leave them to
		// fire.
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	private static boolean connectionLocked() throws Exception {
		// Both the static field and the method are private, hence the reflection; get(null) reads
		// the static instance and the Boolean result is unboxed on return.
		Field manager = Instance.class.getDeclaredField("sNetworkManager");
		Method locked = NetworkManager.class.getDeclaredMethod("isConnectionLocked");
		manager.setAccessible(true);
		locked.setAccessible(true);
		return (Boolean) locked.invoke(manager.get(null));
	}

	@Test
	public void connectivityBroadcastsSetCurrentNetworkAndConnectionLock() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		assertEquals(Network.WiFi, Instance.System.getCurrentNetwork());
		// On WiFi with no accounts the connection is not locked; saving two accounts is expected
		// to lock it.
		assertFalse(connectionLocked());
		saveAccount("a");
		saveAccount("b");
		assertTrue(connectionLocked());
		// Switching the network type to cellular is expected to clear the lock, and losing the
		// network leaves the account unready for messaging.
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		assertEquals(Network.Cellular, Instance.System.getCurrentNetwork());
		assertFalse(connectionLocked());
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		assertEquals(Network.None, Instance.System.getCurrentNetwork());
		assertFalse(Instance.Registration.accountReadyForMessaging("a"));

		// VPN: only a change to CONNECTED or DISCONNECTING detects again
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is set back to WiFi without a connectivity broadcast, so only the VPN
		// broadcasts below can make the engine notice it.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent("vpn.connectivity").putExtra("connection_state", "CONNECTING"));
		shadowOf(Looper.getMainLooper()).idle();
		// A CONNECTING state is not one of the states that trigger detection, so the engine still
		// reports no network.
		assertEquals(Network.None, Instance.System.getCurrentNetwork());
		context.sendBroadcast(new Intent("vpn.connectivity").putExtra("connection_state", "CONNECTED"));
		shadowOf(Looper.getMainLooper()).idle();
		// CONNECTED triggers detection, so the engine picks up the WiFi already set above and the
		// account becomes ready again.
		assertEquals(Network.WiFi, Instance.System.getCurrentNetwork());
		assertTrue(Instance.Registration.accountReadyForMessaging("a"));
	}

	/**
	 * A minimal list entry whose lifecycle field is mutable, so the test can move it between
	 * states and then call onActivityChanged.
	 */
	static class Item implements ActivityList.Interface {
		Lifecycle lifecycle;

		Item(Lifecycle lifecycle) {
			this.lifecycle = lifecycle;
		}

		@Override
		public Lifecycle getLifecycle() {
			return lifecycle;
		}
	}

	@Test
	public void activityListMovesForegroundState() {
		ActivityList<Item> list = new ActivityList<Item>();
		Item item = new Item(Lifecycle.Running);
		list.add(item);
		// The foreground update is posted to the main looper, so 50 ms of looper time is let run
		// before checking.
		shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		assertFalse(Instance.System.isApplicationInBackground());
		assertTrue(Instance.System.isApplicationActive());

		// A Ready entry is expected to leave the app no longer active yet still not in the
		// background.
		item.lifecycle = Lifecycle.Ready;
		list.onActivityChanged();
		shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		assertFalse(Instance.System.isApplicationActive());
		assertFalse(Instance.System.isApplicationInBackground());

		list.remove(item);
		// After the last entry is removed the app is still foreground at 3000 ms and background
		// after 1000 ms more, so the delay falls between 3 and 4 seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
		assertFalse(Instance.System.isApplicationInBackground());
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		assertTrue(Instance.System.isApplicationInBackground());
	}

	@Test
	public void calleeForms() {
		// The canonical form drops spaces but keeps '+' and '*'; the readable form turns dashes
		// into single spaces.
		assertEquals("+420123*", new Callee("+420 123*").canonical());
		assertEquals("+420 603 123 456", new Callee("+420 603-123-456").humanReadable());
		// The area comes from the leading prefix: "+420" maps to the alpha-3 code "CZE", "+44"
		// gives the prefix "44" without '+', and a number without '+' has no area.
		assertEquals("CZE", new Callee("+420").getArea().alpha3);
		assertEquals("44", new Callee("+44 20 7946 0000").getArea().prefix);
		assertNull(new Callee("603123456").getArea());
	}

	@Test
	public void accountTemplateFindsTaggedPlist() {
		AccountTemplate template = new AccountTemplate();
		// The plist tagged "account" is expected to begin with a dict child; an unknown tag gives
		// null rather than throwing.
		assertEquals("dict", template.getPlistWithTag("account").getChildren()[0].getName());
		assertNull(template.getPlistWithTag("none"));
	}

	@Test
	public void networkInterfaceDescribesItself() throws Exception {
		NetworkInterface nif = new NetworkInterface();
		nif.name = "wlan0";
		// Flags combine by bitwise OR; toString is expected to list the set ones in brackets,
		// comma-separated, then transport, priority and the IPv4 address.
		nif.flags = NetworkInterface.Flags.UP | NetworkInterface.Flags.MULTICAST;
		nif.transport = NetworkInterface.Transport.WIFI_CLIENT;
		nif.priority = 10;
		nif.address = new NetworkInterface.Address();
		// A dotted IPv4 literal is parsed without a DNS lookup and yields an Inet4Address, so the
		// cast holds.
		nif.address.ipv4 = (Inet4Address) InetAddress.getByName("10.0.0.2");
		assertEquals("wlan0 [UP,MULTICAST] WIFI_CLIENT 10 10.0.0.2", nif.toString());
	}
}
