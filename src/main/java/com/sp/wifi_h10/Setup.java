/*
 * Shows a settings screen for a device reached over a socket through SPClass. At start it reads
 * the device's wireless, share-name, firmware and bridge settings, and it lets the user change
 * them. Each network step runs on a new worker thread that calls SP.ClientSetup, makes one or more
 * SP_ calls, and reports back by posting an integer what code to mainHandler, which updates
 * buttons or opens message boxes on the UI thread. The SP instance, the SocketDialog progress
 * dialog and onID are shared between the UI thread and these workers. Bridge setup is a chain:
 * onClick posts scanWirelessSite, which launches WirelessSite for a result, and onActivityResult
 * then fills SP.WirelessBridgeInfo and posts bridgeOn. Successful changes end in a box whose OK
 * finishes the activity with RESULT_CANCELED, while connection failures finish it with the
 * RESULT_OK set in onCreate.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The activity is its own click listener for every button, including the bridge name button added
 * at run time, so onClick dispatches on the view id alone.
 */
public class Setup extends Activity implements View.OnClickListener {
	
	private final static String TAG = "Setup";
	/**
	 * Restart, shutdown and reset each open a yes/no box through MessageYesNoBox, and a worker
	 * sends the command only after OK.
	 */
	private Button Restartbtn;
	private Button Shutdownbtn;
	private Button Resetbtn;
	
	/**
	 * Ssidbtn and NetworkDriveNamebtn show the current values set by mainHandler codes 0 and 1,
	 * and tapping them opens the edit dialogs.
	 */
	private Button Ssidbtn;
	private Button NetworkDriveNamebtn;
	private Button WirelessSecuritybtn;
	/**
	 * The Off/On pairs act as two-state toggles: securitySwitch and bridgeSwitch give the chosen
	 * side the selected background and white text and disable it, so only the other side can be
	 * tapped.
	 */
	private Button WirelessSecurityOffbtn;
	private Button WirelessSecurityOnbtn;
	private Button NetworkConnectionbtn;
	private Button NetworkConnectionOffbtn;
	private Button NetworkConnectionOnbtn;
	/**
	 * Created by mainHandler code 3 only when the bridge is enabled; its id comes from
	 * CurrentButtonNumber.
	 */
	Button NetworkConnectionNamebtn;
	private Button FirmwareUpgradebtn;
	
	/**
	 * The intent that started this activity, passed back as the result data in both setResult
	 * calls.
	 */
	private Intent intent;
	/**
	 * Container that the bridge name button is appended to.
	 */
	LinearLayout layout;
	/**
	 * Id of the view that started the bridge scan, either the On button or the dynamic name
	 * button; the workers read it to decide whether a failure also posts code 5 to turn the toggle
	 * back to Off.
	 */
	int onID;
	/**
	 * Shared progress dialog: each network operation replaces it with a new one, and its worker
	 * dismisses whatever dialog the field holds when it finishes.
	 */
	public ProgressDialog SocketDialog = null;
	/**
	 * Id for the next bridge name button; it starts at 100, the value onClick and MessageBox1
	 * treat as that button, and grows by one for each button added.
	 */
	int CurrentButtonNumber = 100;
	
	/**
	 * Request code for the WirelessSite launch in scanWirelessSite; onActivityResult ignores
	 * results that carry any other code.
	 */
	int REQUEST_CODE =2;
	
	/**
	 * SSID of the bridged site as last read by mainHandler code 3, empty when the bridge is
	 * disabled; it is sent to WirelessSite as the "current" extra.
	 */
	String currentSite = "";
	
	/**
	 * Single SPClass instance holding the socket and the cached WirelessAPInfo, WirelessBridgeInfo
	 * and WirelessSiteInfo; the UI thread and every worker read and write it.
	 */
	SPClass SP = new SPClass();

	/**
	 * Wires up the views and sets a default result, then starts one worker that loads the device's
	 * current settings while a progress dialog covers the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
		
		Restartbtn = (Button) findViewById(R.id.btn_restart);
		Shutdownbtn = (Button) findViewById(R.id.btn_shutdown);
		Resetbtn = (Button) findViewById(R.id.btn_reset);
		
		Ssidbtn = (Button) findViewById(R.id.btn_ssid);
		NetworkDriveNamebtn = (Button) findViewById(R.id.btn_NetworkDriveName);
		WirelessSecuritybtn = (Button) findViewById(R.id.btn_WirelessSecurity);
		WirelessSecurityOffbtn = (Button) findViewById(R.id.btn_WirelessSecurityOff);
		WirelessSecurityOnbtn = (Button) findViewById(R.id.btn_WirelessSecurityOn);
		NetworkConnectionbtn = (Button) findViewById(R.id.btn_NetworkConnection);
		NetworkConnectionOffbtn = (Button) findViewById(R.id.btn_NetworkConnectionOff);
		NetworkConnectionOnbtn = (Button) findViewById(R.id.btn_NetworkConnectionOn);
		FirmwareUpgradebtn = (Button) findViewById(R.id.btn_FirmwareUpgrade);
				
		
		Restartbtn.setOnClickListener(this);
		Shutdownbtn.setOnClickListener(this);
		Resetbtn.setOnClickListener(this);
		
		Ssidbtn.setOnClickListener(this);
		NetworkDriveNamebtn.setOnClickListener(this);
		WirelessSecuritybtn.setOnClickListener(this);
		WirelessSecurityOffbtn.setOnClickListener(this);
		WirelessSecurityOnbtn.setOnClickListener(this);
		NetworkConnectionbtn.setOnClickListener(this);
		NetworkConnectionOffbtn.setOnClickListener(this);
		NetworkConnectionOnbtn.setOnClickListener(this);		
		FirmwareUpgradebtn.setOnClickListener(this);
		
		// Both toggles start on Off until codes 0 and 3 report the real state; the On buttons get
		// black text here but no background change.
		WirelessSecurityOffbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
		WirelessSecurityOffbtn.setTextColor(Color.WHITE);
		WirelessSecurityOnbtn.setTextColor(Color.BLACK);
		NetworkConnectionOffbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
		NetworkConnectionOffbtn.setTextColor(Color.WHITE);
		NetworkConnectionOnbtn.setTextColor(Color.BLACK);
		
		layout = (LinearLayout)findViewById(R.id.linearLayout1);
		
		// Setting RESULT_OK now makes it the result for every path that finishes without another
		// setResult call; only ActionSel 1 in MessageBox replaces it with RESULT_CANCELED.
		intent = getIntent();
		setResult(RESULT_OK,intent);
		
		CharSequence strDialogTitle = (getString(R.string.msg_connection));
	    CharSequence strDialogBody = (getString(R.string.msg_datareading));
	    // Indeterminate dialog; the worker's finally block dismisses it.
	    SocketDialog = ProgressDialog.show(Setup.this, strDialogTitle, strDialogBody, true);
		
	    Thread mThread = new Thread(new Runnable() {
			public void run() {
				// Becomes true only when all four reads succeed, and only that stops the finally
				// block from posting code 4.
				boolean flag=false;
				try {
					SP.setSocketflag(SP.ClientSetup());	//連接Client Socket
					// Each read runs only if the previous one returned true, and each success
					// posts its own code (0 wireless AP, 1 share name, 2 firmware version, 3
					// bridge setting), so the screen fills in step by step; a false result stops
					// the chain at that point.
					if(SP.getSocketflag())
					{
						if(SP.SP_GetWirelessAP())
						{
							Message msgA = new Message();
			  				msgA.what = 0;
			  				mainHandler.sendMessage(msgA);
		
							if(SP.SP_GetSambaShareName())
							{
								Message msgB = new Message();
				  				msgB.what = 1;
				  				mainHandler.sendMessage(msgB);
				  				
				  				if(SP.SP_GetFirmwareVersion())
				  				{
				  					Message msgC = new Message();
					  				msgC.what = 2;
					  				mainHandler.sendMessage(msgC);
					  				
					  				if(SP.SP_GetWirelessBridgeSetting())
									{
					  					Message msgD = new Message();
						  				msgD.what = 3;
						  				mainHandler.sendMessage(msgD);
						  				flag = true;
									}
				  				}
							}
						}
						// Reached whenever the socket was set up, whether or not the chain
						// finished; the worker waits three seconds here before the finally block
						// closes the socket and dismisses the dialog.
						Thread.sleep(3000);
					}	
				
				} catch (Exception e) {
					// An exception closes the socket, dismisses the dialog and posts code 4 here,
					// and the finally block then runs as well.
					e.printStackTrace();
					Log.e(TAG, e.toString());
					SP.SocketClose();
					
					SocketDialog.dismiss();
					Message msg = new Message();
					msg.what = 4;
					mainHandler.sendMessage(msg);
				}
				finally
				{
					// Runs on every path. With flag still false, for example after
					// SP_GetFirmwareVersion returns false, code 4 is posted, which shows the
					// connection failure box and finishes the activity on OK.
					SP.SocketClose();
					
					SocketDialog.dismiss();
					if(flag==false)
					{
						Message msg = new Message();
						msg.what = 4;
						mainHandler.sendMessage(msg);
					}
				}
			}
			});
		mThread.start();
	      
	}
	
	/**
	 * Sets the security toggle. True selects On, enables Off, and enables the change-key button
	 * with the indicator icon. False selects Off, enables On, and disables that button with no
	 * icon. Only the views change, not SP.WirelessAPInfo.
	 */
	public void securitySwitch(boolean flag)
	{
		if(flag)
		{
			WirelessSecurityOnbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
			WirelessSecurityOnbtn.setTextColor(Color.WHITE);
			WirelessSecurityOffbtn.setBackgroundResource(R.drawable.topandbottomrow);
			WirelessSecurityOffbtn.setTextColor(Color.BLACK);
			WirelessSecurityOffbtn.setEnabled(true);
			WirelessSecurityOnbtn.setEnabled(false);
			WirelessSecuritybtn.setEnabled(true);	
			WirelessSecuritybtn.setCompoundDrawablesWithIntrinsicBounds(null, 
					null, 
					getResources().getDrawable(R.drawable.indicator), 
					null);
		}
		else
		{
			WirelessSecurityOffbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
			WirelessSecurityOffbtn.setTextColor(Color.WHITE);
			WirelessSecurityOnbtn.setBackgroundResource(R.drawable.topandbottomrow);
			WirelessSecurityOnbtn.setTextColor(Color.BLACK);
			WirelessSecurityOffbtn.setEnabled(false);
			WirelessSecurityOnbtn.setEnabled(true);
			WirelessSecuritybtn.setEnabled(false);
			WirelessSecuritybtn.setCompoundDrawablesWithIntrinsicBounds(null, 
					null, 
					null, 
					null);		
		}
	}
	
