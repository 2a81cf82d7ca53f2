package tw.gov.prisalin.callservice.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.zaldavan.SipLib;
import tw.gov.prisalin.callservice.BuildConfig;
import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import com.dravaza.util.TripleDesEncryptDecrypt;
import com.rendanix.pbs.PBS_LostCar;
import com.rendanix.pbs.PBS_LostPeople;
import com.rendanix.pbs.PBS_Mainsub;
import com.rendanix.pbs.PBS_SQLite;
import com.rendanix.pbs.PBS_SearchLost;
import com.rendanix.pbs.PBS_UtilityLib;

import npa.as.util.activity.BGMain;
import npa.nv.work.NV01A01Q_01;
import tw.gov.prisalin.callservice.modules.JSPoliceStationObject;
import tw.gov.prisalin.callservice.modules.JSPushBrowsingObject;
import tw.gov.prisalin.callservice.modules.JSUrlDataObject;
import tw.gov.prisalin.callservice.services.GCMService;
import tw.gov.prisalin.callservice.services.LocationService;
import tw.gov.prisalin.callservice.services.NpaLocateService;
import tw.gov.prisalin.callservice.sip.MapActivity;
import tw.gov.prisalin.callservice.util.Util;
import utility.activity.ContactUSActivity;
import utility.activity.UnitedPsSpeedGunActivity;
import utility.activity.UnitedTowFieldActivity;
import utility.initialpage.InitialStartRegister;
import utility.adapter.PushNewsPagerAdapter;
import utility.adapter.SettingRecyclerAdapter;
import utility.jsondatadownloader.JSLocalDataDownloadManger;
import utility.protocal.SelectSettingDialogProtocal;
import utility.sidemenuandsettinglist.DirectObject;
import utility.sidemenuandsettinglist.DirectObjectSingleton;
import utility.sidemenuandsettinglist.DirectWayState;
import utility.uitool.SelectSettingDialog;
import utility.uitool.TaxiDisplayView;
import utility.webview.UnitedCustomWebContent;

/**
 * 主畫面: the feature grid, the side menu and the colour settings. Each grid item and menu row
 * carries a DirectWayState, and onDirectWay opens the screen that serves it.
 */
public class NpaCallActivity extends BaseActivity implements SelectSettingDialogProtocal {

	public static Location locationB;
	public static String nowVersion = BuildConfig.VERSION_NAME;
	public static NpaCallActivity ActivityNpaCallActivity;

	private View mainView;
	private RecyclerView gridView;
	private ViewPager pushNewsView;
	private PushNewsPagerAdapter pushNewsAdapter;
	private ListView sideMenuView;
	private ArrayList<Map<String, Object>> sideMenuList;
	private final ArrayList<Map<String, Object>> otherAppList = new ArrayList<Map<String, Object>>();
	private int sideMenuTextColor = Color.BLACK;

