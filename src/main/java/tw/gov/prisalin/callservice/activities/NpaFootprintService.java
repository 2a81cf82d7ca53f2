/*
 * Hosts a menu screen of service shortcuts. Each tap handler records an analytics event and then
 * opens one of these: another app or its store listing, a web page, an in-app screen, or a
 * confirm-then-dial prompt for a short phone number. On creation it shows a shared progress dialog
 * and prepares the PBS_SQLite database. Every onStart then reads the DATA_STATUS counters and, if
 * any category still has records not yet uploaded, shows a notice that cannot be cancelled. Child
 * screens started for a result can send back a calling110 flag, which onActivityResult passes on
 * to this activity's own caller before finishing.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.rendanix.pbs.PBS_LostCar;
import com.rendanix.pbs.PBS_LostPeople;
import com.rendanix.pbs.PBS_LostThing;
import com.rendanix.pbs.PBS_SQLite;
import com.rendanix.pbs.PBS_SearchLost;
import com.rendanix.pbs.PBS_UtilityLib;

import java.io.IOException;

import npa.nv.work.NV01A01Q_01;

import tw.gov.prisalin.callservice.R;

public class NpaFootprintService extends BaseActivity  {
	/**
	 * Static, so closeDialog can dismiss it without a reference to this activity; the owner
	 * activity set in openDialog lets onDestroy tell whether this instance created it.
	 */
	static ProgressDialog proDialog;
	private AlertDialog dialogDial165;
	private AlertDialog dialogDial113;
	private AlertDialog dialogDial110;
	/**
	 * Holds the pending-upload notice text; it is cleared at the start of each statusMsg run and
	 * again when the notice is dismissed.
	 */
	String msg3 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView; the title bar layout
		// is applied only if the request succeeded.
		boolean isCustomTitle  = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.footprint_service);

        if (isCustomTitle) {
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }

		_initControls();

		// The progress dialog is shown before initDb runs, so it is already on screen while the
		// database is being prepared.
		NpaFootprintService.this.openDialog();
		initDb();
	}

	private void _initControls() {
        //set bar title
        setBarTitle(R.string.title_footprint_service);
        //set left button
        setLeftButton(R.string.app_name, NpaCallActivity.class);
        //set right button
        setRightButton(0, NpaCallActivity.class);

		getScreenSize();
	}

	public void openDialog() {
		// ProgressDialog
		proDialog = ProgressDialog.show( this , "請稍候" , "資料更新 中...", true , false);
		proDialog.setOwnerActivity(this);
	}

	public static void closeDialog() {
		if (proDialog != null && proDialog.isShowing()) {
			proDialog.dismiss();
		}
	}

	private void initDb()
	{
		PBS_SQLite dbHelper = new PBS_SQLite(this);
		try {
			// An IOException is only printed, so onCreate still finishes and the later DATA_STATUS
			// query in statusMsg runs against whatever state the database is in.
			dbHelper.createDataBase((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE), "PBS_Main");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.gc();
		// Runs on every start, including each return from a child screen, so the pending-upload
		// notice can appear more than once while this screen is in use.
		statusMsg();
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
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
		// Only the instance that created the shared dialog clears it; a dialog opened by a newer
		// instance of this activity is left alone.
		if (proDialog != null && proDialog.getOwnerActivity() == this) {
			closeDialog();
			proDialog = null;
		}
		super.onDestroy();
		setBackground(false, R.drawable.app_inside_bg);
		System.gc();
		finish();
		// Closes the static database shared through PBS_SQLite after the activity has been torn
		// down.
		PBS_SQLite.closeDB();
	}

	private void statusMsg()
	{
		msg3 = "";
		// Only the first row is read; each column is compared as trimmed text against "0", so any
		// other value (for example "3") marks that category as pending.
		Cursor cr = PBS_SQLite.getUserData("select COUNT_THING,COUNT_CAR,COUNT_PEOPLE from DATA_STATUS ");

		if (cr != null)
        {
			if (cr.moveToFirst()) {
				// 遺失物
				if(!cr.getString(cr.getColumnIndex("COUNT_THING")).trim().equals("0"))
				{
					msg3 += "、「遺失物」";
				}

				// 車輛
				if(!cr.getString(cr.getColumnIndex("COUNT_CAR")).trim().equals("0"))
				{
					msg3 += "、「失車」";
				}

				// 失蹤人口
				if(!cr.getString(cr.getColumnIndex("COUNT_PEOPLE")).trim().equals("0"))
				{
					msg3 += "、「失蹤人口」";
				}

				// Every label was added with a leading separator, so only the first one is
				// removed. Example: thing "2", car "0", people "1" gives "、「遺失物」、「失蹤人口」", which
				// becomes "「遺失物」、「失蹤人口」".
				msg3 = msg3.replaceFirst("、", "");

				// A separator left after that removal means two or more categories are listed, so
				// "等" is appended; a single category gets no suffix.
				if (msg3.indexOf("、")!=-1)
				{
					msg3 += "等";
				}
			}
			cr.close();
        }

		// When all three counters are "0" or no row exists, msg3 stays empty and no dialog is
		// shown.
		if( !msg3.trim().equals(""))
		{
			msg3 = "您目前尚有" + msg3 + "案件資料未上傳。";

			AlertDialog.Builder builder = new AlertDialog.Builder(
	    			new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
				// Not cancelable, so the back key cannot close it; only the 了解 button dismisses
				// it.
				builder.setCancelable(false).setTitle("未上傳案件").setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(msg3);

				builder.setNegativeButton("了解", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                        msg3 = "";
	                   }
	     	  	});
	    		AlertDialog alert = builder.create();
	    		alert.show();
		}

	}

	public void onGoBack(View view) {
		finish();
	}

	/**
	 * 服務 警察你在哪裡
	 * @param view
	 */
	public void onCallLocation_List(View view) {
		sendEventToGoogleAnalytics("治安", "警察,你在哪裡");
		try {
			// If starting the installed app throws, the catch tries the store app link, and if
			// that also throws, the store web page; a failure on that last step is not caught.
			startActivity(getPackageManager().getLaunchIntentForPackage("tw.gov.prisalin.WPAPP"));
		} catch (Exception e) {
			try {
				System.out.println("ex1");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=tw.gov.prisalin.WPAPP")));
				
			} catch (Exception eee) {
				System.out.println("ex2");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://play.google.com/store/apps/details?id=tw.gov.prisalin.WPAPP")));
			}
		}
		
		// A zero enter and exit animation makes the switch instant; the other handlers here use
		// the same call.
		overridePendingTransition(0, 0);
	}

	/**
	 * 服務 刑事紀錄證明書
	 * @param view
	 */
	public void onCallCriminalRecord(View view){
		sendEventToGoogleAnalytics("治安", "警察刑事紀錄證明書");
		try {
			startActivity(getPackageManager().getLaunchIntentForPackage("npa.gov.e7app"));
		} catch (Exception e) {
			try {
				System.out.println("ex1");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=npa.gov.e7app")));
				
			} catch (Exception eee) {
				System.out.println("ex2");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://play.google.com/store/apps/details?id=npa.gov.e7app")));
			}
		}
		
		overridePendingTransition(0, 0);
	}
	
	/**
	 * 呼叫酒駕防制查核點
	 * @param view
	 */
	public void onCallNot_Drink(View view){
		sendEventToGoogleAnalytics("服務", "酒駕防制");
		// The static reference is set before the start so TaxiSearchActivity can reach this
		// screen; starting for a result lets a calling110 flag come back through onActivityResult.
		TaxiSearchActivity.fromActivity = this;
		startActivityForResult(new Intent(this, TaxiSearchActivity.class), 0);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * 呼叫入山申請
	 * @param view
	 */
	public void onEntryMountain(View view) {
		sendEventToGoogleAnalytics("服務", "入山申請");
		startActivity(new Intent(this, NV01A01Q_01.class));
		overridePendingTransition(0, 0);

	}

	/**
	 * call 警廣協尋遺失物
	 * @param view
	 */
	public void onCall_helpfindstuff(View view) {
		sendEventToGoogleAnalytics("服務", "警廣協尋遺失物");
		// Records a usage count under the PBS app name and the key "lostOther" before the screen
		// opens.
		PBS_UtilityLib.countUse(getResources().getString(R.string.pbs_app_name), "lostOther", getResources().getString(R.string.pbs_lostOther));
		Intent mLaunchActivity = new Intent(this, PBS_LostThing.class).putExtra("FROM_ACTIVITY", "NpaFootprintService");
		// CLEAR_TOP reuses an existing PBS_LostThing instance in the task and removes the
		// activities above it; the FROM_ACTIVITY extra tells the target which screen opened it.
		mLaunchActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivityForResult(mLaunchActivity, 0);
	}

	public void onCall_loststuffpublic(View view) {
		sendEventToGoogleAnalytics("服務", "警廣招領遺失物");

		// This handler and onCall_helpfindlostpeople send a second analytics event under the PBS
		// app name as well as the usual service event.
		sendEventToGoogleAnalytics(getResources().getString(R.string.pbs_app_name),
				getResources().getString(R.string.pbs_lostSearch));
		PBS_UtilityLib.countUse(
		        getResources().getString(R.string.pbs_app_name),
		        "lostSearch",
		        getResources().getString(R.string.pbs_lostSearch));

		Intent mLaunchActivity = new Intent(this, PBS_SearchLost.class).putExtra("FROM_ACTIVITY", "NpaFootprintService");
		mLaunchActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivityForResult(mLaunchActivity, 0);
        overridePendingTransition(0, 0);
	}

	public void onCall_helpfindcar(View view) {
		sendEventToGoogleAnalytics("服務", "警廣協尋車輛");
		PBS_UtilityLib.countUse(getResources().getString(R.string.pbs_app_name), "lostCar", getResources().getString(R.string.pbs_lostCar));
		Intent mLaunchActivity = new Intent(this, PBS_LostCar.class).putExtra("FROM_ACTIVITY", "NpaFootprintService");
		mLaunchActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivityForResult(mLaunchActivity, 0);
	}

	public void onCall_helpfindlostpeople(View view) {
		sendEventToGoogleAnalytics("服務", "警廣協尋人口");
		sendEventToGoogleAnalytics(getResources().getString(R.string.pbs_app_name),
                                getResources().getString(R.string.pbs_lostPeo));

		PBS_UtilityLib.countUse(
				getResources().getString(R.string.pbs_app_name),
        		"lostPeo",
        		getResources().getString(R.string.pbs_lostPeo));

		Intent mLaunchActivity = new Intent(this, PBS_LostPeople.class).putExtra("FROM_ACTIVITY", "NpaFootprintService");
		mLaunchActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivityForResult(mLaunchActivity, 0);
	}

	public void onCall_AboutLaw(View view) {
		sendEventToGoogleAnalytics("服務", "警察法規");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=69570&ctNode=12554&mp=1")));
		} catch (Exception eee) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.prisalin.gov.tw")));
			} catch (Exception e) {
				// No app can open web links; stay on this screen.
			}
		}
		overridePendingTransition(0, 0);
	}
	
	/**
	 * 呼叫多國日常問候語
	 * @param view
	 */
	public void onCall_MultiLanguageHi(View view){
		sendEventToGoogleAnalytics("服務", "多國日常問候語");
		startActivity(new Intent(this, NpaMultiLanguageHi.class));
		overridePendingTransition(0, 0);
	}

	private int getScreenSize(){
	   	DisplayMetrics metrics = new DisplayMetrics();
	   	getWindowManager().getDefaultDisplay().getMetrics(metrics);      	      	      	 

	   	// Stored in static PBS_UtilityLib fields along with the text size chosen below, so the
	   	// values stay available after this method returns.
	   	PBS_UtilityLib.screenHigh = metrics.heightPixels;
	   	PBS_UtilityLib.screenWidth = metrics.widthPixels;

	   	int screenText = -1;

		// Text size by pixel height: 800 or less gives 14, 801 to 1320 gives 16, 1321 to 1920
		// gives 18, and over 1920 gives 20. For example, a height of 2400 gives 20.
		if(PBS_UtilityLib.screenHigh<=800){
			screenText=14;
		} else if(PBS_UtilityLib.screenHigh<=1320){
			screenText=16;
		} else if(PBS_UtilityLib.screenHigh<=1920){
			screenText=18;
		} else if(PBS_UtilityLib.screenHigh>1920){
			screenText=20;
		} else {
			screenText=12;
		}
		PBS_UtilityLib.screenText = screenText;

		return screenText;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request and result codes are not checked. Any returning screen whose data has
		// calling110 set to true makes this activity send the same flag to its caller with
		// RESULT_OK and then close, so the flag moves one screen up at a time.
		if(data != null) {
			boolean call110 = data.getBooleanExtra("calling110", false);
			if(call110) {
				final Intent newIntent = new Intent();
				newIntent.putExtra("calling110", true);
				setResult(Activity.RESULT_OK, newIntent);
				finish();
			}
		}
	}
	
	public void onCall110(View view) {
		dialogDial110 = new  AlertDialog.Builder(this)
		.setTitle("是否撥打110?")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setNegativeButton("取消",_OnDialogDial110Click)
		.setPositiveButton("確認",_OnDialogDial110Click)
		.create();
		// Not cancelable, so the dialog closes only through its 取消 or 確認 button, both of which go
		// to the same listener.
		dialogDial110.setCancelable(false);
		dialogDial110.show();
	}
	
	public void onCall113(View view) {
		dialogDial113 = new  AlertDialog.Builder(this)
		.setTitle("是否撥打113?")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setNegativeButton("取消",_OnDialogDial113Click)
		.setPositiveButton("確認",_OnDialogDial113Click)
		.create();
		dialogDial113.setCancelable(false);
		dialogDial113.show();
	}
	
	/**
	 * 撥打165
	 * @param view
	 */
	public void onCall165(View view) {
		dialogDial165 = new  AlertDialog.Builder(this)
		.setTitle("是否撥打165?")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setNegativeButton("取消",_OnDialogDial165Click)
		.setPositiveButton("確認",_OnDialogDial165Click)
		.create();
		dialogDial165.setCancelable(false);
		dialogDial165.show();
	}
	
	private DialogInterface.OnClickListener _OnDialogDial165Click
	= new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			if(which == AlertDialog.BUTTON_POSITIVE) {
				// A value other than 0 (the platform's granted code) means the call permission is
				// missing, so a notice is shown and nothing is dialled; the analytics event is
				// sent only after the permission check passes.
				if(ContextCompat.checkSelfPermission(NpaFootprintService.this, "android.permission.CALL_PHONE") != 0) {

					AlertDialog.Builder builder = new AlertDialog.Builder(NpaFootprintService.this);
					builder.setTitle("請開啟撥打權限");
					builder.setPositiveButton("確認", null);
					builder.show();
					
				} else {
					sendEventToGoogleAnalytics(getResources().getString(R.string.title_footprint_service),
							"165反詐騙");
					Intent intent165 = new Intent();
					intent165.setAction(Intent.ACTION_CALL);
					intent165.setData(Uri.parse("tel:165"));
					// ACTION_CALL dials the number right away without the dialer confirmation,
					// which is why the permission check comes first.
					startActivityForResult(intent165, 0);
				}
			}
		}
	};
	
	private DialogInterface.OnClickListener _OnDialogDial113Click
	= new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			if(which == AlertDialog.BUTTON_POSITIVE) {
				if(ContextCompat.checkSelfPermission(NpaFootprintService.this, "android.permission.CALL_PHONE") != 0) {

					AlertDialog.Builder builder = new AlertDialog.Builder(NpaFootprintService.this);
					builder.setTitle("請開啟撥打權限");
					builder.setPositiveButton("確認", null);
					builder.show();
					
				} else {
					sendEventToGoogleAnalytics(getResources().getString(R.string.title_footprint_service),
							"113保護專線");
					Intent intent165 = new Intent();
					intent165.setAction(Intent.ACTION_CALL);
					intent165.setData(Uri.parse("tel:113"));
					startActivityForResult(intent165, 0);
				}
			}
		}
	};

	private DialogInterface.OnClickListener _OnDialogDial110Click
	= new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			// Both buttons write the same debug log line; only the positive button goes on to
			// record analytics and dial.
			switch(which){
			case AlertDialog.BUTTON_NEGATIVE:
				Log.d("cch","110報案專線");
				break;
			case DialogInterface.BUTTON_POSITIVE:
				Log.d("cch","110報案專線");
				// Unlike the 165 and 113 listeners, this one sends the analytics event before the
				// permission check, so it is recorded even when dialling is refused.
				sendEventToGoogleAnalytics(getResources().getString(R.string.title_footprint_service),
						"110報案專線");
				if(ContextCompat.checkSelfPermission(NpaFootprintService.this, "android.permission.CALL_PHONE") != 0) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(NpaFootprintService.this);
					builder.setTitle("請開啟撥打權限");
					builder.setPositiveButton("確認", null);
					builder.show();
					
				} else {
					Intent intent110 = new Intent();
					intent110.setAction(Intent.ACTION_CALL);
					intent110.setData(Uri.parse("tel:110"));
					startActivityForResult(intent110, 0);
				}
			}
		}
	};
	
	/**
	 * call 110 Service_notice_PhoneDigit
	 * @param view
	 */
	public void onDialServiceNotice(View view){
		sendEventToGoogleAnalytics(getResources().getString(R.string.title_footprint_service),
				"110報案定位");
		// The static reference is set before the start so ConditionActivity can reach this screen;
		// a plain start is used, so no result comes back here from it.
		ConditionActivity.fromActivity = this;
		startActivity(new Intent(this, ConditionActivity.class));
		overridePendingTransition(0, 0);
	}
	
}
