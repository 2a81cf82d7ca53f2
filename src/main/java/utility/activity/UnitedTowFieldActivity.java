/*
 * Runs a four-tab screen about towed vehicles: a plate search, a list of towing yards, a list of
 * taxi companies, and a notice on how to collect a towed car. A button shows one tab's container
 * and hides the others. City data is read from JSLocalDataDownloadManger into parallel name and
 * code lists, and setSpinnerEvent keeps the four city spinners on the same city. onCreate builds
 * every tab first. getCity then geocodes the device location, sets NOW_CITY and reloads the yard
 * list for that city. A plate search calls ToWebService on an AsyncTask and puts the parsed XML
 * fields into placeInfo. Static fields such as NOW_CITY, fData, isFirst, taxiEnable and
 * searchEnable carry state between listeners.
 */
package utility.activity;

import utility.dataprocess.AddressLookup;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;
import com.prisalin.towing.ToWebService;
import com.prisalin.towing.TowingCautionData;
import com.prisalin.towing.TowingDBCheck;
import com.prisalin.towing.TowingFieldData;
import com.prisalin.towing.TowingFragment_01;
import com.prisalin.towing.TowingListView_Field;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.modules.JSTaxiCityObject;
import tw.gov.prisalin.callservice.modules.JSTaxiObject;
import tw.gov.prisalin.callservice.modules.JSTowingCityObject;
import tw.gov.prisalin.callservice.modules.JSTowingFieldInfoObject;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;

import utility.UniteSelectItemActivity;
import utility.adapter.PoliceWhereSpinnerTownAdapter;
import utility.adapter.TaxiListView_Field;
import utility.jsondatadownloader.JSLocalDataDownloadManger;

/**
 * Registered as the listener in getCity and getLocation2 and removed in onDestroy. Its own
 * callbacks at the end of the class are empty, so only the last-known fixes read right after
 * registering are used.
 */
