/*
 * Runs a screen that shows the user's stored profile and the device's location status and, when
 * friend sharing is on, a friend-location list and a share list; it also starts and ends
 * background location recording through BGService. Network requests are caret-separated
 * "Act=...^Key=Value" strings. They are posted as what 0 to the static handler, which shows a
 * progress dialog keyed by the string and forwards it to BGService.handler; other what codes
 * arrive on the same handler to update the views. Recording state is shared with BGService through
 * its static fields and with shared preferences, while btnStartReport's tag, holding the start or
 * end word, tells the click handlers which action comes next. Friend and share lists come from a
 * local SQLite file, NPADB.sqlite, read on worker threads that post their results back to the UI
 * thread. A scanned QR code is fetched with Jsoup, split into taxi fields and sent to the service,
 * and it can start recording on its own.
 */
package npa.as.util.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dravaza.util.TripleDesEncryptDecrypt;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import npa.as.util.BGService;
import npa.as.util.BGToastShow;
import npa.as.util.adapter.BGFriendAdapter;
import npa.as.util.adapter.BGMyBookAdpater;
import npa.as.util.adapter.BGShareAdapter;
import npa.as.util.helper.BGEmailHelper;
import npa.as.util.obj.BGEditInputEvent;
import npa.as.util.obj.BGPhoneDataObj;
import npa.as.util.obj.BGReportObj;
import npa.as.util.progressdialog.BGCloseProgress;
import npa.as.util.progressdialog.BGShowProgress;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

import utility.object.TaxiObject;

/**
 * Implements LocationListener so the location receiver can pass this activity to
 * requestLocationUpdates. All four callbacks are empty, and the displayed position is read back
 * through getLastKnownLocation and BGService.getLocation instead.
 */
public class BGAbility extends BGBaseActivity implements LocationListener {

	/**
	 * Request code that launchActivity uses when asking for the camera permission; mClss below
	 * keeps the class launchActivity was asked to open while that request is pending.
	 */
	private static final int ZBAR_CAMERA_PERMISSION = 1;
	private Class<?> mClss;
	/**
	 * qrcodeString is cleared before each scan page is parsed. resStr collects the parsed table
	 * rows on the scan worker thread and is read by the UI runnable that thread posts, so the
	 * runnable must be posted only after the loop has filled it.
	 */
	String  qrcodeString = "";
	String resStr = "";

	TabHost host;
	/**
	 * Last position picked by the location receiver. The map button and friend list use it as the
	 * starting point and simply omit coordinates while it is null.
	 */
	Location mLocation = null;
	/**
	 * Taxi data from the latest scan. It is cleared on stop, one second after a recording ends,
	 * and when a recording starts without a preceding scan.
	 */
	TaxiObject taxiObject;

	/**
	 * Set when a scan is launched and read when recording starts: taxiObject survives the start
	 * confirmation only if this is true.
	 */
	Boolean isScan = false; // 掃描QRCode
	Button btnResetID = null; // 重申平安護照
	Button btnEditPnrData = null; // 修改個資
	TextView txtMyPassport = null; // 我的證號
	TextView txtMyPhoneNum = null; // 我的電話
	TextView txtMyNickname = null; // 我的暱稱
	TextView txtMyEmail = null; // 我的email
	EditText txtCarInformation = null; // 活動資訊
	Button btnStartReport = null; // 開始或停止定位按鈕
	/**
	 * Broadcast action that handler what 12 sends and the receiver below handles; the receiver is
	 * registered in OtherInit and unregistered in onDestroy.
	 */
	public static String gstrLocationChange = "npa.as.util.locationchange";
	Button btnMapSearch = null; // 地圖查詢
	Button btnCall110 = null; // 110視訊報案
	Button btnCall1102 = null;
	Button btnQRCode = null; // QRCode
	TextView txtGPSTime = null; // GPS Time
	TextView txtGPSAccuracy = null; // GPS Accuracy
	TextView txtGPSStatus = null; // GPS狀態
	TextView txtReportStatus = null; // 回報狀態
	TextView txtNote = null; // 回報狀態說明
	TextView txtReportTime = null; // 回報時間
	Button btnAddFriend = null; // 新增好友
	Button btnUpdate = null; // 更新好友資料
	ListView lstMyFriend = null; // 好友名單
	ListView lstShare = null; // 好友分享設定
	Button btnImportMyBook = null; // 匯入好友
	Button btnKeyIn = null; // 新增輸入好友
	/**
	 * Upper limit on rows in MyShareTable. Both add paths compare getShareCount with it before
	 * opening their dialogs, so with 10 stored rows neither one opens.
	 */
	int intDataMax = 10; // 好友最大
	/**
	 * Kept so that a repeated GPS-off prompt from the tab listener can dismiss the earlier dialog
	 * before showing a new one.
	 */
	AlertDialog gpsdialog = null;

