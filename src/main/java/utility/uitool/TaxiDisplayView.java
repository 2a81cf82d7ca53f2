/*
 * An activity lists taxi services for a city chosen from a spinner, and tapping a service offers
 * to dial it. onCreate starts network location updates. The first geocoded fix that has an
 * admin-area name is mapped to a city code and moves the spinner to it. The spinner's selection
 * listener then reloads the list for that city. The cityCode field is shared between the location
 * callback and getData, and getData first reads it while it is still null, before any fix can
 * arrive. Location updates stop in onDestroy.
 */
package utility.uitool;

import utility.dataprocess.AddressLookup;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.modules.JSTaxiCityObject;
import tw.gov.prisalin.callservice.modules.JSTaxiObject;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;

import utility.adapter.TaxiListView_Field;
import utility.jsondatadownloader.JSLocalDataDownloadManger;

public class TaxiDisplayView extends BaseActivity{

	private Spinner spinner;  //下拉框
	private ListView list;
	private JSTaxiCityObject[] taxiCityList;
	private JSTaxiObject[] taxiDataList;
	private Geocoder taxigeocoder;
	private GoogleLocateServicesManager locateManager=null;
	LocationListener locationListener;
	LocationManager locationManager;
	private AlertDialog calldialogDial;
	String cityCode = null;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView. The result tells whether the custom title layout
		// can be installed.
		boolean blHasTitleBar    = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		setContentView(R.layout.taxi_display);
		if ( blHasTitleBar )
		{
			getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar );
		}
		setBarTitle("呼叫計程車");
		setLeftButton(R.string.last_page,NpaCallActivity.class);

		taxigeocoder = new Geocoder(this, Locale.getDefault());

		locateManager = new GoogleLocateServicesManager(this,EventHandler.taxiSearchActivity);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only registers the listener. Fixes are delivered later on the main thread, after this
		// method has assigned spinner and list.
		getLocationFromAddress();
		spinner = (Spinner) findViewById(R.id.taxi_select_spinner);
		list = (ListView) findViewById(R.id.taxi_listView);
		// On screens of 6 inches or more, the left layout is pushed down by a 50 px top margin.
		if (isTablet()) {
			RelativeLayout rlChatLeft = (RelativeLayout) findViewById(R.id.rl_chat_left);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlChatLeft
					.getLayoutParams();
			layoutParams.setMargins(0, 50, 0, 0);
			rlChatLeft.setLayoutParams(layoutParams);
		}

		getData();
	}

	public void getData(){
	
		// The instance returned is ignored; the static getters below supply the data.
		JSLocalDataDownloadManger.getInstance();
	
		taxiCityList = JSLocalDataDownloadManger.getTaxiCityList();
		JSLocalDataDownloadManger.getInstance();
		taxiDataList = JSLocalDataDownloadManger.getTaxiData(cityCode);

		spinner.setAdapter(getCityAdapter());
		// A Spinner also reports its initial selection after layout. So this runs once for index 0
		// even without a user action, and again whenever getLocationCityIndex moves the selection.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(
					AdapterView<?> adapterView, View view, int position, long id) {
					// Position maps straight into taxiCityList, because getCityAdapter builds the
					// names in the same order.
					JSTaxiCityObject city = taxiCityList[position];

					JSLocalDataDownloadManger.getInstance();
					// The field is replaced as well as the adapter, so the item-click handler
					// reads the array that is currently shown.
					taxiDataList = JSLocalDataDownloadManger.getTaxiData(city.citycode);
					TaxiListView_Field field = new TaxiListView_Field(taxiDataList, TaxiDisplayView.this);
		
					list.setAdapter(field);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		TaxiListView_Field field = new TaxiListView_Field(taxiDataList, TaxiDisplayView.this);
	
		list.setAdapter(field);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				
				try{
					
					JSTaxiObject obj = taxiDataList[position];
					
					String telephone="";
					// With a colon, the text between the first and second colons is kept. For
					// example, "a:123" gives "123" and "a:b:c" gives "b".
					if(obj.tel.contains(":")){
						telephone = obj.tel.split(":")[1].toString();
					}else{
						telephone = obj.tel;
					}
					final String telephone1 = telephone;
					calldialogDial = new AlertDialog.Builder(TaxiDisplayView.this)
							.setTitle("是否撥打" + telephone + "?")
							.setIcon(android.R.drawable.ic_dialog_info)
						
							.setNegativeButton("取消", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setPositiveButton("確認", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									// The permission is checked only when the user confirms. If it
									// is missing, a notice is shown and no request is made.
									int callPhonePermission = ContextCompat.checkSelfPermission(TaxiDisplayView.this,Manifest.permission.CALL_PHONE);
									if (callPhonePermission != PackageManager.PERMISSION_GRANTED) {
										AlertDialog.Builder builder = new AlertDialog.Builder(TaxiDisplayView.this);
										builder.setTitle("請開啟撥打權限");
										builder.setPositiveButton("確認", null);
										builder.show();
									}else{
										Intent callintent = new Intent();
										// ACTION_CALL dials the number directly instead of opening
										// the dialer.
										callintent.setAction("android.intent.action.CALL");
										callintent.setData(Uri.parse("tel:" + telephone1));
										startActivityForResult(callintent, 0);
									}
								}
							})
							.create();
					calldialogDial.setCancelable(false);
					calldialogDial.show();
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
	}

	/**
	 * Names are placed in the same index order as taxiCityList, so spinner positions match city
	 * entries. If taxiCityList is null, the exception is caught and null is returned.
	 */
	private ArrayAdapter<String> getCityAdapter() {
		ArrayAdapter<String> adapter = null;
		try {
			String[] cityStrArray = new String[taxiCityList.length];
			for(int i = 0; i < taxiCityList.length; i++) {
				cityStrArray[i] = taxiCityList[i].cityname;
			}
			adapter = new ArrayAdapter<String>(TaxiDisplayView.this, R.layout.towing_spinner_layout, cityStrArray);
			adapter.setDropDownViewResource(R.layout.towing_spinner_layout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adapter;
	}
	

//	定位更新與取得
	public void getLocationFromAddress(){

		locationListener = new LocationListener() {
			// Belongs to this one listener. After the first lookup that returns any address, later
			// fixes still start lookups but their results are ignored.
			boolean isLocate = false;
			public void onStatusChanged(String p, int s, Bundle bundle) {
			}
			public void onProviderEnabled(String provider) {
			}
			public void onProviderDisabled(String provider) {
			}
			public void onLocationChanged(Location location) {
				if (taxigeocoder != null) {
					final double latitude = location.getLatitude();
					final double longitude = location.getLongitude();
					// The lookup may use the network, so it runs off the main thread.
					new AddressLookup(taxigeocoder, latitude, longitude) {
						protected void onPostExecute(List<Address> addressList) {
							// isLocate becomes true even when the first address has no admin area,
							// so no later fix will move the spinner.
							if(!isLocate&&addressList != null && addressList.size() > 0){
								if(addressList.get(0).getAdminArea()!=null){
									String loc = addressList.get(0).getAdminArea();
									getLocationCityIndex(loc);
								}
								isLocate = true;
							}
						}
					}.execute();
				}
			}
		};
		// Without fine or coarse location permission, no updates are registered and the spinner
		// keeps its initial city.
		if (ActivityCompat.checkSelfPermission(TaxiDisplayView.this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TaxiDisplayView.this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			// Min time 0 and min distance 0 ask for every fix the network provider produces.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, locationListener);
		}
	}
	private void getLocationCityIndex(String loc) {

		// Exact string match on the admin area name. Both 台 and 臺 forms are listed for the
		// municipalities; any other spelling falls to the default.
		switch(loc){
			// Codes are compared as strings against citycode in taxiCityList below, so their text,
			// including leading zeros, must match exactly.
			case "新北市":
				cityCode = "65000";
				break;
			case "桃園市":
				cityCode = "68000";
				break;
			case "臺北市":
			case "台北市":
				cityCode = "63000";
				break;
			case "臺中市":
			case "台中市":
				cityCode = "66000";
				break;
			case "臺南市":
			case "台南市":
				cityCode = "67000";
				break;
			case "高雄市":
				cityCode = "64000";
				break;

			case "基隆市":
				cityCode = "10017";
				break;
			case "新竹市":
				cityCode = "10018";
				break;
			case "嘉義市":
				cityCode = "10020";
				break;

			case "新竹縣":
				cityCode = "10004";
				break;
			case "苗栗縣":
				cityCode = "10005";
				break;
			case "彰化縣":
				cityCode = "10007";
				break;
			case "南投縣":
				cityCode = "10008";
				break;
			case "雲林縣":
				cityCode = "10009";
				break;
			case "嘉義縣":
				cityCode = "10010";
				break;
			case "宜蘭縣":
				cityCode = "10002";
				break;
			case "屏東縣":
				cityCode = "10013";
				break;
			case "臺東縣":
				cityCode = "10014";
				break;
			case "花蓮縣":
				cityCode = "10015";
				break;
			case "澎湖縣":
				cityCode = "10016";
				break;

			case "金門縣":
				cityCode = "09020";
				break;
			case "連江縣":
				cityCode = "09007";
				break;
			default:
				cityCode = "63000";
				break;
		}
		if(loc.length()==0){
			cityCode = "63000";
		}
		// 下拉框改到定位的縣市, 清單隨之更新
		for (int i = 0; i < taxiCityList.length; i++) {
			// There is no break, so the last matching index wins. setSelection triggers the
			// spinner listener, which reloads the list. If no city matches, the spinner stays as
			// it is.
			if (taxiCityList[i].citycode.equals(cityCode)) {
				spinner.setSelection(i);
			}
		}
	}
	/**
	 * Computes the diagonal in inches as sqrt((w/xdpi)² + (h/ydpi)²). Example: 1080x1920 at 420
	 * dpi gives 2.57 and 4.57, about 5.24 inches, so not a tablet. Any error leaves the result
	 * false.
	 */
	public boolean isTablet() {
		boolean isTablet = false;
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float x = dm.widthPixels / dm.xdpi;
			float y = dm.heightPixels / dm.ydpi;
			double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			isTablet = screenInches >= 6.0;
		} catch (Throwable t) {
		}
		return isTablet;
	}

	@Override
	protected void onDestroy() {
		// The listener was registered only when permission allowed it. Removing it here stops
		// fixes from arriving after the activity is gone.
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}
}