	/**
	 * Same pattern for the bridge toggle, except that NetworkConnectionbtn stays disabled in both
	 * states; the selected side is disabled, so tapping it again does nothing.
	 */
	public void bridgeSwitch(boolean flag)
	{
		if(flag)
		{
			NetworkConnectionOnbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
			NetworkConnectionOnbtn.setTextColor(Color.WHITE);
			NetworkConnectionOffbtn.setBackgroundResource(R.drawable.topandbottomrow);
			NetworkConnectionOffbtn.setTextColor(Color.BLACK);
			NetworkConnectionOffbtn.setEnabled(true);
			NetworkConnectionOnbtn.setEnabled(false);
			NetworkConnectionbtn.setEnabled(false);
		
		}	
		else
		{
			NetworkConnectionOffbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
			NetworkConnectionOffbtn.setTextColor(Color.WHITE);
			NetworkConnectionOnbtn.setBackgroundResource(R.drawable.topandbottomrow);
			NetworkConnectionOnbtn.setTextColor(Color.BLACK);
			NetworkConnectionOffbtn.setEnabled(false);
			NetworkConnectionOnbtn.setEnabled(true);
			NetworkConnectionbtn.setEnabled(false);
		
		}
	}
	

	/**
	 * Dispatches by view id. The toggles are flipped before the device is asked, and the cancel,
	 * invalid-input and failure paths flip them back through the dialogs and handler codes 5, 6
	 * and 24 to 26.
	 */
	public void onClick(View v) {
		
		// Created on the UI thread, so the scan runnable posted to it runs on that thread and then
		// starts its own worker.
		final Handler scanTimer = new Handler();
		
		switch(v.getId())
		{
			case R.id.btn_restart:
			{
				// Restart, shutdown, reset and firmware upgrade only ask for confirmation here;
				// the command is sent from the OK handler in MessageYesNoBox.
				MessageYesNoBox(R.string.restart_name,R.string.msg_choice,R.id.btn_restart);
				break;
			}
			case R.id.btn_shutdown:
			{
				MessageYesNoBox(R.string.shutdown_name,R.string.msg_choice,R.id.btn_shutdown);
				break;
			}
			case R.id.btn_reset:
			{
				MessageYesNoBox(R.string.reset_name,R.string.msg_choice,R.id.btn_reset);
				break;
			}
			
			case R.id.btn_ssid:
			{
				// Each tap builds a dialog around a newly inflated view, so no text typed earlier
				// carries over.
				SSIDDialog(this).show();
				break;
			}
			case R.id.btn_NetworkDriveName:
			{
				networkDriveDialog(this).show();
				break;
			}
			case R.id.btn_WirelessSecurity:
			{
				securityDialog(this).show();
				break;
			}
			case R.id.btn_WirelessSecurityOn:
			{
				// Selects On first, then asks for the new key twice; securityOnDialog turns the
				// toggle back to Off on cancel or invalid input.
				securitySwitch(true);
				securityOnDialog(this).show();
				break;
			}
			case R.id.btn_WirelessSecurityOff:
			{
				// Selects Off first, then asks for the current key; securityOffDialog turns the
				// toggle back to On if the key does not match or the user cancels.
				securitySwitch(false);
				securityOffDialog(this).show();
				break;	
			}
			// 100 is the id of the dynamically added bridge name button
			case 100:
			case R.id.btn_NetworkConnectionOn:
			{
				// Saved for the workers, which post code 5 only when this equals the On button id.
				onID = v.getId();
				bridgeSwitch(true);
				// Replaces SocketDialog, which scanWirelessSite's worker later dismisses; the scan
				// is posted to run 500 ms later on the UI thread.
				SocketDialog = ProgressDialog.show(Setup.this, "", getString(R.string.msg_searchnetwork), true);
				scanTimer.postDelayed(scanWirelessSite, 500);
				break;
			}
			case R.id.btn_NetworkConnectionOff:
			{
				// Selects Off before asking the device; bridgeOff posts code 6 to select On again
				// if disabling fails.
				bridgeSwitch(false);
				bridgeOff();
				break;		
			}
			case R.id.btn_FirmwareUpgrade:
			{
				MessageYesNoBox(R.string.firmwareupgrade_name, R.string.msg_choice,R.id.btn_FirmwareUpgrade);
				break;		
			}
			default:break;
		}	
	
	}
	
	
	/**
	 * Builds the dialog but does not show it; the caller does. Update checks the text with
	 * checkNameString against the current SSID and sends it only when valid, and Cancel does
	 * nothing.
	 */
	public Dialog SSIDDialog(final Context context) {  // 修改name (ssid) 取得dialog對象
	    final View textEntryView = LayoutInflater.from(Setup.this).inflate(R.layout.setup_name_entry, null);
	    TextView headView = (TextView)textEntryView.findViewById(R.id.username_view);
	    headView.setText(this.getResources().getText(R.string.msg_updatename));
	    
	    return new AlertDialog.Builder(context)
	        	.setIcon(R.drawable.skyshare_logo)
	        	.setTitle(R.string.network_name)
	        	.setView(textEntryView)
	        	.setPositiveButton(R.string.msg_update, 
	        			new DialogInterface.OnClickListener() {
	        		       public void onClick(DialogInterface dialog, int whichButton) {
	        		    	   EditText newSSID = (EditText) textEntryView.findViewById(R.id.editID_UpdateName);
	        		    	   String str = newSSID.getText().toString();
	        	                      
	        		    	   // Current SSID, compared so that entering the same name gets the
	        		    	   // same-name message instead of being sent.
	        		    	   String str1 = new String(SP.WirelessAPInfo.getSSID());
	        		    	   if(checkNameString(str,str1,R.string.network_name))	{
	        		    		   changeSSID(str);
	        		    	   }
	        		    	   	        		    	   	       		    	   
	        	            }
	        	        })
	        	        
	        	        .setNegativeButton(R.string.msg_cancel, 
	        	        		new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int whichButton) {  	        	            	  	 
	        	           }
	        	        }

	        	   ).create();
	}
	
	/**
	 * Same flow as SSIDDialog for the share name, compared against SP.getSambaShareNameStr and
	 * sent by changeNetworkDrive.
	 */
	public Dialog networkDriveDialog(final Context context) {  //修改 NetworkDrive 取得dialog對象
	    final View textEntryView = LayoutInflater.from(Setup.this).inflate(R.layout.setup_name_entry, null);
	    TextView headView = (TextView)textEntryView.findViewById(R.id.username_view);
	    headView.setText(this.getResources().getText(R.string.msg_updatename));
	    return new AlertDialog.Builder(context)
	        	.setIcon(R.drawable.skyshare_logo)
	        	.setTitle(R.string.networkdrive_name)
	        	.setView(textEntryView)
	        	.setPositiveButton(R.string.msg_update, 
	        		new DialogInterface.OnClickListener() {
	        		       public void onClick(DialogInterface dialog, int whichButton) {  	        		    	   
	        		    	   EditText newDrive = (EditText) textEntryView.findViewById(R.id.editID_UpdateName);
	        		    	   String str = newDrive.getText().toString();
	        	                      
	        		    	   String str1 = new String(SP.getSambaShareNameStr());
	        		    	   if(checkNameString(str,str1,R.string.networkdrive_name))
	        		    	   {
	        		    		   changeNetworkDrive(str);
	        		    	   }
		        		       		    	   	        		    	   	       		    	   
	        	            }
	        	        })
	        	        
	        	        .setNegativeButton(R.string.msg_cancel, 
	        	        		new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int whichButton) {  	        	        			 	        		  		    		          
	        	           }
	        	        }

	        	   ).create();
	}
	
	
	
	/**
	 * Asks for the current key before disabling security; onClick has already selected Off.
	 */
	public Dialog securityOffDialog(final Context context) {  //modify profile
	    final View textEntryView = LayoutInflater.from(Setup.this).inflate(R.layout.setup_securityoff_entry, null);
	    return new AlertDialog.Builder(context)
	        	.setIcon(R.drawable.skyshare_logo)
	        	.setTitle(R.string.wireless_name)
	        	.setView(textEntryView)
	        	.setPositiveButton(R.string.msg_update, 
	        		new DialogInterface.OnClickListener() {
	        		       public void onClick(DialogInterface dialog, int whichButton) {  	        		    	   
	        		    	   EditText password = (EditText) textEntryView.findViewById(R.id.editID_UpdateName);
	        		    	   String str = password.getText().toString();
	        	                      
	        		    	   String str1 = new String(SP.WirelessAPInfo.getSecurityKey());
	        		    	   // Equal length plus a full-length regionMatches from index 0 means
	        		    	   // the two strings are equal.
	        		    	   if(str.length()== str1.length() && str.regionMatches(0,str1,0,str.length()))
	        		    	   {
	        		    		   wirelessSecurityOff();
	        		    	   }
	        		    	   else
	        		    	   {
	        		    		   MessageBox(R.string.wireless_name,R.string.msg_invalidpassword);  
	        		    		   // Wrong key: the toggle goes back to On, because the device was
	        		    		   // not changed.
	        		    		   securitySwitch(true);
	        		    	   }	        		    	        		    	   	       		    	   
	        	            }
	        	        })
	        	        
	        	        .setNegativeButton(R.string.msg_cancel, 
	        	        		new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int whichButton) {  	        	        			 	        		  		    		          
	        	        	   // Cancel also undoes the toggle flip made in onClick.
	        	        	   securitySwitch(true);
	        	           }
	        	        }

	        	   ).create();
	}
	
	/**
	 * Asks for the new key twice before enabling security; onClick has already selected On.
	 */
	public Dialog securityOnDialog(final Context context) {  //modify profile

	    final View textEntryView = LayoutInflater.from(Setup.this).inflate(R.layout.setup_securityon_entry, null);
	    return new AlertDialog.Builder(context)
	        	.setIcon(R.drawable.skyshare_logo)
	        	.setTitle(R.string.wireless_name)
	        	.setView(textEntryView)
	        	.setPositiveButton(R.string.msg_update, 
	        		new DialogInterface.OnClickListener() {
	        		       public void onClick(DialogInterface dialog, int whichButton) {  	        		    	   
	        		    	   EditText newPassword = (EditText) textEntryView.findViewById(R.id.editID_UpdateName);
	        		    	   String str = newPassword.getText().toString();
	        		    	   
	        		    	   EditText newPassword1 = (EditText) textEntryView.findViewById(R.id.editID_UpdateName1);
	        		    	   String str1 = newPassword1.getText().toString();
	        	                      
	        		    	   // checkPasswordString shows its own message box on failure, so the
	        		    	   // else branch only restores the Off selection.
	        		    	   if(checkPasswordString(str,str1,R.string.wireless_name)==true)
	        		    		   wirelessSecurityOn(str);
	        		    	   else
	        		    		   securitySwitch(false);
		        		       		    	   	        		    	   	       		    	   
	        	            }
	        	        })
	        	        
	        	        .setNegativeButton(R.string.msg_cancel, 
	        	        		new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int whichButton) {  	        	        			 	        		  		    		          
	        	        	 securitySwitch(false);
	        	           }
	        	        }

	        	   ).create();
	}
	
	
	/**
	 * Changes the key while security stays on. The current key must match SP.WirelessAPInfo's
	 * before the two new entries are checked, and no path here touches the toggle.
	 */
	public Dialog securityDialog(final Context context) {
	    final View textEntryView = LayoutInflater.from(Setup.this).inflate(R.layout.setup_security_entry, null);
	    return new AlertDialog.Builder(context)
	        	.setIcon(R.drawable.skyshare_logo)
	        	.setTitle(R.string.wireless_name)
	        	.setView(textEntryView)
	        	.setPositiveButton(R.string.msg_update, 
	        		new DialogInterface.OnClickListener() {
	        		       public void onClick(DialogInterface dialog, int whichButton) {  	        		    	   
	        		    	   EditText password = (EditText) textEntryView.findViewById(R.id.editID_UpdateName);
	        		    	   String str = password.getText().toString();
	        		    	   
	        		    	   String str1 = new String(SP.WirelessAPInfo.getSecurityKey());
	        		    	   
	        		    	   EditText newPassword = (EditText) textEntryView.findViewById(R.id.editID_UpdateName1);
	        		    	   String str2 = newPassword.getText().toString();
	        		    	   
	        		    	   EditText newPassword1 = (EditText) textEntryView.findViewById(R.id.editID_UpdateName2);
	        		    	   String str3 = newPassword1.getText().toString();
	        	                      
	        		    	   if(str.length()== str1.length() && str.regionMatches(0,str1,0,str.length()))
	        		    	   {
	        		    		  // Only a valid, matching new key is sent; for an invalid one,
	        		    		  // the box shown by checkPasswordString is the only feedback.
	        		    		  if(checkPasswordString(str2,str3,R.string.wireless_name)==true)
	        		    			  wirelessSecurity(str2);	        		    		  
	        		    	   }
	        		    	   else
	        		    	   {
	        		    		   MessageBox(R.string.wireless_name,R.string.msg_invalidpassword);
	        		    	   }
	        		    	   	        		    	   	       		    	   
	        	            }
	        	        })
	        	        
	        	        .setNegativeButton(R.string.msg_cancel, 
	        	        		new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int whichButton) {  	        	        			 	        		  		    		          
	        	           }
	        	        }

	        	   ).create();
	}
	
	/**
	 * Returns true only for a name that differs from str1, is 1 to 31 bytes, and holds only ASCII
	 * digits, letters, space, hyphen and underscore. Every false result shows one message box
	 * titled by headStrId. For example, "Home NAS_2" against "Home" is 10 bytes, all allowed, so
	 * it returns true, while "Home" against "Home" shows the same-name message.
	 */
	public boolean checkNameString(String str, String str1, int headStrId)
	{
		boolean flag = false;
		if(str.length() == str1.length() && str.regionMatches(0,str1,0,str.length()))
		{
			MessageBox(headStrId,R.string.msg_samename);
		}
  	   	else
  	   	{
  	   		// Limits count bytes, not characters: in UTF-8, Android's default charset, a non-ASCII
  	   		// character encodes to bytes outside the allowed ranges, so it fails the loop even
  	   		// when the length fits.
  	   		byte[] buf=str.getBytes();
  	   		if(buf.length!=0)
  	   		{
  	   			if(buf.length<=31)
  	   			{	   			
  	   				// Assumed valid until a byte outside the allowed set turns up; the loop stops
  	   				// at the first bad byte, so only one message appears.
  	   				flag = true;
  	   				for(int i=0;i<buf.length;i++)
  	   					if((buf[i]>=48 && buf[i]<=57)||(buf[i]>=65 && buf[i]<=90)||(buf[i]>=97 && buf[i]<=122)||(buf[i]==(byte)0x20)||(buf[i]==(byte)0x2D)||(buf[i]==(byte)0x5F))
  	   						continue;
  	   					else
  	   					{
  	   						flag = false;
  	   						MessageBox(headStrId,R.string.msg_invalidname);
  	   						break;
  	   					}
  	   			}
  	   			else
  	   				MessageBox(headStrId,R.string.msg_maximum31words);
  	   		}
  	   		else
  	   		{
  	   			MessageBox(headStrId,R.string.msg_noname);
  	   		}
  	   	}
		return flag;
	}
	
	/**
	 * Returns true only when both entries match and the key is 8 to 63 bytes of ASCII digits,
	 * letters, hyphen or underscore, with no space, unlike names. Checks run in the order empty,
	 * mismatch, too short, too long, bad byte, each showing one box. For example, "abc12345" twice
	 * passes, "abc1234" twice gets the minimum-8 message, and "abc12345" with "abc12346" gets the
	 * mismatch message.
	 */
	public boolean checkPasswordString(String str, String str1, int headStrId)
	{
		boolean flag = false;
		// Only when both are empty is the no-password message shown; one empty and one not falls
		// to the mismatch message because the lengths differ.
		if(str.length()==0 && str1.length()==0)
		{
			MessageBox(headStrId,R.string.msg_nopassword);
		}
  	   	else
  	   	{
  	   		if(str.length()==str1.length() && str.regionMatches(0,str1,0,str1.length()))
  	   		{
  	   			byte[] buf=str.getBytes();
  	   			if(buf.length>=8)
  	   			{
  	   				if(buf.length<=63)
  	   				{	   			
  	   					flag = true;
  	   					for(int i=0;i<buf.length;i++)
  	   						if((buf[i]>=48 && buf[i]<=57)||(buf[i]>=65 && buf[i]<=90)||(buf[i]>=97 && buf[i]<=122)||(buf[i]==(byte)0x2D)||(buf[i]==(byte)0x5F))
  	   							continue;
  	   						else
  	   						{
  	   							flag = false;
  	   							// A bad key byte reuses the invalid-name message.
  	   							MessageBox(headStrId,R.string.msg_invalidname);
  	   							break;
  	   						}
  	   				}
  	   				else
  	   					MessageBox(headStrId,R.string.msg_maximum63words);
  	   			}
  	   			else
  	   				MessageBox(headStrId,R.string.msg_minimum8words);
  	   		}
  	   		else
  	   			MessageBox(headStrId,R.string.msg_notmatch);
  	   	}
		return flag;
	}

	
	/**
	 * Plain notice whose OK only closes it; the method returns at once, without waiting for the
	 * user.
	 */
	public void MessageBox(int titleID  ,int msgID)
	{
		new AlertDialog.Builder(Setup.this)
		.setTitle(this.getResources().getText(titleID))
		.setIcon(R.drawable.skyshare_logo)
		.setMessage(msgID)
		.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
			}
		        })
		.show();
	}
	
	/**
	 * Success notice: for any listed id, OK opens MessageBox with ActionSel 1, whose OK sets
	 * RESULT_CANCELED and finishes the activity; for other ids OK just closes the box.
	 */
	public void MessageBox1(int titleID  ,int msgID,final int ActionSel )
	{
		new AlertDialog.Builder(Setup.this)
		.setTitle(this.getResources().getText(titleID))
		.setIcon(R.drawable.skyshare_logo)
		.setMessage(msgID)
		.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(ActionSel)		
				{
					// 100 is the first dynamic bridge button id from CurrentButtonNumber.
					case 100:
					case R.id.btn_ssid:
					case R.id.btn_NetworkDriveName:
					case R.id.btn_WirelessSecurity:
					case R.id.btn_WirelessSecurityOn:
					case R.id.btn_WirelessSecurityOff:
					case R.id.btn_NetworkConnectionOn:
					case R.id.btn_NetworkConnectionOff:
					MessageBox(R.string.msg_restart, R.string.msg_reconnection,1);
					default:break;
				}
			}
		        })
		.show();
	}
	
	
	/**
	 * Notice whose OK may end the activity. For 0 and the three listed button ids it finishes with
	 * the current result, RESULT_OK from onCreate; for 1 it first switches the result to
	 * RESULT_CANCELED; any other value only closes the box.
	 */
	public void MessageBox(int titleID  ,int msgID, final int ActionSel)
	{
		new AlertDialog.Builder(Setup.this)
		.setTitle(this.getResources().getText(titleID))
		.setIcon(R.drawable.skyshare_logo)
		.setMessage(msgID)
		.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(ActionSel)		
				{
					case 0:
					case R.id.btn_NetworkConnectionOff:
					case R.id.btn_NetworkDriveName:
					case R.id.btn_ssid:
					Setup.this.finish();
					break;
					case 1:
					// Passes back the intent from getIntent, now with RESULT_CANCELED.
					setResult(RESULT_CANCELED,intent);
					Setup.this.finish();
					break;
					default:break;
				}
			}
		        })
		.show();
	}
	
	
	/**
	 * Confirmation box for device commands: nothing is sent unless OK is pressed, and then a new
	 * worker opens the socket and sends the command chosen by ActionSel.
	 */
	public void MessageYesNoBox(int titleID  ,int msgID, final int ActionSel)
	{
		new AlertDialog.Builder(Setup.this)
		.setTitle(this.getResources().getText(titleID))
		.setIcon(R.drawable.skyshare_logo)
		.setMessage(msgID)
		.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Thread mThread = new Thread(new Runnable() {
					public void run() {
						// One Message per worker, and each path sends it at most once.
						Message msg = new Message();
						try
						{	
							SP.setSocketflag(SP.ClientSetup());
							
							if(SP.getSocketflag())
							{
								switch(ActionSel)		
								{
									case R.id.btn_restart:
									{
										// Codes 11 to 14 open boxes whose OK finishes the activity
										// with RESULT_CANCELED; 15 and 16 only show a message.
										SP.SP_RestartSystem();
										msg.what = 11;
										mainHandler.sendMessage(msg);
										break;
									}
									case R.id.btn_shutdown:
									{
										SP.SP_ShutdownSystem();
										msg.what = 12;
										mainHandler.sendMessage(msg);
										break;
									}
									case R.id.btn_reset:
									{
										SP.SP_ResetSystem();
										msg.what = 13;
										mainHandler.sendMessage(msg);
										break;
									}
									case R.id.btn_FirmwareUpgrade:
									{
										// A result of 0 posts 14, 1 posts 15 and 2 posts 16; any
										// other value posts nothing.
										int code = SP.SP_UpgradeSystem();
										switch(code)
										{
											case 0:
												msg.what = 14;
												mainHandler.sendMessage(msg);
												break;
											case 1:
												msg.what = 15;
												mainHandler.sendMessage(msg);
												break;
											case 2:
												msg.what = 16;
												mainHandler.sendMessage(msg);
												break;
										}
										break;
									}
									default:break;
								}
							}	
							else
							{
								// No socket: code 4 shows the connection failure box, whose OK
								// finishes the activity.
								msg.what = 4;
								mainHandler.sendMessage(msg);
							}
							
						}
						catch(Exception e)
						{
							SP.SocketClose();
							msg.what = 4;
							mainHandler.sendMessage(msg);
							e.printStackTrace();
						}
					
					}
					});
				mThread.start();				
			}
		        })
		.setNegativeButton(R.string.msg_cancel, 
        		new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {  	        	        			 	        		  		    		          
           }
        })
		.show();
	}
	
	
	
	/**
	 * Sends a new SSID by writing it into the shared SP.WirelessAPInfo and calling
	 * SP_SetWirelessAP on a worker; on each failure code the old SSID is put back, so the cached
	 * info keeps the value the device still has.
	 */
	public void changeSSID(final String newSSID)
	{  		
	    CharSequence strDialogTitle = getString(R.string.network_name);
	    CharSequence strDialogBody = getString(R.string.msg_dataupgrading);
	    SocketDialog = ProgressDialog.show(Setup.this, strDialogTitle, strDialogBody, true);
	    
	    Thread mThread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try
				{	
					SP.setSocketflag(SP.ClientSetup());
					
					if(SP.getSocketflag())
					{
						// Copy of the old SSID, taken before setSSID overwrites it in the shared
						// object.
						String str  = new String(SP.WirelessAPInfo.getSSID());
						
						SP.WirelessAPInfo.setSSID(newSSID);
						// A result of 0 posts 17, the success box that ends in a RESULT_CANCELED
						// finish. Results 1, 2 and 3 restore the old SSID and post 18, 19 and 20.
						// Any other value falls to default, which neither dismisses the dialog nor
						// posts a message.
						switch(SP.SP_SetWirelessAP())
						{
							case 0:
								SocketDialog.dismiss();
								msg.what = 17;
				  				mainHandler.sendMessage(msg);
								break;
							case 1:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSSID(str);
								msg.what = 18;
				  				mainHandler.sendMessage(msg);
								break;
							case 2:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSSID(str);
								msg.what = 19;
				  				mainHandler.sendMessage(msg);
								break;
							case 3:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSSID(str);
								msg.what = 20;
				  				mainHandler.sendMessage(msg);
								break;
							default:break;	
						}
					}	
					else
					{
						SocketDialog.dismiss();
						msg.what = 4;
						mainHandler.sendMessage(msg);
					}
					// Reached on both the sent and no-socket paths; the catch block closes the
					// socket for exceptions.
					SP.SocketClose();
				
				}
				catch(Exception e)
				{
					SocketDialog.dismiss();
					SP.SocketClose();
					msg.what = 4;
					mainHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
			});
		mThread.start();	
	}
	
	/**
	 * Same pattern as changeSSID for the share name, but SP_SetSambaShareName returns a boolean:
	 * true posts 21, and false restores the old name and posts 22.
	 */
	public void changeNetworkDrive(final String newDrive)
	{
	    CharSequence strDialogTitle = getString(R.string.networkdrive_name);
	    CharSequence strDialogBody = getString(R.string.msg_dataupgrading);
	    SocketDialog = ProgressDialog.show(Setup.this, strDialogTitle, strDialogBody, true);
	    
	    Thread mThread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try
				{	
					SP.setSocketflag(SP.ClientSetup());
					
					
					if(SP.getSocketflag())
					{
						String str  = new String(SP.getSambaShareNameStr());
						SP.setSambaShareNameStr(newDrive);
						if(SP.SP_SetSambaShareName())
						{
							SocketDialog.dismiss();
							msg.what = 21;
			  				mainHandler.sendMessage(msg);
						}
						else
						{
							SocketDialog.dismiss();
							SP.setSambaShareNameStr(str);
							msg.what = 22;
			  				mainHandler.sendMessage(msg);
						}
						
					}	
					else
					{
						SocketDialog.dismiss();
						msg.what = 4;
						mainHandler.sendMessage(msg);
					}
					SP.SocketClose();
				
				}
				catch(Exception e)
				{
					SocketDialog.dismiss();
					SP.SocketClose();
					msg.what = 4;
					mainHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
			});
		mThread.start();	
	}
	
	/**
	 * Turns security off by setting type 0 and an empty key in SP.WirelessAPInfo and then sending
	 * it; on results 1 to 3 the saved type and key are put back before 24 to 26 are posted.
	 */
	public void wirelessSecurityOff()
	{
	    CharSequence strDialogTitle = getString(R.string.wireless_name);
	    CharSequence strDialogBody = getString(R.string.msg_dataupgrading);
	    SocketDialog = ProgressDialog.show(Setup.this, strDialogTitle, strDialogBody, true);
	    
	    Thread mThread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try
				{	
					SP.setSocketflag(SP.ClientSetup());
					if(SP.getSocketflag())
					{
						// Saved so that a failure can restore both fields; the handler then reads
						// the restored type to reset the toggle.
						String str = new String(SP.WirelessAPInfo.getSecurityKey()); 
						int oldtype = SP.WirelessAPInfo.getSecurityType();
						
						SP.WirelessAPInfo.setSecurityType(0);
						SP.WirelessAPInfo.setSecurityKey("");
						// A result of 0 posts 23, whose OK path ends at the restart box and
						// finishes the activity.
						switch(SP.SP_SetWirelessAP())
						{
							case 0:
								SocketDialog.dismiss();
								msg.what = 23;
				  				mainHandler.sendMessage(msg);
								break;
							case 1:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(oldtype);
								SP.WirelessAPInfo.setSecurityKey(str);
								msg.what = 24;
				  				mainHandler.sendMessage(msg);
								break;
							case 2:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(oldtype);
								SP.WirelessAPInfo.setSecurityKey(str);
								msg.what = 25;
				  				mainHandler.sendMessage(msg);
								break;
							case 3:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(oldtype);
								SP.WirelessAPInfo.setSecurityKey(str);
								msg.what = 26;
				  				mainHandler.sendMessage(msg);
								break;
							default:break;
						}
					}
					else
					{
						SocketDialog.dismiss();
						msg.what = 4;
						mainHandler.sendMessage(msg);
					}
				}
				catch(Exception e)
				{
					SocketDialog.dismiss();
					SP.SocketClose();
					msg.what = 4;
					mainHandler.sendMessage(msg);
					e.printStackTrace();
				}

			}
			});
		mThread.start();		
	}
	
	/**
	 * Enables security with type 4, encryption type 0 and the new key. On results 1 to 3 it resets
	 * to type 0 and an empty key instead of saved values, because this runs only from the On
	 * button, which is enabled only in the Off state; codes 24 to 26 then read type 0 and reselect
	 * Off.
	 */
	public void wirelessSecurityOn(final String newPassword)
	{
	    CharSequence strDialogTitle = getString(R.string.wireless_name);
	    CharSequence strDialogBody = getString(R.string.msg_dataupgrading);
	    SocketDialog = ProgressDialog.show(Setup.this, strDialogTitle, strDialogBody, true);
	    
	    Thread mThread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try
				{	
					SP.setSocketflag(SP.ClientSetup());
					if(SP.getSocketflag())
					{
						SP.WirelessAPInfo.setSecurityType(4);
						SP.WirelessAPInfo.setEncryptionType(0);
						SP.WirelessAPInfo.setSecurityKey(newPassword);
						switch(SP.SP_SetWirelessAP())
						{
							// A result of 0 posts 27, the success box tied to the On button id.
							case 0:
								SocketDialog.dismiss();
								msg.what = 27;
				  				mainHandler.sendMessage(msg);
								break;
							case 1:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(0);
								SP.WirelessAPInfo.setSecurityKey("");
								msg.what = 24;
				  				mainHandler.sendMessage(msg);
								break;
							case 2:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(0);
								SP.WirelessAPInfo.setSecurityKey("");
								msg.what = 25;
				  				mainHandler.sendMessage(msg);
								break;
							case 3:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(0);
								SP.WirelessAPInfo.setSecurityKey("");
								msg.what = 26;
				  				mainHandler.sendMessage(msg);
								break;
							default:break;
						}
					}
					else
					{
						SocketDialog.dismiss();
						msg.what = 4;
						mainHandler.sendMessage(msg);
					}
				}
				catch(Exception e)
				{
					SocketDialog.dismiss();
					SP.SocketClose();
					msg.what = 4;
					mainHandler.sendMessage(msg);
					e.printStackTrace();
				}

			}
			});
		mThread.start();	
	}

	
	/**
	 * Changes the key: writes type 4, encryption type 0 and the new key, and restores the saved
	 * type and key on results 1 to 3; a result of 0 posts 28. Failure codes 24 to 26 are shared
	 * with the other two security methods.
	 */
	public void wirelessSecurity(final String newPassword)
	{
	    CharSequence strDialogTitle = getString(R.string.wireless_name);
	    CharSequence strDialogBody = getString(R.string.msg_dataupgrading);
	    SocketDialog = ProgressDialog.show(Setup.this, strDialogTitle, strDialogBody, true);
	    
	    Thread mThread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try
				{	
					SP.setSocketflag(SP.ClientSetup());
					if(SP.getSocketflag())
					{
						String str  = new String(SP.WirelessAPInfo.getSecurityKey());
						int oldtype = SP.WirelessAPInfo.getSecurityType();
						
						SP.WirelessAPInfo.setSecurityType(4);
						SP.WirelessAPInfo.setEncryptionType(0);
						SP.WirelessAPInfo.setSecurityKey(newPassword);
						switch(SP.SP_SetWirelessAP())
						{
							case 0:
								SocketDialog.dismiss();
								msg.what = 28;
				  				mainHandler.sendMessage(msg);
								break;
							case 1:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(oldtype);
								SP.WirelessAPInfo.setSecurityKey(str);
								msg.what = 24;
				  				mainHandler.sendMessage(msg);
								break;
							case 2:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(oldtype);
								SP.WirelessAPInfo.setSecurityKey(str);
								msg.what = 25;
				  				mainHandler.sendMessage(msg);
								break;
							case 3:
								SocketDialog.dismiss();
								SP.WirelessAPInfo.setSecurityType(oldtype);
								SP.WirelessAPInfo.setSecurityKey(str);
								msg.what = 26;
				  				mainHandler.sendMessage(msg);
								break;
							default:break;
						}
					}
					else
					{
						SocketDialog.dismiss();
						msg.what = 4;
						mainHandler.sendMessage(msg);
					}
				}
				catch(Exception e)
				{
					SocketDialog.dismiss();
					SP.SocketClose();
					msg.what = 4;
					mainHandler.sendMessage(msg);
					e.printStackTrace();
				}

			}
			});
		mThread.start();	
	}

	

	/**
	 * Disables bridging on a worker. onClick has already moved the toggle to Off, so every failure
	 * posts 6 first to reselect On, then 8 (refused or exception) or 9 (no socket); success posts
	 * 10.
	 */
	public void bridgeOff()
	{
		CharSequence strDialogTitle = getString(R.string.networkconnect_name);
	    CharSequence strDialogBody = getString(R.string.msg_dataupgrading);
	    SocketDialog = ProgressDialog.show(Setup.this, strDialogTitle, strDialogBody, true);
	    
	    Thread mThread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try
				{	
					SP.setSocketflag(SP.ClientSetup());
					if(SP.getSocketflag())
					{
						
						if(SP.SP_DisableWirelessBridge())
						{
							SocketDialog.dismiss();
							msg.what = 10;
							// Message.obtain(msg) sends a copy, so msg can take a new what and be
							// sent again; a Message that is already queued cannot be sent a second
							// time.
							mainHandler.sendMessage(Message.obtain(msg));
						}
						else
						{
							SocketDialog.dismiss();
							msg.what = 6;
							mainHandler.sendMessage(Message.obtain(msg));
							msg.what = 8;
							mainHandler.sendMessage(Message.obtain(msg));
						}
						
					}
					else
					{
						SocketDialog.dismiss();
						msg.what = 6;
						mainHandler.sendMessage(Message.obtain(msg));
						msg.what = 9;
						mainHandler.sendMessage(Message.obtain(msg));
					}
					SP.SocketClose();
				}
				catch(Exception e)
				{
					SocketDialog.dismiss();
					SP.SocketClose();
					msg.what = 6;
					mainHandler.sendMessage(Message.obtain(msg));
					msg.what = 8;
					mainHandler.sendMessage(Message.obtain(msg));
					e.printStackTrace();
				}
			}
			});
		mThread.start();	
	}

	/**
	 * Handles the result of the WirelessSite launch, keyed by the activeType extra in the returned
	 * data. RESULT_OK for the On button only reselects Off. RESULT_CANCELED for the On button or
	 * the name button (100) applies the chosen site and schedules bridgeOn.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Nothing is done when no data comes back, so the toggle keeps whatever onClick set.
		if (data != null) {
		Bundle extra = new Bundle();
		extra = data.getExtras();

		int ActionType = extra.getInt("activeType");
		
		
			if(requestCode == REQUEST_CODE){
				switch (resultCode){
				case RESULT_OK:
					switch(ActionType)		
					{
						case R.id.btn_NetworkConnectionOn:
						bridgeSwitch(false);
						break;
						default:break;
					}
				break;
				
				case RESULT_CANCELED:
					switch(ActionType)		
					{
						case 100:						
						case R.id.btn_NetworkConnectionOn:
						// updateSite is an index into SP.WirelessSiteInfo, the list
						// scanWirelessSite built its arrays from; security is the key entered for
						// that site.
						int updateSite = extra.getInt("updateSite");
						String security = extra.getString("security");
						
						WirelessSite_Info WirelessSiteInfo = SP.WirelessSiteInfo.get(updateSite);
						
						// Copies the chosen site's SSID, security type and encryption type into
						// SP.WirelessBridgeInfo.
						SP.WirelessBridgeInfo.setSSID(new String(WirelessSiteInfo.getSSID()));
						SP.WirelessBridgeInfo.setSecurityType(WirelessSiteInfo.getSecurityType());
						SP.WirelessBridgeInfo.setEncryptionType(WirelessSiteInfo.getEncryptionType());
						if(security.length()!=0)
						{
							SP.WirelessBridgeInfo.setSecurityKey(security);
						}
						else
						{
							SP.WirelessBridgeInfo.setSecurityKey(""); 
						}
						
						CharSequence strDialogTitle = getString(R.string.networkconnect_name);
						CharSequence strDialogBody = getString(R.string.msg_dataupgrading);
						SocketDialog = ProgressDialog.show(Setup.this, strDialogTitle, strDialogBody, true);
					    Handler delayTimer = new Handler();
					    // Waits 500 ms so the progress dialog shows before bridgeOn starts its
					    // worker.
					    delayTimer.postDelayed(bridgeOn, 500);
						
						break;
						
						default:break;
						
					}
				break;
				}
				
			}
		}
	}
	
	/**
	 * Posted from onClick on the UI thread, it starts a worker that asks the device for a site
	 * survey, reads the list and opens WirelessSite for a result. The intent and bundle are fields
	 * of this one runnable, so each scan reuses and overwrites them.
	 */
	public Runnable scanWirelessSite = new Runnable()
	{
		// This intent belongs to the runnable and is separate from the activity's intent field
		// used for setResult.
		final Intent intent = new Intent();
		Bundle mBundle = new Bundle(); 
		public void run()
		{
			Thread mThread = new Thread(new Runnable() {	
				public void run() {
					Message msg = new Message();
					
					boolean flag = false;
					try
					{	
						
						SP.setSocketflag(SP.ClientSetup());
						
						if(SP.getSocketflag())
						{
							// After a successful survey request the worker waits eight seconds
							// before the finally block reads the list.
							if(SP.SP_WirelessSiteSurvey())
							{
								Thread.sleep(8000);
								flag = true;
							}
						}	
						
						// No socket or a refused survey: close the socket, dismiss the dialog,
						// post 5 (On button only) to reselect Off, and post 4 for the connection
						// failure box.
						if(flag==false)
						{
							SP.SocketClose();
							
							SocketDialog.dismiss();
							
							if(onID ==R.id.btn_NetworkConnectionOn)
							{
								msg.what = 5;
								mainHandler.sendMessage(Message.obtain(msg));
							}
							
							msg.what = 4;
							mainHandler.sendMessage(Message.obtain(msg));
						}
					}
					catch(Exception e)
					{
						SocketDialog.dismiss();
						
						SP.SocketClose();
						
						if(onID ==R.id.btn_NetworkConnectionOn)
						{
							msg.what = 5;
							mainHandler.sendMessage(Message.obtain(msg));
						}
						
						msg.what = 4;
						mainHandler.sendMessage(Message.obtain(msg));
						e.printStackTrace();
					}
					finally
					{
						// The finally block runs on every path, including after the failure branch
						// above, and tries to read the site list; flag is reused to record whether
						// WirelessSite was started.
						flag=false;
						if(SP.SP_GetWirelessSite())
						{
							// Copies each of the Amount entries into parallel arrays, where index
							// i in every array describes the same site; an Amount of 0 gives empty
							// arrays, and WirelessSite still opens.
							int Amount = SP.getWirelessSiteAmount();
							
							String[] WirelessSiteSSID = new String[Amount];
							int[] WirelessSiteSecurity = new int[Amount];
							int[] WirelessSiteEncryption = new int[Amount];
							
							for(int i=0;i<Amount;i++)
							{
								WirelessSiteSSID[i] = new String(SP.WirelessSiteInfo.get(i).SSID);
								WirelessSiteSecurity[i] = SP.WirelessSiteInfo.get(i).SecurityType;
								WirelessSiteEncryption[i] = SP.WirelessSiteInfo.get(i).EncryptionType;
								
							}	
							
							SocketDialog.dismiss();
							intent.setClass(Setup.this, WirelessSite.class);
							
							// activeType tells onActivityResult which button started the scan.
							mBundle.putInt("activeType", onID);
							mBundle.putIntArray("security", WirelessSiteSecurity);
							mBundle.putIntArray("encryption", WirelessSiteEncryption);
							mBundle.putStringArray("SSID", WirelessSiteSSID);
							mBundle.putString("current", currentSite);
										
							intent.putExtras(mBundle);
							// REQUEST_CODE has to match the check in onActivityResult, or the
							// result is ignored.
							startActivityForResult(intent ,REQUEST_CODE); 
							
							flag = true;
						}
						
						SP.SocketClose();
						
						// Reading the list failed: the same 5 and 4 as above, and the box from 4
						// finishes the activity when confirmed.
						if(flag==false)
						{
							SocketDialog.dismiss();
							
							if(onID ==R.id.btn_NetworkConnectionOn)
							{
								msg.what = 5;
								mainHandler.sendMessage(Message.obtain(msg));
							}
							
							msg.what = 4;
							mainHandler.sendMessage(Message.obtain(msg));
						}
						
					}
				}
			});	
			mThread.start();
		}	
	};
	
	
	/**
	 * Sends the bridge settings filled in by onActivityResult, then enables bridging. Success
	 * sends 7. A nonzero result from the set call, or a refused enable, sends 5 (only for the On
	 * button) and then 8.
	 */
	public Runnable bridgeOn = new Runnable()
	{
		public void run()
		{
			// Runs on the UI thread after the 500 ms delay, then moves the socket work to a new
			// worker like the other operations.
			Thread mThread = new Thread(new Runnable() {	
				public void run() {
					Message msg = new Message();
					try
					{	
						
						SP.setSocketflag(SP.ClientSetup());
						if(SP.getSocketflag())
						{
							Log.i("skySharet","before SetWirelessBridgeSetting");
							// Enabling is tried only after the setting call returns 0.
							if(SP.SP_SetWirelessBridgeSetting()==0)
							{
								Log.i("skySharet","after SetWirelessBridgeSetting =0");
								if(SP.SP_EnableWirelessBridge())
								{
									
									SocketDialog.dismiss();
									msg.what = 7;
									mainHandler.sendMessage(Message.obtain(msg));
								}
								else
								{
									SocketDialog.dismiss();
									if(onID ==R.id.btn_NetworkConnectionOn)
									{
										msg.what = 5;
										mainHandler.sendMessage(Message.obtain(msg));
									}
									msg.what = 8;
									mainHandler.sendMessage(Message.obtain(msg));
								}
								
							}
							else
							{
								Log.i("skySharet","after SetWirelessBridgeSetting!=0");
								SocketDialog.dismiss();
								if(onID ==R.id.btn_NetworkConnectionOn)
								{
									msg.what = 5;
									mainHandler.sendMessage(Message.obtain(msg));
								}
								msg.what = 8;
								mainHandler.sendMessage(Message.obtain(msg));
							}
						}
						else
						{
							// No socket: 5 for the On button, then 9, whose box does not finish
							// the activity.
							SocketDialog.dismiss();
							if(onID ==R.id.btn_NetworkConnectionOn)
							{
								msg.what = 5;
								mainHandler.sendMessage(Message.obtain(msg));
							}
							msg.what = 9;
							mainHandler.sendMessage(Message.obtain(msg));
						}
						
						SP.SocketClose();
					}
					catch(Exception e)
					{
						// An exception ends like a refused enable: 5 for the On button, then 8.
						SocketDialog.dismiss();
						
						SP.SocketClose();
						
						if(onID ==R.id.btn_NetworkConnectionOn)
						{
							msg.what = 5;
							mainHandler.sendMessage(Message.obtain(msg));
						}
						
						msg.what = 8;
						mainHandler.sendMessage(Message.obtain(msg));
						e.printStackTrace();
					}
				}
			});	
			mThread.start();			
		}
	};
	
	
	
	
	/**
	 * Created while the activity is constructed on the main thread, so this no-argument Handler is
	 * bound to the main looper and every case runs there, where views may be changed. Codes 0 to 3
	 * fill in the startup data, 4 to 10 cover connection and bridge results, 11 to 16 device
	 * commands, and 17 to 28 settings changes.
	 */
	private Handler mainHandler = new Handler() {
		 public void handleMessage(Message msg) {
		 	 
			switch(msg.what)
			{
				case 0:
					// Type 0 shows security as off and any other value as on, matching
					// securitySwitch except that the Off branch leaves the indicator icon as it
					// was.
					Ssidbtn.setText(new String(SP.WirelessAPInfo.getSSID()));
					if(SP.WirelessAPInfo.getSecurityType()==0)
					{
						WirelessSecurityOffbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
						WirelessSecurityOffbtn.setTextColor(Color.WHITE);
						WirelessSecurityOnbtn.setBackgroundResource(R.drawable.topandbottomrow);
						WirelessSecurityOnbtn.setTextColor(Color.BLACK);
						WirelessSecurityOffbtn.setEnabled(false);
						WirelessSecurityOnbtn.setEnabled(true);
						WirelessSecuritybtn.setEnabled(false);	
					}
					else
					{
						WirelessSecurityOnbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
						WirelessSecurityOnbtn.setTextColor(Color.WHITE);
						WirelessSecurityOffbtn.setBackgroundResource(R.drawable.topandbottomrow);
						WirelessSecurityOffbtn.setTextColor(Color.BLACK);
						WirelessSecurityOffbtn.setEnabled(true);
						WirelessSecurityOnbtn.setEnabled(false);
						WirelessSecuritybtn.setEnabled(true);	
						WirelessSecuritybtn.setCompoundDrawablesWithIntrinsicBounds(null, 
								null, 
								getResources().getDrawable(R.drawable.indicator), 
								null);
					}	
				break;
				case 1:
					NetworkDriveNamebtn.setText(new String(SP.getSambaShareNameStr()));
				break;
				case 2:
					FirmwareUpgradebtn.setText(getResources().getText(R.string.currentversion_name)+" : "+SP.getFirmwareVersionStr());
				break;
				case 3:
					
					// Enable 0 selects Off and clears currentSite; otherwise On is selected and a
					// name button for the bridged SSID is added to the layout.
					if(SP.WirelessBridgeInfo.getWirelessBridgeEnable()==0)
					{
						NetworkConnectionOffbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
						NetworkConnectionOffbtn.setTextColor(Color.WHITE);
						NetworkConnectionOnbtn.setBackgroundResource(R.drawable.topandbottomrow);
						NetworkConnectionOnbtn.setTextColor(Color.BLACK);
						NetworkConnectionOffbtn.setEnabled(false);
						NetworkConnectionOnbtn.setEnabled(true);
						NetworkConnectionbtn.setEnabled(false);
						currentSite="";
						
					}
					else
					{
						NetworkConnectionOnbtn.setBackgroundResource(R.drawable.topandbottomrowselected);
						NetworkConnectionOnbtn.setTextColor(Color.WHITE);
						NetworkConnectionOffbtn.setBackgroundResource(R.drawable.topandbottomrow);
						NetworkConnectionOffbtn.setTextColor(Color.BLACK);
						NetworkConnectionOffbtn.setEnabled(true);
						NetworkConnectionOnbtn.setEnabled(false);
						NetworkConnectionbtn.setEnabled(false);	
						NetworkConnectionbtn.setBackgroundResource(R.drawable.toprow_1);
						
						// Each code 3 with the bridge enabled adds a new button whose id is
						// CurrentButtonNumber, so the first is 100, which onClick treats like the
						// On button and routes to a new scan.
						NetworkConnectionNamebtn = new Button(Setup.this);
						NetworkConnectionNamebtn.setId(CurrentButtonNumber);
						NetworkConnectionNamebtn.setOnClickListener(Setup.this);
						NetworkConnectionNamebtn.setGravity(Gravity.CENTER);
						NetworkConnectionNamebtn.setBackgroundResource(R.drawable.bottomrow_1);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								SP.dip2px(Setup.this, 50));
						params.setMargins(SP.dip2px(Setup.this, 10), 0, SP.dip2px(Setup.this, 10), 1);
						String str = new String(SP.WirelessBridgeInfo.getSSID());
						currentSite = str;
						NetworkConnectionNamebtn.setText(str);
						// Text color follows the connection value: 0 gives white, anything else
						// black.
						if(SP.WirelessBridgeInfo.getWirelessBridgeConnection()==0)
						{
							NetworkConnectionNamebtn.setTextColor(Color.WHITE);
						}
						else
						{
							NetworkConnectionNamebtn.setTextColor(Color.BLACK);
						}
						NetworkConnectionNamebtn.setLayoutParams(params);
						layout.addView(NetworkConnectionNamebtn);
						CurrentButtonNumber++;
						NetworkConnectionNamebtn.setPadding(0, 0, SP.dip2px(Setup.this, 10), 1);
						NetworkConnectionNamebtn.setCompoundDrawablesWithIntrinsicBounds(null, 
								null, 
								getResources().getDrawable(R.drawable.indicator), 
								null);
					}
	
				break;
				case 4:
					// ActionSel 0: OK finishes the activity with the current result.
					MessageBox(R.string.msg_connection, R.string.msg_connectionfail,0);
					break;
				// Codes 5 and 6 only move the bridge toggle, undoing the flip that onClick made
				// before the device refused the change.
				case 5:
					bridgeSwitch(false);
					break;
				case 6:
					bridgeSwitch(true);
					break;
				case 7:
					
					// Codes 7 and 10 lead, through MessageBox1, to the restart box and a
					// RESULT_CANCELED finish.
					MessageBox1(R.string.networkconnect_name, R.string.msg_updatesuccessful,R.id.btn_NetworkConnectionOn);
					break;
				case 8:
				
					MessageBox(R.string.networkconnect_name, R.string.msg_updateunsuccessful);
					break;
				// Code 9 shows the failure text without finishing, unlike code 4.
				case 9:					
					MessageBox(R.string.networkconnect_name, R.string.msg_connectionfail);
					break;
				case 10:
					MessageBox1(R.string.networkconnect_name, R.string.msg_updatesuccessful,R.id.btn_NetworkConnectionOff);
					break;	
					
				case 11:
					// Codes 11 to 14 pass ActionSel 1, so OK sets RESULT_CANCELED and finishes the
					// activity.
					MessageBox(R.string.msg_restart, R.string.msg_reconnection,1);
					break;
				case 12:
					MessageBox(R.string.msg_shutdown, R.string.msg_reconnection,1);
					break;
				case 13:
					MessageBox(R.string.msg_restart, R.string.msg_reconnection,1);
					break;
				case 14:
					MessageBox(R.string.firmwareupgrade_name, R.string.msg_reconnection,1);
					break;
				case 15:
					MessageBox(R.string.firmwareupgrade_name, R.string.msg_011);
					break;
				case 16:
					MessageBox(R.string.firmwareupgrade_name, R.string.msg_012);
					break;	
					
				case 17:
					// Settings successes 17, 21, 23, 27 and 28 go through MessageBox1; the failure
					// codes between them only show a message.
					MessageBox1(R.string.network_name, R.string.msg_updatesuccessful,R.id.btn_ssid);
					break;
				case 18:
					MessageBox(R.string.msg_updateunsuccessful, R.string.msg_001);
					break;
				case 19:
					MessageBox(R.string.msg_updateunsuccessful, R.string.msg_002);
					break;
				case 20:
					MessageBox(R.string.network_name, R.string.msg_updateunsuccessful);
					break;
				case 21:
					MessageBox1(R.string.networkdrive_name, R.string.msg_updatesuccessful,R.id.btn_NetworkDriveName);
					break;
				case 22:
					MessageBox(R.string.networkdrive_name, R.string.msg_updateunsuccessful);
					break;	
				case 23:
					MessageBox1(R.string.wireless_name, R.string.msg_updatesuccessful,R.id.btn_WirelessSecurityOff);
					break;
				// 24 to 26 come after the old security type was restored, so the toggle shows it again.
				case 24:
					securitySwitch(SP.WirelessAPInfo.getSecurityType()!=0);
					MessageBox(R.string.msg_updateunsuccessful, R.string.msg_001);
					break;
				case 25:
					securitySwitch(SP.WirelessAPInfo.getSecurityType()!=0);
					MessageBox(R.string.msg_updateunsuccessful, R.string.msg_002);
					break;
				case 26:
					securitySwitch(SP.WirelessAPInfo.getSecurityType()!=0);
					MessageBox(R.string.wireless_name, R.string.msg_updateunsuccessful);
					break;
				case 27:
					MessageBox1(R.string.wireless_name, R.string.msg_updatesuccessful,R.id.btn_WirelessSecurityOn);
					break;
				case 28:
					MessageBox1(R.string.wireless_name, R.string.msg_updatesuccessful,R.id.btn_WirelessSecurity);
					break;
				default:break;
			}
		 }
		}; 

}
