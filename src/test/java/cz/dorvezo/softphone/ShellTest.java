/*
 * Exercises the softphone shell under Robolectric: the browser tab, the dial touch listener, call
 * list entries, the engine's foreground state and the badge view. Accounts are saved through
 * Instance.Registration from a small XML document. Settings are set directly on
 * SoftphoneApplication.sAppContext. launch goes through the package's launch intent and
 * Start.activityClass, and Start.startCurrentTab plays the host's part of starting a tab's
 * activity. idle advances the main looper's clock, so delayed work such as long press and double
 * tap timeouts fires inside a test.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.call.Call;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.module.browser.ui.BrowserActivity;
import cz.dorvezo.module.browser.ui.CustomWebBrowser;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.softphone.ui.BadgeView;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Saves account id with title Office and username "alice b"; the space shows up URL-encoded as
	 * %20 in the browser test, and the dial test re-saves id 1 with type gsm to switch its dial
	 * behaviour.
	 */
	static void saveAccount(String id, String type) {
		Instance.Registration.saveAccount(Xml.parse("<account id=\"" + id + "\"><title>Office</title><username>alice b</username><type>" + type + "</type></account>"));
	}

	/**
	 * Runs the main looper's tasks due within ms, advancing Robolectric's fake clock by that much.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Builds whichever activity the package's launch intent names; the cast assumes it is
	 * MainTabActivity.
	 */
	private MainTabActivity launch() throws Exception {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return (MainTabActivity) Robolectric.buildActivity(Start.activityClass(intent), intent).setup().get();
	}

	@Test
	public void browserTabLoadsAndReloadsTheTabUrl() throws Exception {
		saveAccount("1", "sip");
		// %username% is expected to become the account's username, URL-encoded, while %pin% stays
		// literal in the expected URL.
		SoftphoneApplication.sAppContext.customTabUrl.set("http://example.com/?u=%username%&x=%pin%");
		MainTabActivity main = launch();
		main.getTabHost().setCurrentTab(1);
		// Selecting tab 1 does not start its activity under Robolectric, so Start.startCurrentTab
		// starts it as the tab host's child.
		BrowserActivity browser = (BrowserActivity) Start.startCurrentTab(main);
		WebView web = browser.findViewById(R.id.webView);
		assertEquals("http://example.com/?u=alice%20b&x=%pin%", shadowOf(web).getLastLoadedUrl());

		SoftphoneApplication.sAppContext.customTabUrl.set("http://example.org/");
		// Changing the setting alone is expected to reload the page, with no call on the browser.
		assertEquals("http://example.org/", shadowOf(web).getLastLoadedUrl());

		// no network: a link shows the error page, a long touch reloads the tab URL
		Instance.System.networkChanged(Network.None);
		CustomWebBrowser client = (CustomWebBrowser) shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "http://example.org/a");
		assertEquals(CustomWebBrowser.sErrorLocalUrl, shadowOf(web).getLastLoadedUrl());
		long down = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Robolectric's SystemClock.sleep advances the fake clock, so the up event arrives 500 ms
		// after the down.
		SystemClock.sleep(500);
		web.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("http://example.org/", shadowOf(web).getLastLoadedUrl());

		Instance.System.networkChanged(Network.WiFi);
		client.shouldOverrideUrlLoading(web, "mailto:bob@example.org");
		// With the network back, a mailto link leaves the WebView and starts an activity with that
		// URI as its data.
		assertEquals("mailto:bob@example.org", shadowOf(main).getNextStartedActivity().getDataString());
		// a scheme that no app handles leaves the browser as it was
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(web, "skype:bob");
		assertEquals("http://example.org/", shadowOf(web).getLastLoadedUrl());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// downloads take the Content-Disposition name, else the URL's last segment
		shadowOf(web).getDownloadListener().onDownloadStart("http://example.org/d/x.bin", "", "attachment; filename=\"annual report.pdf\"", "", 1);
		assertEquals("Downloading annual report.pdf", ShadowToast.getTextOfLatestToast());
		shadowOf(web).getDownloadListener().onDownloadStart("http://example.org/d/x.bin", "", "inline", "", 1);
		assertEquals("Downloading x.bin", ShadowToast.getTextOfLatestToast());
		shadowOf(web).getDownloadListener().onDownloadStart("http://example.org/d/y.bin", "", "attachment; filename=", "", 1);
		assertEquals("Downloading y.bin", ShadowToast.getTextOfLatestToast());
		assertEquals(3, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

		// the file chooser is answered from the picker's result
		final Uri[][] chosen = new Uri[1][];
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				chosen[0] = value;
			}
		}, null);
		// with no camera app, the chooser offers the gallery alone
		Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// onActivityResult is protected in Activity, so reflection calls it with the browser's
		// request code, as the system would after the user picks a file.
		java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(browser, BrowserActivity.INPUT_FILE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals(Uri.parse("content://media/1"), chosen[0][0]);

		SoftphoneApplication.sAppContext.customTabUrl.set("http://example.net/");
		// The home menu item loads whatever customTabUrl holds at that moment, not the URL the
		// page was opened with.
		shadowOf(browser).clickMenuItem(R.id.menu_browser_home);
		assertEquals("http://example.net/", shadowOf(web).getLastLoadedUrl());

		main.getTabHost().setCurrentTab(1);
		// Back in the browser tab is expected to switch the host to tab 0.
		browser.onBackPressed();
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	/**
	 * Both events carry the same down time; 10 ms between them counts as a tap and 1000 ms as a
	 * long press in these tests.
	 */
	private static void tap(View view, long pressMs) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(pressMs);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void dialActionsFollowSettingsPerAccountType() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = new View(activity);
		view.setOnTouchListener(new DialOnTouchListener(activity, cz.dorvezo.libsoftphone.data.Call.History.Record.createFromNumberSimple("+420 603 123 456")));

		// Without an account a tap places no call, so no history record 1 exists; once a sip
		// account exists the tap dials, and record 1 holds the number with its spaces removed.
		tap(view, 10);
		assertNull(Instance.Calls.getHistoryRecord("1"));
		saveAccount("1", "sip");
		tap(view, 10);
		assertEquals("+420603123456", Instance.Calls.getHistoryRecord("1").callee.canonical());

		// long press: the options, one of which is picked
		tap(view, 1000);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the long press options is expected to start an activity on a tel: URI, with
		// the plus sign encoded as %2B.
		shadowOf(options).clickOnItem(1);
		assertEquals("tel:%2B420603123456", shadowOf(activity).getNextStartedActivity().getDataString());

		// with a double tap action (Text), a double tap texts and a single tap waits for the double tap timeout
		SoftphoneApplication.sAppContext.dialActionOnDoubleTap.set("text");
		tap(view, 10);
		// 50 ms between two 10 ms taps falls within the double tap timeout, so they count as one
		// double tap.
		idle(50);
		tap(view, 10);
		Intent text = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListMessageActivity.class.getName(), text.getComponent().getClassName());
		assertEquals("%2B420603123456", text.getStringExtra("recipient"));
		tap(view, 10);
		assertNull(Instance.Calls.getHistoryRecord("2"));
		// The single tap's call shows up only after the looper runs past the double tap timeout.
		idle(1000);
		assertEquals("+420603123456", Instance.Calls.getHistoryRecord("2").callee.canonical());

		// Re-saving account 1 as gsm turns the delayed single tap into an ACTION_CALL intent; the
		// double tap setting is still on, hence the wait.
		saveAccount("1", "gsm");
		tap(view, 10);
		idle(1000);
		assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void callListEntryShowsAccountAndCountry() {
		saveAccount("1", "sip");
		String callId = Instance.Calls.dial("1", "+420603123456");
		Call call = new Call("1", callId);
		assertEquals("Office", call.account);
		assertNull(call.countryTitle);
		// Country data is filled only with the globe setting on, so a second Call is built after
		// setting it; +420 is expected to map to CZE with a flag.
		SoftphoneApplication.sAppContext.globe.set(true);
		call = new Call("1", callId);
		assertEquals("CZE", call.countryTitle);
		assertNotNull(call.countryFlag);
	}

	@Test
	public void activitiesMoveTheEngineToForegroundAndBack() {
		org.robolectric.android.controller.ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
		idle(50);
		assertTrue(Instance.System.isApplicationActive());
		assertFalse(Instance.System.isApplicationInBackground());
		// The engine is expected to report background only after the activity is destroyed, and
		// the check comes after 4000 ms of looper time.
		controller.pause().stop().destroy();
		idle(4000);
		assertTrue(Instance.System.isApplicationInBackground());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void badgeMeasuresAroundItsText() {
		BadgeView badge = new BadgeView(context);
		badge.setText("1");
		// measure(0, 0) passes UNSPECIFIED specs of size 0, so the badge sizes itself to its
		// content.
		badge.measure(0, 0);
		int one = badge.getMeasuredWidth();
		badge.setText("123");
		badge.measure(0, 0);
		assertTrue(badge.getMeasuredWidth() > one);
		assertTrue(badge.getMeasuredHeight() >= 24);
	}
}
