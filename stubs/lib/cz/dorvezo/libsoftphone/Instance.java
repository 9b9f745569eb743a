/*
 * Stand-in for the vendor SDK's Instance, the facade of its native engine, which can't be had here.
 * The engine's state is kept in memory: accounts and their registration, call history, number
 * rewriting rules, text messages and drafts, the foreground state, the current network and the
 * preference values. It does the engine's work in Java; no network traffic is made.
 */
package cz.dorvezo.libsoftphone;


import android.content.ContentProviderClient;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.internal.Alarm;
import cz.dorvezo.internal.NetworkManager;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.SMS;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

	/** The text of one of the engine's data files (beside this class). */
	public static String readData(String name) {
		return new java.util.Scanner(Instance.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A").next();
	}

	/** What the engine reports to the app. */
	public interface Observer {
		void onNetworkChanged(Network network);

		/** An outgoing message was sent or failed. */
		void onMessageStateChanged(SMS.Message message);

		/** A message came in. */
		void onMessageReceived(SMS.Message message);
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
		SmartContacts.sSmartNumbers.clear();
		Messaging.sMessages.clear();
		Messaging.sDrafts.clear();
		preferences = new Preferences();
		library = new Object();
		try {
			Constructor<NetworkManager> constructor = NetworkManager.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			sNetworkManager = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		System.networkChanged((Network) callNetworkManager("detect"));
		Contacts.start();
	}

	/** Calls a method of the engine's network monitor, as native code does. */
	private static Object callNetworkManager(String name) {
		try {
			Method method = NetworkManager.class.getDeclaredMethod(name);
			method.setAccessible(true);
			return method.invoke(sNetworkManager);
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
			// The Wi-Fi connection is held while an account is registered over it
			callNetworkManager(!sRegistered.isEmpty() && System.getCurrentNetwork() == Network.WiFi ? "lockConnection" : "unlockConnection");
		}

		/** The engine's account template: plists that describe the account settings, by tag. */
		public static synchronized Xml getAccountTemplate() {
			if (sTemplate == null)
				sTemplate = Xml.parse(readData("account_template.xml"));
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

	/**
	 * The engine's contact index, built from the app's address book. The engine makes one request of
	 * AddressBook.Source at a time: count(), iterate() or getAvatar(id); the source hands the results
	 * to collect() and ends the request with commit(). An iteration's batch becomes the index, and the
	 * avatars it names are fetched and kept by hash. AddressBook.Observer reports changes, which count
	 * and iterate again.
	 */
	public static class Contacts {
		private static final List<Object> sPending = new ArrayList<Object>();
		private static final java.util.LinkedList<String[]> sRequests = new java.util.LinkedList<String[]>();
		private static final Map<String, byte[]> sAvatars = new HashMap<String, byte[]>();
		private static List<Map<String, Object>> sContacts = new ArrayList<Map<String, Object>>();
		private static Object sSource;
		private static Object sObserver;
		/** The request under way: its method, then the contact id and avatar hash of getAvatar; or null. */
		private static String[] sRequest;

		/** Watches the address book and reads it when there is one (AddressBook is made as native code would). */
		static void start() {
			synchronized (Contacts.class) {
				sContacts = new ArrayList<Map<String, Object>>();
				sRequests.clear();
				sRequest = null;
				sAvatars.clear();
			}
			sSource = create("cz.dorvezo.internal.AddressBook$Source");
			sObserver = create("cz.dorvezo.internal.AddressBook$Observer");
			ContentProviderClient client = AndroidUtil.getContext().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
			if (client != null) {
				client.close();
				changed();
			}
		}

		private static Object create(String className) {
			try {
				Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}

		/** The address book changed: count and read it again, unless a reading is still waiting to start. */
		public static void changed() {
			synchronized (Contacts.class) {
				for (String[] request : sRequests)
					if (request[0].equals("iterate"))
						return;
				sRequests.add(new String[] {"count"});
				sRequests.add(new String[] {"iterate"});
			}
			next();
		}

		/** Starts the next request when none is under way. */
		private static void next() {
			String[] request;
			synchronized (Contacts.class) {
				if (sRequest != null || sRequests.isEmpty())
					return;
				request = sRequest = sRequests.removeFirst();
				sPending.clear();
			}
			try {
				if (request[0].equals("getAvatar")) {
					Method method = sSource.getClass().getDeclaredMethod(request[0], String.class);
					method.setAccessible(true);
					method.invoke(sSource, request[1]);
				} else {
					Method method = sSource.getClass().getDeclaredMethod(request[0]);
					method.setAccessible(true);
					method.invoke(sSource);
				}
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}

		/** Data from the source; a source of an earlier start of the engine is not heard. */
		public static synchronized void collect(Object source, Object data) {
			if (source == sSource && sRequest != null)
				sPending.add(data);
		}

		/** The source ended the request under way. */
		@SuppressWarnings("unchecked")
		public static void commit(Object source) {
			synchronized (Contacts.class) {
				if (source != sSource || sRequest == null)
					return;
				if (sRequest[0].equals("count") && !sPending.isEmpty())
					Log.log("Address book: " + ((Map<String, Object>) sPending.get(0)).get("count") + " contacts");
				else if (sRequest[0].equals("getAvatar") && !sPending.isEmpty() && sPending.get(0) != null)
					sAvatars.put(sRequest[2], (byte[]) sPending.get(0));
				else if (sRequest[0].equals("iterate")) {
					sContacts = new ArrayList<Map<String, Object>>();
					Set<String> fetching = new HashSet<String>();
					for (Object data : sPending) {
						Map<String, Object> contact = (Map<String, Object>) data;
						sContacts.add(contact);
						String avatar = (String) contact.get("avatar");
						if (avatar != null && !sAvatars.containsKey(avatar) && fetching.add(avatar))
							sRequests.add(new String[] {"getAvatar", (String) contact.get("contactId"), avatar});
					}
				}
				sPending.clear();
				sRequest = null;
			}
			next();
		}

		/** The avatar bytes kept under the hash, or null. */
		public static synchronized byte[] getAvatar(String hash) {
			return sAvatars.get(hash);
		}

		/** The hex SHA-1 digest of the data. */
		public static String hash(byte[] data) {
			try {
				StringBuilder hex = new StringBuilder();
				for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data))
					hex.append(String.format("%02x", b));
				return hex.toString();
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}

		/** The contacts as collected: one dict per named contact. */
		public static synchronized List<Map<String, Object>> getContacts() {
			return sContacts;
		}

		/** The contact with a phone entry of that canonical number after the address-book matching rules, or null. */
		@SuppressWarnings("unchecked")
		public static synchronized Map<String, Object> findByNumber(String canonicalNumber) {
			for (Map<String, Object> contact : sContacts) {
				List<Object> entries = (List<Object>) contact.get("contactEntries");
				for (int i = 0; entries != null && i < entries.size(); i++) {
					Map<String, Object> entry = (Map<String, Object>) entries.get(i);
					if ("tel".equals(entry.get("type")) && new Callee(NumberRewriting.matchAddressBook((String) entry.get("uri"))).canonical().equals(canonicalNumber))
						return contact;
				}
			}
			return null;
		}
	}

	public static class Rates {
		private static Xml sTariffs;

		/** The rate of a call to the number, by the longest matching prefix; null when none matches. */
		public static synchronized String getRate(String number) {
			if (sTariffs == null)
				sTariffs = Xml.parse(readData("tariffs.xml"));
			String canonical = new Callee(number).canonical();
			Xml best = null;
			for (Xml tariff : sTariffs.getChildren())
				if (canonical.startsWith(tariff.getAttribute("prefix")) && (best == null || tariff.getAttribute("prefix").length() > best.getAttribute("prefix").length()))
					best = tariff;
			return best == null ? null : best.getAttribute("rate");
		}
	}

	public static class Calls {
		private static final List<Call.History.Record> sHistory = new ArrayList<Call.History.Record>();

		/**
		 * Places a call to the number, rewritten by the global rules and then by the account's,
		 * through the account; it goes into the call history.
		 */
		public static synchronized String dial(String accountId, String number) {
			NumberRewriting.Result rewritten = NumberRewriting.rewrite(accountId, NumberRewriting.rewrite(null, number).number);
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

		/**
		 * A push for the engine (one the app does not show as a notification). A message push carries
		 * the sender in "c" (number or number@host), the text in "body" and optionally the account id
		 * in "account"; it becomes an incoming message.
		 */
		public static void handlePush(android.os.Bundle data) {
			Log.log("Push: " + data);
			String from = data.getString("c");
			String body = data.getString("body");
			if (from != null && body != null) {
				String accountId = data.getString("account");
				Messaging.receiveMessage(accountId != null ? accountId : Registration.getDefaultAccount(), from.split("@")[0], body);
			}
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

		/** The engine supports smart contacts. */
		public static boolean smartContactsEnabled() {
			return true;
		}

		/** The service reports a number (canonical form) whose owner uses it too. */
		public static synchronized void addSmartNumber(String number, String name) {
			sSmartNumbers.put(new Callee(number).canonical(), name);
		}

		/** The ids of the address book's contacts that have a smart number. */
		public static synchronized String[] allSmartContacts() {
			Set<String> ids = new HashSet<String>();
			for (String number : sSmartNumbers.keySet()) {
				Map<String, Object> contact = Contacts.findByNumber(number);
				if (contact != null)
					ids.add((String) contact.get("contactId"));
			}
			return ids.toArray(new String[ids.size()]);
		}

		/** The name of the smart contact with that number, or null. */
		public static synchronized String isSmartNumber(String canonicalNumber) {
			return sSmartNumbers.get(canonicalNumber);
		}
	}

	public static class Messaging {
		private static final List<SMS.Message> sMessages = new ArrayList<SMS.Message>();
		private static final Map<String, SMS.Message> sDrafts = new HashMap<String, SMS.Message>();
		private static long sLastId;

		/** The matching messages, newest first. */
		public static synchronized SMS.FetchResult fetchMessages(SMS.FetchConstraint constraint) {
			List<SMS.Message> found = new ArrayList<SMS.Message>();
			for (SMS.Message message : sMessages)
				if ((constraint.recipients == null || constraint.recipients.equals(message.getRecipients()))
						&& (constraint.sentDateTo == 0 || message.getSentDate() <= constraint.sentDateTo))
					found.add(message);
			Collections.sort(found, new Comparator<SMS.Message>() {
				@Override
				public int compare(SMS.Message a, SMS.Message b) {
					int byDate = Long.compare(b.getSentDate(), a.getSentDate());
					return byDate != 0 ? byDate : Long.compare(b.getMessageId(), a.getMessageId());
				}
			});
			if (constraint.limit > 0 && found.size() > constraint.limit)
				found = found.subList(0, constraint.limit);
			return new SMS.FetchResult(found);
		}

		/**
		 * Stores the message and sends it through the account; false when it can't be sent (no such
		 * account, no recipients). The network's answer comes later: the message fails when the
		 * account was not registered.
		 */
		public static boolean sendMessage(String accountId, final SMS.Message message) {
			final boolean ready;
			synchronized (Messaging.class) {
				if (message == null || Registration.findAccount(accountId) == null || message.getRecipients() == null || message.getRecipients().isEmpty())
					return false;
				message.setMessageId(++sLastId);
				message.setAccountId(accountId);
				message.setSentDate(java.lang.System.currentTimeMillis());
				message.setState(SMS.Message.State.Sending);
				message.setRead(true);
				sMessages.add(message);
				ready = Registration.accountReadyForMessaging(accountId);
			}
			AndroidUtil.handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (Messaging.class) {
						if (!sMessages.contains(message))
							return;
						message.setState(ready ? SMS.Message.State.Sent : SMS.Message.State.Failed);
					}
					if (observer != null)
						observer.onMessageStateChanged(message);
				}
			});
			return true;
		}

		/** A message from the number arrives through the account, as the network delivers it. */
		public static void receiveMessage(String accountId, String from, String text) {
			SMS.Message message = SMS.Message.create();
			message.setAccountId(accountId);
			// The conversation of one number: its canonical form, URL-encoded
			message.setRecipients(android.net.Uri.encode(new Callee(from).canonical()));
			message.setText(text);
			message.setState(SMS.Message.State.Received);
			message.setRead(false);
			synchronized (Messaging.class) {
				message.setMessageId(++sLastId);
				message.setSentDate(java.lang.System.currentTimeMillis());
				sMessages.add(message);
			}
			if (observer != null)
				observer.onMessageReceived(message);
		}

		public static synchronized boolean deleteMessage(long messageId) {
			for (SMS.Message message : sMessages)
				if (message.getMessageId() == messageId)
					return sMessages.remove(message);
			return false;
		}

		public static synchronized void markConversationRead(String recipients) {
			for (SMS.Message message : sMessages)
				if (message.getRecipients().equals(recipients))
					message.setRead(true);
		}

		public static synchronized void saveDraftMessage(String recipients, SMS.Message message) {
			sDrafts.put(recipients, message);
		}

		public static synchronized SMS.Message loadDraftMessage(String recipients) {
			return sDrafts.get(recipients);
		}

		public static synchronized void clearDraftMessage(String recipients) {
			sDrafts.remove(recipients);
		}
	}
}