	/**
	 * 110 定位回報 (SendGPSDataWS): NpaLocateService answers with the checked fix; only a valid one
	 * (status 1) goes on to LocationService, which uploads it. Each service is stopped once it has
	 * answered.
	 */
	private final Handler handler = EventHandler.mainActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NpaLocateService.MSG_LOC:
					stopService(new Intent(NpaCallActivity.this, NpaLocateService.class));
					if (msg.arg1 == 1) {
						startService(new Intent(NpaCallActivity.this, LocationService.class).putExtras(msg.getData()));
					} else {
						Log.d("NpaCallActivity", "定位資料無效 status=" + msg.arg1 + " " + msg.obj);
					}
					break;
				case LocationService.MSG_WS:
					stopService(new Intent(NpaCallActivity.this, LocationService.class));
					Log.d("NpaCallActivity", "定位資料上傳 result=" + msg.arg1 + " " + msg.obj);
					break;
			}
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locationB = location;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityNpaCallActivity = this;
		boolean useTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.npa_call_main);
		if (useTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		}
		setBarTitle(R.string.app_name);
		setLeftButton("選單", new View.OnClickListener() {
			public void onClick(View v) {
				sideMenuView.setVisibility(sideMenuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		setRightButton("設定", new View.OnClickListener() {
			public void onClick(View v) {
				new SelectSettingDialog(NpaCallActivity.this, getResources()).show();
			}
		});

		// 視訊報案: registers and loads the area table and canned texts before MapActivity is offered
		SipLib.getInstance().init(this);
		DirectObjectSingleton.getInstance();
		DirectObjectSingleton.arrayListContent = DirectObjectSingleton.getStoreSettingList(this);
		JSLocalDataDownloadManger.getInstance(getResources());
		JSLocalDataDownloadManger.requestAllData();

		pushNewsView = (ViewPager) findViewById(R.id.npaCallPushNews);
		pushNewsAdapter = new PushNewsPagerAdapter(this, getResources(), DirectObjectSingleton.pushNewsList);
		pushNewsView.setAdapter(pushNewsAdapter);
		loadPushNews();
		JSLocalDataDownloadManger.requestPushBrowsing(new JSLocalDataDownloadManger.JsonDowndloadSingleTaskCompelted() {
			public void ontaskCompleted() {
				loadPushNews();
			}
		});

		mainView = findViewById(R.id.npaCallMainView);
		gridView = (RecyclerView) findViewById(R.id.npaCallGrid);
		gridView.setLayoutManager(new GridLayoutManager(this, 3));
		gridView.setAdapter(new SettingRecyclerAdapter(this, getResources(), new SettingRecyclerAdapter.RecyclerViewOnItemClickListener() {
			public void onItemClick(RecyclerView parent, View view, int position) {
				// 補滿九格的空白格沒有項目
				if (position >= 0 && position < DirectObjectSingleton.arrayListContent.size()) {
					Map<String, Object> item = DirectObjectSingleton.arrayListContent.get(position);
					sendClickInfoEvent(item.get("itemName").toString());
					onDirectWay((DirectWayState) item.get("itemEnum"));
				}
			}
		}, gridView));

		sideMenuView = (ListView) findViewById(R.id.npaCallSideMenu);
		sideMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = sideMenuList.get(position);
				if (item.get("itemLevel").equals("section")) {
					int section = (int) Double.parseDouble(item.get("itemState").toString());
					DirectObjectSingleton.stateArray[section - 1] = DirectObjectSingleton.stateArray[section - 1].equals("open") ? "close" : "open";
					int count = sideMenuList.size();
					refreshSideMenu();
					// 有子項目的區塊: 收合時只收合, 展開時也開啟區塊本身的畫面 (如服務、治安)
					if (sideMenuList.size() != count && DirectObjectSingleton.stateArray[section - 1].equals("close")) {
						return;
					}
				}
				if (item.get("url") != null) {
					// 商店頁或網頁
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("url").toString())));
				} else if (item.get("itemEnum") != null) {
					onDirectWay((DirectWayState) item.get("itemEnum"));
				}
			}
		});
		loadOtherAppList();
		refreshSideMenu();

		int pattern = getSharedPreferences("colorPattern", Context.MODE_PRIVATE).getInt("colorPatternKey", 0);
		notiftyUIUpdateInterface(DirectObjectSingleton.arrayColorContent.get(pattern));
		startLocationUpdates();
		registerPushToken();
		// 第一次使用: 手機認證, 直到認證完成或略過
		if (getSharedPreferences("report", 0).getString("my_phone", "").equals("") && !getSharedPreferences("report", 0).getBoolean("skipRegister", false)) {
			startActivity(new Intent(this, InitialStartRegister.class));
		}
	}

	/**
	 * 推播: the FCM token (saved by MyFirebaseMessagingService) goes to the app server off the main thread.
	 */
	private void registerPushToken() {
		final GCMService gcm = new GCMService(this);
		final String token = getSharedPreferences("report", Context.MODE_PRIVATE).getString("fcm_token", "");
		if (!token.isEmpty() && gcm.startGCM() == GCMService.GCMState.AVAILABLE) {
			new Thread(new Runnable() {
				public void run() {
					gcm.gcmSendRegistrationIdToAppServer(token);
				}
			}).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 報案定位資訊: the reporter's phone, kept encrypted; 使用者認證 may have verified another one
		Util.phoneNumber = TripleDesEncryptDecrypt.cryptoDecrypt(getSharedPreferences("report", MODE_PRIVATE).getString("my_phone", ""));
		// 首次使用: 報案定位資訊 until it has been confirmed once
		if (!((MyApplication) getApplicationContext()).getInputShowOnce()) {
			startActivity(new Intent(this, ConditionActivity.class));
		}
	}

	/**
	 * 推播訊息: the downloaded (or bundled) push list, shown in the pager and PushNewsListActivity.
	 */
	private void loadPushNews() {
		// a new list each time: a home screen further back keeps showing the one its pager was given
		DirectObjectSingleton.pushNewsList = new ArrayList<HashMap<String, Object>>();
		for (JSPushBrowsingObject push : JSLocalDataDownloadManger.getFilePushBrowsingList()) {
			if (push == null) {
				continue;
			}
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("UID", push.uid);
			temp.put("UIDURL", push.url);
			temp.put("PS_IMG1", push.image);
			temp.put("PS_PUSHTITLE", push.title);
			temp.put("PS_PUSHCONTENT", push.content);
			temp.put("PS_PUBLICDATE", push.publicDate);
			DirectObjectSingleton.pushNewsList.add(temp);
		}
		pushNewsAdapter.refresh(DirectObjectSingleton.pushNewsList, getResources().getDisplayMetrics().widthPixels);
	}

	/**
	 * 其他警政App: the police apps of the downloaded list, as rows of side-menu section 12.
	 */
	private void loadOtherAppList() {
		otherAppList.clear();
		JSPoliceStationObject[] apps = JSLocalDataDownloadManger.getPoliceStationList();
		for (int i = 0; i < apps.length; i++) {
			if (apps[i] == null) {
				continue;
			}
			Map<String, Object> temp = new HashMap<String, Object>();
			temp.put("itemLevel", "row");
			temp.put("itemName", apps[i].name);
			temp.put("itemState", "12." + (i + 1));
			temp.put("url", apps[i].androidurl);
			otherAppList.add(temp);
		}
	}

	private void refreshSideMenu() {
		sideMenuList = DirectObject.getAllSideMenuElementList(otherAppList);
		sideMenuView.setAdapter(new SimpleAdapter(this, sideMenuList, android.R.layout.simple_list_item_1,
				new String[]{"itemName"}, new int[]{android.R.id.text1}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				boolean section = sideMenuList.get(position).get("itemLevel").equals("section");
				row.setTextColor(section ? Color.WHITE : sideMenuTextColor);
				row.setPadding(section ? 16 : 64, row.getPaddingTop(), 16, row.getPaddingBottom());
				return row;
			}
		});
	}

	private void startLocationUpdates() {
		if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (locationManager.isProviderEnabled(provider)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (locationB == null || last.getTime() > locationB.getTime())) {
					locationB = last;
				}
				locationManager.requestLocationUpdates(provider, 10000, 10, locationListener);
			}
		}
	}

	/**
	 * Opens the screen that serves the given item.
	 */
	private void onDirectWay(DirectWayState state) {
		Class<?> target = null;
		Intent intent = new Intent();
		switch (state) {
			case videoReport_DirectWayState: target = MapActivity.class; break;
			case onCallService_DirectWayState:
			case phone_110_DirectWayState:
			case phone_113_DirectWayState:
			case phone_165_DirectWayState: target = DialServiceActivity.class; break;
			case policeRadio_DirectWayState: target = utility.radio.RadioStreamsActivity2.class; break;
			case policeOrder_DirectWayState: target = PoliceSearchActivity.class; break;
			case escape_DirectWayState: target = EscapeSearchActivity.class; break;
			case lostVeh_DirectWayState: target = LostVehSearchActivity.class; break;
			case police_Missing_DirectWayState: target = NpaFootprintCrimeFight_LostPPL.class; break;
			case caseReport_DirectWayState: target = ReportSearchActivity.class; break;
			case safeGuard_DirectWayState: target = BGMain.class; break;
			case service_DirectWayState: target = NpaFootprintService.class; break;
			case real_Time_Traffic_Search_DirectWayState: target = TrafficSearchActivity.class; break;
			case real_Time_Traffic_Notifiy_DirectWayState: target = PBS_Mainsub.class; break;
			case illegal_Towing_DirectWayState: target = UnitedTowFieldActivity.class; break;
			case speed_Law_Enforcement_DirectWayState: target = UnitedPsSpeedGunActivity.class; break;
			case police_Where_You_Are_DirectWayState: target = UnitedPoliceWhereActivity.class; break;
			case lost_People_DirectWayState: target = PBS_LostPeople.class; initPbs(intent); break;
			case lost_Car_DirectWayState: target = PBS_LostCar.class; initPbs(intent); break;
			case Picking_Up_Lost_Things_DirectWayState: target = PBS_SearchLost.class; initPbs(intent); break;
			case into_Mountain_Apply_DirectWayState: target = NV01A01Q_01.class; break;
			case mult_Greeting_DirectWayState: target = NpaMultiLanguageHi.class; break;
			case Medical_Implementation_Plan_DirectWayState: target = MedicalInstitutionActivity.class; break;
			case npa_Director_Office_DirectWayState: target = NpaFansPageActivity.class; break;
			case pushNews_DirectWayState: target = PushNewsListActivity.class; break;
			case howToUse_DirectWayState:
			case Users_Guidance_DirectWayState: target = NpaTBSettings.class; break;
			case privacy_Policy_DirectWayState: target = PrivatePolicyActivity.class; break;
			case notification_Setting_DirectWayState: target = NotificationSettingActivity.class; break;
			case report_Location_Infomation_DirectWayState: target = ConditionActivity.class; break;
			case prevent_Drunk_DirectWayState:
			case drink_law_DirectWayState: target = TaxiSearchActivity.class; break;
			case call_taxi_DirectWayState: target = TaxiDisplayView.class; break;
			case Start_Register_DirectWayState:
				target = InitialStartRegister.class;
				intent.putExtra("InitialStartRegister", "allowBack");
				break;
			case Version_DirectWayState:
			case Contact_Us_DirectWayState: target = ContactUSActivity.class; break;
			case about_Law_DirectWayState:
				target = UnitedCustomWebContent.class;
				intent.putExtra("url", "https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=69570&ctNode=12554&mp=1").putExtra("title", "警察法規");
				break;
			default:
				// 網頁項目: the APPCODE feed names each page by its DirectWayState
				for (JSUrlDataObject page : JSLocalDataDownloadManger.getUrlData(state.name())) {
					target = UnitedCustomWebContent.class;
					intent.putExtra("url", page.value).putExtra("title", page.name);
				}
				break;
		}
		if (target != null) {
			startActivityForResult(intent.setClass(this, target), 0);
		}
	}

	/**
	 * 警廣 forms opened from here need what their hubs (PBS_Main, NpaFootprintService) set up first:
	 * the code-table database and the form text size. FROM_ACTIVITY makes the form's left button open PBS_Main.
	 */
	private void initPbs(Intent intent) {
		intent.putExtra("FROM_ACTIVITY", "NpaCallActivity");
		try {
			new PBS_SQLite(this).createDataBase((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE), "NpaCallActivity");
		} catch (IOException e) {
			e.printStackTrace();
		}
		int high = getResources().getDisplayMetrics().heightPixels;
		PBS_UtilityLib.screenText = high <= 800 ? 14 : high <= 1320 ? 16 : high <= 1920 ? 18 : 20;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getBooleanExtra("calling110", false)) {
			if (ActivityCompat.checkSelfPermission(this, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:110")));
			} else {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:110")));
			}
		}
	}

	public void sendClickInfoEvent(String label) {
		sendEventToGoogleAnalytics("主畫面", label);
	}

	@Override
	public void notiftyUIUpdateInterface(Map<String, Object> colorSet) {
		mainView.setBackgroundColor((Integer) colorSet.get("colorBackgroundPattern"));
		sideMenuView.setBackgroundColor((Integer) colorSet.get("textTitleUPColor"));
		findViewById(R.id.relativeLayout_title_bar).setBackgroundColor((Integer) colorSet.get("colorSelectBar"));
		sideMenuTextColor = (Integer) colorSet.get("colorTextPattern");
		refreshSideMenu();
	}

	@Override
	public void notiftyUIUpdateListViewSetting() {
		gridView.getAdapter().notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}
}
