/*
 * Hotline screen offering 110, 113 and 165, each behind a confirm dialog that can only be closed
 * with its buttons. Confirming 110 sends location data and opens the dialer with the number filled
 * in. 113 and 165 place the call directly, so they first check the call-phone permission and show
 * a notice when it is missing. Each dial is started for a result; a result carrying the calling110
 * extra is passed up to this activity's caller and the screen closes. Button taps and
 * confirmations are also logged as analytics events.
 */
package tw.gov.prisalin.callservice.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import tw.gov.prisalin.callservice.R;

import utility.dataprocess.SendGPSDataWS;

public class DialServiceActivity extends BaseActivity {

	/**
	 * Rebuilt on each button press, so each field only holds the most recently shown dialog for
	 * its number.
	 */
	private AlertDialog dialogDial110, dialogDial113, dialogDial165;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
     	boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
       	setContentView(R.layout.balloon_hotline);
     	
     	if (customTitle){
		    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
     	}   
     	
     	_initControls();

	}
	
	private void _initControls() {
		/// set Bar's Title
		setBarTitle(R.string.title_balloon_hotline);
		setLeftButton(R.string.app_name,NpaCallActivity.class);
		setRightButton(0,NpaCallActivity.class);
	}
    
	 protected void onResume() {
		 super.onResume();
		 // The background drawable is applied with the true flag when the screen resumes, and
		 // switched with the false flag in onStop and onDestroy, each followed by a
		 // garbage-collection hint.
		 setBackground(true, R.drawable.app_inside_bg);
	}

	@Override
	protected void onStop() {
		super.onStop();
		setBackground(false, R.drawable.app_inside_bg);
		System.gc();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		setBackground(false, R.drawable.app_inside_bg);
		this.finish();  
		
		System.gc();
	}
	
	public void onGoBack(View v) {
		this.finish();
	}
	
	/**
	 * Forwards a calling110 flag from the started activity to this activity's caller with
	 * RESULT_OK, then closes. Any other result, or a null intent, leaves the screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean calling110 = false;
		if(data != null)
		{
			calling110 = data.getBooleanExtra("calling110", false);
			if(calling110)
			{
				Intent intent = new Intent();
				intent.putExtra("calling110", true);
				this.setResult(RESULT_OK, intent);
				
				this.finish();
			}
		}
	}
	
	public void onCall110(View v){
		sendEventToGoogleAnalytics("電話報案", "110");
		Log.d("cch", "是否撥打110?");
		dialogDial110 = new AlertDialog.Builder(this)
			.setTitle("是否撥打110?")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("取消", _OnDialogDial110Click)
			.setPositiveButton("確認", _OnDialogDial110Click)
			.create(); 
		// Not cancelable, so the dialog closes only through its two buttons. Both buttons share
		// one listener, which acts only on the positive one.
		dialogDial110.setCancelable(false);
		dialogDial110.show();
	}
	
	 private DialogInterface.OnClickListener _OnDialogDial110Click = new DialogInterface.OnClickListener() {
			Context context = DialServiceActivity.this;
			public void onClick(DialogInterface dialog, int which) {
				Log.d("cch", "110報案專線");

				// Location goes out only when the call is confirmed; 取消 sends nothing.
				switch (which)
				{
		 			case DialogInterface.BUTTON_POSITIVE:
						// 送出 GPS 資訊
						new SendGPSDataWS(context).start();
						sendEventToGoogleAnalytics(getResources().getString(R.string.title_balloon_hotline), "110報案專線");
			 			Intent intent = new Intent();
						boolean res = PhoneNumberUtils.isEmergencyNumber("110");
						// ACTION_DIAL only fills in the dialer without calling, so no call-phone
						// permission check is made here, unlike 113 and 165.
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:110"));
						startActivityForResult(intent, 0);
		 				break;
					default:
						break;
		 		}
			}
	};
	
	public void onCall113(View v) {
		sendEventToGoogleAnalytics("電話報案", "113");
		dialogDial113 = new AlertDialog.Builder(this)
			.setTitle("是否撥打113?")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("取消", _OnDialogDial113Click)
			.setPositiveButton("確認", _OnDialogDial113Click)
			.create();
		dialogDial113.setCancelable(false);
		dialogDial113.show();
	}
	
	private DialogInterface.OnClickListener _OnDialogDial113Click = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
		 			case DialogInterface.BUTTON_POSITIVE:
						sendEventToGoogleAnalytics(getResources().getString(R.string.title_balloon_hotline), "113保護專線");
						// 檢查撥打電話權限
						if (ContextCompat.checkSelfPermission(DialServiceActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							AlertDialog.Builder builder = new AlertDialog.Builder(DialServiceActivity.this);
							builder.setTitle("請開啟撥打權限");
							builder.setPositiveButton("確認", null);
							builder.show();
						}
						else {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:113"));
							startActivityForResult(intent, 0);
						}
		 				break;
					default:
						break;
		 		}
			}
		};

	public void onCall165(View v) {
		sendEventToGoogleAnalytics("電話報案", "165");
		dialogDial165 = new AlertDialog.Builder(this)
			.setTitle("是否撥打165?")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("取消", _OnDialogDial165Click)
			.setPositiveButton("確認", _OnDialogDial165Click)
			.create();
					
		dialogDial165.setCancelable(false);
		dialogDial165.show();
	}  
    
	private DialogInterface.OnClickListener _OnDialogDial165Click = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
		 			case DialogInterface.BUTTON_POSITIVE:
						sendEventToGoogleAnalytics(getResources().getString(R.string.title_balloon_hotline), "165反詐騙");
						// 檢查撥打電話權限
						if (ContextCompat.checkSelfPermission(DialServiceActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							AlertDialog.Builder builder = new AlertDialog.Builder(DialServiceActivity.this);
							builder.setTitle("請開啟撥打權限");
							builder.setPositiveButton("確認", null);
							builder.show();
						}
						else {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:165"));
							startActivityForResult(intent, 0);
						}
		 				break;
					default:
						break;
		 		}
			}
		};
		
	public void onDialServiceNotice(View v)
    {
		//撥打110服務說明
		sendEventToGoogleAnalytics(getResources().getString(R.string.title_balloon_hotline), "110報案定位");
		Log.d("cch","110報案定位");
		// Records this activity in the shared fromActivity field before opening the
		// location-report screen. overridePendingTransition(0, 0) turns off the window animation
		// for the switch.
		ConditionActivity.fromActivity = this;
		Intent intent = new Intent();
		intent.setClass(this, ConditionActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
}
