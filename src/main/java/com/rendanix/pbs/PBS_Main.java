/*
 * Shows a menu of four image buttons; each logs an analytics event, counts the use through
 * PBS_UtilityLib and opens a category screen with FLAG_ACTIVITY_CLEAR_TOP. onCreate loads a
 * background bitmap, sets the text size from the screen height, opens a blocking progress dialog
 * and asks PBS_SQLite to build the database. The dialog is held in a static field so closeDialog
 * can dismiss it without a reference to the activity. Each onStart reads pending-upload counts
 * from DATA_STATUS and shows a reminder naming the categories that still hold data. onDestroy
 * dismisses its own dialog, recycles the bitmap, detaches view backgrounds, closes the database
 * and cancels the timer.
 */
package com.rendanix.pbs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.activities.RadioStreamsActivity;

public class PBS_Main extends BaseActivity {
	/**
	 * Static so that closeDialog can reach it. openDialog tags it with this activity as owner, and
	 * onDestroy only dismisses and clears it when that owner matches, so a dialog opened by a
	 * newer instance is left alone.
	 */
	static ProgressDialog proDialog;
	Cursor cursor = null;
	String msg3 = ""; // 訊息字串

	LinearLayout container;
	ImageView pbsLostCar, pbsLostPeo, pbsFound, pbsLostOth; // 各失物類型的imageView
	private static Boolean hasTask = false;
	private static Boolean isExit = false;
	TextView textView1;
	Bitmap bgBitmap = null;
	Timer tExit = new Timer();
	/**
	 * When run, clears isExit and sets hasTask; both flags are static and so shared by every
	 * instance of this class.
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
		// requestWindowFeature has to come before setContentView, so it runs first; the custom
		// title layout is applied only when the feature was granted.
		final boolean f = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pbs_main);
		if (f) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}
		container = (LinearLayout) this.findViewById(R.id.container);
		pbsLostCar = (ImageView) this.findViewById(R.id.imLostCar);
		pbsLostPeo = (ImageView) this.findViewById(R.id.imLostPeo);
		pbsFound = (ImageView) this.findViewById(R.id.imLostSearch);
		pbsLostOth = (ImageView) this.findViewById(R.id.imLostOth);
		textView1 = (TextView) this.findViewById(R.id.textView1);
		// Held in a field so onDestroy can recycle this same bitmap after the background drawable
		// is removed.
		bgBitmap = PBS_UtilityLib.readBitMap(PBS_Main.this,
				R.drawable.police_search_bg);
		container.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
		// getScreenSize also writes the screen height, width and chosen text size into
		// PBS_UtilityLib's static fields, so those values exist only after this call.
		textView1.setTextSize(getScreenSize());
		_initControls();
		// Opened before initDb so the non-cancelable progress dialog covers the database build;
		// this class dismisses it only in onDestroy, so it stays up until closeDialog is called.
		openDialog();// 打開更新中的分頁
		initDb();// 資料庫設定

		// The four listeners differ only in the string resource, the usage tag and the target
		// activity; all use request code 0, and this class defines no onActivityResult.
		pbsLostCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEventToGoogleAnalytics(res.getString(R.string.pbs_app_name), res.getString(R.string.pbs_lostCar));
				PBS_UtilityLib.countUse(res.getString(R.string.pbs_app_name), "lostCar", res.getString(R.string.pbs_lostCar));
				intent = new Intent(PBS_Main.this, PBS_LostCar.class);
				// With CLEAR_TOP, if the target already exists in the task, the activities above
				// it are removed rather than a second copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
			}
		});
		pbsLostPeo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEventToGoogleAnalytics(res.getString(R.string.pbs_app_name), res.getString(R.string.pbs_lostPeo));
				PBS_UtilityLib.countUse(res.getString(R.string.pbs_app_name), "lostPeo", res.getString(R.string.pbs_lostPeo));
				intent = new Intent(PBS_Main.this, PBS_LostPeople.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
			}
		});
		pbsFound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEventToGoogleAnalytics(res.getString(R.string.pbs_app_name), res.getString(R.string.pbs_lostSearch));
				PBS_UtilityLib.countUse(res.getString(R.string.pbs_app_name), "lostSearch", res.getString(R.string.pbs_lostSearch));
				intent = new Intent(PBS_Main.this, PBS_SearchLost.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);

			}
		});
		pbsLostOth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEventToGoogleAnalytics(res.getString(R.string.pbs_app_name), res.getString(R.string.pbs_lostOther));
				PBS_UtilityLib.countUse(res.getString(R.string.pbs_app_name), "lostOther", res.getString(R.string.pbs_lostOther));
				intent = new Intent(PBS_Main.this, PBS_LostThing.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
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
					android.R.drawable.ic_btn_speak_now);
			alertBox.setMessage("請選擇通報方式：「直撥」0800警廣免付費通報電話，" + "或使用「路況輸入」方式提供相關資料。 ");
			alertBox.setPositiveButton("直撥",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// ACTION_CALL places the call directly, skipping the dialer, which
							// needs the CALL_PHONE permission.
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
							intent = new Intent(PBS_Main.this,
									PBS_CallInput.class);
							startActivityForResult(intent, 0);
							return;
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
					.setNegativeButton("關閉",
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
		// Runs in onStart rather than onCreate, so the pending-upload reminder comes back each
		// time the activity becomes visible again, e.g. after returning from a category screen.
		statusMsg();
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		if (proDialog != null && proDialog.getOwnerActivity() == this) {
			closeDialog();
			proDialog = null;
		}
		super.onDestroy();
		// The bitmap is recycled at most once; a later pass finds it null or already recycled and
		// skips it.
		if (!(bgBitmap == null)) {
			if (!bgBitmap.isRecycled()) {
				bgBitmap.recycle();
				bgBitmap = null;
			}
		}
		// Background drawables are detached so the views no longer reference the recycled bitmap.
		container.setBackgroundDrawable(null);
		pbsLostCar.setBackgroundDrawable(null);
		pbsLostPeo.setBackgroundDrawable(null);
		pbsFound.setBackgroundDrawable(null);
		pbsLostOth.setBackgroundDrawable(null);
		System.gc();
		finish();
		PBS_SQLite.closeDB();// 關閉SQLite
		tExit.cancel();
	}

	// ///自訂方法區///////////

	public void openDialog() // 開啟等待視窗並呈現文字:
	{
		// Indeterminate and not cancelable, so the back key cannot dismiss it; it stays until
		// closeDialog runs.
		proDialog = ProgressDialog.show(PBS_Main.this, "請稍候", "資料更新 中...",
				true, false);
		proDialog.setOwnerActivity(this);
	}

	/**
	 * Does nothing when no dialog was opened (PBS_SQLite also calls it for NpaFootprintService). The
	 * method is static, so it can be called without a reference to this activity.
	 */
	public static void closeDialog() {
		if (proDialog != null && proDialog.isShowing())
			proDialog.dismiss();
	}

