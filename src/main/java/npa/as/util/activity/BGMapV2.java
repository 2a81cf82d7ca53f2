package npa.as.util.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import npa.as.util.BGService;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

/**
 * @ClassName BGMapV2.java
 * @Description 地圖: shows my position (extras "lat"/"lon", String from the map button or double
 *              from the friend list) and, when started with a friend Bundle (keys Lat, Lng,
 *              Nickname, Status, GPSTime), the friend's position. The 110 button returns
 *              RESULT_OK with "calling110"=true; BGAbility then reports and dials.
 */
public class BGMapV2 extends BGBaseActivity implements OnMapReadyCallback {
	
	private static final float ZOOM = 16f;
	
	TextView txtBGMapInfo = null;
	Button btnBGMapCall110 = null;
	
	GoogleMap googleMap = null;
	
	/** My position, null when not given. */
	LatLng myLatLng = null;
	/** The friend's position, null when not in friend mode or not known. */
	LatLng friendLatLng = null;
	String strFriendTitle = "";
	String strFriendSnippet = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean hasTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.bgmapv2);
		
		if (hasTitleBar)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		
		txtBGMapInfo = (TextView) findViewById(R.id.txtBGMapInfo);
		btnBGMapCall110 = (Button) findViewById(R.id.btnBGMapCall110);
		
		ReadExtras(getIntent().getExtras());
		
		btnBGMapCall110.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Call110Dialog();
			}
		});
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.bgmap);
		if (mapFragment != null)
			mapFragment.getMapAsync(this);
		
		_initControls();
	}//end of onCreate
	
	private void _initControls() {
		thisActivity = this;
		setBarTitle(friendLatLng != null || !strFriendTitle.equals("") ? "親友位置" : "我的位置");
		
		setLeftButton(R.string.bgapp_name, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setRightButton(0, NpaCallActivity.class);
	}
	
	/**
	 * Reads "lat"/"lon" (String or double) and the friend's Bundle keys.
	 */
	private void ReadExtras(Bundle extras) {
		if (extras == null) {
			txtBGMapInfo.setText("目前無法取得定位資料");
			return;
		}
		
		Double lat = ToDouble(extras.get("lat"));
		Double lon = ToDouble(extras.get("lon"));
		if (lat != null && lon != null && !(lat == 0 && lon == 0))
			myLatLng = new LatLng(lat, lon);
		
		if (extras.containsKey("PassportID")) {
			String strNickname = NotNull(extras.getString("Nickname"));
			String strStatus = NotNull(extras.getString("Status"));
			String strGPSTime = NotNull(extras.getString("GPSTime"));
			
			Double friendLat = ToDouble(extras.get("Lat"));
			Double friendLng = ToDouble(extras.get("Lng"));
			if (friendLat != null && friendLng != null && !(friendLat == 0 && friendLng == 0))
				friendLatLng = new LatLng(friendLat, friendLng);
			
			strFriendTitle = strNickname.equals("") ? NotNull(extras.getString("PassportID")) : strNickname;
			strFriendSnippet = StatusText(strStatus) + (strGPSTime.equals("") ? "" : " " + strGPSTime);
			
			if (friendLatLng == null)
				txtBGMapInfo.setText(strFriendTitle + ": 目前無位置資料");
			else
				txtBGMapInfo.setText(strFriendTitle + ": " + strFriendSnippet);
		} else if (myLatLng == null) {
			txtBGMapInfo.setText("目前無法取得定位資料");
		} else {
			txtBGMapInfo.setText("我的位置: " + myLatLng.latitude + "," + myLatLng.longitude);
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		
		Marker focus = null;
		if (myLatLng != null) {
			focus = googleMap.addMarker(new MarkerOptions().position(myLatLng).title("我的位置"));
		}
		if (friendLatLng != null) {
			focus = googleMap.addMarker(new MarkerOptions().position(friendLatLng)
					.title(strFriendTitle).snippet(strFriendSnippet));
		}
		if (focus != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(focus.getPosition()));
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(ZOOM));
			focus.showInfoWindow();
		}
	}
	
	/**
	 * Confirms, then returns "calling110"=true to BGAbility, which reports and dials.
	 */
	private void Call110Dialog() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle("是否撥打110?");
		alt_bld.setIcon(android.R.drawable.ic_dialog_info);
		alt_bld.setNegativeButton("取消", null);
		alt_bld.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent in = new Intent();
				in.putExtra("calling110", true);
				setResult(Activity.RESULT_OK, in);
				finish();
				overridePendingTransition(0, 0);
			}
		});
		alt_bld.show();
	}
	
	private static String StatusText(String strStatus) {
		if (strStatus.equals("S"))
			return "開始記錄";
		if (strStatus.equals("M"))
			return "正常回報";
		if (strStatus.equals("E"))
			return "結束記錄";
		if (strStatus.equals("R"))
			return "報案";
		if (strStatus.equals("U"))
			return "5分鐘未回報";
		if (strStatus.equals("Z"))
			return "無記錄";
		return "";
	}
	
	/**
	 * A Double/Number value or a numeric String as double; null otherwise.
	 */
	private static Double ToDouble(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				BGService.LogE("BGMapV2", e.getMessage());
			}
		}
		return null;
	}
	
	private static String NotNull(String s) {
		return s == null ? "" : s;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		overridePendingTransition(0, 0);
	}
}
