/*
 * Shows a traffic submenu with three image buttons and several onClick-style handlers. The report
 * button shows dialog 1, which offers a direct call or the PBS_CallInput screen. The map button
 * and onCallRoadText first check connectivity and show dialog 2 when offline. The accident-data
 * button tries to launch another installed app by package name and falls back to its store
 * listing. onCreate builds the database through PBS_SQLite, onStart reminds about unsent road
 * reports, and the background is reapplied through setBackground on resume, stop and destroy.
 */
package com.rendanix.pbs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.activities.TrafficSearchActivity;

/**
 * 即時路況主選單
 */
public class PBS_Mainsub extends BaseActivity {
	Cursor cursor = null;
	String msg3 = ""; // 訊息字串
	View view;
	LinearLayout container2;
	ImageView pbsCallOutBut, pbsMapBut, pbsTrafficDataApply;
	private static Boolean hasTask = false;
	private static Boolean isExit = false;
	Bitmap bgBitmap = null;
	Timer tExit = new Timer();
	/**
	 * When run, clears isExit and sets hasTask; these static flags belong to this class and are
	 * separate from PBS_Main's.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Resources res = getResources();
		// Must be requested before setContentView; the title layout is applied only when the
		// feature was granted.
		final boolean f = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.footprint_traffic);
		
		if (f) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}
		pbsCallOutBut = (ImageView) this.findViewById(R.id.trafficReport);
		pbsMapBut = (ImageView) this.findViewById(R.id.trafficCheck);
		pbsTrafficDataApply = (ImageView) this.findViewById(R.id.trafficdataapply);
		_initControls();
        
        // Unlike PBS_Main, this class opens no progress dialog around the database build.
        initDb(); // 資料庫設定
		// 即時路況通報(彈出整合通報對話窗)
		pbsCallOutBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEventToGoogleAnalytics("交通", "即時路況通報");
				PBS_UtilityLib.countUse(res.getString(R.string.pbs_app_name), "callOut", res.getString(R.string.pbs_callOut));
				// showDialog builds dialog 1 through onCreateDialog on first use and reuses that
				// instance afterwards.
				showDialog(1);
			}
		});
		// 交通事故資料申請
		pbsTrafficDataApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    	sendEventToGoogleAnalytics("交通", "交通事故資料申請");

			        // getLaunchIntentForPackage returns null when the package is not installed, so
			        // startActivity throws and control falls to the market: URI. If no app handles
			        // that URI, the https store page is opened in its place.
			        try {
			            Intent intent = getPackageManager().getLaunchIntentForPackage("tw.gov.prisalin.TMEAPP");
			            startActivity(intent);
			        } catch(Exception ex){
			            try {
				            System.out.println("ex1");
			                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=tw.gov.prisalin.TMEAPP"));
			                startActivity(intent);
			            }
			            catch(Exception e){
				            System.out.println("ex2");
			                Intent intent1 = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=tw.gov.prisalin.TMEAPP"));
			                startActivity(intent1);
			            }
			        }
			}

			
		});
		
		
		// 路況查詢
		pbsMapBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先檢查通信連線，無連線者顯示提示對話窗，
				// 通信連線中則繼續執行。
				if (!PBS_UtilityLib
						.checkConnection((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))) {
					showDialog(2);
				} else {
					sendEventToGoogleAnalytics("交通", "即時路況查詢");
					PBS_UtilityLib.countUse(res.getString(R.string.pbs_app_name), "roadCheck", res.getString(R.string.pbs_roadCheck));
					intent = new Intent(PBS_Mainsub.this, PBS_Map.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 0);
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder alertBox;
		alertBox = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Dialog));
		alertBox.setCancelable(false);
		Dialog dialog = null;
		// for各式對話窗1:即時路況通報對話窗
		// 2:網路連線錯誤提示
		switch (id) {
		case 1:
			alertBox.setTitle("即時路況通報").setIcon(
					android.R.drawable.sym_action_call);
			alertBox.setMessage("直撥警廣「0800」免付費路況通報電話，請按下方「確定」按鈕撥通後，"
					+ "按[1]:進入路況通報 ");
			// The positive button places the call directly with ACTION_CALL; the neutral button
			// opens PBS_CallInput with request code 0.
			alertBox.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:0800000123"));
							startActivity(intent);
							return;
						}
					});
			alertBox.setNeutralButton("路況輸入",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							intent = new Intent(PBS_Mainsub.this,
									PBS_CallInput.class);
							startActivityForResult(intent, 0);
						}
					});
			alertBox.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			dialog = alertBox.create();
			break;
		case 2:
			alertBox.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.pbs_ErrorConnect)
					.setNegativeButton("確認",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});
			dialog = alertBox.create();
			break;

		}

		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.gc();
		statusMsg();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The inherited setBackground is applied on every resume and again in onStop and
		// onDestroy.
		setBackground(true, R.drawable.app_inside_bg);
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		setBackground(true, R.drawable.app_inside_bg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!(bgBitmap == null)) {
			if (!bgBitmap.isRecycled()) {
				bgBitmap.recycle();
				bgBitmap = null;
			}
		}
		System.gc();
		finish();
		// The database is closed through the static PBS_SQLite.closeDB after the base teardown,
		// and the exit timer is cancelled.
		PBS_SQLite.closeDB();// 關閉SQLite
		tExit.cancel();
		setBackground(true, R.drawable.app_inside_bg);
	}

	// ///自訂方法區///////////

	private void initDb() {
		PBS_SQLite pbsSQL = new PBS_SQLite(PBS_Mainsub.this);
		try {
			pbsSQL.createDataBase(
					(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE),
					"PBS_Mainsub");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void _initControls() {
		thisActivity = this;
		
		setBarTitle(R.string.title_footprint_traffic);
		setLeftButton(R.string.app_name, NpaCallActivity.class);
		setRightButton(0, NpaCallActivity.class);

	}

	/**
	 * Reads only COUNT_ROAD from the first DATA_STATUS row. For example, "3" yields
	 * "您目前尚有「路況輸入」案件資料未上傳。", while "0" or no row shows nothing. The dialog is non-cancelable, and
	 * its only button closes it and clears msg3.
	 */
	private void statusMsg() { // for 提出未上傳案件(還在資料庫)連結面板方法
		String msg1 = "";
		String msg2 = "";
		msg3 = "";
		// 查詢未上傳資料
		Cursor cursor = PBS_SQLite.getUserData("select COUNT_ROAD from DATA_STATUS ");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// 路況(即時路況)
				msg1 = cursor.getString(cursor.getColumnIndex("COUNT_ROAD"))
						.trim();
				if (!msg1.equals("0")) {
					msg2 = msg2 + "「路況輸入」";
				}
			}
			cursor.close();
		}
		if (!msg2.trim().equals("")) {
			msg3 = "您目前尚有" + msg2 + "案件資料未上傳。";
			AlertDialog.Builder alertBox = new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
			alertBox.setCancelable(false);
			alertBox.setTitle("未上傳案件").setIcon(
					android.R.drawable.ic_dialog_alert);
			alertBox.setMessage(msg3);
			alertBox.setNegativeButton("關閉",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							msg3 = "";
						}
					});
			alertBox.create().show();
		}
	}

	/**
	 * Opens the speed camera screen with no connectivity check and no transition animation.
	 */
	public void onCallSpeedCam(View view) {
		sendEventToGoogleAnalytics("交通", "測速執法點查詢");
		startActivity(new Intent(this, com.prisalin.speedcam.Speedcam_main.class));
		overridePendingTransition(0,0);
	}

	/**
	 * Uses the same offline guard as the map button, but opens TrafficSearchActivity without
	 * CLEAR_TOP or a request code.
	 */
	public void onCallRoadText(View view) {
		// 先檢查通信連線，無連線者顯示提示對話窗，
		// 通信連線中則繼續執行。
		if (!PBS_UtilityLib
				.checkConnection((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))) {
			showDialog(2);
		} else {
			sendEventToGoogleAnalytics(getResources().getString(R.string.title_footprint_traffic),
					getResources().getString(R.string.TextTrafficService_Title));
			startActivity(new Intent(this, TrafficSearchActivity.class));
			overridePendingTransition(0,0);
		}
	}

	public void onCallTrafficDataApply(View view) {
		
	}

	
	/**
	 * Opens the towing lookup screen; like the other onCall handlers, it logs an analytics event
	 * first and turns off the transition animation.
	 */
	public void onCallTowingCar(View view) {
		sendEventToGoogleAnalytics("交通", "違規拖吊查詢");
		startActivity(new Intent(this, com.prisalin.towing.TowingFragment_00.class));
		overridePendingTransition(0, 0);
	}
}
