/*
 * Stand-in for the vendor SDK's Instance, the facade of its native engine, which can't be had here.
 * The engine's state is kept in memory: accounts and their registration, call history, number
 * rewriting rules, text messages and drafts, the foreground state, the current network and the
 * preference values. It does the engine's work in Java; no network traffic is made.
 */
package cz.dorvezo.libsoftphone;


import cz.dorvezo.ali.Xml;
import cz.dorvezo.internal.Alarm;
import cz.dorvezo.internal.NetworkManager;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.Network;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class Instance {
	/** Non-null once the engine is loaded. */
	public static Object library;
	/** The engine's preferences; non-null once the engine is loaded. */
	public static Preferences preferences;

	private static NetworkManager sNetworkManager;

	/** What the engine reports to the app. */
	public interface Observer {
		void onNetworkChanged(Network network);
	}

	/** The app's receiver of the engine's reports, or null. */
	public static Observer observer;

	/**
	 * Starts the engine with empty state, as a new process does: creates its network monitor and
	 * takes the first network from it.
	 */
	public static synchronized void load() {
		Registration.sAccounts.clear();
		Calls.sHistory.clear();
		NumberRewriting.sGlobalRules = new Xml("rewriting");
		NumberRewriting.sABMatchingRules = new Xml("rewriting");
		preferences = new Preferences();
		library = new Object();
		try {
			Constructor<NetworkManager> constructor = NetworkManager.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			sNetworkManager = constructor.newInstance();
			Method detect = NetworkManager.class.getDeclaredMethod("detect");
			detect.setAccessible(true);
			System.networkChanged((Network) detect.invoke(sNetworkManager));
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static class Preferences {
		private final Map<String, String> mValues = new HashMap<String, String>();

		public String[] getAllTlsCipherSuites() {
			try {
				return SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites();
			} catch (Exception e) {
				return new String[0];
			}
		}

		public String[] getAllTlsNamedEllipticCurves() {
			return new String[] {"x25519", "secp256r1", "secp384r1", "secp521r1"};
		}

		public String[] getAllSdesCipherSuites() {
			return new String[] {"AES_CM_128_HMAC_SHA1_80", "AES_CM_128_HMAC_SHA1_32", "AES_256_CM_HMAC_SHA1_80", "AES_256_CM_HMAC_SHA1_32"};
		}

		public String[] getAllDtlsCipherSuites() {
			return new String[] {"SRTP_AES128_CM_SHA1_80", "SRTP_AES128_CM_SHA1_32", "SRTP_AEAD_AES_128_GCM", "SRTP_AEAD_AES_256_GCM"};
		}

		public String[] getAllZrtpKeyAgreements() {
			return new String[] {"EC25", "EC38", "DH3k", "DH2k", "Mult"};
		}

		public String[] getAllZrtpAuthentications() {
			return new String[] {"HS32", "HS80", "SK32", "SK64"};
		}

		public String[] getAllZrtpCiphers() {
			return new String[] {"AES1", "AES3", "2FS1", "2FS3"};
		}

		/** The stored value of a preference key, or null when none is stored. */
		public synchronized String get(String key) {
			return mValues.get(key);
		}

		public synchronized void set(String key, String value) {
			mValues.put(key, value);
		}

		int getInt(String key, int defaultValue) {
			try {
				return Integer.parseInt(get(key));
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}

	public static class Registration {
		private static final List<Xml> sAccounts = new ArrayList<Xml>();
		private static final Set<String> sRegistered = new HashSet<String>();
		private static int sRefreshCount;
		private static Xml sTemplate;

		/** Saves an account (a new one, or one with the id of a saved one) and registers it. */
		public static synchronized void saveAccount(Xml account) {
			Xml old = findAccount(account.getAttribute("id"));
			if (old != null)
				sAccounts.set(sAccounts.indexOf(old), account);
			else
				sAccounts.add(account);
			update();
		}

		public static synchronized void deleteAccount(String accountId) {
			sAccounts.remove(findAccount(accountId));
			update();
		}

		public static synchronized Xml findAccount(String accountId) {
			for (Xml account : sAccounts)
				if (account.getAttribute("id").equals(accountId))
					return account;
			return null;
		}

		/** The first account's id, or null when there is none. */
		public static synchronized String getDefaultAccount() {
			return sAccounts.isEmpty() ? null : sAccounts.get(0).getAttribute("id");
		}

		public static synchronized int[] getEnabledAccounts() {
			int[] indexes = new int[sAccounts.size()];
			for (int i = 0; i < indexes.length; i++)
				indexes[i] = i;
			return indexes;
		}

		public static synchronized String getAccountId(int index) {
			return sAccounts.get(index).getAttribute("id");
		}

		/** True when the account is registered, which a message needs. */
		public static synchronized boolean accountReadyForMessaging(String accountId) {
			return sRegistered.contains(accountId);
		}

		/** Renews the registrations; the keep-alive and re-registration alarms call it. */
		public static synchronized void refresh() {
			sRefreshCount++;
			update();
		}

		public static synchronized int getRefreshCount() {
			return sRefreshCount;
		}

		/** Accounts register while there is a network; the alarms run while any is registered. */
		static synchronized void update() {
			sRegistered.clear();
			if (System.getCurrentNetwork() != Network.None)
				for (Xml account : sAccounts)
					sRegistered.add(account.getAttribute("id"));
			if (sRegistered.isEmpty())
				Alarm.cancel();
			else
				Alarm.schedule();
		}

		/** The engine's account template: plists that describe the account settings, by tag. */
		public static synchronized Xml getAccountTemplate() {
			if (sTemplate == null) {
				java.util.Scanner scanner = new java.util.Scanner(Instance.class.getResourceAsStream("account_template.xml"), "UTF-8").useDelimiter("\\A");
				sTemplate = Xml.parse(scanner.next());
			}
			return sTemplate;
		}

		/** Seconds between keep-alive packets. */
		public static int getKeepAlivePeriod() {
			return preferences.getInt("keepAlivePeriod", 30);
		}

		/** Seconds until the registrations are renewed. */
		public static int getReregistrationDelay() {
			return preferences.getInt("reregistrationDelay", 600);
		}
	}

	public static class Calls {
		private static final List<Call.History.Record> sHistory = new ArrayList<Call.History.Record>();

		/** Places a call to the number through the account; it goes into the call history. */
		public static synchronized String dial(String accountId, String number) {
			NumberRewriting.Result rewritten = NumberRewriting.rewrite(accountId, number);
			Call.History.Record record = Call.History.Record.createFromNumberSimple(rewritten.number);
			record.callId = String.valueOf(sHistory.size() + 1);
			record.attributes.put("accountId", accountId);
			Xml account = Registration.findAccount(accountId);
			if (account != null && account.getChild("title") != null)
				record.attributes.put("accountName", account.getChild("title").getValue());
			sHistory.add(record);
			return record.callId;
		}

		public static synchronized Call.History.Record getHistoryRecord(String callId) {
			for (Call.History.Record record : sHistory)
				if (record.callId.equals(callId))
					return record;
			return null;
		}

		public static synchronized List<Call.History.Record> getHistory() {
			return new ArrayList<Call.History.Record>(sHistory);
		}
	}

	public static class System {
		private static boolean sInBackground = true;
		private static boolean sActive;
		private static Network sNetwork = Network.None;

		public static synchronized boolean isApplicationInBackground() {
			return sInBackground;
		}

		public static synchronized boolean isApplicationActive() {
			return sActive;
		}

		public static synchronized void applicationWillEnterForeground() {
			sInBackground = false;
		}

		public static synchronized void applicationDidBecomeActive() {
			sActive = true;
		}

		public static synchronized void applicationWillResignActive() {
			sActive = false;
		}

		public static synchronized void applicationDidEnterBackground() {
			sInBackground = true;
		}

		public static synchronized Network getCurrentNetwork() {
			return sNetwork;
		}

		/** NetworkManager's report of the current network. */
		public static void networkChanged(Network network) {
			synchronized (System.class) {
				sNetwork = network;
			}
			Registration.update();
			if (observer != null)
				observer.onNetworkChanged(network);
		}
	}

	public static class NumberRewriting {
		public static class Result {
			public String number;
			public boolean overrideDialOutAccount;
		}

		private static Xml sGlobalRules = new Xml("rewriting");
		private static Xml sABMatchingRules = new Xml("rewriting");

		public static synchronized Xml getRewriterRules(String accountId) {
			if (accountId == null)
				return Xml.parse(sGlobalRules.toString());
			Xml account = Registration.findAccount(accountId);
			Xml rules = account == null ? null : account.getChild("rewriting");
			return rules == null ? new Xml("rewriting") : Xml.parse(rules.toString());
		}

		public static synchronized void setRewriterRules(String accountId, Xml rules) {
			if (accountId == null) {
				sGlobalRules = rules;
				return;
			}
			Xml account = Registration.findAccount(accountId);
			if (account != null) {
				Xml old = account.getChild("rewriting");
				if (old != null)
					account.removeChild(old);
				account.addChild(rules);
			}
		}

		public static synchronized Xml getABMatchingRules() {
			return Xml.parse(sABMatchingRules.toString());
		}

		public static synchronized void setABMatchingRules(Xml rules) {
			sABMatchingRules = rules;
		}

		/** Applies the rules of the account (null: the global rules) to the number. */
		public static synchronized Result rewrite(String accountId, String number) {
			return apply(getRewriterRules(accountId), number);
		}

		/** Applies the address-book matching rules, as the engine does before a contact lookup. */
		public static synchronized String matchAddressBook(String number) {
			return apply(sABMatchingRules, number).number;
		}

		private static Result apply(Xml rules, String number) {
			Result result = new Result();
			result.number = number;
			for (Xml rule : rules.getChildren()) {
				if (!matches(rule, result.number))
					continue;
				boolean next = false;
				for (Xml action : rule.getChildren()) {
					if (!action.getName().equals("action"))
						continue;
					String param = action.getAttribute("param") == null ? "" : action.getAttribute("param");
					switch (Integer.parseInt(action.getAttribute("type"))) {
						case 1:
							result.number = result.number.substring(Math.min(result.number.length(), Integer.parseInt(param)));
							break;
						case 2:
							result.number = param + result.number;
							break;
						case 3:
							result.number = result.number + param;
							break;
						case 4:
							next = true;
							break;
						case 6:
							result.overrideDialOutAccount = true;
							break;
						default:
							break;
					}
				}
				if (!next)
					break;
			}
			return result;
		}

		private static boolean matches(Xml rule, String number) {
			for (Xml condition : rule.getChildren()) {
				if (!condition.getName().equals("condition"))
					continue;
				String param = condition.getAttribute("param") == null ? "" : condition.getAttribute("param");
				boolean ok;
				switch (Integer.parseInt(condition.getAttribute("type"))) {
					case 1: ok = number.startsWith(param); break;
					case 2: ok = !number.startsWith(param); break;
					case 3: ok = number.length() == Integer.parseInt(param); break;
					case 4: ok = number.equals(param); break;
					case 5: ok = number.length() < Integer.parseInt(param); break;
					case 6: ok = number.length() > Integer.parseInt(param); break;
					case 7: ok = System.getCurrentNetwork().name().equals(param); break;
					default: ok = false; break;
				}
				if (!ok)
					return false;
			}
			return true;
		}
	}

	public static class Push {
		private static String sRegistrationId;

		public static synchronized void setRegistrationId(String registrationId) {
			sRegistrationId = registrationId;
		}

		public static synchronized String getRegistrationId() {
			return sRegistrationId;
		}

		/** A push for the engine (one the app does not show as a notification). */
		public static void handlePush(android.os.Bundle data) {
			Log.log("Push: " + data);
		}
	}

	public static class Log {
		private static final List<String> sLines = new ArrayList<String>();

		public static synchronized void log(String message) {
			sLines.add(message);
			android.util.Log.i("Engine", message);
		}

		public static synchronized List<String> getLines() {
			return new ArrayList<String>(sLines);
		}
	}

	public static class SmartContacts {
		private static final Map<String, String> sSmartNumbers = new HashMap<String, String>();

		public static boolean smartContactsEnabled() {
			return "1".equals(preferences.get("smartContacts"));
		}

		/** The service reports a number (canonical form) whose owner uses it too. */
		public static synchronized void addSmartNumber(String number, String name) {
			sSmartNumbers.put(new Callee(number).canonical(), name);
		}

		public static synchronized String[] allSmartContacts() {
			return new HashSet<String>(sSmartNumbers.values()).toArray(new String[0]);
		}

		/** The name of the smart contact with that number, or null. */
		public static synchronized String isSmartNumber(String canonicalNumber) {
			return sSmartNumbers.get(canonicalNumber);
		}
	}
}
