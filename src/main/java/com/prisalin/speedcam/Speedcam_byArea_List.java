/*
 * Lets the user pick a city and town from two spinners filled by web service calls, and lists the
 * speed enforcement points returned for that area. On start, a background task works out the
 * user's postal code from the last location and asks the service which town it belongs to. It then
 * builds the city and town adapters with that area preselected, wires the spinner listeners and
 * runs the first search. The selected codes live in the cityCd and townCd fields, which the
 * spinner listeners, the search button and the background tasks all share. WSconnFlag carries the
 * outcome of a service call from a task's background step to its result step.
 */
package com.prisalin.speedcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.prisalin.towing.ToWebService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class Speedcam_byArea_List extends BaseActivity {
	// listview
	ListView list;
	// 定位服務
	private LocationManager locationMgr;
	private Location myLocation;
	// webservice
	private String WSconnFlag = "0"; // 0成功;1異常;2timeout
	/**
	 * City names and codes are parallel arrays: index i of one matches index i of the other and
	 * row i of the city spinner.
	 */
	private String[] aryCityNm = null; // 城市名稱(含縣)
	private String[] aryCityCd = null; // 城市代碼
	/**
	 * Town arrays hold one extra leading entry, code "@" with name 全部, so spinner position p maps
	 * directly to aryTownCd[p].
	 */
	private String[] aryTownNm = null; // 鄉鎮名稱(含全部)
	private String[] aryTownCd = null; // 鄉鎮代碼
	// 城市鄉鎮選單
	private int SELECT_CITY_IDX = 1; // 下拉選單目前選起來的city索引值
	private int SELECT_TOWN_IDX = 1; // 下拉選單目前選起來的town索引值
	private String cityNm = "";
	private String cityCd = "";
	private String townNm = "";
	private String townCd = "";
	// 台北市中正區
	private String default_cityNm = "臺北市";
	private String default_cityCd = "63000";
	private String default_townNm = "中正區";
	private String default_townCd = "63000050";
	private String zipCd = "";
	/**
	 * Postal code used when the geocoder returns no address.
	 */
	private String defaultZipCd = "100";
	// 是否為進入該頁面第一次取得鄉鎮
	private boolean isFirstTimeGetTowns = true;
	/**
	 * Most recently created instance, exposed through getInstance and set at the end of onCreate.
	 */
	private static Activity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title layout is applied only if the window accepted the feature, which must
		// be requested before setContentView.
		boolean showBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.speedcam_byarea_list);
		if (showBar) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}
		// check if Google Play Service exists
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());
		// Without Google Play Services the error dialog is shown and myLocation is not set here;
		// _initZipCode reads the location again later anyway.
		if (resultCode != ConnectionResult.SUCCESS) {
			// Google Play Services is not available.
			GooglePlayServicesUtil.getErrorDialog(resultCode, this,
					// This is the Activity
					10).show();
		} else {
			// 取得 GPS 定位結果
			myLocation = NpaCallActivity.locationB;
		}

		// 取得系統定位服務
		locationMgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		Button btn_getSpeedcamList_lstr = (Button) findViewById(R.id.button_searchbyarea);
		btn_getSpeedcamList_lstr(btn_getSpeedcamList_lstr);
		// _initControls ends in initSpinners, which starts the background setup; the first search
		// runs when that setup finishes.
		_initControls();
		instance = this;
	}

	/**
	 * Sets zipCd from the location shared by NpaCallActivity, or else from the last known location
	 * of the best enabled coarse provider. The geocoder's first address supplies the postal code,
	 * and no address gives defaultZipCd. Any exception, such as having no location at all, is
	 * printed and swallowed, leaving zipCd as it was (empty on first use).
	 */
	private void _initZipCode() throws IOException {
		try {
			if (NpaCallActivity.locationB != null) {
				myLocation = NpaCallActivity.locationB;
			} else {
				Criteria myCriteria = new Criteria();
				myCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
				String strProvider = locationMgr.getBestProvider(myCriteria,
						true);
				myLocation = locationMgr.getLastKnownLocation(strProvider);
			}
			Geocoder gcd = new Geocoder(this, Locale.getDefault());
			List<Address> addresses = gcd.getFromLocation(
					myLocation.getLatitude(), myLocation.getLongitude(), 1);
			if (addresses.size() > 0) {
				zipCd = addresses.get(0).getPostalCode();
			} else {
				zipCd = defaultZipCd;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Activity getInstance() {
		return instance;
	}

	private void _initControls() {
		setBarTitle(R.string.speedcam_byArea_short);

		setLeftButton(R.string.back_last_page, Speedcam_main.class);
		setRightButton(0, Speedcam_main.class);
		initSpinners();
	}

	private void btn_getSpeedcamList_lstr(Button btn_getSpeedcamList_lstr) {
		btn_getSpeedcamList_lstr
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						updateSpeedcamList();
					}
				});
	}

	/**
	 * Queries speed enforcement points for the current cityCd and townCd in the background and
	 * shows them in the list. For the defaults the path is psSpeedGun.svc/json/2/63000/63000050/;
	 * with 全部 selected, the town part is @.
	 */
	private void updateSpeedcamList() {
		final ProgressDialog mypDialog;
		mypDialog = ProgressDialog.show(this, "查詢測速執法點", "請稍後...", true);
		// /// webservice處理
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		new AsyncTask<Void, Void, Void>() {
			String json = "";
			List<SpeedcamData> ListSpeedcamData = new ArrayList<SpeedcamData>();
			private SpeedcamListViewAdapter speedcamAdapter;

			@Override
			protected Void doInBackground(Void... params) {
				// 呼叫WebService並取得json string
				try {
					json = ToWebService
							.invokeAppverWS("psSpeedGun.svc/json/2/" + cityCd
									+ "/" + townCd + "/");
					WSconnFlag = "0";
				} catch (SocketTimeoutException ex) {
					ex.printStackTrace();
					WSconnFlag = "2";
					System.out.println("測速執法點webservice timeout");
				} catch (Exception ex) {
					ex.printStackTrace();
					WSconnFlag = "1";
					System.out.println("測速執法點webservice exception");
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				boolean showAlert = true;
				// Results are parsed only when the call succeeded and returned text; an empty list
				// and a parse failure each set an alert title instead.
				if (WSconnFlag.equals("0") && json.length() > 0) {
					try {
						ListSpeedcamData = UtilityLib
								.getSpeedcamListfromJSON(json);
						if (ListSpeedcamData.isEmpty()) {
							builder.setTitle("您所查詢的區域沒有測速執法點");
						} else {
							showAlert = false;
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						builder.setTitle("測速執法點資料更新失敗，請稍後再試");
					}
				} else {
					if (WSconnFlag.equals("2")) {
						builder.setTitle("無法連線測速執法點查詢主機 \n目前網路品質不佳，無法連線");
					} else if (WSconnFlag.equals("1")) {
						builder.setTitle("無法連線測速執法點查詢主機\n主機暫時維護中，無法連線");
					} else {
						builder.setTitle("測速執法點資料更新失敗，請稍後再試");
					}
					showAlert = true;
				}

				// The positive button's listener is empty, so the button only closes the dialog.
				if (showAlert) {
					// Add the buttons
					builder.setPositiveButton(R.string.goGPSsetting,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					// Create the AlertDialog
					AlertDialog dialog = builder.create();
					dialog.show();

				}

				// The adapter is set even after a failure; ListSpeedcamData is then still the
				// empty list it started as, so the previous results disappear.
				try {
					Resources res = getResources();
					list = (ListView) findViewById(R.id.listViewArea);
					SpeedcamListViewAdapter speedcamAdapter = new SpeedcamListViewAdapter(
							Speedcam_byArea_List.this, ListSpeedcamData, res);
					list.setAdapter(speedcamAdapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mypDialog.cancel();
			}

		}.execute();
	}

	/**
	 * 監聽縣市選單
	 * 
	 * @param spi
	 */
	private void ListenCitySpinner(final Spinner spi) {

		spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				if (position >= 0) {
					// 第一次進來頁面時，不call
					if (!isFirstTimeGetTowns) {
						final ProgressDialog mypDialog;
						mypDialog = ProgressDialog.show(
								Speedcam_byArea_List.this, "讀取市區鄉鎮", "請稍後...",
								true);

						// /// webservice處理
						new AsyncTask<Void, Void, Void>() {
							ArrayAdapter<String> aryTownAdapter = null;

							@Override
							protected Void doInBackground(Void... params) {
								// 取得選取的縣市代碼
								cityCd = aryCityCd[position];
								try {
									aryTownAdapter = getTownSpinnerAdapter(cityCd);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								return null;
							}

							protected void onPostExecute(Void result) {
								// No adapter means the town request failed, so the selection falls
								// back to the all-towns code "@" and the null adapter empties the
								// town spinner.
								if (aryTownAdapter == null) {
									townCd = "@";
									townNm = "全部";
									Toast.makeText(Speedcam_byArea_List.this,
											"測速執法點資料更新失敗，請稍後再試",
											Toast.LENGTH_LONG).show();
								}
								try {
									Spinner spiTown = (Spinner) findViewById(R.id.spinner_towns_byarea);
									spiTown.setAdapter(aryTownAdapter);
									// getTownSpinnerAdapter chose this index from the previous
									// townNm; if the new city has no town by that name it is 0,
									// selecting 全部.
									spiTown.setSelection(SELECT_TOWN_IDX);
									mypDialog.cancel();
									//reset list
									list = (ListView) findViewById(R.id.listViewArea);
									// Clearing the list keeps old results from showing under a new
									// city until the user searches again.
									list.setAdapter(null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}.execute();
					}
				}
				// 第一次取得後，後面都call
				isFirstTimeGetTowns = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	private void ListenTownSpinner(final Spinner spi) {
		spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				if (position >= 0) {
					// Positions index the parallel town arrays, so position 0 gives the all-towns
					// code "@".
					townCd = aryTownCd[position];
					townNm = aryTownNm[position];
				}
				//reset list
				list = (ListView) findViewById(R.id.listViewArea);
				list.setAdapter(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	/**
	 * 初始化縣市鄉鎮的兩個Spinner
	 */
	private void initSpinners() {
		final ProgressDialog mypDialog;
		mypDialog = ProgressDialog.show(this, "取得縣市資料", "請稍後...", true);
		// /// webservice處理
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		new AsyncTask<Void, Void, Void>() {
			ArrayAdapter<String> aryCityAdapter = null;
			ArrayAdapter<String> aryTownAdapter = null;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Order matters: getCityTown sets cityNm, cityCd and townNm, which the two
					// adapter builders use to pick their default rows. The geocoder lookup in
					// _initZipCode may use the network, so it runs here, off the main thread.
					_initZipCode();
					// Even an empty zipCd ends in a usable area, since getCityTown falls back to
					// the defaults on any failure.
					getCityTown(zipCd);
					aryCityAdapter = getCitySpinnerAdapter();
					aryTownAdapter = getTownSpinnerAdapter(cityCd);
					// Only a missing city adapter counts as a failure; a missing town adapter
					// leaves the flag at "0".
					WSconnFlag = (aryCityAdapter == null) ? "1" : "0";
				} catch (Exception ex) {
					ex.printStackTrace();
					WSconnFlag = "1";
					System.out.println("測速執法點webservice exception");
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				boolean showAlert = false;
				if (WSconnFlag.equals("0")) {
					// do nothing
				} else {
					if (WSconnFlag.equals("2")) {
						builder.setTitle("無法連線測速執法點查詢主機 \n目前網路品質不佳，無法連線");
					} else if (WSconnFlag.equals("1")) {
						builder.setTitle("無法連線測速執法點查詢主機\n主機暫時維護中，無法連線");
					} else {
						builder.setTitle("測速執法點資料更新失敗，請稍後再試");
					}
					showAlert = true;
				}

				if (showAlert) {
					// Add the buttons
					builder.setPositiveButton(R.string.goGPSsetting,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					// Create the AlertDialog
					AlertDialog dialog = builder.create();
					dialog.show();
				}

				try {
					Spinner spiCity = (Spinner) findViewById(R.id.spinner_citys_byarea);
					spiCity.setAdapter(aryCityAdapter);
					spiCity.setSelection(SELECT_CITY_IDX);
					ListenCitySpinner(spiCity);

					Spinner spiTown = (Spinner) findViewById(R.id.spinner_towns_byarea);
					spiTown.setAdapter(aryTownAdapter);
					spiTown.setSelection(SELECT_TOWN_IDX);
					ListenTownSpinner(spiTown);
					// The first search runs automatically once both spinners are set up.
					updateSpeedcamList();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mypDialog.cancel();
			}

		}.execute();
	}

	/**
	 * Resolves a postal code to the starting city and town. The parsed reply is split on ';' into
	 * a town code, a town name and a full name that begins with the city name. For example,
	 * 63000050;中正區;臺北市中正區 gives cityCd 63000 (the first five characters) and cityNm 臺北市 (the text
	 * before the town name). Any failure, including a town name missing from the full name,
	 * restores the Taipei defaults.
	 */
	private void getCityTown(String zipCode) {
		try {
			String cytwn = UtilityLib.getTownCityfromJSON(ToWebService
					.invokeAppverWS("psTOWNs.svc/json/2/" + zipCode));
			String twnCd = cytwn.split(";")[0];
			String twnNm = cytwn.split(";")[1];
			String cyNm = cytwn.split(";")[2];
			cityCd = twnCd.substring(0, 5);
			cityNm = cyNm.substring(0, cyNm.indexOf(twnNm));
			townCd = twnCd;
			townNm = twnNm;
		} catch (Exception ex) {
			ex.printStackTrace();
			cityNm = default_cityNm;
			cityCd = default_cityCd;
			townNm = default_townNm;
			townCd = default_townCd;
		}
	}

	/**
	 * 取得縣市下拉選單
	 */
	private ArrayAdapter<String> getCitySpinnerAdapter() {
		// Each city entry is code;name. The preselected row is found from cityNm after replacing 台
		// with 臺, so a located 台北市 matches a listed 臺北市, and that row's code then overwrites
		// cityCd. An exception yields null only if it happens before the adapter is created;
		// initSpinners treats null as a service failure.
		ArrayAdapter<String> aryCityAdapter = null;
		try {
			String cy = ToWebService.invokeAppverWS("psCITYs.svc/json/");
			List<String> listCityCds = new ArrayList<String>();
			listCityCds = UtilityLib.getCityListfromJSON(cy);
			int c = 0;
			aryCityCd = new String[listCityCds.size()];
			aryCityNm = new String[listCityCds.size()];
			for (String t : listCityCds) {
				aryCityCd[c] = t.split(";")[0];
				aryCityNm[c] = t.split(";")[1];
				c++;
			}

			// aryCityNm is the String array that we want to bind in spinner
			aryCityAdapter = new ArrayAdapter<String>(
					Speedcam_byArea_List.this,
					R.layout.towing_spinner_layout, aryCityNm);

			// Setting the Dropdown View
			aryCityAdapter
					.setDropDownViewResource(R.layout.towing_spinner_layout);
			// 設定預設城市
			SELECT_CITY_IDX = aryCityAdapter.getPosition(cityNm.replaceAll("台",
					"臺"));
			// 取得縣市代碼
			cityCd = aryCityCd[SELECT_CITY_IDX];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aryCityAdapter;
	}

	/**
	 * Builds the town adapter for the given code, which both callers pass as a city code. With
	 * three towns from the service, both arrays have length four, with 全部 at index 0 and the towns
	 * at 1 to 3.
	 */
	private ArrayAdapter<String> getTownSpinnerAdapter(String PostalCode) {
		ArrayAdapter<String> aryTownAdapter = null;
		try {
			String twn = ToWebService.invokeAppverWS("psTOWNs.svc/json/1/"
					+ PostalCode);
			List<String> listTownCds = new ArrayList<String>();
			listTownCds = UtilityLib.getTownListfromJSON(twn);
			int t = 1;
			aryTownCd = new String[listTownCds.size() + 1];
			aryTownNm = new String[listTownCds.size() + 1];

			// 增加一個全部的選項
			aryTownCd[0] = "@";
			aryTownNm[0] = "全部";

			for (String tn : listTownCds) {
				aryTownCd[t] = tn.split(";")[0];
				aryTownNm[t] = tn.split(";")[1];
				t++;
			}

			// aryTownNm is the String array that we want to bind in spinner
			aryTownAdapter = new ArrayAdapter<String>(Speedcam_byArea_List.this,
					R.layout.towing_spinner_layout, aryTownNm);

			// Setting the Dropdown View
			aryTownAdapter
					.setDropDownViewResource(R.layout.towing_spinner_layout);

			// 設定預設鄉鎮
			SELECT_TOWN_IDX = aryTownAdapter.getPosition(townNm);
			// getPosition returns -1 when townNm is not listed; index 0 then selects 全部 and townCd
			// becomes "@".
			if (SELECT_TOWN_IDX < 0) {
				SELECT_TOWN_IDX = 0;
			}
			// 取得鄉鎮代碼
			townCd = aryTownCd[SELECT_TOWN_IDX];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aryTownAdapter;
	}
}