	/**
	 * Static, so code outside the instance can reach it; OtherInit replaces it each time it runs,
	 * so the most recently created screen receives the messages.
	 */
	public static Handler handler;
	/**
	 * Refreshes mLocation and the three GPS status texts whenever the location-change broadcast
	 * arrives.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Only the location-change action is handled; any failure in the body is caught
				// and printed below.
				if (intent.getAction().equals(gstrLocationChange)) {
					// Starts from BGService's position; each provider branch below may replace it
					// with that provider's last known fix.
					Location loc = BGService.getLocation(context);
					LocationManager lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					Criteria crta = new Criteria();
					crta.setAccuracy(Criteria.ACCURACY_FINE);
					// getBestProvider with enabledOnly true returns null when no enabled provider
					// matches, which skips this branch.
					String provider = lmgr.getBestProvider(crta, true);
					if (provider != null) {
						// Without either location permission the receiver returns before touching
						// the display, so the status text keeps its previous value.
						if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED &&
								ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
										!= PackageManager.PERMISSION_GRANTED) {
							return;
						}
						// Registers this activity as the listener, then the fix is read
						// synchronously from getLastKnownLocation on the next line instead of
						// waiting for a callback.
						lmgr.requestLocationUpdates(provider, // provider名称
								1000 * 2, // 位置資訊的更新週期，單位是毫秒
								0, // 發生改變的最小值，單位是公尺。
								(LocationListener) thisActivity);// LocationListener，為了監聽目的
						loc = lmgr.getLastKnownLocation(provider);
					}
					// If the best provider gave nothing, the network provider is tried next with a
					// 1000 ms period and a 1 metre minimum change.
					if (loc == null) {
						lmgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, (LocationListener) thisActivity);
						loc = lmgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					// A third attempt repeats the best-provider query, which can succeed if a
					// provider became enabled after the first call.
					if (loc == null) {
						provider = lmgr.getBestProvider(crta, true);
						if (provider != null) {
							lmgr.requestLocationUpdates(provider, // provider名称
									1000 * 2, // 位置資訊的更新週期，單位是毫秒
									0, // 發生改變的最小值，單位是公尺。
									(LocationListener) thisActivity);// LocationListener，為了監聽目的
							loc = lmgr.getLastKnownLocation(provider);
						}
					}
					// Stored even when null, so the map and friend-list buttons then send no
					// coordinates.
					mLocation = loc;
					boolean gpsEnabled = lmgr
							.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);// 取得GPS狀態

					// A null fix, or one whose provider name is the literal text null, leaves time
					// and accuracy untouched and changes the status only when GPS is on.
					if (loc == null || loc.getProvider().equals("null")) {
						if (gpsEnabled) {
							txtGPSStatus.setText("定位狀態: 定位中");
						}
					} else {
						float accuracy = loc.getAccuracy();
						java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						String date = sdf.format(loc.getTime());
						txtGPSTime.setText("定位時間: " + date);
						txtGPSAccuracy.setText("誤差半徑: " + accuracy + "公尺");

						if (!gpsEnabled) {// GPS未開啟
							txtGPSStatus.setText("定位狀態: 未開啟");
						} else {
							// Age of the fix in milliseconds, made positive so a clock difference
							// in either direction counts. Example: a fix taken 150000 ms ago
							// exceeds 120000 and is stale, while one 60000 ms old is fresh.
							long sec = Math.abs(loc.getTime() - (new Date()).getTime());
							if (sec > 2 * 60 * 1000) {// 超過兩分鐘
								// A stale fix changes the status text only when both coordinates
								// are exactly zero; otherwise the previous status stays on screen.
								if (loc.getLatitude() == 0 && loc.getLongitude() == 0) {
									txtGPSStatus.setText("定位狀態: 目前無法取得");
								}
							} else {
								// For a fresh fix, an accuracy radius of 15000 m or more still
								// shows searching; a 40 m radius, for example, shows good signal.
								if (accuracy >= 15000) { // 準確度大於15公里
									txtGPSStatus.setText("定位狀態: 定位中");
								} else {
									txtGPSStatus.setText("定位狀態: 訊號良好");
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * The single custom notice dialog reused by NoticeDialog, which dismisses the old one before
	 * building a new one.
	 */
	Dialog dialog = null;
	/**
	 * Flag shared by handler case 6, which sets it when data has arrived, and GetAlreadyShare,
	 * which clears it and polls it once a second.
	 */
	boolean isGetData = true;
	/**
	 * Background checker started at the end of OtherInit and stopped in onDestroy; OtherInit stops
	 * any existing one before starting another, so only one runs.
	 */
	ScanfLastLocation scanflocation = null;
	/**
	 * Snapshot of the activity information taken when a scan starts. The scan result copies it
	 * back into BGService.gstrActvityInformation when it is non-empty, then clears it.
	 */
	public static String activityString = "";
	/**
	 * True from the end of OtherInit until onDestroy.
	 */
	public static boolean blnActivityRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 顯示 custwindowtitle 的 TitleBar
		boolean isCustomTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.bgability);
		if (isCustomTitleBar == true) {
			// 顯示 Custom TitleBar
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}

		// setup is required before adding tabs to a TabHost found by id rather than hosted by a
		// TabActivity.
		host = (TabHost) findViewById(R.id.maintab);
		host.setup();

		TabHost.TabSpec spec; // 宣告TabHost利用來動態增加資料的

		// The location tab is always added, so it is index 0; the friend and share tabs follow as
		// indices 1 and 2 only when sharing is enabled.
		spec = host.newTabSpec("tab_2").setContent(R.id.tab2);
		spec.setIndicator(CustTabView("定位狀態", false));
		host.addTab(spec);

		// With sharing off, the friend and share layouts are hidden and no tabs are created for
		// them.
		if (!BGService.blnShareFriend) { // 不查詢好友
			LinearLayout ll = (LinearLayout) findViewById(R.id.tab3);
			LinearLayout l2 = (LinearLayout) findViewById(R.id.tab4);
			ll.setVisibility(View.GONE);
			l2.setVisibility(View.GONE);
		} else { // 查詢好友
			spec = host.newTabSpec("tab_3").setContent(R.id.tab3);
			spec.setIndicator(CustTabView("查詢親友", true));
			host.addTab(spec);

			spec = host.newTabSpec("tab_4").setContent(R.id.tab4);
			spec.setIndicator(CustTabView("分享設定", true));
			host.addTab(spec);
		}

		// ===============調整Tab的顏色及高度=========================
		TabWidget tabWidget = host.getTabWidget();
		tabWidget.setDividerDrawable(R.drawable.bgtransparents);
		// Runs over every indicator created above; each one is a bgtablayout view inflated by
		// CustTabView, so its label is found by txtlabel.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(
					R.id.txtlabel);
			// The first label is white as the selected tab and the rest light blue, the same
			// colouring onTabChanged applies. Below, when no passport ID is stored, every
			// indicator other than index 2 is hidden.
			if (i == 0)
				tv.setTextColor(Color.WHITE);
			else
				tv.setTextColor(Color.parseColor("#b3dcf2"));

			// 尚未輸入過電話及平安護照的話
			if (BGService.gstrPassportID.equals("")) {
				// 只留第三個Tab
				if (i != 2)
					tabWidget.getChildAt(i).setVisibility(View.GONE);
			}

			// Clicking indicator 2 selects tab 2 and requests friend locations; indicator 3
			// selects tab 3 and rebuilds the share list on a worker thread.
			if (i == 2) {
				tabWidget.getChildAt(i).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								host.setCurrentTab(2);
								setMyFriendList(); // 親友名單
							}
						});
			} else if (i == 3) {
				tabWidget.getChildAt(i).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								host.setCurrentTab(3);
								// The list is emptied first so old rows are not shown while
								// GetShareList loads.
								lstShare.setAdapter(null);
								lstShare.invalidateViews();
								new GetShareList(BGAbility.this).start();
							}
						});
			}
		}
		// *******************Tab 換頁時事件*******************************
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) { // onTabChanged當tab切換時會用到
				int i = 0;
				if (tabId.equals("tab_1")) {
				} else if (tabId.equals("tab_2")) {
					i = 0;
					// tab_2定位狀態
					LocationManager locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					// 檢查是否有開GPS
					boolean gpsEnabled = locmgr
							.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
					// Each time the location tab is selected with GPS off, a prompt offers the
					// location settings screen; an earlier prompt still on screen is dismissed
					// first so prompts do not pile up.
					if (!gpsEnabled) {
						if (gpsdialog != null) {
							if (gpsdialog.isShowing()) {
								gpsdialog.dismiss();
								gpsdialog = null;
							}
						}
						// GPS未開啟
						txtGPSStatus.setText("定位狀態: 未開啟");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BGAbility.this);
						builder.setTitle("通知");
						builder.setMessage("GPS衛星定位已關閉，請開啟GPS衛星定位");
						builder.setPositiveButton("設定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// GPS設定
										Intent intent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(intent);
										Toast.makeText(BGAbility.this,
												"請開啟GPS衛星定位",
												Toast.LENGTH_SHORT).show();
										dialog.dismiss();
									}
								});
						builder.setNegativeButton("取消", null);
						gpsdialog = builder.show();
					}
					// 檢查是否有開網路
					boolean isConnection = BGService._checkNetwork(BGAbility.this);
					// A missing network only posts a toast through the handler; the tab still
					// switches.
					if (isConnection) {
					} else {
						// 沒網路
						BGToastShow bgtoastshow = new BGToastShow(BGAbility.this,
								"沒有網路。", Toast.LENGTH_LONG);
						handler.post(bgtoastshow);
					}

				} else if (tabId.equals("tab_3")) {
					i = 1;
				} else if (tabId.equals("tab_4")) {
					i = 2;
				}
				// Every label is reset to light blue, then the label at the chosen index is made
				// white.
				TabHost host2 = (TabHost) findViewById(R.id.maintab);
				TabWidget tabWidget = host2.getTabWidget();
				for (int i1 = 0; i1 < tabWidget.getChildCount(); i1++) {
					TextView tv = (TextView) tabWidget.getChildAt(i1)
							.findViewById(R.id.txtlabel);
					tv.setTextColor(Color.parseColor("#b3dcf2"));
				}
				TextView tv1 = (TextView) tabWidget.getChildAt(i).findViewById(
						R.id.txtlabel);
				tv1.setTextColor(Color.WHITE);
			}
		});

		// Order matters: SetTab1 creates btnResetID, which SetTab2 may disable, and OtherInit's
		// handler and status code use the views bound by SetTab2 through SetTab4.
		SetTab1();
		SetTab2();
		SetTab3();
		SetTab4();
		OtherInit();
		// enableLayout then hides the tab strip and tab1, so tabs change only through code that
		// calls setCurrentTab.
		enableLayout();
		// Sets thisActivity, which the receiver uses; the receiver was registered in OtherInit,
		// but its onReceive runs on the main thread only after onCreate has returned.
		_initControls();

		// From API 29 background location is a separate permission; if it is missing the user is
		// told why, and the request with code 111 is made only after confirming.
		if (Build.VERSION.SDK_INT >= 29) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("護衛安全功能權限");
				builder.setMessage("護衛安全提供記錄當前位置資訊功能，如欲在背景可持續使用，因應Google政策規範，請於應用程式「位置」權限選擇「一律允許」。");
				builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[]
									{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 111);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			}
		}
	}

	private void _initControls() {
		// thisActivity serves the location receiver as both the permission-check context and the
		// LocationListener.
		thisActivity = this;
		setBarTitle("守護安全");
		// Both title-bar buttons lead to NpaCallActivity; the right button is given 0 as its
		// resource.
		setLeftMainButton(R.string.last_page, NpaCallActivity.class);
		setRightButton(0, NpaCallActivity.class);
	}

	/**
	 * 顯示個人資料
	 */
	private void SetPnrInformtion() {
		// Reads the stored profile. The phone is decrypted with TripleDesEncryptDecrypt before
		// display, while nickname, email and passport ID are shown as stored.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String strPassport = sp.getString("PassportID", "");
		String strNickname = sp.getString("Nickname", "");
		String strPhone = sp.getString("PnrPhone", "");
		String strEmail = sp.getString("Email", "");
		strPhone = TripleDesEncryptDecrypt.cryptoDecrypt(strPhone);
		txtMyNickname.setText(strNickname);
		txtMyPhoneNum.setText(strPhone);
		txtMyEmail.setText(strEmail);
		txtMyPassport.setText("平安護照:" + strPassport);
	}

	/**
	 * 平安及個資
	 */
	private void SetTab1() {
		txtMyPassport = (TextView) findViewById(R.id.txtPassportID);
		txtMyPhoneNum = (TextView) findViewById(R.id.txtMyPhoneNum);
		txtMyNickname = (TextView) findViewById(R.id.txtMyNickname);
		txtMyEmail = (TextView) findViewById(R.id.txtMyEmail);
		// Filled from preferences now and reloaded by handler case 2 after a passport reset.
		SetPnrInformtion();

		// 重新申請平安護照
		btnResetID = (Button) findViewById(R.id.btnResetPassportID);
		btnResetID.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The reset request is sent only after confirmation. Its outcome arrives as
				// handler what 2, which reloads the profile and shows the new passport ID when
				// arg1 is 1.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BGAbility.this);
				builder.setTitle("通知");
				builder.setMessage("確定要重新申請平安護照?");
				builder.setPositiveButton("確定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 重新申請平安護照
								String strAct = "Act=ResetPassportID^PnrPhone="
										+ BGService.gstrPnrPhone + "^PassportID="
										+ BGService.gstrPassportID;
								// what 0 makes the handler show a progress dialog and forward the
								// string to BGService.
								Message msg = new Message();
								msg.what = 0;
								msg.obj = strAct;
								handler.sendMessage(msg);
							}
						});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
		// With sharing off the button keeps its place in the layout but is invisible.
		if (!BGService.blnShareFriend) {
			btnResetID.setVisibility(View.INVISIBLE);
		}
		// 修改個資
		btnEditPnrData = (Button) findViewById(R.id.btnEditPnrData);
		btnEditPnrData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder dialog1 = new AlertDialog.Builder(
						BGAbility.this);
				LayoutInflater inflater = LayoutInflater
						.from(BGAbility.this);
				// The dialog is built anew on each click and pre-filled from BGService's in-memory
				// profile rather than from preferences.
				final View login = inflater.inflate(R.layout.bgeditdata, null);
				login.setBackgroundColor(Color.WHITE);
				dialog1.setView(login);

				final EditText txtEditNickname = (EditText) login
						.findViewById(R.id.txtEditNickname);
				final EditText txtEditPhone = (EditText) login
						.findViewById(R.id.txtEditPhone);
				final EditText txtEditEmail = (EditText) login
						.findViewById(R.id.txtEditEmail);
				final EditText txtEditGender = (EditText) login
						.findViewById(R.id.txtEditGender);

				txtEditNickname.setText(BGService.gstrNickname);
				txtEditPhone.setText(BGService.gstrPnrPhone);
				txtEditPhone.setEnabled(false); // 手機號碼不可修改
				txtEditEmail.setText(BGService.gstrEmail);
				txtEditGender.setText(BGService.gstrGender);

				// Nickname and email get BGEditInputEvent watchers; the phone field is disabled
				// and gender has no watcher.
				txtEditNickname.addTextChangedListener(new BGEditInputEvent(
						BGAbility.this, txtEditNickname));
				txtEditEmail.addTextChangedListener(new BGEditInputEvent(
						BGAbility.this, txtEditEmail));

				dialog1.setTitle("修改會員資料");
				dialog1.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				dialog1.setPositiveButton("確定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String strNickname = txtEditNickname.getText()
										.toString().trim();
								String strEmail = txtEditEmail.getText()
										.toString().trim();
								// A bad email returns early; since this is a standard dialog
								// button, the dialog still closes afterwards and the typed values
								// are gone.
								if (!BGEmailHelper.isEmail(strEmail)) {
									Toast.makeText(BGAbility.this,
											"Email格式錯誤，請檢查。",
											Toast.LENGTH_SHORT).show();
									return;
								}
								// With nickname N1 and email e@x the request reads
								// Act=ChangePnrData^Nickname=N1^Email=e@x^PassportID= followed by
								// the stored ID.
								StringBuffer sb = new StringBuffer(
										"Act=ChangePnrData^");
								sb.append("Nickname=").append(strNickname)
										.append("^");
								sb.append("Email=").append(strEmail)
										.append("^");
								sb.append("PassportID=").append(BGService.gstrPassportID);
								Message msg = new Message();
								msg.what = 0;
								msg.obj = sb.toString();
								handler.sendMessage(msg);
								dialog.dismiss();

								// The values go under NicknameTemp and EmailTemp, so
								// SetPnrInformtion, which reads Nickname and Email, keeps showing
								// the old values.
								SharedPreferences sp = PreferenceManager
										.getDefaultSharedPreferences(BGAbility.this);
								SharedPreferences.Editor edit = sp.edit();
								edit.putString("NicknameTemp", strNickname);
								edit.putString("EmailTemp", strEmail);
								edit.commit();
							}
						});
				dialog1.show();
			}
		});
	}

	/**
	 * 定位狀態
	 */
	private void SetTab2() {
		txtGPSTime = (TextView) findViewById(R.id.txtGPSTime);
		txtGPSAccuracy = (TextView) findViewById(R.id.txtGPSAccuracy);
		txtGPSStatus = (TextView) findViewById(R.id.txtGPSStatus);
		txtReportStatus = (TextView) findViewById(R.id.txtReportStatus);
		txtNote = (TextView) findViewById(R.id.txtNote);
		// The failure note stays hidden until handler what 9 reports a status containing the
		// failure word.
		txtNote.setVisibility(View.INVISIBLE);
		txtReportTime = (TextView) findViewById(R.id.txtReportTime);
		txtCarInformation = (EditText) findViewById(R.id.txtCarInfomation);
		// Pre-filled with the shared activity text; onResume clears it whenever recording is off.
		txtCarInformation.setText(BGService.gstrActvityInformation);
		txtCarInformation.addTextChangedListener(new BGEditInputEvent(
				BGAbility.this, txtCarInformation));
		btnStartReport = (Button) findViewById(R.id.btnReportSwitch);
		btnMapSearch = (Button) findViewById(R.id.btnMapSearch);
		btnQRCode = (Button) findViewById(R.id.btn_qrcode);
		btnCall110 = (Button) findViewById(R.id.btnCall110);
		btnCall1102 = (Button) findViewById(R.id.btnCall1102);

		txtGPSTime.setTextColor(Color.BLACK);
		txtGPSAccuracy.setTextColor(Color.BLACK);
		txtGPSStatus.setTextColor(Color.BLACK);
		txtReportStatus.setTextColor(Color.BLACK);
		txtReportTime.setTextColor(Color.BLACK);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(BGAbility.this);
		// Last report time and status are read from preferences, so they show before any new
		// report arrives.
		String strReportTime = sp.getString("ReportTime", "");
		String strReportStatus = sp.getString("ReportStatus", "");
		txtReportTime.setText("回報時間: " + strReportTime);
		txtReportStatus.setText("回報狀況: " + strReportStatus);

		txtCarInformation
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// Losing focus hides the soft keyboard for this field.
						if (hasFocus == false) { // 關閉虛擬鍵盤
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									txtCarInformation.getWindowToken(), 0);
						}
					}
				});
		// The status is red unless it begins with the success word or is empty, the same rule
		// handler what 9 applies.
		if (strReportStatus.startsWith("成功") || strReportStatus.equals("")) {
			txtReportStatus.setTextColor(Color.BLACK);
		} else {
			txtReportStatus.setTextColor(Color.RED);
		}
		// 執行地圖比對
		btnMapSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With GPS off this opens the location settings instead of the map.
				LocationManager locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean gpsEnabled = locmgr
						.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
				if (!gpsEnabled) {
					// GPS設定
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					Toast.makeText(BGAbility.this, "請開GPS啟衛星定位",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent it = new Intent();
					it.setClass(BGAbility.this, BGMapV2.class);
					// Coordinates are passed as strings here and left out when no fix is stored
					// yet.
					if (mLocation != null) {
						it.putExtra("lat",
								String.valueOf(mLocation.getLatitude()));
						it.putExtra("lon",
								String.valueOf(mLocation.getLongitude()));
					}
					startActivityForResult(it, 0);
				}
			}
		});

		// A local reference is needed because inside the anonymous listener this means the
		// listener, and IntentIntegrator takes the Activity.
		Activity activity = this;
		btnQRCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 掃描QRCode
				IntentIntegrator integrator = new IntentIntegrator(activity);
				integrator.setDesiredBarcodeFormats("QR_CODE");
				integrator.setPrompt("Scan");
				integrator.setCameraId(0);
				integrator.setOrientationLocked(false);
				integrator.setBeepEnabled(false);
				integrator.setBarcodeImageEnabled(false);
				integrator.initiateScan();
				// The activity text is saved before leaving the screen and restored after a scan;
				// isScan tells the recording-start dialog to keep the scanned taxi.
				activityString = BGService.gstrActvityInformation;
				isScan = true;
			}
		});

		// If recording was already on when the screen was built, the button starts in its end
		// state and passport reset is disabled and dimmed to alpha 120 of 255.
		if (BGService.gblnAutoReport) {
			btnStartReport.setTag("結束");
			btnStartReport.setBackgroundResource(R.drawable.c_sf_end_locate);
			btnResetID.setEnabled(false);
			btnResetID.getBackground().setAlpha(120);
		}

		btnCall110.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendEventToGoogleAnalytics("110視訊報案", "110視訊報案");
				Intent it = null;
				// getLaunchIntentForPackage returns null when the app is not installed, so
				// startActivity throws and the market: link is tried; if nothing handles that
				// scheme, a web store page is opened.
				try {
					it = getPackageManager().getLaunchIntentForPackage(
							"tw.gov.prisalin.videocall");
					startActivity(it);
				}
				catch (Exception ex) {
					try {
						System.out.println("ex1");
						it = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=tw.gov.prisalin.videocall"));
						startActivity(it);
					}
					catch (Exception ex2){
						System.out.println("ex2");
						it = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=tw.gov.prisalin.videocall"));
						startActivity(it);
					}
				}

				TextView qrcodeString_textview = (TextView) findViewById(R.id.qrcode_display_textview);
				Log.d("DEVTEST", "txt: "
						+ qrcodeString_textview.getText().toString());
				qrcodeString_textview.setText(qrcodeString_textview.getText().toString());

			}
		});
		btnCall1102.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendEventToGoogleAnalytics("電話報案", "110");
                // The dial dialog is not cancelable, so only its two buttons close it; both use
                // _OnDialogDial110Click.
                Log.d("cch", "是否撥打110?");
                dialogDial110 = new AlertDialog.Builder(BGAbility.this)
                        .setTitle("是否撥打110?")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton("取消", _OnDialogDial110Click)
                        .setPositiveButton("確認", _OnDialogDial110Click)
                        .create();
                dialogDial110.setCancelable(false);
                dialogDial110.show();
			}
		});

		/***************************************************************
		 * 開始回報位置
		 */
		btnStartReport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 檢查是否有開GPS
				LocationManager locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean gpsEnabled = locmgr
						.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
				if (!gpsEnabled) {
					// GPS設定
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					Toast.makeText(BGAbility.this, "請開啟GPS衛星定位",
							Toast.LENGTH_SHORT).show();
				} else {
					// With no position yet a notice is shown, and it offers a settings button only
					// when the network provider is off too.
					if (BGService.getLocation(BGAbility.this) == null) {
						// 搜尋不到您的位置
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BGAbility.this);
						builder.setTitle("通知");
						String strMsg = "搜尋不到您的位置,請於戶外進行定位";
						if (!locmgr
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							strMsg = strMsg + "或開啟無線網路衛星定位";
							builder.setPositiveButton("設定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// GPS設定
											Intent intent = new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											startActivity(intent);
											Toast.makeText(BGAbility.this,
													"請開啟無線網路衛星定位",
													Toast.LENGTH_SHORT).show();
											dialog.dismiss();
										}
									});
						}
						builder.setMessage(strMsg);
						builder.setNegativeButton("關閉", null);
						builder.show();
					} else {
						// The tag holds the recording state: a tag beginning with the end word
						// means a recording is running.
						Object obj = btnStartReport.getTag();
						if (obj != null && obj.toString().startsWith("結束")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									BGAbility.this);
							builder.setTitle("通知");
							builder.setMessage("是否要結束定位記錄?");
							builder.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											btnResetID.setEnabled(true);
											btnResetID.getBackground()
													.setAlpha(255);

											// The end report goes out before gblnAutoReport is
											// cleared and saved, so it carries the current report
											// key.
											GPSReport("E", BGService.gstrActvityInformation);
											BGService.gblnAutoReport = false;
											SharedPreferences sp = PreferenceManager
													.getDefaultSharedPreferences(BGAbility.this);
											SharedPreferences.Editor edit = sp.edit();
											edit.putBoolean("AutoReport",
													BGService.gblnAutoReport);
											edit.commit();
											btnStartReport.setTag("開始");
											btnStartReport
													.setBackgroundResource(R.drawable.c_sf_start_locate);
											// taxiID, taxiObject and isScan are cleared 1000 ms
											// later on the main thread rather than at once.
											Handler resettaxiHandler = new Handler();
											resettaxiHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													BGService.taxiID = "";
													taxiObject = null;
													isScan = false;
												}
											},1000);
										}
									});
							builder.setNegativeButton("否", null);
							builder.show();
						} else {
							// The service is started before the consent dialog; cancelling stops
							// it again, while confirming keeps it running.
							Intent i = new Intent();
							i.setClass(BGAbility.this, BGService.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startService(i);
							
							// 通知
							AlertDialog.Builder builder = new AlertDialog.Builder(
									BGAbility.this);
							builder.setTitle("通知");

							builder.setMessage("請確認是否依本服務同意書條款將活動資訊及定位於\"背景\"記錄回報，供警察機關於失蹤緊急查詢時使用?");
							builder.setPositiveButton("確定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Taxi data survives only when this start follows a
											// scan; isScan is then consumed and BGService's scan
											// text is cleared.
											if (!isScan) {
												taxiObject = null;
											}
											BGService.qrcodeStringContain = "";
											isScan = false;
											// A new twelve-digit yyMMddHHmmss report key is set
											// before GPSReport so the start report carries it, and
											// it is saved with AutoReport in preferences.
											BGService.gstrReportKey = new java.text.SimpleDateFormat(
															"yyMMddHHmmss").format(new Date());
											BGService.gblnAutoReport = true;
											SharedPreferences sp = PreferenceManager
													.getDefaultSharedPreferences(BGAbility.this);
											SharedPreferences.Editor edit = sp.edit();
											edit.putString("ReportKey",
													BGService.gstrReportKey);
											edit.putBoolean("AutoReport",
													BGService.gblnAutoReport);
											edit.commit();
											btnResetID.setEnabled(false);
											btnResetID.getBackground()
													.setAlpha(120);

											GPSReport("S", BGService.gstrActvityInformation);
											btnStartReport.setTag("結束");
											btnStartReport
													.setBackgroundResource(R.drawable.c_sf_end_locate);

										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent i = new Intent();
											i.setClass(BGAbility.this,
													BGService.class);
											stopService(i);
										}
									});
							builder.show();
						}
					}
				}
			}
		});
	}

	/**
	 * Shared by both dial dialog buttons. Negative does nothing; positive opens the dialer with
	 * the number filled in and leaves placing the call to the user.
	 */
	private DialogInterface.OnClickListener _OnDialogDial110Click = new DialogInterface.OnClickListener() {
		Context context = BGAbility.this;
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d("cch", "110報案專線");
			switch (which) {
				case AlertDialog.BUTTON_NEGATIVE:
					break;
				case AlertDialog.BUTTON_POSITIVE:
					sendEventToGoogleAnalytics(getResources().getString(R.string.title_balloon_hotline), "110報案專線");
					Intent intent = new Intent();
					PhoneNumberUtils.isEmergencyNumber("110");
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:110"));
					startActivityForResult(intent, 0);
					break;
			}
		}
	};
    private AlertDialog dialogDial110;

	/**
	 * With camera permission granted, opens clss for result with request code 7. Otherwise it
	 * stores clss, requests the permission, shows a notice and opens nothing in this call.
	 */
	public void launchActivity(Class<?> clss){
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            mClss = clss;
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, ZBAR_CAMERA_PERMISSION);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("請開啟拍照權限");
            builder.setPositiveButton("確認", null);
            builder.show();
        }
        else{
            Intent intent = new Intent(this, clss);
            startActivityForResult(intent, 7);
        }
    }

	/**
	 * 查詢親友
	 */
	private void SetTab3() {
		lstMyFriend = (ListView) findViewById(R.id.lsMyFriend); // 好友名單
		btnAddFriend = (Button) findViewById(R.id.btnAdd); // 新增好友
		btnUpdate = (Button) findViewById(R.id.btnUpdate);

		// BGAddFriend opens with request code 0, for which onActivityResult runs no list refresh.
		btnAddFriend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(BGAbility.this, BGAddFriend.class);
				startActivityForResult(it, 0);
			}
		});

		// 更新親友位置資料
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMyFriendList();
			}
		});

		// 好友名單點選
		lstMyFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				BGService.LogE("Item", "Click" + position);
				Intent it = new Intent();
				it.setClass(BGAbility.this, BGMapV2.class);
				/*
				 * 我的位置及座標作為起點
				 */
				if (mLocation != null) {
					it.putExtra("lat", mLocation.getLatitude());
					it.putExtra("lon", mLocation.getLongitude());
				}
				// Each friend row is a Bundle. Status X or V blocks opening the map and shows a
				// notice asking the user to remove the friend.
				Bundle data = (Bundle) lstMyFriend.getAdapter().getItem(position);
				if (data.containsKey("Status")) {
					String strStatus = data.getString("Status");
					if (strStatus.equals("X") || strStatus.equals("V")) {
						if (strStatus.equals("X")) {
							NoticeDialog(BGAbility.this, "朋友已停止分享,請移除。");
						} else { 
							NoticeDialog(BGAbility.this, "朋友已重新分享,請移除後重新加入。");
						} // end if
						return;
					} // end if
				} // end if
				// Otherwise the whole row Bundle goes to the map with request code 3, plus the
				// user's coordinates as doubles when known; on return the friend list is requested
				// again.
				it.putExtras(data);
				startActivityForResult(it, 3);
			}
		});
	}

	/*
	 * 分享設定
	 */
	private void SetTab4() {
		lstShare = (ListView) findViewById(R.id.lsShare); // 分享設定
		btnImportMyBook = (Button) findViewById(R.id.btnImportMyBook);
		btnKeyIn = (Button) findViewById(R.id.btnKeyIn);
		btnImportMyBook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At 10 stored share rows the import is refused before any contacts are read.
				if (getShareCount() >= intDataMax) {
					NoticeDialog(BGAbility.this, "分享設定最多只能有10位聯絡人");
					return;
				}
				// Contacts are read on a worker thread, which posts the selection dialog back
				// through the handler.
				new GetMyBookList(BGAbility.this).start();
			}
		});
		// Opens BGEditPnr with the tapped row's id, status, name, phone and email; request code 4
		// makes onActivityResult reload the share list.
		lstShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				BGPhoneDataObj obj = (BGPhoneDataObj) av.getAdapter()
						.getItem(pos);

				int id1 = obj.getID();
				String strStatus = obj.getMyStatus();
				String strName = obj.getName();
				String strPhone = obj.getPhoneNum();
				String strEmail = obj.getEmail();

				Intent it = new Intent();
				it.setClass(BGAbility.this, BGEditPnr.class);
				Bundle bundle = new Bundle();
				bundle.putInt("ID", id1);
				bundle.putString("Status", strStatus);
				bundle.putString("Name", strName);
				bundle.putString("PhoneNum", strPhone);
				bundle.putString("Email", strEmail);
				it.putExtras(bundle);
				startActivityForResult(it, 4);
			}
		});
		btnKeyIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getShareCount() >= intDataMax) {
					NoticeDialog(BGAbility.this, "分享設定最多只能有10位聯絡人");
					return;
				}
				AlertDialog.Builder dialog1 = new AlertDialog.Builder(
						BGAbility.this);
				LayoutInflater inflater = LayoutInflater
						.from(BGAbility.this);
				final View login = inflater.inflate(R.layout.bgaddphone, null);
				login.setBackgroundColor(Color.WHITE);
				dialog1.setView(login);

				final EditText txtPnrPhone = (EditText) login
						.findViewById(R.id.txtPnrPhone);
				final EditText txtPnrNickname = (EditText) login
						.findViewById(R.id.txtPnrNickname);
				final EditText txtPnrEmail = (EditText) login
						.findViewById(R.id.txtPnrEmail);

				txtPnrPhone.addTextChangedListener(new BGEditInputEvent(
						BGAbility.this, txtPnrPhone));
				txtPnrNickname.addTextChangedListener(new BGEditInputEvent(
						BGAbility.this, txtPnrNickname));
				txtPnrEmail.addTextChangedListener(new BGEditInputEvent(
						BGAbility.this, txtPnrEmail));

				dialog1.setPositiveButton("新增",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String strPhone = txtPnrPhone.getText()
										.toString();
								String strName = txtPnrNickname.getText()
										.toString();
								String strEmail = txtPnrEmail.getText()
										.toString();
								// The email is checked before phone and name, so an invalid email
								// rejects the entry even when the phone is fine.
								if (!BGEmailHelper.isEmail(strEmail)) {
									Toast.makeText(BGAbility.this,"Email格式錯誤，請檢查。",Toast.LENGTH_SHORT).show();
									return;
								}

								// Checks run in order: empty phone or name; a 10-digit number
								// starting with 09 is stored; otherwise a length error; otherwise
								// a prefix error. Example: 0812345678 has 10 digits but the wrong
								// prefix, while 091234 fails on length.
								if (strPhone.equals("") || strName.equals("")) {
									Toast Toast = android.widget.Toast
											.makeText(BGAbility.this,
													"輸入內容有誤,請重新輸入", 1);
									Toast.show();
								} else if (strPhone.startsWith("09")
										&& strPhone.length() == 10) {
									BGPhoneDataObj obj = new BGPhoneDataObj(
											0, false, strName, strPhone,
											strEmail);
									// Returns the phone when it is already stored, in which case
									// nothing is inserted; the list is reloaded either way.
									String strData = inertShareData(obj); // 新增電話並回傳重複電話
									lstShare.setAdapter(null);
									lstShare.invalidateViews();
									new GetShareList(BGAbility.this).start();
									if (!strData.equals("")) { // 有重複電話
										Toast.makeText(
												BGAbility.this,
												"手機號碼重覆,新增失敗。",
												android.widget.Toast.LENGTH_LONG)
												.show();
									} //
								} else if (strPhone.length() != 10) {
									Toast.makeText(
											BGAbility.this,
											"手機號碼必須為10碼,新增失敗。",
											android.widget.Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(
											BGAbility.this,
											"手機號碼開頭必須為09,新增失敗。",
											android.widget.Toast.LENGTH_LONG)
											.show();
								}
								dialog.cancel();
							}
						});
				dialog1.setNegativeButton("取消", null);
				dialog1.setTitle("手動輸入");
				dialog1.show();
			}
		});
	}

	/**
	 * Monitor held by the handler while it processes each message.
	 */
	Object lock = new Object();

	/*
	 * 其他初始化
	 */
	private void OtherInit() {
		// Central message switch for this screen; each case below handles one what code, and any
		// exception thrown by a case is swallowed.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					synchronized (lock) {
						Message newMsg;
						switch (msg.what) {
							case 0: { // 傳遞電文
								// With no network the request is dropped with a toast and no
								// dialog; the check is skipped when bgbaseactivity is null.
								if (bgbaseactivity != null && !BGService._checkNetwork(bgbaseactivity)) {
									Toast.makeText(bgbaseactivity, "沒有網路。", Toast.LENGTH_LONG).show();
									return;
								}
								String strAct = String.valueOf(msg.obj);
								// The progress dialog is keyed by the request string itself, so
								// case 1 closes it only when a reply carries the same string.
								BGShowProgress bgshowprogress = new BGShowProgress(
										BGAbility.this, handler, "請稍候", strAct);
								handler.post(bgshowprogress);
								// Forwarded to the service as what 0 only when BGService.handler
								// exists.
								if (BGService.handler != null) {
									newMsg = new Message();
									newMsg.what = 0;
									newMsg.obj = strAct;
									BGService.handler.sendMessage(newMsg);
								}
								break;
							} // end case 0 : 傳遞電文
							case 1: { // 關閉Dialog
								if (BGShowProgress.gprogressdialog != null) {
									if (BGShowProgress.gprogressdialog.isShowing()) {
										String strKey = String.valueOf(msg.obj);
										String key = BGShowProgress.gprogressdialog
												.getKey();
										// A close message for a different request leaves the
										// current dialog open; arg1 1 also shows the send-failure
										// notice.
										if (key.equals(strKey)) {
											BGCloseProgress bgcloseprogress = new BGCloseProgress(
													strKey);
											handler.post(bgcloseprogress);
											if (msg.arg1 == 1) { // 傳送電文失敗，或不成功
												NoticeDialog(BGAbility.this,
														"傳送失敗,請檢查網路狀態或稍後再試");
											} // end if(msg.arg1==1)
										} // end if (key.equals(strKey))
									} // end if
								} // end if
								break;
							} // end case 1 : 關閉Dialog
							case 2: { // 重申平安護照
								String strData = String.valueOf(msg.obj);
								// The profile is reloaded whatever the outcome. arg1 1 means
								// success and offers to open the share tab; any other value shows
								// msg.obj as a toast.
								SetPnrInformtion();
								if (msg.arg1 == 1) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											BGAbility.this);
									builder.setTitle("通知");
									builder.setMessage("重新申請平安護照成功,新的護照號碼為"
											+ BGService.gstrPassportID
											+ ",若要重新分享親友請按分享設定。");
									builder.setNegativeButton("返回", null);
									builder.setPositiveButton("分享設定",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													// Selects tab index 3 and reloads the share list
													// from the database.
													host.setCurrentTab(3);
													lstShare.setAdapter(null);
													lstShare.invalidateViews();
													new GetShareList(
															BGAbility.this)
															.start();
													dialog.dismiss();
												}
											});
									builder.show();
								} else {
									Toast.makeText(BGAbility.this, strData,
											Toast.LENGTH_SHORT).show();
								}
								break;
							} // end case 2:重申平安護照
							case 3: { // 取得朋友位置
								// arg1 1 empties the list first; either way setMyFriendList sends
								// a new location request.
								if (msg.arg1 == 1) {
									lstMyFriend.setAdapter(null);
									lstMyFriend.invalidateViews();
								}
								setMyFriendList();
								break;
							}
							case 4: { // 取得朋友位置 View
								lstMyFriend.setAdapter(null);

								// msg.obj must be a List for BGFriendAdapter; the adapter is
								// replaced rather than updated.
								List data = (List) msg.obj;
								lstMyFriend.setAdapter(new BGFriendAdapter(
										BGAbility.this, data));
								lstMyFriend.setTextFilterEnabled(true);
								lstMyFriend.invalidateViews();
								break;
							}
							case 5: {// 回報時間超過上限，自動停止
								// Only the buttons and the notice are reset here; gblnAutoReport
								// is not changed in this case.
								btnStartReport.setTag("開始");
								btnStartReport
										.setBackgroundResource(R.drawable.c_sf_start_locate);
								btnResetID.setEnabled(true);
								btnResetID.getBackground().setAlpha(255);
								ReportOutOfLimit();
								break;
							}
							case 6: // 已取得資料
							{
								// Lets GetAlreadyShare's polling loop end at its next one-second
								// check.
								isGetData = true;
								int intFlag = msg.arg1;
								break;
							}

							case 9: { // 回報狀態
								String strStatus = String.valueOf(msg.obj);
								txtReportStatus.setText("回報狀況: " + strStatus);
								// A non-success status is red, and the note shows only when the
								// text also contains the failure word; a success status hides the
								// note again.
								if (!strStatus.startsWith("成功")) {
									txtReportStatus.setTextColor(Color.RED);
									if (strStatus.contains("失敗"))
										txtNote.setVisibility(View.VISIBLE);
								} else {
									txtReportStatus.setTextColor(Color.BLACK);
									txtNote.setVisibility(View.INVISIBLE);
								}
								break;
							} // end case 9: 回報狀態
							case 10: { // 回報時間
								String time = String.valueOf(msg.obj);
								txtReportTime.setText("回報時間: " + time);
								break;
							} // end case 10 : 回報時間
							case 11: // GPS關閉
								txtGPSStatus.setText("定位狀態: 未開啟");
								break;
							case 12:
								// Turns the message into the location-change broadcast, which the
								// receiver handles by refreshing mLocation and the status texts.
								String act = BGAbility.gstrLocationChange;
								Intent intent = new Intent(act);
								sendBroadcast(intent);
								break;
							case 13:// 回報目前位置
								// Reports the current position as action R. Outside a recording a
								// new report key is created and saved first; during a recording
								// the running key is reused.
								if (!BGService.gblnAutoReport) {
									BGService.gstrReportKey = new java.text.SimpleDateFormat(
											"yyMMddHHmmss").format(new Date());
									SharedPreferences sp = PreferenceManager
											.getDefaultSharedPreferences(BGAbility.this);
									SharedPreferences.Editor edit = sp.edit();
									edit.putString("ReportKey", BGService.gstrReportKey);
									edit.commit();
								}
								String strActvityInformation = txtCarInformation
										.getText().toString();
								GPSReport("R", strActvityInformation);
								break;
							case 14: {
								// Forwarded unchanged to BGService as what 14 without a progress
								// dialog; the scan result uses this path.
								String strAct1 = String.valueOf(msg.obj);
								if (BGService.handler != null) {
									newMsg = new Message();
									newMsg.what = 14;
									newMsg.obj = strAct1;
									BGService.handler.sendMessage(newMsg);
								}
								break;
							}
						}
						// Checked after the switch: a message whose code equals
						// BGService.PASSPORT_ERROR closes the screen.
						if (msg.what == BGService.PASSPORT_ERROR) {
							finish();
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Initial status from BGService's position: with no usable fix, time and accuracy show
		// unknown and the status depends on whether GPS is on.
		Location loc = BGService.getLocation(this);
		if (loc == null || loc.getProvider().equals("null")) {
			txtGPSTime.setText("定位時間: 未知");
			txtGPSAccuracy.setText("誤差半徑: 未知");
			LocationManager locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = locmgr
					.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
			if (!gpsEnabled) {
				txtGPSStatus.setText("定位狀態: 未開啟");
			} else {
				txtGPSStatus.setText("定位狀態: 定位中");
			}
		} else {
			if (loc != null) {
				float accuracy = loc.getAccuracy();
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				String date = sdf.format(loc.getTime());
				txtGPSTime.setText("定位時間: " + date);
				txtGPSAccuracy.setText("誤差半徑: " + accuracy + "公尺");
				long sec = Math.abs(loc.getTime() - (new Date()).getTime()); // 毫秒
				// Same two-minute rule as the receiver, but here any stale fix shows unavailable.
				// A fresh fix with an accuracy radius of 1500 m or more shows searching; for
				// example 2000 m shows searching and 30 m shows good signal.
				if (sec > 2 * 60 * 1000) {// 超過兩分鐘
					txtGPSStatus.setText("定位狀態: 目前無法取得");
				} else {
					if (accuracy >= 1500) { // 準確度超過1500公尺的話為定位中
						txtGPSStatus.setText("定位狀態: 定位中");
					} else {
						txtGPSStatus.setText("定位狀態: 訊號良好");
					}
				}
			}
		}
		// Registered here and unregistered in onDestroy, which also nulls the field so it is not
		// unregistered twice.
		registerReceiver(receiver, new IntentFilter(gstrLocationChange),
				Context.RECEIVER_EXPORTED);
		int intindex = 0;
		// A caller can pass an index extra to choose a tab: 2 also requests friend locations and 3
		// reloads the share list, as the indicator listeners do.
		Bundle gb = getIntent().getExtras();
		if (gb != null) {
			if (gb.containsKey("index")) {
				intindex = gb.getInt("index");
				host.setCurrentTab(intindex);
				if (intindex == 2) {
					setMyFriendList();
				} else if (intindex == 3) {
					lstShare.setAdapter(null);
					lstShare.invalidateViews();
					new GetShareList(BGAbility.this).start();
				}
			}
		}
		// Unless index 1 was requested, missing GPS or fine-location permission builds a prompt:
		// idx 1 means only the permission, 2 only GPS, 3 both, and the buttons follow idx.
		if (intindex != 1) {
			// 檢查定位服務是否開啟
			String msg = "";
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			String strMsg_GPS = "";
			if (!isGPS) {
				txtGPSStatus.setText("定位狀態: 未開啟");
				strMsg_GPS = "定位服務";
			}
			String strMsg_Storage = "";
			if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED){
					strMsg_Storage = "背景存取位置權限";
			}
			int idx = 0;
			if (strMsg_GPS.length() != 0 || strMsg_Storage.length() != 0) {
				if (strMsg_Storage.length() == 0 && strMsg_GPS.length() != 0) {
					msg = "請開啟" + strMsg_GPS;
					idx = 2;
				} else if (strMsg_Storage.length() != 0 && strMsg_GPS.length() == 0) {
					msg = "請開啟" + strMsg_Storage;
					idx = 1;
				} else {
					msg = "請開啟" + strMsg_GPS + "及" + strMsg_Storage;
					idx = 3;
				}
			}
			if (msg.length() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(msg);
				if (idx == 0) {
					builder.setPositiveButton("確定", null);
				} else if (idx == 1) {
					// When only the permission is missing, the button opens this app's details
					// page in the system settings.
					builder.setPositiveButton("前往權限",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 启动系統权限设定
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.fromParts("package",
													getPackageName(), null));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消", null);
				} else if (idx == 2) {
					builder.setPositiveButton("前往定位",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// GPS設定
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
									Toast.makeText(BGAbility.this,
											"請開啟GPS衛星定位",
											Toast.LENGTH_SHORT).show();
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消", null);
				} else if (idx == 3) {
					// When both are missing, the positive button opens the location settings and
					// the neutral button opens the app's details page.
					builder.setPositiveButton("前往定位",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// GPS設定
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
									Toast.makeText(BGAbility.this,
											"請開啟GPS衛星定位",
											Toast.LENGTH_SHORT).show();
									dialog.dismiss();
								}
							});
					builder.setNeutralButton("前往權限",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 启动系統权限设定
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.fromParts("package",
													getPackageName(), null));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									dialog.dismiss();
								}
							});

					builder.setNegativeButton("取消", null);
				}
				AlertDialog ad = builder.create();
				ad.show();
			}
		}
		blnActivityRunning = true;
		// A checker from an earlier call is stopped before the new one starts, so only one loop
		// polls the position.
		if (scanflocation != null) {
			scanflocation.SetStop();
			scanflocation = null;
		}
		scanflocation = new ScanfLastLocation(this);
		scanflocation.start();
	}

	/**
	 * 取得親友位置
	 * 
	 * @return String
	 */
	public String getMyFriendTable() {
		// The database file sits in the app's data directory under the package name; it is created
		// empty when missing, and openOrCreateDatabase then initialises it.
		String str = "file:///data/data/" + getPackageName() + "/NPADB.sqlite";
		URI uri = URI.create(str);
		File f = new File(uri);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);

		// The table is created on demand, so a first run gives an empty result instead of an
		// error.
		String strSQL = "CREATE TABLE IF NOT EXISTS MyFriendTable ";
		strSQL += " (ID INTEGER PRIMARY KEY, PassportID VARCHAR , Nickname VARCHAR , PnrPhone VARCHAR)";
		db.execSQL(strSQL);

		strSQL = "SELECT ID,PassportID,Nickname,PnrPhone FROM MyFriendTable";
		Cursor c = db.rawQuery(strSQL, null);

		Integer count = c.getCount();
		c.moveToFirst();

		List<String> lstPass = new ArrayList<String>();
		List<String> lstPhone = new ArrayList<String>();
		// Walks rows until the cursor position equals the row count, which moveToNext reaches
		// after the last row; with an empty table the position is already 0 and the loop stops at
		// once.
		while (true) {
			if (c.getPosition() == count.intValue()) {
				break;
			}

			if (c.getColumnCount() >= 1) {
				// Only columns 1 and 3, passport ID and phone, are kept.
				String passportID = c.getString(1);
				String pnrPhone = c.getString(3);
				lstPass.add(passportID);
				lstPhone.add(pnrPhone);
			}

			c.moveToNext();
		}
		c.close();
		if (db.isOpen()) {
			db.close();
		}
		// Builds two caret-prefixed, semicolon-separated fields. Example: rows P1/0900000001 and
		// P2/0900000002 give ^FriendPassportID=P1;P2^FriendPhone=0900000001;0900000002. With no
		// rows the result is empty.
		if (lstPass.size() > 0 && lstPhone.size() > 0) { // 有朋友
			StringBuffer sb = new StringBuffer("^FriendPassportID=");
			for (String phon : lstPass) {
				sb.append(phon).append(";");
			}
			String strPass = sb.toString();
			if (strPass.endsWith(";")) {
				strPass = strPass.substring(0, strPass.length() - 1);
			}
			sb = new StringBuffer("^FriendPhone=");
			for (String phon : lstPhone) {
				sb.append(phon).append(";");
			}
			String strPhone = sb.toString();
			if (strPhone.endsWith(";")) {
				strPhone = strPhone.substring(0, strPhone.length() - 1);
			}
			sb = new StringBuffer(strPass);
			sb.append(strPhone);
			return sb.toString();
		} else { // 沒有朋友
			return "";
		}
	}

	/**
	 * 設定親友名單
	 */
	private void setMyFriendList() {
		// An empty table shows a toast and sends nothing; otherwise Act=FriendLocation plus the
		// friend fields, this user's passport ID and phone are sent as handler what 0.
		String strFriendPhone = getMyFriendTable();
		if (!strFriendPhone.equals("")) { // 有朋友
			StringBuffer sb = new StringBuffer("Act=FriendLocation");
			sb.append(strFriendPhone).append("^");
			sb.append("PassportID=").append(BGService.gstrPassportID).append("^");
			sb.append("PnrPhone=").append(BGService.gstrPnrPhone);
			Message msg = new Message();
			msg.what = 0;
			msg.obj = sb.toString();
			handler.sendMessage(msg);
		} else { // 沒有朋友
			Toast.makeText(BGAbility.this, "您目前無任何好友資料", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 取得手機簿資料
	 * 
	 * @return List<BGPhoneDataObj> 電話名單
	 */
	public List<BGPhoneDataObj> getPhoneBookData() {
		// Queries every contact, then its phones, then its emails: one query per contact plus one
		// per accepted number, so the cost grows with the address book.
		List<BGPhoneDataObj> lstData = new ArrayList<BGPhoneDataObj>();
		Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, null,
				null, null, null);
		List<String> lstCheckPhone = new ArrayList<String>();
		while (cursor.moveToNext()) {
			long contactId = cursor.getLong(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phone = getContentResolver().query(
					Phone.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
							+ Long.toString(contactId), null, null);
			while (phone.moveToNext()) {
				String phoneNumber = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Each number is normalised: dashes and spaces are removed and a leading +886
				// becomes 0. Example: "+886 912-345-678" becomes +886912345678, then 0912345678,
				// which passes the 09 prefix and 10-digit checks.
				String phoneNumberTemp = phoneNumber.replaceAll("\\-", "");
				phoneNumberTemp = phoneNumberTemp.replaceAll(" ", "");
				if (phoneNumberTemp.startsWith("+886")) {
					phoneNumberTemp = "0" + phoneNumberTemp.substring(4);
				}
				if (!phoneNumberTemp.startsWith("09")) { // 非手機號碼 跳過
					continue;
				}
				if (phoneNumberTemp.length() != 10) { // 手機號碼非10碼 跳過
					continue;
				}
				// A number already taken from an earlier contact is skipped, so each phone appears
				// once, under the first contact that had it.
				if (lstCheckPhone.contains(phoneNumberTemp)) { // 號碼重複跳過
					continue;
				}

				String strEmail = "";
				Cursor emailCur = getContentResolver().query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ "=" + Long.toString(contactId), null, null);
				// Only the contact's first email row is used; with none the email stays empty.
				if (emailCur.getCount() > 0) {
					if (emailCur.moveToFirst()) { // 單一Email
						strEmail = emailCur
								.getString(emailCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
				}
				emailCur.close();
				String name = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// 電話簿設定 沒有性別
				BGPhoneDataObj data = new BGPhoneDataObj(0, false, name,
						phoneNumberTemp, strEmail);
				// Entries get id 0 and false in the second constructor slot, the slot getShareData
				// fills with the shared state; the name comes from the outer contact cursor.
				lstData.add(data);
				lstCheckPhone.add(phoneNumberTemp);
				BGService.LogE("Name", name);
				BGService.LogE("PhoneNum", phoneNumberTemp);
				BGService.LogE("Email", strEmail);
			}
			phone.close();
		}
		cursor.close();
		return lstData;
	}

	/**
	 * 取得電話簿資料
	 * 
	 * @return BGMyBookAdpater
	 */
	private BGMyBookAdpater getMyBookData() {
		// The adapter receives the contact list and the current share-row count.
		BGMyBookAdpater adapter = new BGMyBookAdpater(this,getPhoneBookData(), getShareCount());
		return adapter;
	}

	/**
	 * 取得分享名單
	 * 
	 * @return BGShareAdapter
	 */
	private BGShareAdapter getShareData() {
		// Runs on the GetShareList worker thread; it opens the same database file and creates
		// MyShareTable when needed.
		String str = "file:///data/data/" + getPackageName() + "/NPADB.sqlite";
		URI uri = URI.create(str);
		File f = new File(uri);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);

		String strSQL = "CREATE TABLE IF NOT EXISTS MyShareTable ";
		strSQL += " (ID INTEGER PRIMARY KEY, Nickname VARCHAR, PhoneNum VARCHAR, Email VARCHAR , isShare VARCHAR, OPDATE VARCHAR)";
		db.execSQL(strSQL);

		strSQL = "SELECT ID,Nickname,PhoneNum,Email,isShare,OPDATE FROM MyShareTable";
		Cursor c = db.rawQuery(strSQL, null);

		Integer count = c.getCount();
		c.moveToFirst();
		List<BGPhoneDataObj> lstData = new ArrayList<BGPhoneDataObj>();
		while (true) {
			if (c.getPosition() == count.intValue()) {
				break;
			}

			// All six selected columns are present, so each row becomes one BGPhoneDataObj.
			if (c.getColumnCount() >= 6) {
				int ID = c.getInt(0);
				String strNickname = c.getString(1);
				String strPhoneNum = c.getString(2);
				String strEmail = c.getString(3);
				String strMyStatus = c.getString(4);
				// isShare holds a status word: only the not-shared word gives false, any other
				// value counts as shared, and the word itself is kept through SetStatus.
				boolean isShared = !strMyStatus.equals("未分享");
				BGPhoneDataObj obj = new BGPhoneDataObj(ID, isShared,
						strNickname, strPhoneNum, strEmail);
				obj.SetStatus(strMyStatus);
				lstData.add(obj);
			}
			c.moveToNext();
		}
		c.close();
		if (db.isOpen()) {
			db.close();
		}
		BGShareAdapter adapter = new BGShareAdapter(this, lstData);
		return adapter;
	}

	/**
	 * 取得分享名單資料筆數
	 * 
	 * @return int 資料筆數
	 */
	private int getShareCount() {
		String str = "file:///data/data/" + getPackageName() + "/NPADB.sqlite";
		URI uri = URI.create(str);
		File f = new File(uri);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);

		String strSQL = "CREATE TABLE IF NOT EXISTS MyShareTable ";
		strSQL += " (ID INTEGER PRIMARY KEY, Nickname VARCHAR, PhoneNum VARCHAR, Email VARCHAR , isShare VARCHAR, OPDATE VARCHAR)";
		db.execSQL(strSQL);

		strSQL = "SELECT ID,Nickname,PhoneNum,Email,isShare,OPDATE FROM MyShareTable";
		Cursor c = db.rawQuery(strSQL, null);
		// Only the row count is used; it feeds the 10-row limit checks and the contacts adapter.
		int count = c.getCount();
		c.close();
		if (db.isOpen()) {
			db.close();
		}
		return count;
	}

	/**
	 * 取得已分享好友名單
	 * 
	 * @return String 已分享名單
	 */
	private String getAlreadyShareData() {
		StringBuffer sb = new StringBuffer();
		String str = "file:///data/data/" + getPackageName() + "/NPADB.sqlite";
		URI uri = URI.create(str);
		File f = new File(uri);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);

		String strSQL = "CREATE TABLE IF NOT EXISTS AlreadyShareTable ";
		strSQL += " (ID INTEGER PRIMARY KEY, PhoneNum VARCHAR, Email VARCHAR)";
		db.execSQL(strSQL);

		strSQL = "SELECT ID,PhoneNum,Email FROM AlreadyShareTable";
		Cursor c = db.rawQuery(strSQL, null);

		Integer count = c.getCount();
		if (count > 0) {
			c.moveToFirst();
			while (true) {
				if (c.getPosition() == count.intValue()) {
					break;
				}
				// Collects the phone column with semicolons and drops the last one. Example: two
				// rows give 0900000001;0900000002, while an empty table gives an empty string, so
				// GetShareList then skips the status query.
				sb.append(c.getString(1)).append(";");
				c.moveToNext();
			}
		}
		c.close();
		if (db.isOpen()) {
			db.close();
		}
		String strData = sb.toString();
		if (strData.endsWith(";")) {
			strData = strData.substring(0, strData.length() - 1);
		}
		return strData;
	}

	/**
	 * 輸入分享電話
	 * 
	 * @param obj
	 *            號碼物件
	 * @return String 重複的電話號碼，無重複則為空字串
	 */
	private String inertShareData(BGPhoneDataObj obj) {
		// The file is not created here first; openOrCreateDatabase creates it when missing.
		String str = "file:///data/data/" + getPackageName() + "/NPADB.sqlite";
		URI uri = URI.create(str);
		File f = new File(uri);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);

		String strSQL = "CREATE TABLE IF NOT EXISTS MyShareTable ";
		strSQL += " (ID INTEGER PRIMARY KEY, Nickname VARCHAR, PhoneNum VARCHAR, Email VARCHAR , isShare VARCHAR, OPDATE VARCHAR)";
		db.execSQL(strSQL);

		String strPhone = obj.getPhoneNum();
		// The duplicate test is an exact match on the phone string, bound as a query parameter.
		strSQL = "SELECT ID,Nickname,PhoneNum,Email,isShare,OPDATE FROM MyShareTable WHERE PhoneNum=?";
		Cursor c = db.rawQuery(strSQL, new String[] { String.valueOf(strPhone) });
		Integer count = c.getCount();
		String strResult = "";
		if (count > 0) {
			strResult = strPhone;
		} else {
			// New rows start with the not-shared status and a yyyy-MM-dd HH:mm:ss operation time,
			// and the ID comes from the INTEGER PRIMARY KEY; String.valueOf turns a null name or
			// email into the text null.
			strSQL = "INSERT INTO MyShareTable (Nickname, PhoneNum , Email , isShare , OPDATE) Values (?,?,?,'未分享',?)";
			db.execSQL(strSQL, new Object[] {
					String.valueOf(obj.getName()),
					String.valueOf(strPhone),
					String.valueOf(obj.getEmail()),
					(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
							.format(new Date()) });
		}
		c.close();
		if (db.isOpen()) {
			db.close();
		}
		return strResult;
	}

	/**
	 * 取得 ContractID 的照片
	 * 
	 * @param st
	 *            ContractID
	 * @return byte[] 照片資訊
	 */
	@SuppressWarnings("deprecation")
	public byte[] getPhoto(String st) {
		Cursor cursor = null;
		String ids = null;
		// Two lookups: the contact's PHOTO_ID by _ID, then the photo blob by that data row id; st
		// goes into the where clause as given.
		String where = Contacts._ID + " = " + st;
		cursor = getContentResolver().query(Contacts.CONTENT_URI, null, where,
				null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			ids = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_ID));
		}
		cursor.close();
		byte[] k = null;
		String[] projection = { Photo.PHOTO };
		// When the contact is not found, ids stays null and the clause becomes _id = null, which
		// matches no row in SQL, so null is returned.
		String select = Photo._ID + " = " + ids;
		Cursor cur = getContentResolver().query(Data.CONTENT_URI, projection,
				select, null, null);
		// With zero rows moveToFirst returns false, and the count check below returns null without
		// reading.
		cur.moveToFirst();
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		} else {
			k = cur.getBlob(0);
			cur.close();
			return k;
		}
	}

	/**
	 * Tab選單的設定
	 */
	private View CustTabView(String txt, boolean blnLine) {
		// Inflates one indicator per call; blnLine false hides the divider, which onCreate uses
		// only for the first tab.
		int vi = R.layout.bgtablayout;
		View tabview = LayoutInflater.from(this).inflate(vi, null);
		TextView tv = (TextView) tabview.findViewById(R.id.txtlabel);
		View line = tabview.findViewById(R.id.txtline);
		if (!blnLine) { // 是第一Tab項目
			line.setVisibility(View.GONE);
		}
		tv.setText(txt);
		return tabview;
	}

	private void enableLayout() {
		// Hides the tab strip and tab1's layout; content still switches when setCurrentTab is
		// called.
		host.getTabWidget().setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.tab1)).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		int tabindex = host.getCurrentTab();

		// While not recording, the activity text is cleared and the controls go back to the start
		// state, which also undoes SetTab2's end state if gblnAutoReport became false meanwhile.
		if (!BGService.gblnAutoReport) {
			txtCarInformation.setText("");
			btnResetID.setEnabled(true);
			btnResetID.getBackground().setAlpha(255);
			btnStartReport.setTag("開始");
			btnStartReport.setBackgroundResource(R.drawable.c_sf_start_locate);
		}
		boolean isconnect = BGService.gblnAutoReport;
		// While recording, the taxi text is restored from BGService.qrcodeStringContain, which the
		// scan result writes.
		if (isconnect) {
			TextView qrcodeString_textview_Resume = (TextView) findViewById(R.id.qrcode_display_textview);
			qrcodeString_textview_Resume.setText(BGService.qrcodeStringContain);

		}
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		// Every result passes through IntentIntegrator first; it returns null for results that did
		// not come from a scan, and those go straight to the request-code handling below.
		final IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);

		if (scanResult != null) {

			final String contents = scanResult.getContents();
			if (intent != null) {
				// Fetching the page is network I/O, so it runs on a new thread, and UI work is
				// posted back with runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Document doc = null;
							// Only contents with the expected site prefix are fetched; anything
							// else clears the text view and shows a wrong-source notice.
							if (contents.startsWith("https://tx2.prisalin.gov.tw")) {
								doc = Jsoup.connect(contents).get();
								String html = doc.html();
								// The HTML is re-parsed and the rows of a table body at a fixed
								// path are read; if that path finds nothing, spans.get(0) throws
								// and the outer catch ends the thread with nothing shown.
								doc = Jsoup.parse(html);

								qrcodeString="";
								resStr = "";

								/* Select the specific part of the page */
								Elements spans = doc
										.select("body > main > article > div > div > div > div > div > div > div > table > TBODY");
								/* Get the children of those specific parts and do the same thing until at last we get the text */
								int count = 0;
								// Non-empty rows are joined with newlines. Example: rows A, an
								// empty row and B give A, newline, B.
								for (Element span : spans.get(0).children()) {
									if (span.text().isEmpty()) // skip
										continue; // 如果不加這行會有空行的狀況
									if (count == 0)
										resStr = resStr + span.text();
									else
										resStr = resStr + "\n" + span.text();
									count++;
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
                                		try {
											TextView taxi_txt = (TextView) findViewById(R.id.qrcode_display_textview);                                		    
                                    			String taxiInfo = resStr;
                                    			
                                    			// split the string into segments
                                    			String[] taxiSegment = taxiInfo.split(" ");
                                    			
                                    			// The text is split on single spaces and the first
                                    			// six pieces are taken in a fixed order: name,
                                    			// licence number, car number, validity deadline,
                                    			// issuing unit, licence state. Fewer than six pieces
                                    			// throws, the catch prints it and nothing is sent.
                                    			String TaxiName = taxiSegment[0].trim();			// taxi driver
                                    			String LicenceNumber = taxiSegment[1].trim();		// licence number
                                    			String CarNumber = taxiSegment[2].trim();			// car number
                                    			String ValidityDeadline = taxiSegment[3].trim();	// valility deadline
                                    			String IssuingUnit = taxiSegment[4].trim();			// taxi service locate
                                    			
                                    			// Licence state is sent to the service but not
                                    			// displayed; the screen and qrcodeStringContain get
                                    			// the other five fields joined by newlines.
                                    			String LicenceState = taxiSegment[5].trim();		// licence status
                                    			
                                    			// show taxi info on screen
                                    			taxi_txt.setText(BGService.qrcodeStringContain = TaxiName+"\n"+ LicenceNumber+"\n"+CarNumber+"\n"+ValidityDeadline+"\n"+IssuingUnit);
                                    			
                                    			java.text.SimpleDateFormat sh = new java.text.SimpleDateFormat(
                                    					"yyyyMMddHHmmssSSS");
                                    			String strUploadTime = sh.format(new Date());
                                    			// The request is Act=TaxiScanInfomation with
                                    			// passport ID, phone, the six taxi fields, Android_
                                    			// plus the SDK level, and the device ID, all
                                    			// caret-separated.
                                    			StringBuilder sbAct = new StringBuilder();

                                    		    sbAct.append("Act=TaxiScanInfomation^");
                                    		    sbAct.append("PassportID=").append(BGService.gstrPassportID).append("^");
                                    		    sbAct.append("PnrPhone=").append(BGService.gstrPnrPhone).append("^");
                                    		    sbAct.append("TaxiName=").append(TaxiName).append("^");
                                    		    sbAct.append("LicenceNumber=").append(LicenceNumber).append("^");
    		    							    sbAct.append("LicenceState=").append(LicenceState).append("^");
                                    		    sbAct.append("CarNumber=").append(CarNumber).append("^");
                                    		    sbAct.append("ValidityDeadLine=").append(ValidityDeadline).append("^");
                                    		    sbAct.append("IssuingUnit=").append(IssuingUnit).append("^");
                                    			sbAct.append("PhoneOSType=").append("Android_").append(Build.VERSION.SDK_INT).append("^");
                                    			sbAct.append("DeviceID=").append(BGService.gstrDeviceID);
												
                                    			// Kept for later reports; handler what 14 forwards
                                    			// the request to BGService without a progress
                                    			// dialog.
                                    			taxiObject = new TaxiObject(TaxiName, LicenceNumber, LicenceState, CarNumber, ValidityDeadline, IssuingUnit);

                                    			Message msg = new Message();
                                    			msg.what = 14;
                                    			msg.obj = sbAct.toString();
                                    			handler.sendMessage(msg);
												
												if (activityString.length()>0) { //依情事件中活動資訊有輸入文字，開始回報前需先帶進首頁
													BGService.gstrActvityInformation = activityString;
													activityString = "";
												}
												
												// The activity field shows the restored text.
												txtCarInformation.setText(BGService.gstrActvityInformation);
												
                                    		    LocationManager locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    											// 檢查是否有開GPS
    											boolean gpsEnabled = locmgr.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    											if (!gpsEnabled) {
    												// 没有啟GPS 詢問使用者是否要到GPS衛星定位設定頁
    												Intent gpsintent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    												startActivity(gpsintent);
    												Toast.makeText(BGAbility.this, "請開啟GPS衛星定位", Toast.LENGTH_SHORT).show();
    											} else {
    												if (BGService.getLocation(BGAbility.this) == null) {
    													// 搜尋不到您的位置
    													AlertDialog.Builder builder = new AlertDialog.Builder(BGAbility.this);
    													builder.setTitle("通知");
    													String strMsg = "搜尋不到您的位置,請於戶外進行定位";
    													if (!locmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
    														strMsg = strMsg + "或開啟無線網路衛星定位";
    														builder.setPositiveButton("設定", new DialogInterface.OnClickListener() {
    																	public void onClick(DialogInterface dialog, int which) {
    																		// GPS設定
    																		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    																		startActivity(intent);
    																		Toast.makeText(BGAbility.this, "請開啟無線網路衛星定位", Toast.LENGTH_SHORT)
    																				.show();
    																		dialog.dismiss();
    																	}
    																});
    													}
    													builder.setMessage(strMsg);
    													builder.setNegativeButton("關閉", null);
    													builder.show();
    												} else {
    													Object obj = btnStartReport.getTag();
    													// Auto-start happens only when the button is in its
    													// start state; while recording already runs, a scan
    													// only updates the taxi data.
    													if (obj == null || !obj.toString().startsWith("開始")) { // 尚未開始記錄時才自動開始
    														return;
    													}
    													// Same start sequence as the record button's
    													// confirmation, without the consent dialog and
    													// without the isScan check, so the scanned taxi is
    													// kept.
    													Intent i = new Intent();
    													i.setClass(BGAbility.this, BGService.class);
    													i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    													startService(i);
    													
    													BGService.gstrReportKey = new java.text.SimpleDateFormat(
    																"yyMMddHHmmss").format(new Date());
    														BGService.gblnAutoReport = true;
    														SharedPreferences sp = PreferenceManager
    																.getDefaultSharedPreferences(BGAbility.this);
    														SharedPreferences.Editor edit = sp.edit();
    														edit.putString("ReportKey",
    																BGService.gstrReportKey);
    														edit.putBoolean("AutoReport",
    																BGService.gblnAutoReport);
    														edit.commit();
    														btnResetID.setEnabled(false);
    														btnResetID.getBackground()
    																.setAlpha(120);
    
    														GPSReport("S", BGService.gstrActvityInformation);
    														btnStartReport.setTag("結束");
    														btnStartReport
    																.setBackgroundResource(R.drawable.c_sf_end_locate);
    													} //end if
    												} //end if
										} // end try
										catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								});
							} else { //網址有誤開啟提醒圖卡
								runOnUiThread(new Runnable() {
									public void run() {
										TextView tv = (TextView) findViewById(R.id.qrcode_display_textview);
										tv.setText("");
										AlertDialog.Builder builder = new AlertDialog.Builder(BGAbility.this);
										builder.setTitle("資料來源有誤");
										builder.setPositiveButton("確認", null);
										builder.show();
									}
								});
							}
						} catch (Exception e) {e.printStackTrace();}
					}
				}).start();				
				
			}
		}
		// Returning from the friend map (3) requests friend locations again; returning from share
		// editing (4) reloads the share list.
		if (requestCode == 3) { // 移除好友
			setMyFriendList();
		} else if (requestCode == 4) { // 修改好友
			lstShare.setAdapter(null);
			lstShare.invalidateViews();
			new GetShareList(BGAbility.this).start();
		}
		if (intent != null) {
			// A child screen asks for an emergency call by returning calling110. The position is
			// reported as R first, with a new saved report key when no recording runs.
			boolean blnCall = intent.getBooleanExtra("calling110", false); //call 110
			if (blnCall) {
				if (!BGService.gblnAutoReport) {
					BGService.gstrReportKey = new java.text.SimpleDateFormat("yyMMddHHmmss").format(new Date());
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BGAbility.this);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("ReportKey", BGService.gstrReportKey);
					edit.commit();
				}
				String strActvityInformation = txtCarInformation.getText().toString();
				GPSReport("R", strActvityInformation);
				// Without CALL_PHONE only a notice is shown. With it, a number the platform treats
				// as an emergency number opens the dialer; any other is called directly.
				if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
						!= PackageManager.PERMISSION_GRANTED){
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("請開啟撥打權限");
						builder.setPositiveButton("確認", null);
						builder.show();
				}
				else{
					Intent intent1 = new Intent();
					if (PhoneNumberUtils.isEmergencyNumber("110"))
						intent1.setAction(Intent.ACTION_DIAL);
					else
						intent1.setAction(Intent.ACTION_CALL);
					intent1.setData(Uri.parse("tel:110"));
					startActivityForResult(intent1, 0);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	protected void onStop() {
		super.onStop();
		// Dropped each time the screen stops, including when the scanner covers it; a scan result
		// sets it again when it arrives.
		taxiObject = null;
	}
	
	protected void onDestroy() {
		blnActivityRunning = false;
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		if (scanflocation != null) {
			scanflocation.SetStop();
			scanflocation = null;
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * 覆寫 finish
	 */
	public void finish() {
		// Disables the transition animation on every finish, including the PASSPORT_ERROR path.
		super.finish();
		// 過場效果
		overridePendingTransition(0, 0);
	}

	//******************** 其他功能 ***********************//
	private void GPSReport(String strTaskAction, String strInformation) {
		// Nothing is sent when BGService has no position or no handler. Otherwise a BGReportObj
		// with the report key, position, current time, action (S on start, E on end, R for the
		// current position) and text goes to the service as what 1.
		Location loc = BGService.getLocation(this);
		if(loc!=null){
			String TaxiName = "";
			if (taxiObject != null)
				TaxiName = taxiObject.name + "/" + taxiObject.carNumber + "/" + taxiObject.licenceNumber + "/";
			
			BGReportObj obj = new BGReportObj(BGService.gstrReportKey,loc, new Date(), strTaskAction, strInformation);
			if(BGService.handler!=null){
				Message msg = new Message();
				msg.what = 1;
				msg.obj = obj;
				BGService.handler.sendMessage(msg);	
			}
		}
	}

	private void NoticeDialog(Context context, String msg) {
		// Keeps one notice on screen: a showing one is dismissed before the new one is built. Its
		// button closes it, and so does a touch outside.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(R.layout.bgdialog_layout);
		TextView layout_tv = (TextView) dialog
				.findViewById(R.id.txtdialog_message);
		layout_tv.setText(msg);
		Button layout_bt = (Button) dialog.findViewById(R.id.btndialog_enter);
		dialog.show();
		layout_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.setCanceledOnTouchOutside(true);
	}

	private void ReportOutOfLimit() {
		// The minutes come from BGService.gintMaxReportPeriod; a value of 120 reads as 120
		// minutes.
		String strMsg = "此次記錄已超過" + BGService.gintMaxReportPeriod + "分鐘，記錄已自動結束，若要繼續記錄請重按開始定位記錄。";
		NoticeDialog(this, strMsg);
	}

	/**
	 * 取得分享名單
	 */
	class GetShareList extends Thread {
		Context context;

		public GetShareList(Context context) {
			this.context = context;
		}

		/**
		 * Shows a progress dialog with an empty key and waits 500 ms. It then queries share
		 * statuses when any phone is already shared, reads MyShareTable, posts the adapter and
		 * waits 500 ms. The dialog is closed only if its key is still empty, so a request dialog
		 * opened meanwhile stays.
		 */
		public void run() {
			BGShowProgress bgshowprogress = new BGShowProgress(context, handler,
					"請稍候", "");
			handler.post(bgshowprogress);

			// 等待 Dialog 完全跑出來
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			String strPhones = getAlreadyShareData();
			if (!strPhones.equals("")) {
				GetAlreadyShare getalreadyshare = new GetAlreadyShare(strPhones);
				getalreadyshare.start();
				try {
					// join blocks this worker until GetAlreadyShare ends, at most SEND_TIMEOUT
					// one-second waits, so the list read next can reflect a reply that arrived in
					// time.
					getalreadyshare.join();
				} catch (InterruptedException e) {
					BGService.LogE("Join", e.getMessage());
				}
			}
			try {
				BGShareAdapter adapter = getShareData();
				SetShareData setsharedata = new SetShareData(adapter);
				handler.post(setsharedata);
				Thread.sleep(500);
			} catch (Exception e) {
			}

			// 關閉Dialog
			if (BGShowProgress.gprogressdialog != null) {
				if (BGShowProgress.gprogressdialog.isShowing()) {
					String key1 = BGShowProgress.gprogressdialog.getKey();
					if (key1.equals("")) {
						BGCloseProgress bgcloseprogress = new BGCloseProgress(
								"");
						handler.post(bgcloseprogress);
					} // end if
				} // end if
			} // end if
		}
	}

	/*
	 * 更改分享名單
	 */
	class SetShareData implements Runnable {
		BGShareAdapter adapter;

		public SetShareData(BGShareAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * Runs on the UI thread through handler.post, since the ListView may only be changed
		 * there.
		 */
		public void run() {
			lstShare.setAdapter(null);
			lstShare.setAdapter(adapter);
			lstShare.setTextFilterEnabled(true);
			lstShare.invalidateViews();
		}
	}

	/**
	 * 查詢分享狀態
	 */
	class GetAlreadyShare extends Thread {
		String strData;

		/**
		 * isGetData is cleared here, on the calling thread before start, so an earlier true value
		 * cannot end the wait at once.
		 */
		public GetAlreadyShare(String strData) {
			this.strData = strData;
			isGetData = false;
		}

		public void run() {
			// The request is Act=QueryShareStatus with this user's passport ID and phone, and
			// FriendPhone as the semicolon list.
			StringBuilder sb = new StringBuilder("Act=QueryShareStatus^");
			sb.append("PassportID=").append(BGService.gstrPassportID).append("^");
			sb.append("PnrPhone=").append(BGService.gstrPnrPhone).append("^");
			sb.append("FriendPhone=").append(strData);
			strData = sb.toString();
			int intcount = 0;
			try {
				if (BGService.handler != null) {
					// 傳送給網路
					Message msg = new Message();
					msg.what = 0;
					msg.obj = strData;
					BGService.handler.sendMessage(msg);
				} // end if
			} catch (Exception e) { // 發生錯誤
				// If sending throws, the counter jumps to the limit and the loop exits without
				// waiting.
				intcount = BGService.SEND_TIMEOUT;
			}
			// Polls once a second until handler what 6 sets isGetData or SEND_TIMEOUT checks have
			// passed; if SEND_TIMEOUT were 30 and no reply came, the wait would last about 30 s.
			while (true) {
				if (intcount >= BGService.SEND_TIMEOUT) { // 已逾時
					break;
				}
				if (isGetData) { // 已取到資料
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				intcount++;
			} // end while
			// Reset on exit so the next query starts from false.
			isGetData = false;
		}
	}

	/**
	 * 取得電話簿
	 */
	class GetMyBookList extends Thread {
		Context context;

		public GetMyBookList(Context context) {
			this.context = context;
		}

		/**
		 * Shows a progress dialog with an empty key, waits 500 ms, reads contacts off the UI
		 * thread, posts the picker, waits 200 ms, then closes the dialog if its key is still
		 * empty. If reading contacts throws, no picker is posted.
		 */
		public void run() {
			BGShowProgress bgshowprogress = new BGShowProgress(BGAbility.this,
					handler, "請稍候", "");
			handler.post(bgshowprogress);

			// 等待 Dialog 完全跑出來
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			try {
				BGMyBookAdpater adapter = getMyBookData();
				SetMyBookDataDialog setdata = new SetMyBookDataDialog(
						context, adapter);
				handler.post(setdata);
				Thread.sleep(200);
			} catch (Exception e) {
			}
			if (BGShowProgress.gprogressdialog != null) {
				if (BGShowProgress.gprogressdialog.isShowing()) {
					String key1 = BGShowProgress.gprogressdialog.getKey();
					if (key1.equals("")) {
						BGCloseProgress bgcloseprogress = new BGCloseProgress(
								"");
						handler.post(bgcloseprogress);
					} // end if
				} // end if
			} // end if
		}
	}

	/*
	 * 電話簿
	 */
	class SetMyBookDataDialog implements Runnable {
		Context context;
		BGMyBookAdpater adapter;

		public SetMyBookDataDialog(Context context, BGMyBookAdpater adapter) {
			this.context = context;
			this.adapter = adapter;
		}

		/**
		 * Builds the picker on the UI thread from a plain ListView; the toast tells the user to
		 * tick entries.
		 */
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			ListView lst = new ListView(context);
			lst.setFastScrollEnabled(true);
			lst.setBackgroundColor(Color.WHITE);
			builder.setView(lst);
			lst.setAdapter(adapter);
			builder.setTitle("電話簿");
			builder.setPositiveButton("新增",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String strData = "";
							// Each ticked entry is inserted, and duplicates are collected with
							// trailing commas. Example: two duplicates give 0900000001,0900000002,
							// followed by the failure text. The share list reloads even if nothing
							// was added.
							for (int i = 0; i < adapter.getCount(); i++) {
								BGPhoneDataObj obj = adapter.getItem(i);
								if (obj.getChk()) {
									String strPhone = inertShareData(obj);
									if (!strPhone.equals("")) { // 重複號碼電話
										strData += strPhone + ",";
									} // end if
								} // end if
							} // end for
							lstShare.setAdapter(null);
							lstShare.invalidateViews();
							new GetShareList(BGAbility.this).start(); // 重新取出名單
							dialog.dismiss();
							if (!strData.equals("")) { // 有重複電話
								Toast.makeText(context,
										strData + "手機號碼重覆,新增失敗。",
										android.widget.Toast.LENGTH_LONG).show();
							} // end if
						}
					});
			builder.setNegativeButton("取消", null);
			builder.show();
			Toast.makeText(context, "請勾選新增項目", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 定時檢查最新位置是否過期
	 */
	class ScanfLastLocation extends Thread {
		Context context;
		boolean blnRunning;

		public ScanfLastLocation(Context context) {
			this.context = context;
			this.blnRunning = true;
		}

		public void SetStop() {
			blnRunning = false;
		}

		/**
		 * Once a minute, while GPS is on and BGService's fix is older than two minutes, posts an
		 * update that marks the position unavailable. It never sets a better status; the receiver
		 * and OtherInit do that.
		 */
		public void run() {
			// SetStop only clears the flag, so the loop ends after its current 60-second sleep.
			while (blnRunning) {
				try {
					LocationManager locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					boolean gpsEnabled = locmgr
							.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
					if (gpsEnabled) {
						Location l1 = BGService.getLocation(context);
						if (l1 != null) {
							long sec = Math.abs(l1.getTime()
									- (new Date()).getTime()); // 毫秒
							BGService.LogE("Sec", String.valueOf(sec));
							if (sec > 2 * 60 * 1000) {// 超過兩分鐘
								handler.post(new Runnable() {
									public void run() {
										txtGPSStatus.setText("定位狀態: 目前無法取得");
									}
								});
							}
						} // end if
					}
				} catch (Exception e) {
				}
				try {
					// 每分鐘檢查一次
					Thread.sleep(60000);
				} catch (Exception e) {
				}
			}
		}
	}

	/*
	 * *****************LocationListener
	 */
	public void onLocationChanged(Location location) {
	}

	/**
	 * These callbacks do nothing; position changes reach the screen only through the
	 * location-change broadcast and the checker thread.
	 */
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press, not only back, sets RESULT_OK with a BGAbility flag before normal
		// handling, so the caller receives the flag when back closes this screen.
		Intent result = new Intent().putExtra("BGAbility", true);
		setResult(RESULT_OK, result);
		return super.onKeyDown(keyCode, event);
	}
}