	private void initDb() {
		PBS_SQLite pbsSQL = new PBS_SQLite(PBS_Main.this);
		try {
			pbsSQL.createDataBase(
					(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE),
					"PBS_Main");
		} catch (IOException ioe) {
			// A failed database build only prints the IOException; the activity carries on.
			ioe.printStackTrace();
		}
	}

	private void _initControls() {
		thisActivity = this;
		setBarTitle(R.string.pbs_app_name);
		setLeftButton(R.string.app_name, NpaCallActivity.class);
		setRightButton(0, NpaCallActivity.class);
	}

	/**
	 * Reads only the first DATA_STATUS row; each count that is not "0" after trimming adds a
	 * category. Example: THING "2", CAR "0", PEOPLE "1" builds "、「遺失物」、「失蹤人口」". The leading
	 * separator is then stripped, and because a separator remains, "等" is appended. A single
	 * category gets no "等". All zeros, or no row, leave msg2 empty, and no dialog is shown.
	 */
	private void statusMsg() { // for 提出未上傳案件連結面板方法
		String msg1 = "";
		String msg2 = "";
		msg3 = "";
		// 查詢未上傳資料
		Cursor cursor = PBS_SQLite.getUserData("select COUNT_THING,COUNT_CAR,COUNT_PEOPLE from DATA_STATUS ");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				msg1 = cursor.getString(cursor.getColumnIndex("COUNT_THING"))
						.trim();
				if (!msg1.equals("0")) {
					msg2 = msg2 + "、「遺失物」";
				}
				msg1 = cursor.getString(cursor.getColumnIndex("COUNT_CAR"))
						.trim();
				if (!msg1.equals("0")) {
					msg2 = msg2 + "、「失車」";
				}
				msg1 = cursor.getString(cursor.getColumnIndex("COUNT_PEOPLE"))
						.trim();
				if (!msg1.equals("0")) {
					msg2 = msg2 + "、「失蹤人口」";
				}
				// replaceFirst takes a regex, but 、 has no special meaning in one, so only the
				// leading separator is removed.
				msg2 = msg2.replaceFirst("、", "");
				if ((msg2).indexOf("、") != -1) {
					msg2 = msg2 + "等";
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
			alertBox.setNegativeButton("了解",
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
	 * Maps screen height in pixels to a text size: up to 800 gives 14, up to 1320 gives 16, up to
	 * 1920 gives 18, and anything above gives 20. For example, 1280 gives 16 and 2560 gives 20.
	 */
	private int getScreenSize() {
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		PBS_UtilityLib.screenHigh = dm.heightPixels;
		PBS_UtilityLib.screenWidth = dm.widthPixels;
		int size;
		if (PBS_UtilityLib.screenHigh <= 800) {
			size = 14;
		} else if (PBS_UtilityLib.screenHigh <= 1320) {
			size = 16;
		} else if (PBS_UtilityLib.screenHigh <= 1920) {
			size = 18;
		} else if (PBS_UtilityLib.screenHigh > 1920) {
			size = 20;
		} else {
			size = 12;
		}
		PBS_UtilityLib.screenText = size;
		return size;
	}

	/**
	 * Public with a single View parameter, the form an android:onClick layout attribute requires.
	 * It sets RadioStreamsActivity.fromActivity before starting that screen, and
	 * overridePendingTransition(0, 0) suppresses the switch animation.
	 */
	public void onCallPolice_Traffic(View view) {
		sendEventToGoogleAnalytics(getResources().getString(R.string.pbs_app_name),
				getResources().getString(R.string.broadcastService_Title));
		RadioStreamsActivity.fromActivity = this;
		this.startActivity(new Intent(this, RadioStreamsActivity.class));

		overridePendingTransition(0,0);
	}

}
