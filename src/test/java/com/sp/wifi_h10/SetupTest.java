/*
 * Exercises the Setup screen against a running device, together with the site picker and Help.
 * Setup's results arrive asynchronously, so the checks wait with Devices.until: openSetup waits
 * until the firmware button shows the device's version and the connection dialog is closed, and
 * nextBox waits until a new message box takes the place of the one seen before. enter and press
 * fill in and confirm the edit dialogs that a row opens, and box skips progress dialogs and alerts
 * with no message, so only answers count. Tests set up a case by changing device.settings directly
 * and read the result back through device.get.
 */
package com.sp.wifi_h10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 17 to 24: Setup against the device stand-in, the site picker and Help. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends WithDevice {

	Setup openSetup() throws Exception {
		// Opens Setup from Main's setup button; the version shown on the button tells that the
		// device's settings have been read.
		Setup setup = Devices.open(main, R.id.btnSetup, Setup.class);
		Devices.until(() -> text(setup, R.id.btn_FirmwareUpgrade).endsWith(device.get("firmware.version"))
				&& !setup.SocketDialog.isShowing());
		return setup;
	}

	static String text(Setup setup, int id) {
		return ((TextView) setup.findViewById(id)).getText().toString();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Clicks a row, fills the dialog it opens and presses its positive button. */
	static void enter(Setup setup, int row, String... fields) {
		setup.findViewById(row).performClick();
		// The dialog the row click just opened is the latest alert ShadowAlertDialog has recorded.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fields fill the edit boxes in order: a name, a key twice, or an old key then the new key
		// twice; more than three fields would run past this array.
		int[] ids = { R.id.editID_UpdateName, R.id.editID_UpdateName1, R.id.editID_UpdateName2 };
		for (int i = 0; i < fields.length; i++)
			((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
		press(dialog);
	}

	/** Presses the dialog's positive button; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Waits for the next message box and returns its text. */
	static String nextBox(AlertDialog before) throws InterruptedException {
		// Comparing with the box seen before keeps an old message from counting; before may be
		// null when no box has been shown yet.
		Devices.until(() -> box() != before && box() != null);
		return message(box());
	}

	/** The message box on screen: the latest alert that is not a progress dialog. */
	static AlertDialog box() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs are AlertDialogs too, so they are left out explicitly, along with
		// alerts whose message is missing or empty, such as the edit dialogs.
		return d instanceof android.app.ProgressDialog || d == null || shadowOf(d).getMessage() == null
				|| shadowOf(d).getMessage().length() == 0 ? null : d;
	}

	String string(int id) {
		return main.getString(id);
	}

	@Test
	public void showsWhatTheDeviceHolds() throws Exception {
		Setup setup = openSetup();
		assertEquals("Storage-AP", text(setup, R.id.btn_ssid));
		assertEquals("STORAGE", text(setup, R.id.btn_NetworkDriveName));
		// These are the device's starting values; security starts off, so its Off row is disabled.
		assertEquals("Current version : 1.0.7", text(setup, R.id.btn_FirmwareUpgrade));
		assertFalse(setup.findViewById(R.id.btn_WirelessSecurityOff).isEnabled());
		assertTrue(setup.findViewById(R.id.btn_NetworkConnectionOn).isEnabled());
	}

	@Test
	public void restartShutdownAndResetAskFirst() throws Exception {
		Setup setup = openSetup();
		// Each button first asks msg_choice; once that is confirmed, the device's answer shows
		// msg_reconnection.
		for (int id : new int[] { R.id.btn_restart, R.id.btn_shutdown, R.id.btn_reset }) {
			setup.findViewById(id).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(string(R.string.msg_choice), message(ask));
			press(ask);
			assertEquals(string(R.string.msg_reconnection), nextBox(ask));
		}
	}

	@Test
	public void changesTheWifiName() throws Exception {
		// Set before Setup opens, so the screen reads channel 149 and the name change has to carry
		// it through unchanged.
		device.settings.setProperty("ap.channel", "149");
		Setup setup = openSetup();
		// Taken before the change, so nextBox waits for the answer to this change and not an
		// earlier box.
		AlertDialog before = box();
		enter(setup, R.id.btn_ssid, "Home Drive-2");
		assertEquals(string(R.string.msg_updatesuccessful), nextBox(before));
		assertEquals("Home Drive-2", device.get("ap.ssid"));
		assertEquals("149", device.get("ap.channel"));
	}

	@Test
	public void changesTheShareName() throws Exception {
		Setup setup = openSetup();
		AlertDialog before = box();
		enter(setup, R.id.btn_NetworkDriveName, "MEDIA_1");
		assertEquals(string(R.string.msg_updatesuccessful), nextBox(before));
		// The device stores the name only after the client's message has ended, which can come
		// after the success box, so this waits for it.
		Devices.until(() -> device.get("share.name").equals("MEDIA_1"));
		assertEquals("MEDIA_1", device.get("share.name"));
	}

	@Test
	public void nameChecks() throws Exception {
		Setup setup = openSetup();
		// Each case gives the name entered and the message it must show: an empty name, the
		// current name, 32 characters (one over 31), and a name with a slash.
		String[][] cases = { { "", "msg_noname" }, { "Storage-AP", "msg_samename" },
				{ "abcdefghijklmnopqrstuvwxyz123456", "msg_maximum31words" }, { "bad/name", "msg_invalidname" } };
		for (String[] c : cases) {
			enter(setup, R.id.btn_ssid, c[0]);
			// The box holds only translated text, so resId maps it back to a resource name.
			assertEquals(c[1], setup.getResources().getResourceEntryName(resId(message(box()))));
		}
		// None of the rejected names reached the device.
		assertEquals("Storage-AP", device.get("ap.ssid"));
	}

	/**
	 * Finds which check message a text is by comparing it with each listed string in the current
	 * locale; a text that matches none fails the test with AssertionError.
	 */
	int resId(String text) {
		for (String name : new String[] { "msg_noname", "msg_samename", "msg_maximum31words", "msg_invalidname",
				"msg_nopassword", "msg_notmatch", "msg_minimum8words", "msg_maximum63words", "msg_invalidpassword" }) {
			int id = main.getResources().getIdentifier(name, "string", main.getPackageName());
			if (main.getString(id).equals(text))
				return id;
		}
		throw new AssertionError("no check message: " + text);
	}

	@Test
	public void securityOnChangeAndOff() throws Exception {
		Setup setup = openSetup();
		AlertDialog before = box();
		// Turning security on takes the key twice; afterwards the device holds that key and a
		// non-zero security value.
		enter(setup, R.id.btn_WirelessSecurityOn, "secret-key1", "secret-key1");
		assertEquals(string(R.string.msg_updatesuccessful), nextBox(before));
		assertEquals("secret-key1", device.get("ap.key"));
		assertFalse("0".equals(device.get("ap.security")));

		before = box();
		// Changing the key takes the old key, then the new one twice.
		enter(setup, R.id.btn_WirelessSecurity, "secret-key1", "other_key22", "other_key22");
		assertEquals(string(R.string.msg_updatesuccessful), nextBox(before));
		assertEquals("other_key22", device.get("ap.key"));

		before = box();
		// Turning security off takes the current key.
		enter(setup, R.id.btn_WirelessSecurityOff, "other_key22");
		assertEquals(string(R.string.msg_updatesuccessful), nextBox(before));
		assertEquals("0", device.get("ap.security"));

		// With the device stopped, the next change gives msg_connectionfail; a new device on the
		// same share is started so that stopDevice has one to stop.
		device.stop();
		before = box();
		enter(setup, R.id.btn_WirelessSecurityOn, "secret-key1", "secret-key1");
		assertEquals(string(R.string.msg_connectionfail), nextBox(before));
		device = Devices.start(share);
	}

	@Test
	public void keyChecks() throws Exception {
		Setup setup = openSetup();
		// Empty keys, keys that differ, 7 characters (one under 8), more than 63 characters, and a
		// key with a space, which is expected to show msg_invalidname.
		String[][] cases = { { "", "", "msg_nopassword" }, { "abcdefgh", "abcdefgx", "msg_notmatch" },
				{ "abc1234", "abc1234", "msg_minimum8words" },
				{ "a234567890123456789012345678901234567890123456789012345678901234", "a234567890123456789012345678901234567890123456789012345678901234", "msg_maximum63words" },
				{ "abcd 1234", "abcd 1234", "msg_invalidname" } };
		for (String[] c : cases) {
			enter(setup, R.id.btn_WirelessSecurityOn, c[0], c[1]);
			assertEquals(c[2], main.getResources().getResourceEntryName(resId(message(box()))));
			// A rejected key leaves the On row enabled, so the toggle did not change.
			assertTrue(setup.findViewById(R.id.btn_WirelessSecurityOn).isEnabled());
		}
		assertEquals("0", device.get("ap.security"));

		// Security is switched on in the device itself and Setup reopened, so the screen reads the
		// new state.
		device.settings.setProperty("ap.security", "3");
		device.settings.setProperty("ap.key", "right-key1");
		Devices.back(main, setup);
		Setup secured = openSetup();
		enter(secured, R.id.btn_WirelessSecurityOff, "wrong-key1");
		// Read at once, without nextBox, so the wrong key must be caught before any answer from
		// the device is needed.
		assertEquals(string(R.string.msg_invalidpassword), message(box()));
		assertEquals("3", device.get("ap.security"));

		// The device refuses security for a Wi-Fi with no name, so the toggle goes back to off.
		device.settings.setProperty("ap.security", "0");
		device.settings.setProperty("ap.ssid", "");
		Devices.back(main, secured);
		Setup unnamed = openSetup();
		AlertDialog before = box();
		enter(unnamed, R.id.btn_WirelessSecurityOn, "right-key2", "right-key2");
		// The refusal comes back from the device, so this waits for the new box.
		assertEquals(string(R.string.msg_001), nextBox(before));
		assertTrue(unnamed.findViewById(R.id.btn_WirelessSecurityOn).isEnabled());
	}

	@Test
	public void networkConnectionOnPicksASiteAndOff() throws Exception {
		Setup setup = openSetup();
		setup.findViewById(R.id.btn_NetworkConnectionOn).performClick();
		// Connection On starts the site picker through an intent that Robolectric only records, so
		// the picker is built here from that intent.
		Devices.until(() -> shadowOf(setup).peekNextStartedActivity() != null);
		Intent pick = shadowOf(setup).getNextStartedActivity();
		WirelessSite site = Robolectric.buildActivity(WirelessSite.class, pick).setup().get();
		android.widget.ListView list = site.findViewById(R.id.lv_listView);
		// The survey lists three sites, all read from the device's settings.
		assertEquals(3, list.getAdapter().getCount());

		// HomeNet is secured: the picker asks its key, then returns the choice.
		Devices.tap(site, R.id.lv_listView, 0);
		// The key dialog uses the same edit id as the name dialogs.
		AlertDialog key = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) key.findViewById(R.id.editID_UpdateName)).setText("homekey99");
		press(key);
		// The picker closes once the key is confirmed, which may happen later, so this waits for
		// it.
		Devices.until(site::isFinishing);
		AlertDialog before = box();
		// Robolectric does not pass the result back by itself, so the picker's result code and
		// intent are handed to Setup by hand.
		shadowOf(setup).receiveResult(pick, shadowOf(site).getResultCode(), shadowOf(site).getResultIntent());
		assertEquals(string(R.string.msg_updatesuccessful), nextBox(before));
		assertEquals("1", device.get("bridge.enable"));
		assertEquals("HomeNet", device.get("bridge.ssid"));
		assertEquals("homekey99", device.get("bridge.key"));

		// The next Setup shows the bridge.
		Devices.back(main, setup);
		Setup again = openSetup();
		LinearLayout rows = again.findViewById(R.id.linearLayout1);
		// The bridge's name shows as the last button among the rows.
		assertEquals("HomeNet", ((Button) rows.getChildAt(rows.getChildCount() - 1)).getText().toString());
		before = box();
		again.findViewById(R.id.btn_NetworkConnectionOff).performClick();
		assertEquals(string(R.string.msg_updatesuccessful), nextBox(before));
		assertEquals("0", device.get("bridge.enable"));
	}

	@Test
	public void firmwareUpgradeShowsTheDevicesAnswer() throws Exception {
		Setup setup = openSetup();
		// The first try runs on the empty share and the next two on two different firmware files;
		// each gets its own box, the last msg_reconnection.
		int[] expected = { R.string.msg_011, R.string.msg_012, R.string.msg_reconnection };
		for (int i = 0; i < 3; i++) {
			if (i == 1)
				Devices.put(share, "SkyShare/firmware.bin", "XXXX".getBytes());
			if (i == 2)
				Devices.put(share, "SkyShare/firmware.bin", "FW10 image".getBytes());
			setup.findViewById(R.id.btn_FirmwareUpgrade).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			press(ask);
			assertEquals(string(expected[i]), nextBox(ask));
		}
	}

	@Test
	public void deviceThatDoesNotAnswerEndsSetup() throws Exception {
		device.stop();
		Setup setup = Devices.open(main, R.id.btnSetup, Setup.class);
		// The device is stopped before Setup opens, so the first box is msg_connectionfail;
		// nextBox(null) accepts any box.
		assertEquals(string(R.string.msg_connectionfail), nextBox(null));
		press(box());
		assertTrue(setup.isFinishing());
		// A new device on the same share, so that stopDevice has one to stop.
		device = Devices.start(share);
	}

	@Test
	public void helpFollowsTheLocale() throws Exception {
		String[] english = new String[3];
		// Each pass switches the application's locale before Help opens, so its text comes from
		// that locale's resources.
		Locale[] locales = { Locale.ENGLISH, Locale.JAPANESE, Locale.TAIWAN };
		for (int i = 0; i < 3; i++) {
			Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
			config.setLocale(locales[i]);
			RuntimeEnvironment.getApplication().getResources().updateConfiguration(config, null);
			main.findViewById(R.id.btnHelp).performClick();
			// Help is built straight from the intent Main recorded.
			Intent help = shadowOf(main).getNextStartedActivity();
			main.wifiSocket = true;
			english[i] = ((TextView) Robolectric.buildActivity(Help.class, help).setup().get()
					.findViewById(R.id.textView2)).getText().toString();
		}
		// Each locale's help names the IP address in its own language.
		assertTrue(english[0].contains("IP address"));
		assertTrue(english[1].contains("IPアドレス"));
		assertTrue(english[2].contains("IP位址"));
	}
}
