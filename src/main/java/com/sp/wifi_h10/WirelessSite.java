/*
 * Lets the user pick a wireless network from arrays passed in the launch intent and hands the
 * choice back to the caller. onCreate builds one list row per SSID, marks it as secured or open
 * and as current or not, and sets a default RESULT_OK result carrying activeType. A tap stores the
 * row index. An open network returns at once, while a secured one opens a password dialog whose OK
 * button stores the password and closes the screen 500 ms later.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WirelessSite extends Activity implements View.OnClickListener {
	private Intent intent;
	String[] WirelessSiteSSID;
	int[] WirelessSiteSecurity;
	int[] WirelessSiteEncryption;
	private ListAdapter la;
	private List<HashMap<String, Object>> list = null;
	ListView lstPrefer;
	
	/**
	 * Shared by onCreate, the item listener and the dialog, so each result carries every key put
	 * into it so far.
	 */
	final Bundle bundle = new Bundle();
	
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View v,
				int position, long id) {
			// Stored before branching, so the password path also returns the chosen index.
			bundle.putInt("updateSite", position);
			if (WirelessSiteSecurity[position] == 0) {
				bundle.putString("security", "");
				intent.putExtras(bundle);
				// The result code is RESULT_CANCELED, so the caller has to read the extras to see
				// the choice.
				WirelessSite.this.setResult(RESULT_CANCELED, intent);
				WirelessSite.this.finish();
			} else {

				securityDialog(WirelessSite.this).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wirelesssite);

		TextView textView0 = (TextView) findViewById(R.id.textView0);
		textView0.setText(R.string.msg_selectnetwork);

		findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);

		WirelessSiteSSID = getIntent().getStringArrayExtra("SSID");
		WirelessSiteSecurity = getIntent().getIntArrayExtra("security");
		WirelessSiteEncryption = getIntent().getIntArrayExtra("encryption");
		String currentSite = getIntent().getStringExtra("current");

		lstPrefer = (ListView) findViewById(R.id.lv_listView);
		list = new ArrayList<HashMap<String, Object>>();

		// Expects the security array to be at least as long as the SSID array, since both are read
		// with the same index.
		for (int i = 0; i < WirelessSiteSSID.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (WirelessSiteSecurity[i] == 0) {
				map.put("item_type", "0");
			} else {
				map.put("item_type", "1");
			}
			// Marks the row when currentSite starts with this SSID, comparing only the SSID's
			// length. For example, SSID "Home" with current "Home5G" counts as selected.
			if (WirelessSiteSSID[i].regionMatches(0, currentSite, 0,
					WirelessSiteSSID[i].length())) {
				map.put("item_sel", "1");
			} else {
				map.put("item_sel", "0");
			}
			map.put("item_ssid", WirelessSiteSSID[i]);
			list.add(map);
		}

		la = new ListAdapter(this, list);
		lstPrefer.setAdapter(la);

		lstPrefer.setOnItemClickListener(listener);

		bundle.putInt("activeType", getIntent().getIntExtra("activeType", 0));

		// The result reuses the launch intent, so the caller also gets back the SSID, security and
		// encryption arrays it sent. RESULT_OK stands if the user leaves without tapping a row.
		intent = getIntent();
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);

	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	public Runnable closeProgram = new Runnable() {

		@Override
		public void run() {
			setResult(RESULT_CANCELED, intent);
			WirelessSite.this.finish();
		}
	};

	/**
	 * Builds, but does not show, a dialog with one text field. The negative button does nothing
	 * beyond closing the dialog, so this screen stays open.
	 */
	public Dialog securityDialog(Context context) {

		LayoutInflater factory = null;
		factory = LayoutInflater.from(this);

		final View textEntryView = factory.inflate(
				R.layout.setup_securityoff_entry, null);

		TextView headView = (TextView) textEntryView
				.findViewById(R.id.username_view);
		headView.setText(getResources().getText(R.string.retypepassword_name));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.skyshare_logo);
		builder.setTitle(R.string.networkconnect_name);
		builder.setView(textEntryView);

		builder.setPositiveButton(R.string.msg_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						EditText editID_UpdateName = (EditText) textEntryView
								.findViewById(R.id.editID_UpdateName);
						String password = editID_UpdateName.getText()
								.toString();
						editID_UpdateName.clearFocus();
						bundle.putString("security", password);
						intent.putExtras(bundle);
						// The delay lets the dialog close before closeProgram finishes the
						// activity.
						Handler delayTimer = new Handler();
						delayTimer.postDelayed(closeProgram, 500);

					}
				});

		builder.setNegativeButton(R.string.msg_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		return builder.create();
	}

	/**
	 * Returns true only for 8 to 63 bytes made of ASCII letters, digits, '-' and '_'. The first
	 * rule that fails shows one message box and returns false. For example, "abc_1234" passes,
	 * while "abc 1234" fails on the space.
	 */
	public boolean checkPasswordString(String password) {
		boolean bRet = false;

		if (password.length() == 0) {
			MessageBox(R.string.networkconnect_name, R.string.msg_nopassword);
			return bRet;
		}
		byte temp[] = password.getBytes();
		if (temp.length < 8) {
			MessageBox(R.string.networkconnect_name,
					R.string.msg_minimum8words);
			return bRet;
		}
		if (temp.length > 63) {
			MessageBox(R.string.networkconnect_name,
					R.string.msg_maximum63words);
			return bRet;
		}

		bRet = true;
		for (int i = 0; i < temp.length; i++) {
			if (((temp[i] >= 0x30) && (temp[i] <= 0x39)) // (0 - 9)
					|| ((temp[i] >= 0x41) && (temp[i] <= 0x5A)) // (A - Z)
					|| ((temp[i] >= 0x61) && (temp[i] <= 0x7A))
					|| (temp[i] == 0x2D) || (temp[i] == 0x5F)) {
				continue;
			} else {
				bRet = false;
				MessageBox(R.string.networkconnect_name,
						R.string.msg_invalidname);
				return bRet;
			}

		}
		return bRet;
	}

	/**
	 * Shows a titled dialog whose OK button only dismisses it.
	 */
	public void MessageBox(int strtitle, int strMsg) {

		new AlertDialog.Builder(WirelessSite.this)
				.setTitle(
						getResources().getText(strtitle)) 
				.setIcon(
						R.drawable.skyshare_logo)
				.setMessage(strMsg)

				.setPositiveButton(R.string.msg_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();

	}

}