public class UnitedTowFieldActivity extends BaseActivity implements
		LocationListener {

	TextView textviewTextView, listviewTextView, unite_towfield_list_items;
	LinearLayout textviewContent, listviewContent;
	Spinner textviewSpinner, listviewSpinner, taxiTowfieldSpinner,
			vehsSpinner, searchSpinner;
	LocationManager locationManager;
	ListView list, taxiTowfieldListView;
	/**
	 * Holds the geocoder result from getCity's lookup. It is static, so one instance's lookup
	 * stays visible to the next instance.
	 */
	private static List<Address> addresses = null;
	/**
	 * Towing records for the current city, set by showCityFieldData. The map page's load callback
	 * reads the last record of each column.
	 */
	public static TowingFieldData fData;
	public static TowingCautionData fCData;
	private static TowingListView_Field listAdapter;
	private static String leadnote;
	/**
	 * Stays true from onCreate until showCityFieldData succeeds. While it is true, the list and
	 * notice spinner listeners return at once, so a load failure leaves both spinners inert.
	 */
	public static boolean isFirst = true;
	/**
	 * Set to true only by the notice spinner listener. Until then the taxi spinner listener
	 * ignores every selection.
	 */
	public static boolean taxiEnable = false;
	Context context;
	/**
	 * Page loaded into the map WebView by setupWebView; its scripts receive the getDeviceLatlng2,
	 * setMarkers and clearMarkers calls.
	 */
	private static final String MAP_URL = "file:///android_asset/towing/gMaps_singlepoint.html";
	private static final String TAXI_URL = "file:///android_asset/callTaxi.html";
	private WebView webView, textWebView;
	SupportMapFragment fm;
	RelativeLayout webviewLayoutTexiLayout;
	LinearLayout searchResultView;
	/**
	 * WSconnFlag reports how the last plate search ended: "0" means the call returned, "2" a
	 * socket timeout, "1" any other exception. doInBackground writes it and onPostExecute branches
	 * on it. xmlString keeps the raw reply so the list can be rebuilt from it.
	 */
	private String updateFlag = "0", WSconnFlag = "0", xmlString = "";
	private static String checkFlag = "0";
	public static TowingFieldData fDataRes;
	private static ArrayList<HashMap<String, Object>> leadCarList;
	/**
	 * Starts as "臺北市". It is replaced by the geocoded admin area in getCity or by a city picked in
	 * the selector, and showCityFieldData and showCaution look it up in ListCityName.
	 */
	public static String NOW_CITY = "臺北市";
	/**
	 * Index of NOW_CITY in ListCityName. When no name matches, it keeps its previous value, which
	 * is 0 at first.
	 */
	private int count = 0;
	public static String SELECT_CITY = "臺北市";
	/**
	 * Index of the city chosen for plate search, into ListCityCode and ListCityName. It starts at
	 * 1 and is updated only by the search city spinner listener.
	 */
	private int SELECT_CITY_IDX = 1;
	/**
	 * Filled with eleven fixed code and name pairs by updateCityList, index for index, and only
	 * when both lists are empty.
	 */
	public static List<String> listCityCd = new ArrayList<String>();
	public static List<String> listCityNm = new ArrayList<String>();
	String cityCodeString = null;
	boolean isEnabled = false;
	Timer countDowntimer;
	/**
	 * Parallel lists built by getCityListSpinner from the towing city list: the name at index i
	 * belongs to the code at index i. The list, notice and search spinners are built from the same
	 * list, so a position in any of them indexes these lists.
	 */
	private List<String> ListCityName = new ArrayList<String>();
	private List<String> ListCityCode = new ArrayList<String>();
	private JSTaxiObject[] taxiDataList;
	/**
	 * Taxi cities in their own order, which differs from ListCityName; setSpinnerEvent translates
	 * between the two orders by city name.
	 */
	private JSTaxiCityObject[] taxiCityList;
	boolean webviewReady = false;
	private Location mostRecentLocation = null;
	private ProgressDialog mypDialog;
	/**
	 * Static lock on the search tab button. CallTimer clears it and MyTimerTask sets it again
	 * after about one second, so repeated taps during that time are ignored.
	 */
	public static boolean searchEnable = true;
	/**
	 * Created in getCity's lookup callback. The listener in getLocationFromAddress geocodes only
	 * once this is set.
	 */
	private Geocoder taxigeocoder;
	private String bestProvider = LocationManager.GPS_PROVIDER;
	String currentItem;
	private GoogleLocateServicesManager locateManager = null;
	private ArrayList<String> tmpAry;
	/**
	 * placeInfo always holds seven strings in a fixed order: name, address, TEL_1, TEL_2, TEL_3,
	 * latitude, longitude. A field missing from the reply is an empty string.
	 */
	private String[] placeInfo, endPlace;
	private View v;
	private ArrayList<String> aryNotes = new ArrayList<String>();
	private CharSequence[] notes = null;
	private AlertDialog calldialogDial;
	/**
	 * Codes returned by the city selector in onActivityResult, one for the list tab and one for
	 * the notice tab.
	 */
	String selectItemCityCode = "";
	String selectItemInfoCityCode = "";
	LocationListener locationListener;
	// 違規拖吊查詢用的車種選項
	private String vehs[] = { "汽車", "重機車", "輕機車", "動力機械車", "臨時車牌", "微電車" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設定載入的 layout contentViewLayoutID
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The requestWindowFeature call above must come before this; Android rejects window
		// features requested after the content view is set.
		setContentView(R.layout.united_towfield_map);
		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}

		// Reset because the flag is static and a previous instance of the screen may have left it
		// false.
		isFirst = true;

		context = this;
		list = (ListView) findViewById(R.id.unite_towfield_listView);

		final LinearLayout searchViewContainer = (LinearLayout) findViewById(R.id.unite_towfield_search_view_container);
		final Button searchButton = (Button) findViewById(R.id.unite_towfield_search);
		final Button listitemButton = (Button) findViewById(R.id.unite_towfield_list_item);
		final Button taxiitemButton = (Button) findViewById(R.id.unite_towfield_taxi_item);
		final Button infoitemButton = (Button) findViewById(R.id.unite_towfield_info_item);
		final LinearLayout uniteBackgroundView = (LinearLayout) findViewById(R.id.unite_background_view);
		unite_towfield_list_items = (TextView) findViewById(R.id.unite_towfield_textview);

		// 領車須知相關控制項設定
		textviewTextView = (TextView) findViewById(R.id.tow_text_select_textview);
		textviewSpinner = (Spinner) findViewById(R.id.tow_text_select_spinner);
		textviewContent = (LinearLayout) findViewById(R.id.text_view_content);

		// List相關控制項設定
		listviewTextView = (TextView) findViewById(R.id.tow_list_select_textview);
		listviewSpinner = (Spinner) findViewById(R.id.tow_list_select_spinner);
		listviewContent = (LinearLayout) findViewById(R.id.list_view_content);

		// 車牌查詢相關控制項設定
		searchResultView = (LinearLayout) findViewById(R.id.search_result);
		searchSpinner = (Spinner) findViewById(R.id.unite_select_search_spinner);
		vehsSpinner = (Spinner) findViewById(R.id.vehs_select_search_spinner);

		// Order matters. getCity sets NOW_CITY (once its lookup returns, and then shows it on the
		// tabs again) and getCityListSpinner fills the city lists; only then can initialList and
		// initialLeadingCarNotice find the current city's index.
		getCity();
		getCityListSpinner();
		initialList();

		// Any setup failure of the plate search tab is only logged, so the taxi and notice tabs
		// are still built.
		try {
			initialTowFieldSearchSpinner();
		} catch (Exception e) {
			e.printStackTrace();
		}

		initialCallTexi();
		initialLeadingCarNotice();

		// The index comes from the taxi city list, which the taxi spinner shows.
		int selectIndex = 0;
		// The loop keeps the last taxi city whose name equals NOW_CITY, or 0 when none does. If
		// the taxi city list could not be loaded, the exception is logged and no selection is
		// made.
		try {
			for (int i = 0; i < taxiCityList.length; i++) {
				if (UnitedTowFieldActivity.NOW_CITY
						.equals(taxiCityList[i].cityname)) {
					selectIndex = i;
				}
			}
			taxiTowfieldSpinner.setSelection(selectIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// -------------SpinnerSelect----------------

		listviewSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Ignores callbacks that arrive before the first data load has finished,
						// so startup selections don't trigger a second load.
						if (position < 0 || isFirst) {
							return;
						}

						try {
							// Loads the towing yards of the chosen city by its code and replaces
							// the list adapter. The adapter is cleared first so the view never
							// shows a mix of old and new data.
							JSTowingFieldInfoObject[] dataList = JSLocalDataDownloadManger
									.getInstance().getTowingFieldInfoList(
											ListCityCode.get(position));
							fDataRes = new TowingFieldData(dataList);

							listviewTextView.setText("目前選擇縣市:"
									+ ListCityName.get(position));

							list.setAdapter(null);
							listAdapter = new TowingListView_Field(context,
									fDataRes, UnitedTowFieldActivity.this);
							listAdapter.cityName = ListCityName.get(position);
							list.setAdapter(listAdapter);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Runs even when the load above failed, so the other tabs still follow the
						// chosen city.
						setSpinnerEvent(position, listviewSpinner);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});

		// ------------------------
		textviewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (position < 0 || isFirst) {
					return;
				}
				try {
					// The stored notice text contains literal backslash-n pairs; replace turns
					// each pair into a real line break before the text is shown.
					leadnote = JSLocalDataDownloadManger.getInstance()
							.getTowingCautionList(ListCityCode.get(position)).towingCautionInfo
							.replace("\\n", "\n");
					// The first notice selection after startup unlocks the taxi spinner listener,
					// which returned early until now.
					taxiEnable = true;
					unite_towfield_list_items.setText(leadnote);

					UnitedTowFieldActivity.this
							.textviewTextView.setText("目前選擇縣市:"
									+ ListCityName.get(position));
				} catch (Exception e) {
					e.printStackTrace();
				}
				setSpinnerEvent(position, textviewSpinner);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// ------------------------

		currentItem = "Search";
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Taps during the one-second lock started by CallTimer are dropped.
				if (!searchEnable) {
					return;
				}

				currentItem = "Search";
				setRightButtonHidden(true);

				searchViewContainer.setVisibility(View.VISIBLE);
				listviewContent.setVisibility(View.GONE);
				if (webviewLayoutTexiLayout != null)
					webviewLayoutTexiLayout.setVisibility(View.GONE);
				textviewContent.setVisibility(View.GONE);

				// Starts the one-second lock, so a second tap within that second does not switch
				// the tab again.
				CallTimer();

				// Each tab button follows the same pattern: the active tab gets a blue background
				// with white text, and the other three get a cream background with blue text.
				searchButton.setBackgroundColor(Color.parseColor("#007AFF"));
				searchButton.setTextColor(Color.parseColor("#FFFFFF"));
				listitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				listitemButton.setTextColor(Color.parseColor("#007AFF"));
				taxiitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				taxiitemButton.setTextColor(Color.parseColor("#007AFF"));
				infoitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				infoitemButton.setTextColor(Color.parseColor("#007AFF"));

			}
		});

		listitemButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				currentItem = "List";
				// The selector handler is registered with the right title button, which is hidden
				// on this tab right afterwards.
				setRightButton(R.string.uniteselect_title, _OnBtnRightClick);
				setRightButtonHidden(true);

				searchViewContainer.setVisibility(View.GONE);
				listviewContent.setVisibility(View.VISIBLE);
				if (webviewLayoutTexiLayout != null)
					webviewLayoutTexiLayout.setVisibility(View.GONE);
				textviewContent.setVisibility(View.GONE);

				searchButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				searchButton.setTextColor(Color.parseColor("#007AFF"));
				listitemButton.setBackgroundColor(Color.parseColor("#007AFF"));
				listitemButton.setTextColor(Color.parseColor("#FFFFFF"));
				taxiitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				taxiitemButton.setTextColor(Color.parseColor("#007AFF"));
				infoitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				infoitemButton.setTextColor(Color.parseColor("#007AFF"));

			}
		});

		taxiitemButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				currentItem = "Taxi";
				setRightButton(R.string.uniteselect_title, _OnBtnRightClick);
				setRightButtonHidden(true);

				searchViewContainer.setVisibility(View.GONE);
				listviewContent.setVisibility(View.GONE);
				if (webviewLayoutTexiLayout != null)
					webviewLayoutTexiLayout.setVisibility(View.VISIBLE);
				textviewContent.setVisibility(View.GONE);

				searchButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				searchButton.setTextColor(Color.parseColor("#007AFF"));
				listitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				listitemButton.setTextColor(Color.parseColor("#007AFF"));
				taxiitemButton.setBackgroundColor(Color.parseColor("#007AFF"));
				taxiitemButton.setTextColor(Color.parseColor("#FFFFFF"));
				infoitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				infoitemButton.setTextColor(Color.parseColor("#007AFF"));

			}
		});

		infoitemButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				currentItem = "Info";
				setRightButton(R.string.uniteselect_title, _OnBtnRightClick);
				setRightButtonHidden(true);

				searchViewContainer.setVisibility(View.GONE);
				listviewContent.setVisibility(View.GONE);
				if (webviewLayoutTexiLayout != null)
					webviewLayoutTexiLayout.setVisibility(View.GONE);
				textviewContent.setVisibility(View.VISIBLE);

				searchButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				searchButton.setTextColor(Color.parseColor("#007AFF"));
				listitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				listitemButton.setTextColor(Color.parseColor("#007AFF"));
				taxiitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				taxiitemButton.setTextColor(Color.parseColor("#007AFF"));
				infoitemButton.setBackgroundColor(Color.parseColor("#007AFF"));
				infoitemButton.setTextColor(Color.parseColor("#FFFFFF"));
				// Only this tab changes the page background drawable; the other tab buttons don't
				// set it back.
				uniteBackgroundView
						.setBackgroundResource(R.drawable.unite_tow_new_background);

			}
		});

		// 設定標題
		setBarTitle(R.string.title_activity_findcar_main);
		// 設定左方返回鍵
		setLeftButton(R.string.last_page, NpaCallActivity.class);
	}

	/**
	 * A new daemon Timer is made on every call. Its task first runs after 1000 ms, and MyTimerTask
	 * cancels the timer on that first run, so it fires only once.
	 */
	public void CallTimer() {
		countDowntimer = new Timer(true);
		countDowntimer.schedule(new MyTimerTask(), 1000, 1000);
		searchEnable = false;
	}

	/**
	 * Runs on the Timer's background thread, not on the UI thread, and only writes the static
	 * searchEnable flag.
	 */
	public class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			searchEnable = true;
			countDowntimer.cancel();
		}

	}

	/**
	 * Sets up the plate search tab: the vehicle type spinner, which switches the input fields, the
	 * city spinner, which records SELECT_CITY_IDX, and the search button, which checks the input
	 * and starts the web service query.
	 */
	private void initialTowFieldSearchSpinner() {
		final Button searchbutton = (Button) findViewById(R.id.unite_select_search_button);

		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.towing_spinner_layout_full, vehs);

		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		vehsSpinner.setAdapter(dataAdapter);
		// Every change of vehicle type clears both plate fields, the single-field input and the
		// last result, so a query never mixes input from two types.
		vehsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View v, int position,
					long arg3) {

				// 汽車相關控制項設定
				final EditText vehs_search_begin_editText = (EditText) findViewById(R.id.unite_select_search_begin_editText);
				final EditText vehs_search_end_editText = (EditText) findViewById(R.id.unite_select_search_end_editText);
				final EditText vehs_search_begin_editText_micro = (EditText) findViewById(R.id.unite_select_search_begin_editText_micro);
				final TextView vehs_search_slash = (TextView) findViewById(R.id.unite_select_search_slash);
				// 臨時車牌提示
				final TextView vehs_hint_temp = (TextView) findViewById(R.id.vehs_hint_temp);

				// 搜尋結果控制項設定
				final TextView tow_search_txt_name = (TextView) findViewById(R.id.tow_search_txt_name);
				final TextView tow_search_txt_address = (TextView) findViewById(R.id.tow_search_txt_address);
				final TextView tow_search_txt_phone = (TextView) findViewById(R.id.tow_search_txt_phone);

				vehs_search_begin_editText.setText("");
				vehs_search_end_editText.setText("");
				vehs_search_begin_editText_micro.setText("");
				tow_search_txt_name.setText("");
				tow_search_txt_address.setText("");
				tow_search_txt_phone.setText("");

				if (position < vehs.length) {

					// matches compares by regular expression, but these names contain no pattern
					// characters, so it works like equals. "臨時車牌" shows the single field plus its
					// hint, "微電車" shows the single field alone, and every other type shows two
					// fields joined by a slash.
					if (vehsSpinner.getSelectedItem().toString()
							.matches("臨時車牌")) {

						vehs_search_begin_editText.setVisibility(View.GONE);
						vehs_search_end_editText.setVisibility(View.GONE);
						vehs_search_slash.setVisibility(View.GONE);
						vehs_hint_temp.setVisibility(View.VISIBLE);
						vehs_search_begin_editText_micro
								.setVisibility(View.VISIBLE);
						// INVISIBLE keeps the result area's space in the layout while hiding its
						// old content.
						searchResultView.setVisibility(View.INVISIBLE);

					} else if (vehsSpinner.getSelectedItem().toString()
							.matches("微電車")) {
						vehs_search_begin_editText.setVisibility(View.GONE);
						vehs_search_end_editText.setVisibility(View.GONE);
						vehs_search_slash.setVisibility(View.GONE);
						vehs_hint_temp.setVisibility(View.GONE);
						vehs_search_begin_editText_micro
								.setVisibility(View.VISIBLE);
						searchResultView.setVisibility(View.INVISIBLE);
					} else {
						vehs_search_begin_editText.setVisibility(View.VISIBLE);
						vehs_search_end_editText.setVisibility(View.VISIBLE);
						vehs_search_slash.setVisibility(View.VISIBLE);
						vehs_hint_temp.setVisibility(View.GONE);
						vehs_search_begin_editText_micro.setVisibility(View.GONE);
						searchResultView.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The adapter is null when the towing city list can't be read; then the spinner is left
		// without an adapter.
		if (getCitySpinner() != null) {
			searchSpinner.setAdapter(getCitySpinner());
		}

		// Starts the search tab on index 1; the spinner's listener then copies that city into
		// SELECT_CITY and SELECT_CITY_IDX.
		searchSpinner.setSelection(SELECT_CITY_IDX);

		ListenSearchCitySpinner(searchSpinner);

		// One builder is shared by every result dialog; each use sets the title and the button
		// again before create.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		searchbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				final EditText vehs_search_begin_editText = (EditText) findViewById(R.id.unite_select_search_begin_editText);
				final EditText vehs_search_end_editText = (EditText) findViewById(R.id.unite_select_search_end_editText);
				final EditText vehs_search_begin_editText_micro = (EditText) findViewById(R.id.unite_select_search_begin_editText_micro);

				final String vehsType;
				String vehsKeyword;

				String alertMessage = "";
				boolean data_available = false;

				// Maps the vehicle name to the type sent to the service: 汽車, 動力機械車 and 臨時車牌 send
				// "1"; 重機車, 輕機車 and 微電車 send "2"; anything else sends "1".
				if (vehsSpinner.getSelectedItem().toString().matches("汽車")) {
					vehsType = "1";
				} else if (vehsSpinner.getSelectedItem().toString()
						.matches("動力機械車") ||
						vehsSpinner.getSelectedItem().toString().
						matches("臨時車牌")) {
						vehsType = "1";
				} else if (vehsSpinner.getSelectedItem().toString()
						.matches("重機車")
						|| vehsSpinner.getSelectedItem().toString()
								.matches("輕機車")
						|| vehsSpinner.getSelectedItem().toString()
								.matches("微電車")) {
					vehsType = "2";
				} else {
					vehsType = "1";
				}

				// Single-field types send that field as it is. Other types send "FIRST-SECOND",
				// each part uppercased and trimmed. For example, 輕機車 with "abc " and "123" gives
				// keyword "ABC-123" and type "2".
				if (vehsSpinner.getSelectedItem().toString()
						.matches("微電車") || vehsSpinner.getSelectedItem().toString()
						.matches("臨時車牌")) {
					vehsKeyword = vehs_search_begin_editText_micro.getText()
							.toString().toUpperCase().trim();
				} else {
					vehsKeyword = vehs_search_begin_editText.getText()
							.toString().toUpperCase().trim()
							+ "-"
							+ vehs_search_end_editText.getText().toString()
									.toUpperCase().trim();
				}

				// Emptiness is checked on the untrimmed text, so a field that holds only spaces
				// counts as filled.
				if (vehsSpinner.getSelectedItem().toString()
						.matches("微電車") || vehsSpinner.getSelectedItem().toString()
						.matches("臨時車牌")) {
					if (vehs_search_begin_editText_micro.getText().toString()
							.isEmpty()) {
						data_available = false;
						alertMessage = "請輸入正確的資料";
					} else {
						data_available = true;
					}
				} else {
					if (vehs_search_begin_editText.getText().toString()
							.isEmpty()
							|| vehs_search_end_editText.getText().toString()
									.isEmpty()) {
						data_available = false;
						alertMessage = "請輸入正確的資料";
					} else {
						data_available = true;
					}
				}

				// 檢查是否有輸入欄位與輸入格式是否有錯
				if (data_available) {

					final String vehsKeywordTemp = vehsKeyword;// 避免語法錯誤
					final String vehsTypeTemp = vehsType;// 避免語法錯誤

					// Runs the web service call off the main thread. onPreExecute and
					// onPostExecute show and remove the progress dialog on the UI thread.
					new AsyncTask<Void, Void, Void>() {
						ProgressDialog progressDialog = null;

						@Override
						protected void onPreExecute() {
							if (progressDialog == null) {
								progressDialog = new ProgressDialog(
										UnitedTowFieldActivity.this);
								progressDialog.setMessage("查詢中...");
								progressDialog
										.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.show();
							}
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// SELECT_CITY_IDX comes from the search spinner, whose names come
								// from the same towing city list as ListCityCode, so the index
								// picks the matching code.
								String cityCode = ListCityCode
										.get(SELECT_CITY_IDX);
								String url = "SearchTow.svc/json/" + cityCode
										+ "/" + vehsKeywordTemp + "/"
										+ vehsTypeTemp;
								// Path of the form "SearchTow.svc/xml/CODE/KEYWORD/TYPE/". For
								// example, city code C, keyword ABC-123 and type 2 give
								// "SearchTow.svc/xml/C/ABC-123/2/".
								String soapAction = "SearchTow.svc/xml/"
										+ cityCode + "/" + vehsKeywordTemp
										+ "/" + vehsTypeTemp + "/";

								String xml = ToWebService
										.invokeAppverWS_OLD(soapAction);
								tmpAry = new ArrayList<String>();
								// getXMLNodeValue parses the whole reply again for each of the
								// seven fields and returns "" for a missing one. This keeps the
								// order that placeInfo's indexes depend on.
								tmpAry.add(getXMLNodeValue("a:TowingNAME", xml));
								tmpAry.add(getXMLNodeValue("a:TowingAddress",
										xml));
								tmpAry.add(getXMLNodeValue("a:TEL_1", xml));
								tmpAry.add(getXMLNodeValue("a:TEL_2", xml));
								tmpAry.add(getXMLNodeValue("a:TEL_3", xml));
								tmpAry.add(getXMLNodeValue("a:Latitude", xml));
								tmpAry.add(getXMLNodeValue("a:Longitude", xml));

								// Exactly seven values are added above, so toArray fills this
								// array of seven in place.
								placeInfo = new String[7];
								tmpAry.toArray(placeInfo);

								// Kept so onPostExecute can build the full list from the same
								// reply.
								xmlString = xml;

								WSconnFlag = "0";
							} catch (SocketTimeoutException e) {
								e.printStackTrace();
								WSconnFlag = "2";
							} catch (Exception e) {
								e.printStackTrace();
								WSconnFlag = "1";
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void unused) {

							try {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								progressDialog = null;

								if (WSconnFlag.equals("0")) {

									// An empty name, address or first phone number is treated as
									// no record found, even when the call itself succeeded.
									if (placeInfo[0].equals("")
											|| placeInfo[1].equals("")
											|| placeInfo[2].equals("")) {

										dialog.setTitle("查無資料");
										dialog.setPositiveButton(
												R.string.goGPSsetting,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												});
										AlertDialog alert = dialog.create();
										alert.show();
										// Called after show because the dialog's button and its
										// layout params exist only once the dialog is shown;
										// before that, the lookup fails and the exception is
										// caught inside.
										setBuilderPostion(alert);

									} else {

										// 跳起詳細資料
										detail: {

											String MessageAll = "";

											for (int i = 0; i < 5; i++) {
												MessageAll = MessageAll
														+ placeInfo[i] + "\n";
											}

									        // Builds the yard list from the whole reply, using the
									        // TowingFieldData constructor that takes an XML
									        // element, and labels the list with the plate search
									        // city.
									        Element xmlElement = getXMLElement(xmlString);
											TowingFieldData dataResult = new TowingFieldData(xmlElement, true);
											list.setAdapter(null);
											listAdapter = new TowingListView_Field(context, dataResult, UnitedTowFieldActivity.this);
											listAdapter.cityName = ListCityName.get(SELECT_CITY_IDX);
											list.setAdapter(listAdapter);

											// ------------------------------
											final TextView tow_search_txt_name = (TextView) findViewById(R.id.tow_search_txt_name);
											final TextView tow_search_txt_address = (TextView) findViewById(R.id.tow_search_txt_address);
											final TextView tow_search_txt_phone = (TextView) findViewById(R.id.tow_search_txt_phone);
											
											//設定電話撥號的按鈕
											final Button phone_botton = (Button)findViewById(R.id.tow_search_phone_botton);
											
											//設定定位的按鈕
											final Button map_botton  = (Button)findViewById(R.id.tow_search_map_botton);
											
											// Shows the name, address and first phone number from
											// placeInfo in the result area and renames the list
											// and notice labels to say they show a search result.
											searchResultView.setVisibility(View.VISIBLE);
											
											tow_search_txt_name.setText(placeInfo[0]);
											tow_search_txt_address.setText(placeInfo[1]);
											tow_search_txt_phone.setText(placeInfo[2]);
											listviewTextView.setText("車牌搜尋結果");
											textviewTextView.setText("車牌搜尋結果");
											// ------------------------------

											phone_botton.setOnClickListener(new View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// ACTION_DIAL only opens the dialer with the number
													// filled in, so no CALL_PHONE permission is needed
													// here.
													Intent callDetailIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + placeInfo[2]));
													startActivity(callDetailIntent);
												}
											});
											
											
											map_botton.setOnClickListener(new View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// The address is placed as is into a Google Maps
													// directions link for driving navigation.
													// setClassName sends the intent to that maps app
													// only.
													String uri = String.format("https://www.google.com/maps/dir/?api=1&destination=%s&travelmode=driving&dir_action=navigate", placeInfo[1]);
													Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
													intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
													startActivity(intent);
												}
											});
										}

									}
								} else if (WSconnFlag.equals("2")) {
									// 網路連線錯誤

									dialog.setTitle("無法連線違規拖吊查詢主機 \n目前網路品質不佳，請確認網路狀態或稍後再試");
									dialog.setPositiveButton(
											R.string.goGPSsetting,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});

									AlertDialog alert = dialog.create();
									alert.show();
									setBuilderPostion(alert);

								} else {
									// 網路連線錯誤

									dialog.setTitle("無法連線違規拖吊查詢主機 \n目前網路品質不佳，請確認網路狀態或稍後再試");
									dialog.setPositiveButton(
											R.string.goGPSsetting,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});

									AlertDialog alert = dialog.create();
									if (UnitedTowFieldActivity.this != null) {
										alert.show();
									}
									setBuilderPostion(alert);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.execute(new Void[0]);
				} else {
					// Shown when validation failed; alertMessage was set in the check above.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							UnitedTowFieldActivity.this);
					alertDialog.setTitle(alertMessage);
					alertDialog.setPositiveButton("確定", null);
					alertDialog.show();
				}
			}

		});

	}

	/**
	 * Resizes the positive button of a dialog that is already shown, on phones only. Failures,
	 * such as a missing button or layout params that aren't LinearLayout params, are logged and
	 * the dialog is left as is.
	 */
	private void setBuilderPostion(AlertDialog alert) {
		try {
			if (!isTablet()) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				UnitedTowFieldActivity.this.getWindowManager()
						.getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;

				WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
				mParams.copyFrom(alert.getWindow().getAttributes());
				// The dialog width is 70% of the screen width. It is used only to size and place
				// the button; it is not written back to the dialog window.
				mParams.width = (int) (width * 0.7f);
				Button btnPositive = alert
						.getButton(DialogInterface.BUTTON_POSITIVE);
				LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) btnPositive
						.getLayoutParams();
				positiveButtonLL.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				positiveButtonLL.width = mParams.width / 3;
				positiveButtonLL.gravity = Gravity.CENTER;
				// With a 1080 px screen, the dialog is 756 px wide, the button is 756/3 = 252 px,
				// and the left margin is 252 - 126 - 22 = 104 px, because 756/33 is 22 in integer
				// division.
				int MarginWidth = (mParams.width / 3 - mParams.width / 6)
						- mParams.width / 33;
				positiveButtonLL.setMargins(MarginWidth, 0, 0, 0);
				btnPositive.setLayoutParams(positiveButtonLL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works out the screen diagonal in inches from pixels and dpi and counts 6 inches or more as a
	 * tablet. For example, 1080x1920 px at 420 dpi gives sqrt(2.571² + 4.571²) ≈ 5.25, so not a
	 * tablet. Any error counts as not a tablet.
	 */
	public boolean isTablet() {
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt(Math.pow(screenWidth, 2)
					+ Math.pow(screenHeight, 2));

			return (size >= 6);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Returns the text of the first element with this exact tag name, prefix included. A default
	 * DocumentBuilderFactory is not namespace aware, so "a:TowingNAME" is matched as a literal
	 * name. For example, <a:TowingNAME>X</a:TowingNAME> gives "X". A missing tag or a parse error
	 * gives "".
	 */
	private String getXMLNodeValue(String nodeName, String xml) {
		String result = "";

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource(new StringReader(xml));

			Document doc = builder.parse(source);
			Element element = doc.getDocumentElement();

			NodeList listRecord = element.getElementsByTagName(nodeName);
			if (listRecord != null && listRecord.getLength() > 0) {
				listRecord = listRecord.item(0).getChildNodes();
				if (listRecord != null && listRecord.getLength() > 0) {
					// Reads the first child's value. For a text node that is its text; an element
					// child has a null node value.
					result = listRecord.item(0).getNodeValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds the plate search city adapter from the towing city list in that list's order. A null
	 * city leaves a null name at its index. It also stores the position of "臺北市" in
	 * TowingFragment_01.SELECT_CITY_IDX. Returns null when anything fails.
	 */
	private PoliceWhereSpinnerTownAdapter getCitySpinner() {
		PoliceWhereSpinnerTownAdapter citySpinner = null;

		try {
			JSLocalDataDownloadManger manager = JSLocalDataDownloadManger
					.getInstance();
			JSTowingCityObject[] cityList = manager.getTowingCityList();
			int size = cityList.length;

			String[] values = new String[size];

			for (int i = 0; i < size; i++) {
				JSTowingCityObject city = cityList[i];

				if (city != null) {
					values[i] = city.cityname;
				}
			}

			Display display = getWindowManager().getDefaultDisplay();
			Point outSize = new Point();
			display.getSize(outSize);

			citySpinner = new PoliceWhereSpinnerTownAdapter(this,
					R.layout.towing_spinner_town_layout, values, outSize.x);

			TowingFragment_01.SELECT_CITY_IDX = citySpinner.getPosition("臺北市");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return citySpinner;
	}

	/**
	 * Unlike the list and notice listeners, this one is not gated by isFirst. Each selection
	 * stores the city name and index used by the search, then moves the other tabs to the same
	 * city.
	 */
	private void ListenSearchCitySpinner(final Spinner citySpinner) {
		citySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (position >= 0) {
							try {
								UnitedTowFieldActivity.SELECT_CITY = parent
										.getItemAtPosition(position)
										.toString();
								SELECT_CITY_IDX = position;
							} catch (Exception e) {
								e.printStackTrace();
							}
							setSpinnerEvent(position, citySpinner);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				}

				);
	}

	/**
	 * Fills the static lists only when both are empty, so repeated calls add nothing. The two
	 * arrays are parallel: the code at index i belongs to the name at index i.
	 */
	private void updateCityList() {
		if (listCityCd.isEmpty() && listCityNm.isEmpty()) {
			String listCityCd_temp[] = { "10017", "10002", "63000", "65000",
					"68000", "10018", "66000", "10008", "10020", "67000",
					"64000" };

			String listCityNm_temp[] = { "基隆市", "宜蘭縣", "臺北市", "新北市",
					"桃園市", "新竹市", "臺中市", "南投縣", "嘉義市", "臺南市",
					"高雄市" };

			int length = listCityCd_temp.length;
			for (int i = 0; i < length; i++) {
				listCityCd.add(listCityCd_temp[i]);
			}
			length = listCityNm_temp.length;
			for (int i = 0; i < length; i++) {
				listCityNm.add(listCityNm_temp[i]);
			}
		}
	}

	/**
	 * Reads a location first, so the page load callback can use mostRecentLocation, then builds
	 * the map WebView and locks the screen to portrait.
	 */
	private void initialMap() {
		getLocation2();

		setupWebView();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Adds a new WebView to the map container on every call and loads MAP_URL. When the page
	 * finishes, it passes the device position and the last towing record to the page's script.
	 */
	private void setupWebView() {

		RelativeLayout webviewLayout = (RelativeLayout) findViewById(R.id.unite_towfield_web_view_container);

		webView = new WebView(this);
		webView.setLayoutParams(
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		webviewLayout.addView(webView);

		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {

				// Grants the page geolocation access for this origin without remembering the
				// choice.
				callback.invoke(origin, true, false);
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {

				webviewReady = true;

				//  Get current location. Send this back to javascript method
				if (mostRecentLocation == null) {
					
					Toast.makeText(UnitedTowFieldActivity.this, "無法定位,請檢查是否開啟訂位服務或訊號不穩", Toast.LENGTH_SHORT).show();
					
				} else {
					String myLatitude = Double.toString(mostRecentLocation.getLatitude()); 
					String myLongitude = Double.toString(mostRecentLocation.getLongitude());
					
					if (fData != null) {
						
						// Uses the last entry of each column of fData, so the record shown is
						// always the last one loaded for the city.
						String city = fData.getdCityName().get(fData.getdCityName().size() - 1); 
						String address = fData.getdAddress().get(fData.getdAddress().size() - 1); 
						String tel = fData.getdTEL_1().get(fData.getdTEL_1().size() - 1);
						String towLatitude = fData.getdLatitude().get(fData.getdLatitude().size() - 1); 
						String towLongitude = fData.getdLongitude().get(fData.getdLongitude().size() - 1);
						
						// Text values are put into single-quoted JavaScript string arguments;
						// latitude and longitude are passed as plain numbers.
						webView.loadUrl("javascript:getDeviceLatlng2(" + myLatitude + "," + myLongitude + "," + towLatitude + "," + towLongitude + ",'" + address + "','" + city + "','" + tel + "')");
					}
					
				}

			}

			// 拖吊場收到打電話指令
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// tel: links open the dialer. Returning true for every URL keeps the WebView on
				// the loaded page, since no link is loaded in it.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse(url));
					startActivity(intent);
				}
				return true;

			}

		});
		webView.loadUrl(MAP_URL);
	}

	/**
	 * Queries the local TowingField table for unexpired yards of the city, apart from one by name,
	 * and adds a marker for each. ExpireDate is compared as text against today's date as
	 * yyyy/mm/dd, which orders correctly only while both use that fixed-width format.
	 */
	private void setMultiFieldsMarkers(String city, String except) {
		String sql = "select latitude,longitude,TowingFieldName,Address,TEL_1 from TowingField where CityName = '"
				+ city
				+ "' and ExpireDate >= strftime('%Y/%m/%d', 'now') and TowingFieldName <>'"
				+ except + "'";
		TowingDBCheck tcCheck = new TowingDBCheck(this);
		Cursor myCursor = tcCheck.getCursor(sql);

		// The count check is needed: on an empty cursor isLast stays false, and moveToNext would
		// never end the loop. With three rows, the cursor moves from -1 to 0, 1 and 2, and then
		// isLast ends the loop.
		if (myCursor.getCount() > 0) {
			while (!myCursor.isLast()) {
				myCursor.moveToNext();
				webView.loadUrl("javascript:setMarkers(" + myCursor.getString(0)
						+ "," + myCursor.getString(1) + ",'"
						+ myCursor.getString(2) + "','"
						+ myCursor.getString(3) + "','"
						+ myCursor.getString(4) + "',false)");
			}
		}
		tcCheck.closeCursor();
	}

	/**
	 * Unlike the overload below, this adds a marker for every record, including the one whose name
	 * equals except.
	 */
	private void setMultiFieldsMarkersForNewSpec(TowingFieldData fData,
			String except) {
		if (fData == null)
			return;

		for (int i = 0; i < fData.getdTowingNAME().size(); i++) {

			webView.loadUrl("javascript:setMarkers("
					+ fData.getdLatitude().get(i) + ","
					+ fData.getdLongitude().get(i) + ",'"
					+ fData.getdTowingNAME().get(i) + "','"
					+ fData.getdAddress().get(i) + "','"
					+ fData.getdTEL_1().get(i) + "',false)");

		}
	}

	/**
	 * Skips the record whose name equals the trimmed except value and adds a marker for each of
	 * the others.
	 */
	private void setMultiFieldsMarkers(TowingFieldData fData, String except) {
		if (fData == null)
			return;

		for (int i = 0; i < fData.getDataCount(); i++) {

			if (!except.trim().equals(fData.getdTowingNAME().get(i))) {
				webView.loadUrl("javascript:setMarkers("
						+ fData.getdLatitude().get(i) + ","
						+ fData.getdLongitude().get(i) + ",'"
						+ fData.getdTowingNAME().get(i) + "','"
						+ fData.getdAddress().get(i) + "','"
						+ fData.getdTEL_1().get(i) + "',false)");
				
			}

		}
	}
	
	/**
	 * Picks the best enabled provider with default criteria, which replaces the GPS default just
	 * set. It stores that provider's last fix only when a location permission is granted.
	 */
	private void getLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		bestProvider = LocationManager.GPS_PROVIDER;
		bestProvider = locationManager.getBestProvider(criteria, true);
		
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		mostRecentLocation = locationManager.getLastKnownLocation(bestProvider);
	}

	/**
	 * Tries the network provider first: it registers for updates every 60 s or 10 m and reads its
	 * last fix. GPS is tried only when the network gave nothing. The result is always stored, so a
	 * failed attempt sets mostRecentLocation to null.
	 */
	public void getLocation2() {

		Location loc = null;

		try { 
			
			if (locationManager == null) {
				locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			}
			
			Boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); // get GPS status
			Boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); // get network status
			
			// When both providers are off, loc stays null and mostRecentLocation is cleared below.
			if (!isGPSEnabled && !isNetworkEnabled) {
				
			} else {
				
				if (isNetworkEnabled) {
					
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					
					//Enable the Network, 60000 = 60 seconds
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
					Log.d("Network", "Network Enabled");
					
					if (locationManager != null) {
						loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
				
				if (isGPSEnabled) {
					
					if (loc == null) {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
						Log.d("GPS", "GPS Enabled");
						
						if (locationManager != null) {
							loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mostRecentLocation = loc;
	}

	private void initialList() {
		View mainView = findViewById(android.R.id.content);
		// The dialog can't be dismissed by the user; showCityFieldData cancels it whether the load
		// succeeds or fails.
		mypDialog = new ProgressDialog(mainView.getContext());
		// 設置進度條風格，風格為圓形，旋轉的
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 設置ProgressDialog 標題
		mypDialog.setTitle("拖吊場資料下載中");
		// 設置ProgressDialog 提示訊息
		mypDialog.setMessage("請稍後...");

		// 設置ProgressDialog 是否顯示百分比
		mypDialog.setIndeterminate(false);
		// 設置ProgressDialog 是否可取消
		mypDialog.setCancelable(false);

		mypDialog.show();

		// Resets the shared selection in TowingFragment_01 to "臺北市" at index 0, whatever city
		// NOW_CITY holds.
		TowingFragment_01.SELECT_CITY = "臺北市";
		TowingFragment_01.SELECT_CITY_IDX = 0;

		showCityFieldData();

	}

	/**
	 * Loads the yard list for NOW_CITY, moves the list and notice spinners to that city and clears
	 * isFirst. It is called at startup, after getCity's lookup and after a selector result, so it
	 * is where the list follows the current city.
	 */
	private void showCityFieldData() {

		// The loop keeps the last match. When NOW_CITY is not in the list, count keeps its
		// previous value and that city is loaded instead.
		for (int i = 0; i < ListCityName.size(); i++) {
			if (UnitedTowFieldActivity.NOW_CITY.equals(ListCityName.get(i))) {
				count = i;
			}
		}

		try {
			JSTowingFieldInfoObject[] dataList = JSLocalDataDownloadManger
					.getInstance()
					.getTowingFieldInfoList(ListCityCode.get(count));
			fData = new TowingFieldData(dataList);

			if (mypDialog != null) {
				mypDialog.cancel();
			}

			listviewTextView
					.setText("目前選擇縣市:" + ListCityName.get(count));
			// The spinners are moved while isFirst is still true, and the change is applied before
			// isFirst is cleared below.
			listviewSpinner.setSelection(count);
			textviewSpinner.setSelection(count);

			listAdapter = new TowingListView_Field(context, fData, true,
					UnitedTowFieldActivity.this);
			listAdapter.cityName = ListCityName.get(count);
			list.setAdapter(listAdapter);

			list.setTextFilterEnabled(true);
			// Cleared only here after a successful load; if anything above throws, isFirst stays
			// true and the list and notice spinners keep ignoring selections.
			isFirst = false;
		} catch (Exception e) {
			e.printStackTrace();
			mypDialog.cancel();
		}
	}

	/**
	 * Builds the taxi city adapter in taxiCityList order. Returns null when the list is missing,
	 * and the taxi spinner then has no adapter.
	 */
	private PoliceWhereSpinnerTownAdapter getCityAdapter() {
		PoliceWhereSpinnerTownAdapter citySpinner = null;

		try {
			int size = taxiCityList.length;

			String[] values = new String[size];

			for (int i = 0; i < taxiCityList.length; i++) {
				values[i] = taxiCityList[i].cityname;
			}

			Display display = getWindowManager().getDefaultDisplay();
			Point outSize = new Point();
			display.getSize(outSize);
			int width = outSize.x;

			citySpinner = new PoliceWhereSpinnerTownAdapter(this,
					R.layout.towing_spinner_town_layout, values, width);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return citySpinner;
	}

	/**
	 * Sets up the taxi tab: it loads the taxi city list, fills the company list, and makes the
	 * spinner and list listeners. textWebView must exist before getLocationCityIndex runs, because
	 * that method loads script into it.
	 */
	private void initialCallTexi() {

		webviewLayoutTexiLayout = (RelativeLayout) findViewById(R.id.unite_towfield_taxi_view_container);

		textWebView = new WebView(this);

		// Hidden until the taxi tab button makes it visible.
		webviewLayoutTexiLayout.setVisibility(View.INVISIBLE);

		locateManager = new GoogleLocateServicesManager(this, EventHandler.taxiSearchActivity);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		taxiTowfieldSpinner = (Spinner) findViewById(R.id.taxi_towfield_select_spinner);
		taxiTowfieldListView = (ListView) findViewById(R.id.taxi_towfield_listView);

		JSLocalDataDownloadManger manager = JSLocalDataDownloadManger
				.getInstance();

		taxiCityList = manager.getTaxiCityList();

		manager = JSLocalDataDownloadManger.getInstance();
		// cityCodeString is set only when getCity's lookup resolved an admin area, which comes
		// after this; till then null is passed.
		taxiDataList = manager.getTaxiData(cityCodeString);

		taxiTowfieldSpinner.setAdapter(getCityAdapter());

		taxiTowfieldSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						// Selections are ignored until the notice spinner listener first sets
						// taxiEnable.
						if (!taxiEnable) {
							return;
						}

						// position indexes taxiCityList, the list the taxi adapter was built from.
						// The company list for that city's code replaces the shown one.
						JSTaxiCityObject cityObject = taxiCityList[position];
						JSLocalDataDownloadManger manager = JSLocalDataDownloadManger
						.getInstance();
						taxiDataList = manager.getTaxiData(cityObject.citycode);
						TaxiListView_Field listAdapter = new TaxiListView_Field(
								taxiDataList, UnitedTowFieldActivity.this);
						taxiTowfieldListView.setAdapter(listAdapter);

						setSpinnerEvent(position, taxiTowfieldSpinner);

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});

		TaxiListView_Field listAdapter = new TaxiListView_Field(taxiDataList,
				this);
		taxiTowfieldListView.setAdapter(listAdapter);

		try {
			for (int i = 0; i < taxiCityList.length; i++) {
				if (cityCodeString!=null) {
					if (cityCodeString.equals(taxiCityList[i].citycode)) {
						taxiTowfieldSpinner.setSelection(i);
					}
				}
		     }
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Tapping a company asks for confirmation and then places the call directly.
		taxiTowfieldListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						try {
							JSTaxiObject taxiObject = taxiDataList[position];
							String tel_phone;

							// For a number stored as "A:B", the part after the first colon, "B",
							// is dialled; text after any second colon is dropped.
							if (taxiObject.tel.contains(":")) {
								tel_phone = taxiObject.tel.split(":")[1]
										.toString();
							} else {
								tel_phone = taxiObject.tel;
							}

							final String telephone = tel_phone;
							calldialogDial = new AlertDialog.Builder(
									UnitedTowFieldActivity.this)
									.setTitle("是否撥打" + tel_phone + "?")
									.setIcon(
											android.R.drawable.ic_dialog_info)
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											})
									.setPositiveButton(
											"確認",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// ACTION_CALL needs the CALL_PHONE permission.
													// Without it, only a prompt is shown and no call is
													// placed.
													if (ContextCompat
															.checkSelfPermission(
																	UnitedTowFieldActivity.this,
																	Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
														AlertDialog.Builder alertDialog = new AlertDialog.Builder(
																UnitedTowFieldActivity.this);
														alertDialog
																.setTitle("請開啟撥打權限");
														alertDialog
																.setPositiveButton(
																		"確認",
																		null);
														alertDialog.show();
													} else {
														Intent it = new Intent();
														it.setAction(Intent.ACTION_CALL);
														it.setData(Uri
																.parse("tel:"
																		+ telephone));
														startActivityForResult(
																it, 0);
													}
												}
											}).create();
							// Not cancelable, so the dialog closes only through one of its two
							// buttons.
							calldialogDial.setCancelable(false);
							calldialogDial.show();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Registers a network location listener that reports on every update and geocodes the first
	 * usable fix. isLocate makes sure only one address ever reaches getLocationCityIndex. Nothing
	 * happens while taxigeocoder is null.
	 */
	public void getLocationFromAddress() {

		locationListener = new LocationListener() {

			boolean isLocate = false;

			@Override
			public void onLocationChanged(Location location) {

				try {
					if (taxigeocoder != null) {
						List<Address> addresses = taxigeocoder
								.getFromLocation(location.getLatitude(),
										location.getLongitude(), 1);

						if (!isLocate) {

							if (addresses != null && addresses.size() > 0) {

								if (addresses.get(0).getAdminArea() != null) {
									getLocationCityIndex(addresses.get(0)
											.getAdminArea());
								}
								isLocate = true;
							}
						}
					}
				} catch (IOException e0) {
					e0.printStackTrace();
				}

			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}

	/**
	 * Maps a city name to the code sent to the taxi page. Names must match exactly; 臺北市, 臺中市
	 * and 臺南市 are also taken with 台. Anything else falls back to "63000". A null name makes the
	 * switch throw, so callers check for null first.
	 */
	private void getLocationCityIndex(String City) {
		switch (City) {
		case "臺北市":
		case "台北市":
			cityCodeString = "63000";
			break;

		case "新北市":
			cityCodeString = "65000";
			break;

		case "桃園市":
			cityCodeString = "68000";
			break;

		case "新竹市":
			cityCodeString = "10018";
			break;

		case "臺中市":
		case "台中市":
			cityCodeString = "66000";
			break;

		case "南投縣":
			cityCodeString = "10008";
			break;

		case "嘉義市":
			cityCodeString = "10020";
			break;

		case "臺南市":
		case "台南市":
			cityCodeString = "67000";
			break;

		case "高雄市":
			cityCodeString = "64000";
			break;

		case "基隆市":
			cityCodeString = "10017";
			break;

		case "彰化縣":
			cityCodeString = "10007";
			break;

		case "苗栗縣":
			cityCodeString = "10005";
			break;

		case "澎湖縣":
			cityCodeString = "10016";
			break;

		case "花蓮縣":
			cityCodeString = "10015";
			break;

		case "新竹縣":
			cityCodeString = "10004";
			break;

		case "臺東縣":
			cityCodeString = "10014";
			break;

		case "屏東縣":
			cityCodeString = "10013";
			break;

		case "宜蘭縣":
			cityCodeString = "10002";
			break;

		case "嘉義縣":
			cityCodeString = "10010";
			break;

		case "雲林縣":
			cityCodeString = "10009";
			break;
			
		case "金門縣":
			cityCodeString = "09020";
			break;
			
		case "連江縣":
			cityCodeString = "09007";
			break;

		default:
			cityCodeString = "63000";
			break;
		}
		// Passes the code to the taxi page script. For example, "台中市" sets "66000" and loads
		// javascript:getPlaceData("66000").
		textWebView.loadUrl("javascript:getPlaceData(\"" + cityCodeString+ "\")");
	}

	private void initialLeadingCarNotice() {
		showCaution(); // 顯示領車須知
	}

	/**
	 * Fetches the notice with a blocking HTTP GET and keeps PS_CAUTIONDESC from the first object
	 * of the JSON array. On the main thread, Android throws NetworkOnMainThreadException, which
	 * the catch here logs, and leadnote is left unchanged.
	 */
	public static void connectLeadingCar(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);

		try {
			HttpEntity entity = client.execute(get).getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();

				String response = convertStreamToString(instream);

				// JSON
				JSONArray jArray = new JSONArray(response);
				JSONObject json_data = jArray.getJSONObject(0);
				leadnote = json_data.getString("PS_CAUTIONDESC").replace(
						"\\n", "\n");

				instream.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup as showCityFieldData: count becomes the last index of NOW_CITY, or keeps its old
	 * value. The notice text is left unchanged when the load fails.
	 */
	private void showCaution() {

		for (int i = 0; i < ListCityName.size(); i++) {
			if (UnitedTowFieldActivity.NOW_CITY.equals(ListCityName.get(i))) {
				count = i;
			}
		}

		try {

			leadnote = JSLocalDataDownloadManger.getInstance()
					.getTowingCautionList(ListCityCode.get(count)).towingCautionInfo
					.replace("\\n", "\n");

			unite_towfield_list_items.setText(leadnote);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Reads the stream with the platform's default charset and adds "\n" after every line, so the
	 * result ends with a newline and any "\r\n" line ends become "\n". The stream is closed in the
	 * finally block.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Opens the city selector with request code 1 and tells it which tab is active. The == checks
	 * compare identity; they hold because currentItem is only ever assigned these string literals,
	 * which Java interns. "Search" matches no branch, so no Status is sent for it.
	 */
	private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {

		public void onClick(View view) { // 點選右方選單
			Intent intentSelect = new Intent(UnitedTowFieldActivity.this,
					UniteSelectItemActivity.class);
			intentSelect.putExtra("Activity", "UnitedTowFieldActivity");

			if (currentItem == "Map") {
				intentSelect.putExtra("Status", "Map");
			} else if (currentItem == "List") {
				intentSelect.putExtra("Status", "List");
			} else if (currentItem == "Taxi") {
				intentSelect.putExtra("Status", "Taxi");
			} else if (currentItem == "Info") {
				intentSelect.putExtra("Status", "Info");
			}

			startActivityForResult(intentSelect, 1); // 接收回傳參數
		}
	};

	/**
	 * Handles each result group it finds on its own, whatever the request code. Only RESULT_OK
	 * results are used.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {

			if (data.getStringExtra("UniteSelectItemActivitySelectNm") != null) {
				String selectStr = data.getStringExtra("UniteSelectItemActivitySelectNm");
				selectItemCityCode = data.getStringExtra("UniteSelectItemActivitySelectCd");
				String selectIDX = data.getStringExtra("UniteSelectItemActivitySelectIDX");

				TowingFragment_01.SELECT_CITY = selectStr;
				NOW_CITY = selectStr;
				// The index goes only to TowingFragment_01; showCityFieldData finds its own index
				// by looking up NOW_CITY in ListCityName.
				TowingFragment_01.SELECT_CITY_IDX = Integer.parseInt(selectIDX);

				showCityFieldData();
			}

			if (data.getStringExtra("UniteSelectItemActivitySelectInfoNm") != null) {
				String selectStr = data.getStringExtra("UniteSelectItemActivitySelectInfoNm");
				selectItemInfoCityCode = data.getStringExtra("UniteSelectItemActivitySelectInfoCd");
				String selectIDX = data.getStringExtra("UniteSelectItemActivitySelectInfoIDX");

				TowingFragment_01.SELECT_CITY = selectStr;
				NOW_CITY = selectStr;
				TowingFragment_01.SELECT_CITY_IDX = Integer.parseInt(selectIDX);
				
				// The notes list is replaced before showCaution loads the text for the newly
				// picked city.
				aryNotes = new ArrayList<String>();
				showCaution();
			}

			// 計程車縣市選擇
			if(data.getStringExtra("UniteSelectItemActivityTaxiCityNm") != null){

				String selectCityNm = data.getStringExtra("UniteSelectItemActivityTaxiCityNm");
				// Sends the chosen city's code to the taxi page before the spinner moves.
				getLocationCityIndex(selectCityNm);
				// the taxi spinner's own listener lists the city's companies
				for (int i = 0; i < taxiCityList.length; i++) {
					if (taxiCityList[i].cityname.equals(selectCityNm)) {
						taxiTowfieldSpinner.setSelection(i);
					}
				}
			}
			
			// An XML search result from the selector switches to the list tab, rebuilds the list
			// from the XML, clears the map markers around the device position and adds a marker
			// for each returned yard.
			if (data.getStringExtra("UnitedTowFieldActivityXML") != null) {
				String result = data.getStringExtra("UnitedTowFieldActivityXML");

				webView.setVisibility(View.GONE);
				listviewContent.setVisibility(View.VISIBLE);
				webviewLayoutTexiLayout.setVisibility(View.GONE);
				textviewContent.setVisibility(View.GONE);

				final Button searchbutton = (Button) findViewById(R.id.unite_towfield_search);
				final Button listitemButton = (Button) findViewById(R.id.unite_towfield_list_item);
				final Button taxiitemButton = (Button) findViewById(R.id.unite_towfield_taxi_item);
				final Button infoitemButton = (Button) findViewById(R.id.unite_towfield_info_item);

				listitemButton.setBackgroundColor(Color.parseColor("#007AFF"));
				listitemButton.setTextColor(Color.parseColor("#FFFFFF"));
				taxiitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				taxiitemButton.setTextColor(Color.parseColor("#007AFF"));
				infoitemButton.setBackgroundColor(Color.parseColor("#FDF9EE"));
				infoitemButton.setTextColor(Color.parseColor("#007AFF"));

				Element xmlElement = getXMLElement(result);
				TowingFieldData dataResult = new TowingFieldData(xmlElement,
						true);
				list.setAdapter(null);
				listAdapter = new TowingListView_Field(context, dataResult,
						UnitedTowFieldActivity.this);

				list.setAdapter(listAdapter);

				// Reads the first TowingNAME text directly; there is no empty check here, so a
				// reply without that tag throws.
				String Tname = xmlElement.getElementsByTagName("a:TowingNAME")
						.item(0).getChildNodes().item(0).getNodeValue();
				String lat1 = Double.toString(mostRecentLocation.getLatitude());
				String lon1 = Double.toString(mostRecentLocation.getLongitude());
				webView.loadUrl("javascript:clearMarkers( " + lat1 + "," + lon1
						+ ")");
				setMultiFieldsMarkersForNewSpec(dataResult, Tname);
			}
		}
	}

	/**
	 * Parses a whole XML string and returns its root element, or null when parsing fails.
	 */
	public static Element getXMLElement(String xml) {
		Element element = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			Document doc = db.parse(is);

			if (doc.hasChildNodes()) {
				element = doc.getDocumentElement();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// return DOM
		return element;
	}

	/**
	 * Appends to ListCityCode and ListCityName, so it must run only once. The list and notice
	 * spinners each get their own adapter over the same names, so a position in one is the same
	 * city in the other.
	 */
	private void getCityListSpinner() {

		try {
			JSTowingCityObject[] cityList = JSLocalDataDownloadManger
					.getInstance().getTowingCityList();
			JSTowingCityObject cityObject;

			for (int i = 0; i < cityList.length; i++) {
				cityObject = cityList[i];
				ListCityCode.add(cityObject.citycode);
				ListCityName.add(cityObject.cityname);
			}

			listviewSpinner.setAdapter(getCityNameSpinner());
			textviewSpinner.setAdapter(getCityNameSpinner());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies the current names into an array, so names added later don't show in an adapter that
	 * is already built.
	 */
	private PoliceWhereSpinnerTownAdapter getCityNameSpinner() {

		String[] cityList = ListCityName.toArray(new String[0]);

		Display display = getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		int width = outSize.x;

		PoliceWhereSpinnerTownAdapter citySpinner = new PoliceWhereSpinnerTownAdapter(
				this, R.layout.towing_spinner_town_layout, cityList, width);

		return citySpinner;
	}

	/**
	 * Applies the same city to the other three city spinners so every tab shows one city. The
	 * three towing spinners share one list, so the index is used unchanged. Each setSelection can
	 * fire that spinner's own listener, which calls back here. This settles because a spinner is
	 * moved only when its position actually changes.
	 */
	public void setSpinnerEvent(int pos, Spinner curSpinner) {

		// The taxi spinner lists the taxi cities, in another order: a city goes across by name.
		String cityName = curSpinner == taxiTowfieldSpinner ? taxiCityList[pos].cityname : ListCityName.get(pos);
		// Keeps the taxi spinner's current position when the city is not a taxi city. When a name
		// appears twice, the last match wins.
		int taxiPos = taxiTowfieldSpinner.getSelectedItemPosition();
		for (int i = 0; i < taxiCityList.length; i++) {
			if (taxiCityList[i].cityname.equals(cityName)) {
				taxiPos = i;
			}
		}
		if (curSpinner == listviewSpinner) {
			selectCity(textviewSpinner, pos);
			selectCity(searchSpinner, pos);
			selectCity(taxiTowfieldSpinner, taxiPos);
		} else if (curSpinner == textviewSpinner) {
			selectCity(listviewSpinner, pos);
			selectCity(searchSpinner, pos);
			selectCity(taxiTowfieldSpinner, taxiPos);
		} else if (curSpinner == searchSpinner) {
			selectCity(listviewSpinner, pos);
			selectCity(textviewSpinner, pos);
			selectCity(taxiTowfieldSpinner, taxiPos);
		} else if (curSpinner == taxiTowfieldSpinner && (pos = ListCityName.indexOf(cityName)) >= 0) {
			selectCity(listviewSpinner, pos);
			selectCity(textviewSpinner, pos);
			selectCity(searchSpinner, pos);
		}
	}

	// A spinner already on the city is left alone: a host that reports every setSelection would
	// otherwise bounce the selection between the spinners without end.
	private void selectCity(Spinner spinner, int pos) {
		if (spinner.getSelectedItemPosition() != pos) {
			spinner.setSelection(pos);
		}
	}

	/**
	 * The updates requested in getCity and getLocation2 arrive here and are dropped; the screen
	 * uses only the last-known fixes read when it registers.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	protected void onDestroy() {
		// Removes only this activity's registration; the separate listener made in
		// getLocationFromAddress is not included.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Finds a last-known fix from the best enabled fine-accuracy provider, then from the network
	 * provider, then from the best provider again. If one is found, it geocodes the fix in
	 * AddressLookup and sets NOW_CITY from the admin area. Without a location permission, it
	 * returns early and NOW_CITY keeps its value.
	 */
	private void getCity() {
		try {

			locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			String provider = locationManager.getBestProvider(criteria, true);

			// getBestProvider returns null when no enabled provider fits the criteria, and then
			// this step is skipped.
			if (provider != null) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				
				locationManager.requestLocationUpdates(provider, 1000, 0, this);
				isEnabled = locationManager.isProviderEnabled(provider);
				mostRecentLocation = locationManager.getLastKnownLocation(provider);
			}

			if (mostRecentLocation == null) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);
				isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				mostRecentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (mostRecentLocation == null) {
				String bestProvider = locationManager.getBestProvider(criteria, true);

				if (bestProvider != null) {
					locationManager.requestLocationUpdates(bestProvider, 1000, 0, this);
					isEnabled = locationManager.isProviderEnabled(bestProvider);
					mostRecentLocation = locationManager.getLastKnownLocation(bestProvider);
				}
			}

			final Geocoder coder = new Geocoder(this, Locale.getDefault());

			if (mostRecentLocation != null) {
				final double latitude = mostRecentLocation.getLatitude();
				final double longitude = mostRecentLocation.getLongitude();
				// The lookup may use the network, so it runs off the main thread.
				// take the first address found for the current location
				new AddressLookup(coder, latitude, longitude) {
					@Override
					protected void onPostExecute(List<Address> result) {
						addresses = result;
						try {
							// With no result, addresses is null, so this line throws and the catch
							// leaves NOW_CITY unchanged.
							if (!addresses.isEmpty()) {
								// Turns every "台" into "臺" so the name matches the towing city
								// list. For example, "台中市" becomes "臺中市".
								UnitedTowFieldActivity.NOW_CITY = addresses.get(0)
										.getAdminArea()
										.replaceAll("台", "臺");

								// An admin area of "臺灣省" names no single city, so the city falls
								// back to "臺北市".
								if (addresses
										.get(0)
										.getAdminArea()
										.replaceAll("台", "臺").equals("臺灣省")) {

									UnitedTowFieldActivity.NOW_CITY = "臺北市";

								}

								// Both tab labels show the new city right away, before the yard
								// list reloads below.
								listviewTextView.setText("目前選擇縣市:" + UnitedTowFieldActivity.NOW_CITY);
								textviewTextView.setText("目前選擇縣市:" + UnitedTowFieldActivity.NOW_CITY);

								//初始化計程車當前位置
								taxigeocoder = new Geocoder(UnitedTowFieldActivity.this, Locale.getDefault());
								// The taxi lookup is the same one, so its address is reused. It passes
								// the raw geocoder name, because getLocationCityIndex keys some cities
								// with 台.
								List<Address> taxiaddresses = addresses;
								if (taxiaddresses != null && taxiaddresses.size() > 0) {

									if (taxiaddresses.get(0).getAdminArea() != null) {
										getLocationCityIndex(taxiaddresses.get(0)
												.getAdminArea());
									}

								}

								// onCreate built the tabs before the city came; it is shown on them
								// as a city picked in the selector is.
								showCityFieldData();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
