/*
 * Runs the screen for one outgoing SIP call. onCreate reads the intent extras and saved
 * preferences, wires the video surfaces, chat list and map, then places the call with an XML
 * invite built from the caller's profile and position. The activity registers itself as the
 * Linphone core listener, so callState and messageReceived drive the flow: the first
 * OutgoingProgress starts a thread that sends a LOCATIONUPDATE info about every five seconds, a
 * system_channel sip_talk command unlocks text input, and CallEnd turns the screen into a
 * transcript. The video, map and chat views share one layout and are switched through
 * current_active_view, which the map listeners check. A restartable timer thread hides the control
 * bars five seconds after the last interaction, and video visibility changes are throttled to at
 * most one per two seconds.
 */
package tw.gov.prisalin.callservice.sip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravaza.util.TripleDesEncryptDecrypt;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import tw.com.zaldavan.SipLib;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.ChatMsgEntity;
import tw.gov.prisalin.callservice.activities.ChatMsgViewAdapter;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class CallActivity extends BaseActivity implements LinphoneCoreListener, OnMapReadyCallback {

	/**
	 * Set to the application context in onCreate and returned by getAppContext; it stays null
	 * until the first onCreate runs.
	 */
	private static Context context;
	private static final boolean D = false;

	private static final String TAG = CallActivity.class.getSimpleName();
	/**
	 * Set by onCallEnd; after that, proximity changes only stop the wake lock service instead of
	 * leaving it running.
	 */
	private boolean isCallEnd = false;

	private Button btn_map;
	private Button btn_chat;
	private Button btn_video;
	private Button btn_text;
	private Button btn_send;
	private EditText edit_message;
	private SupportMapFragment fragment_map;
	private GoogleMap googleMap;

	
	/**
	 * Guards the end-call confirmation so it is shown once; both buttons and cancel reset it.
	 */
	private boolean endDialogShow = false;
	/**
	 * Uptime one second after the last onResume; dispatchTouchEvent swallows any touch with an
	 * earlier event time.
	 */
	private long resumeTime = 0;
	/**
	 * Uptime of the last accepted camera switch, used to ignore switch taps that come less than a
	 * second apart.
	 */
	private long switchCameraTime = 0;

	private AlertDialog alertDialog;
	private PopupWindow mPopupWindow;
	/**
	 * The current auto-hide timer; callers interrupt the old one before starting a new one, so
	 * only the latest interaction counts.
	 */
	private Threads threads;
	private com.readystatesoftware.viewbadger.BadgeView badge_unread = null;
	/**
	 * Location sender thread; it is created at most once because startSendSipInfo checks for null
	 * and the field is never cleared.
	 */
	private Thread thread_infoSender = null;
	private Bundle bundle_extras;
	/**
	 * Shown on the chat badge and capped at 9 by increase_unread_badge_count.
	 */
	private int unread_message_count = 0;
	private SipLib sipLib;
	private MySensorEventListener mSensorListener;
	private SensorManager mSensorManager;
	public static int screenWidth;
	private boolean isConnected = false;
	private boolean isHandFree = false;

	private RelativeLayout layout_bottom;
	private RelativeLayout layout_chat;
	private RelativeLayout layout_vedio_map_wrapper;
	private RelativeLayout layout_message_control_wrapper;
	private LinearLayout cam_function;
	private SurfaceView videoView;
	private SurfaceView captureView;
	/**
	 * Last camera target and zoom on the map; the camera is forced back to them while the map is
	 * not the active view.
	 */
	private LatLng previousLatlng;
	private float previousZoomLevel;
	private String locationInfoMsg, copyMsg;

	/**
	 * Position reported to the server; it starts from the intent extras and is overwritten by each
	 * my-location update, which sendSipInfo then sends.
	 */
	private double info_latitude;
	private double info_longitude;
	private double info_altitude;
	private float info_accuracy;
	private String info_type;
	private String info_time;
	private Button video_switch;
	private ListView chat_listview;
	private ChatMsgViewAdapter mAdapter;
	private ChatMsgEntity chatMsgEntity;
	private LinphoneCall videoCall;
	/**
	 * Milliseconds during which further video show or hide requests are only recorded, then
	 * applied in one step when the window ends.
	 */
	final private long video_switching_timeout = 2000;
	/**
	 * Starts false, so the first enableVideo in _initControls finds the video already shown and
	 * returns without scheduling anything.
	 */
	private boolean video_is_hidden = false;
	private boolean video_just_switched = false;
	private boolean video_switching_requested = false;
	private boolean video_enable_requested = false;
	/**
	 * Makes the OutgoingProgress handling (notice plus starting the location sender) run only on
	 * the first such state.
	 */
	private boolean callAccepted = false;

	private boolean isTesting;

	/**
	 * Which of the three panes is in front; map click, marker and camera listeners act only when
	 * this is MAP, and onTouchEvent only when it is VIDEO.
	 */
	private enum ActiveView {
		MAP, VIDEO, CHAT
	};

	private ActiveView current_active_view;

	private ArrayList<ChatMsgEntity> chatMsglist = new ArrayList<ChatMsgEntity>();
	/**
	 * Canned chat messages loaded in onCreate from the preferences keys CAN_1 to CAN_n and offered
	 * by onBtnShowMsgDialog.
	 */
	private Vector<String> canMsgVec = new Vector<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before anything else so that an uncaught exception on any thread ends the SIP
		// call before the process is killed.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtHandler());
		// Android requires requestWindowFeature before setContentView; the custom title layout is
		// applied afterwards only if the feature was granted.
		boolean useCustomTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_call_text_mode);
		if (useCustomTitle)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		context = getApplicationContext();
		bundle_extras = getIntent().getExtras();
		screenWidth = getScreenWidth();
		createEndCallDialog();
		sipLib = SipLib.getInstance();
		// The activity receives core callbacks from here on; onCallEnd and onDestroy remove it
		// again.
		SipLib.getLc().addListener(this);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorListener = new MySensorEventListener();
		btn_map = (Button) findViewById(R.id.btn_map);
		btn_chat = (Button) findViewById(R.id.btn_chat);
		btn_video = (Button) findViewById(R.id.btn_video);
		fragment_map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.google_map);
		layout_chat = (RelativeLayout) findViewById(R.id.layout_chat);
		edit_message = (EditText) findViewById(R.id.edit_message);
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new EditMessageLengthFilter();
		// Limits the message box to 100 characters; see EditMessageLengthFilter.
		edit_message.setFilters(filters);
		btn_send = (Button) findViewById(R.id.btn_send);
		layout_message_control_wrapper = (RelativeLayout) findViewById(R.id.layout_message_control_wrapper);
		
		chat_listview = (ListView) findViewById(R.id.chat_listview);
		btn_text = (Button) findViewById(R.id.btn_text);
		layout_vedio_map_wrapper = (RelativeLayout) findViewById(R.id.layout_vedio_map_wrapper);
		layout_bottom = (RelativeLayout) findViewById(R.id.layout_bottom);

		chat_listview.setDivider(null);

		isTesting = bundle_extras.getBoolean("testmode");

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.getAppContext());

		// With can_count 3, keys CAN_1, CAN_2 and CAN_3 are read in order; a missing key adds an
		// empty string rather than being skipped.
		int count = settings.getInt("can_count", 0);
		for (int i = 1; i <= count; i++) {
			final String msg = settings.getString("CAN_" + i, "");
			canMsgVec.add(msg);
		}

		mAdapter = new ChatMsgViewAdapter(CallActivity.this, chatMsglist);
		chat_listview.setAdapter(mAdapter);
		// Keeps the list scrolled to the newest chat entry whenever the adapter changes.
		chat_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		videoView = (SurfaceView) findViewById(R.id.video_surface);
		captureView = (SurfaceView) findViewById(R.id.video_capture_surface);

		// Must run before the surfaces are handed to AndroidVideoWindowImpl so the preview is
		// layered above the remote video.
		fixZOrder(videoView, captureView);
		androidVideoWindowImpl = new AndroidVideoWindowImpl(videoView, captureView);
		// Hands the rendering and preview surfaces to the Linphone core as they become ready, and
		// detaches the video window when its surface is destroyed.
		androidVideoWindowImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {

			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw,
					SurfaceView surface) {
				SipLib.getLc().setVideoWindow(vw);
				videoView = surface;
			}

			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				Log.d(TAG, "VIDEO WINDOW destroyed!");
				SipLib.getLc().setVideoWindow(null);
			}

			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				Log.d(TAG, "onVideoPreviewSurfaceReady!:");
				captureView = surface;
				SipLib.getLc().setPreviewWindow(captureView);
			}

			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				Log.d(TAG, "onVideoPreviewSurfaceDestroyed!");
			}
		});
		androidVideoWindowImpl.init();

		// Hides the soft keyboard on any touch of the list; returning false lets the list still
		// scroll and handle clicks.
		chat_listview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// 点击消息列表隐藏软键盘
				((InputMethodManager) CallActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
				return false;
			}
		});

		// copyChk is true, so a long press on a non-blank message opens the copy dialog; returning
		// true stops a normal click from following.
		if (copyChk) {
			chat_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
					copyMsg = ((ChatMsgEntity) CallActivity.this.mAdapter.getItem(position)).getMessage();
					if (!"".equals(copyMsg.trim())) {
						onShowCopyDialog();
					}
					return true;
				}
			});
		}
		keyboardDialog = new Dialog(this, R.style.FullHeightDialog);
		// The map is set up only when Google Play services are available; otherwise the library's
		// error dialog is shown with request code 10.
		int googlePlayAvalibility = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (googlePlayAvalibility != ConnectionResult.SUCCESS){
			GooglePlayServicesUtil.getErrorDialog(googlePlayAvalibility, this, 10).show();
		}
		else{
			initGoogleMap();
		}
		// Read before makeCall at the end of onCreate, because buildSipInviteInfo takes info_time
		// from this field rather than from the extras.
		info_latitude = bundle_extras.getDouble("info_latitude");
		info_longitude = bundle_extras.getDouble("info_longitude");
		info_altitude = bundle_extras.getDouble("info_altitude");
		info_accuracy = bundle_extras.getFloat("info_accuracy");
		info_type = bundle_extras.getString("info_type");
		info_time = bundle_extras.getString("info_time");

		cam_function = (LinearLayout) findViewById(R.id.cam_function);
		video_switch = (Button) findViewById(R.id.video_switch);
		
		// Touching the video switch shows the bars and the camera panel and restarts the
		// five-second hide timer; returning false lets the button's own click still fire.
		video_switch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				showBar();
				cam_function.setVisibility(View.VISIBLE);
				if (threads != null) {
					threads.interrupt();
				}
				threads = new Threads();
				threads.start();
				return false;
			}
		});


		// Order matters: the controls and video pane are set up before makeCall posts its first
		// system notices into the chat list.
		_initControls();
		
		makeCall();
	}

	/**
	 * The remote video stays below the window while the local preview is drawn on top of it.
	 */
	private void fixZOrder(SurfaceView video, SurfaceView preview) {
		video.setZOrderOnTop(false);
		preview.setZOrderOnTop(true);
		preview.setZOrderMediaOverlay(true); // Needed to be able to display control layout over
	}

	private AndroidVideoWindowImpl androidVideoWindowImpl = null;

	/**
	 * Shows or hides the local preview surface; callState passes whether the camera is enabled on
	 * the connected call.
	 */
	void updatePreview(boolean preview) {
		if (preview)
			findViewById(R.id.video_capture_surface).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.video_capture_surface).setVisibility(View.INVISIBLE);
	}

	/**
	 * Maps the display rotation to degrees for the core; ROTATION_0 and any other value leave 0.
	 */
	private void setRotation() {
		int rotation = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90: {
			rotation = 90;
			break;
		}
		case Surface.ROTATION_180: {
			rotation = 180;
			break;
		}
		case Surface.ROTATION_270: {
			rotation = 270;
			break;
		}
		}
		SipLib.getLc().setDeviceRotation(rotation);
	}

	/**
	 * Cycles to the next camera index: with two cameras, index 1 becomes (1 + 1) % 2 = 0. With no
	 * cameras the modulo by zero throws ArithmeticException, which is caught and logged. The
	 * current call is then updated with a copy of its own parameters so the new device takes
	 * effect, and the preview window is set again.
	 */
	public void switchCamera() {
		try {
			LinphoneCore lc = SipLib.getLc();
			int videoDeviceId = lc.getVideoDevice();
			videoDeviceId = (videoDeviceId + 1) % AndroidCameraConfiguration.retrieveCameras().length;
			SipLib.getLc().setVideoDevice(videoDeviceId);

			LinphoneCall currentCall = lc.getCurrentCall();
			if (currentCall != null) {
				lc.updateCall(currentCall, currentCall.getCurrentParamsCopy());
			}
			if (captureView != null)
				SipLib.getLc().setPreviewWindow(captureView);
		} catch (ArithmeticException ae) {
			Log.d(TAG, "Cannot swtich camera : no camera");
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		initGoogleMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Touches during the first second after resuming are dropped by dispatchTouchEvent.
		resumeTime = SystemClock.uptimeMillis() + 1000;
		// The proximity listener and the wake lock service are started here and released together
		// by stopWakeLockService.
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) { // if sensor exists
			mSensorManager.registerListener(mSensorListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
		}
		startService(new Intent(this, WakeLockService.class));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Event time and resumeTime share the uptime clock, so a tap at uptime 5400 after a resume
		// at 5000 (resumeTime 6000) is consumed and never reaches the views.
		if (ev.getEventTime() < resumeTime) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onStop() {
		stopWakeLockService();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		sipLib.endCall();
		stopSendSipInfo();
		SipLib.getLc().removeListener(this);
		SipLib.getLc().terminateAllCalls();
		super.onDestroy();
	}

	/**
	 * Drives the speakerphone from the proximity sensor: a reading above zero turns the speaker
	 * on, zero or less turns it off, each only when the state actually changes.
	 */
	private class MySensorEventListener implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.values[0] > 0.0f) {
				if (!isHandFree) {
					toggleHandfree();
				}
				if (isCallEnd)
					stopWakeLockService();
			} else {
				if (isHandFree) {
					toggleHandfree();
				}
				if (isCallEnd)
					stopWakeLockService();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * Runs twice on first use: the first call only saves the initial camera and requests the map
	 * asynchronously, and onMapReady calls it again with googleMap set to do the rest.
	 */
	private void initGoogleMap() {
		LatLng latlng = (LatLng) bundle_extras.get("gmap_latlng");
		float zoomlevel = bundle_extras.getFloat("gmap_zoom");
		previousLatlng = latlng;
		previousZoomLevel = zoomlevel;
		
		// setup continues from onMapReady
		if (googleMap == null) {
			fragment_map.getMapAsync(this);
			return;
		}
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		UiSettings ui_settings = googleMap.getUiSettings();
		ui_settings.setCompassEnabled(true);
		ui_settings.setRotateGesturesEnabled(false);
		ui_settings.setTiltGesturesEnabled(false);
		ui_settings.setScrollGesturesEnabled(true);
		ui_settings.setZoomGesturesEnabled(true);
		googleMap.setMyLocationEnabled(true);
		googleMap.setInfoWindowAdapter(new MyInfoWindow(getLayoutInflater()));
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomlevel));
		// Each fix overwrites the info_* fields with type A and the fix time formatted as
		// yyyy-MM-dd HH:mm:ss; the sender thread picks them up on its next send.
		googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {
				info_latitude = location.getLatitude();
				info_longitude = location.getLongitude();
				info_altitude = location.getAltitude();
				info_accuracy = location.getAccuracy();
				info_type = "A";
				Date date = new Date(location.getTime());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				info_time = sdf.format(date);
			}

			
		});
		// On the map view a tap clears the map and drops a single new marker with its info window
		// open, and remembers the point as the camera position to return to.
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latlng) {
				if (current_active_view == ActiveView.MAP) {
					googleMap.clear();
					makeMarker(latlng, false);
					previousLatlng = latlng;
				}
			}
		});

		// Tapping a marker removes it on the map view; returning true consumes the tap in every
		// view.
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (current_active_view == ActiveView.MAP) {
					marker.remove();
				}
				return true;
			} 
		});

		// Tapping the marker's info window sends that point once as a manual update: type M, with
		// DEV and A fixed at 0. Locale.US keeps the decimal point in the numbers. A chat line and
		// toast confirm it, and the point becomes the saved camera position.
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				if (current_active_view == ActiveView.MAP) {
					LatLng mlatlng = marker.getPosition();
					double latitude = mlatlng.latitude;
					double longitude = mlatlng.longitude;
					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String time = sdf.format(date);
					String xmlStr = String
							.format(Locale.US, "<LOCATIONUPDATE><X>%f</X><Y>%f</Y><DEV>%d</DEV><A>%d</A><TYPE>%s</TYPE><TIME>%s</TIME></LOCATIONUPDATE>",
									longitude, latitude, 0, 0, "M", time);
					locationInfoMsg = "已傳送座標資訊\n" + "緯度："
							+ String.format("%.4f", latitude) + "度　經度："
							+ String.format("%.4f", longitude) + "度";

					sipLib.sendInfo(xmlStr);
					marker.remove();
					previousLatlng = mlatlng;
					sendLocationInfo();
				}
			}
		});
		// Outside the map view any camera movement is undone by moving back to the saved point and
		// zoom; on the map view only the zoom level is recorded.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				if (current_active_view != ActiveView.MAP) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLng(previousLatlng));
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(previousZoomLevel));
				} else
					previousZoomLevel = position.zoom;
			}
		});
	}

	/**
	 * Shows the pending confirmation once as a toast and as an outgoing chat entry, then empties
	 * it so a second call does nothing.
	 */
	private void sendLocationInfo() {
		if (!locationInfoMsg.equals("")) {
			Toast.makeText(getApplicationContext(), locationInfoMsg, Toast.LENGTH_LONG).show();
			chatMsgEntity = new ChatMsgEntity(getTime(), locationInfoMsg, false);
			chatMsglist.add(chatMsgEntity);
			mAdapter.notifyDataSetChanged();
			chat_listview.invalidateViews();
			chat_listview.setSelection(mAdapter.getCount() - 1);
			locationInfoMsg = "";
		}

	}
	
	/**
	 * The send box, send button and text button stay hidden until the server's sip_talk command.
	 * The large left padding on the map view is cleared by switchToMap and set again by
	 * switchToVideo. Test mode shows a semi-transparent label in a font loaded from the assets.
	 */
	private void _initControls() {
		setBarTitle("");
		setBarBackground(R.drawable.top_banner);
		setLeftButtonText(null);
		setRightButtonText(null);

		btn_send.setVisibility(View.INVISIBLE);
		edit_message.setVisibility(View.INVISIBLE);
		btn_text.setVisibility(View.INVISIBLE);

		fragment_map.getView().setPadding(10000, 0, 0, 0);
		enableVideo();
		switchToVideo();

		if (isTesting) {
			TextView tv = (TextView) findViewById(R.id.tv_testmode);
			Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/dftt_r5u.ttc");
			tv.setTypeface(font);
			tv.setTextColor(tv.getTextColors().withAlpha(125));
			tv.setVisibility(View.VISIBLE);
		}

	}

	private void setMapDoubleTap(boolean flag) {
		googleMap.getUiSettings().setZoomGesturesEnabled(flag);
	}

	private void makeCall() {
		// The invite carries the XML from buildSipInviteInfo. Any exception while dialling is
		// caught, and a network failure notice is posted instead of the two dialling notices.
		String sip_number = bundle_extras.getString("sip_number");
		try {
			sipLib.makeCall(sip_number, buildSipInviteInfo());
			onIncomingMessage("系統提示", "撥號中，請稍候！", "true");
			onIncomingMessage(
					"系統提示",
					"提醒您，由於電話會經由您所在的網路撥出，在"
							+ "某些環境下，可能會有頻寬不足造成通話斷續的情形， 如有此情形，建議您可點選關閉視訊，以確保語音之通話品質！",
					"true");
		} catch (Exception e) {
			Log.e(TAG, "make call error : " + e, e);
			onIncomingMessage("系統提示", "網路無法連通，請稍後再撥，或以電話直接撥出110進行報案", "true");
		}
	}

	/**
	 * Builds the caller's profile fragment from the report preferences; the stored phone is
	 * decrypted and placed in TEL, while the other free-text fields go through replaceXMLTag.
	 * Empty fields are left out. For example, name A, empty hint and emergency contact B with the
	 * relation placeholder that means no selection produce <REMARK>來話者：A，緊急聯絡人：B，</REMARK>.
	 */
	private String getUserNote() {
		SharedPreferences settings = getSharedPreferences("report", 0);
		StringBuilder txt = new StringBuilder();
		String my_name, my_phone, my_address, my_hint = "", emerg_name, emerg_phone, emerg_address, emerg_relation;

		my_name = settings.getString("my_name", "");
		my_phone = settings.getString("my_phone", "");
		my_phone = TripleDesEncryptDecrypt.cryptoDecrypt(my_phone);
		my_address = settings.getString("my_address", "");
		my_hint = settings.getString("my_hint", "");
		emerg_name = settings.getString("emerg_name", "");
		emerg_phone = settings.getString("emerg_phone", "");
		emerg_address = settings.getString("emerg_address", "");
		emerg_relation = settings.getString("emerg_relation", "");

		if (!my_phone.equals(""))
			txt.append("<TEL>" + my_phone + "</TEL>");
		txt.append("<REMARK>");
		if (!my_name.equals(""))
			txt.append("來話者：" + replaceXMLTag(my_name) + "，");
		if (!my_hint.equals(""))
			txt.append("重要提醒：" + replaceXMLTag(my_hint) + "，");
		if (!emerg_name.equals("")) {
			txt.append("緊急聯絡人：" + replaceXMLTag(emerg_name));
			if (!"".equals(emerg_relation) && !"不選擇".equals(emerg_relation))
				txt.append("(" + replaceXMLTag(emerg_relation) + ")");
			txt.append("，");
		}
		if (!emerg_phone.equals(""))
			txt.append("緊急聯絡人電話： " + replaceXMLTag(emerg_phone) + "，");
		if (!emerg_address.equals(""))
			txt.append("緊急聯絡人地址：" + replaceXMLTag(emerg_address));
		txt.append("</REMARK>");
		return txt.toString();
	}

	/**
	 * Wraps the profile, area code, device ID and the starting position in NEWSIPCALL. Coordinates
	 * come from the intent extras and are written with Double.toString, so they always use a
	 * decimal point. The time comes from the info_time field set in onCreate.
	 */
	private String buildSipInviteInfo() {
		String area_code = bundle_extras.getString("area_code");
		double latitude = bundle_extras.getDouble("info_latitude");
		double longitude = bundle_extras.getDouble("info_longitude");
		double altitude = bundle_extras.getDouble("info_altitude");
		float accuracy = bundle_extras.getFloat("info_accuracy");
		String type = bundle_extras.getString("info_type");
		String user_note = getUserNote();
		StringBuilder txt = new StringBuilder();
		txt.append("<NEWSIPCALL>");
		txt.append(user_note);
		txt.append("<AREA>" + area_code + "</AREA>");
		txt.append("<CALLERID>" + sipLib.getUniqueID() + "</CALLERID>");
		txt.append("<X>" + longitude + "</X>");
		txt.append("<Y>" + latitude + "</Y>");
		txt.append("<A>" + altitude + "</A>");
		txt.append("<DEV>" + accuracy + "</DEV>");
		txt.append("<TYPE>" + type + "</TYPE>");
		txt.append("<TIME>" + info_time + "</TIME>");
		txt.append("</NEWSIPCALL>");
		return txt.toString();
	}

	/**
	 * Only angle brackets are escaped, so "a<b>" becomes "a&lt;b&gt;".
	 */
	private String replaceXMLTag(String text) {
		return text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	public void onBackClicked(View v) {
		onBackPressed();
	}

	/**
	 * Throttles show and hide requests. A request that matches the current state clears any
	 * pending request and returns. Otherwise it is recorded, and if no switch ran in the last two
	 * seconds the surfaces change on the UI thread and a timer thread re-applies the latest
	 * request after the timeout. For example, enable then disable within two seconds: the surfaces
	 * show at once, and when the window ends the recorded disable is applied; the repeated enable
	 * made before it only clears the flag.
	 */
	private void setVideoVisibilityP(final boolean en) {
		if (video_is_hidden != en) {
			video_switching_requested = false;
			return;
		}

		video_switching_requested = true;
		video_enable_requested = en;

		if (!video_just_switched) {
			video_just_switched = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (en) {
						videoView.setVisibility(View.VISIBLE);
						captureView.setVisibility(View.VISIBLE);
					} else {
						videoView.setVisibility(View.INVISIBLE);
						captureView.setVisibility(View.INVISIBLE);
					}
					video_is_hidden = !en;
				}
			});
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(video_switching_timeout);
						video_just_switched = false;
						if (video_switching_requested) {
							if (video_enable_requested)
								enableVideo();
							else
								disableVideo();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private void disableVideo() {
		setVideoVisibilityP(false);
	}

	private void enableVideo() {
		setVideoVisibilityP(true);
	}

	/**
	 * Brings the map to the front and stops the auto-hide timer so the bars stay visible while the
	 * user places markers; the video surfaces are hidden directly, not through the throttled path.
	 */
	private void switchToMap() {
		current_active_view = ActiveView.MAP;
		fragment_map.getView().setPadding(0, 0, 0, 0);
		if (threads != null) {
			threads.interrupt();
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
		showBar();
		cam_function.setVisibility(View.INVISIBLE);
		layout_chat.setVisibility(View.GONE);
		layout_message_control_wrapper.setVisibility(View.GONE);
		layout_bottom.getLayoutParams().height = getPixels(50);
		layout_vedio_map_wrapper.setBackgroundResource(R.drawable.bottom_banner);
		btn_video.setVisibility(View.VISIBLE);
		btn_chat.setVisibility(View.VISIBLE);
		btn_map.setVisibility(View.GONE);
		setBarTitle("地圖定位");
		videoView.setVisibility(View.INVISIBLE);
		captureView.setVisibility(View.INVISIBLE);

	}

	public void onBtnMapClicked(View v) {
		switchToMap();
	}

	/**
	 * Marks all messages read, stops the auto-hide timer, collapses the bottom bar to height 0 and
	 * hides the video through the throttled path.
	 */
	private void switchToChat() {
		current_active_view = ActiveView.CHAT;
		clear_unread_badge_count();
		if (threads != null) {
			threads.interrupt();
		}
		showBar();
		cam_function.setVisibility(View.INVISIBLE);
		chat_listview.setSelection(mAdapter.getCount() - 1);
		layout_chat.setVisibility(View.VISIBLE);
		layout_message_control_wrapper.setVisibility(View.VISIBLE);
		layout_bottom.getLayoutParams().height = 0;
		layout_vedio_map_wrapper.setBackgroundResource(0);
		btn_video.setVisibility(View.VISIBLE);
		btn_chat.setVisibility(View.GONE);
		btn_map.setVisibility(View.VISIBLE);
		setBarTitle("文字對話");
		disableVideo();

	}

	public void onBtnChatClicked(View v) {
		switchToChat();
	}

	/**
	 * Shows the video and starts a fresh auto-hide timer so the bars disappear five seconds later;
	 * the large map padding set here is removed again by switchToMap.
	 */
	private void switchToVideo() {
		current_active_view = ActiveView.VIDEO;
		enableVideo();
		if (threads != null) {
			threads.interrupt();
		}
		threads = new Threads();
		threads.start();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
		layout_chat.setVisibility(View.GONE);
		layout_message_control_wrapper.setVisibility(View.GONE);
		layout_bottom.getLayoutParams().height = getPixels(50);
		layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
		layout_vedio_map_wrapper.setBackgroundResource(R.drawable.bottom_banner);
		cam_function.setVisibility(View.VISIBLE);
		btn_video.setVisibility(View.GONE);
		btn_chat.setVisibility(View.VISIBLE);
		btn_map.setVisibility(View.VISIBLE);
		setBarTitle("視訊對談");
		videoView.setVisibility(View.VISIBLE);
		captureView.setVisibility(View.VISIBLE);
		fragment_map.getView().setPadding(10000, 0, 0, 0);
	}

	public void onBtnVideoClicked(View v) {
		switchToVideo();
	}

	/**
	 * Created in onCreate; onBtnDialpadClicked dismisses it if it is showing, and otherwise shows
	 * the keypad in a popup centred on the bottom bar.
	 */
	Dialog keyboardDialog;

	public void onBtnDialpadClicked() {

		((InputMethodManager) CallActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);

		if (keyboardDialog.isShowing()) {
			keyboardDialog.dismiss();
		} else {

			try {

				LayoutInflater layoutInflater = LayoutInflater.from(this);

				View popupView = layoutInflater.inflate(R.layout.keyboard_layout, null);

				mPopupWindow = new PopupWindow(popupView);
				mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.showAtLocation(layout_bottom, Gravity.CENTER, 0, 0);
			} catch (java.lang.OutOfMemoryError e) {
				Log.d("ANDRO_ASYNC", String.format("catch Out Of Memory error"));
				System.gc();
			}

		}
	}

	/**
	 * Whether local video is being sent; StreamsRunning re-applies it to the call, so a pause
	 * survives media renegotiation.
	 */
	private boolean videoOn = true;

	public void onCamFunctionClick(View v) {
		// Only the button tagged 2 is handled; it toggles both the local surfaces and the camera
		// of the current call, and swaps the panel and switch backgrounds.
		if ("2".equals(((Button) v).getTag().toString())) {
			if (videoOn) {
				disableVideo();
				LinphoneCall camCall = SipLib.getLc().getCurrentCall();
				if (camCall != null)
					camCall.enableCamera(false);
				Toast.makeText(getApplicationContext(), "視訊已經暫停傳送", Toast.LENGTH_SHORT).show();
				cam_function.setBackgroundResource(R.drawable.cam_function_a);
				video_switch.setBackgroundResource(R.drawable.video_on_btn);
				videoOn = false;
			} else {
				enableVideo();
				LinphoneCall camCall = SipLib.getLc().getCurrentCall();
				if (camCall != null)
					camCall.enableCamera(true);
				Toast.makeText(getApplicationContext(), "視訊已經開始傳送", Toast.LENGTH_SHORT).show();
				cam_function.setBackgroundResource(R.drawable.cam_function_b);
				video_switch.setBackgroundResource(R.drawable.video_off_btn);
				videoOn = true;
			}
		}
	}

	public void onDialpadButtonClick(View v) {
		// The button's tag is the key sent as the DTMF tone.
		String tagNumber = ((Button) v).getTag().toString();
		sipLib.sendDTMF(tagNumber);
	}

	public void onBtnEndcallClicked(View v) {
		// During a call, ending goes through the confirmation dialog; otherwise the activity just
		// finishes.
		if (sipLib.isInCall()) {
			promptEndCallDialog();
		} else {
			finish();
		}
	}

	private void toggleHandfree() {
		isHandFree = !isHandFree;
		((AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE))
				.setSpeakerphoneOn(isHandFree);
	}

	/**
	 * Blank or whitespace-only input is ignored; otherwise the trimmed text is sent, added as an
	 * outgoing entry and the keyboard hidden.
	 */
	public void onBtnSendClicked(View v) {
		String msg = edit_message.getText().toString().trim();
		if (!msg.equals("")) {
			sipLib.sendMessage(msg);
			edit_message.setText("");
			chatMsgEntity = new ChatMsgEntity(getTime(), msg, false);
			chatMsglist.add(chatMsgEntity);
			mAdapter.notifyDataSetChanged();
			chat_listview.invalidateViews();// 更新ListView
			chat_listview.setSelection(mAdapter.getCount() - 1);// 重新设定选定项目

			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
		}
	}

	public void onShowCopyDialog() {

		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.msg_dialog, null);
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		// Position 0 puts copyMsg on the clipboard with an empty label; position 1 only closes the
		// dialog.
		String[] items = { "複製", "取消" };
		ListView mListView = (ListView) v.findViewById(R.id.listView1);
		ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(CallActivity.this,
				R.layout.simple_row, items);
		mListView.setAdapter(mArrayAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				switch (position){
				case 0:
					ClipboardManager cmb = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setPrimaryClip(ClipData.newPlainText("", copyMsg));
					break;
				case 1:
					break;
				}
				dialog.dismiss();
			}
		});
	}

	private Dialog msgDialog;

	/**
	 * Builds a list of the canned messages; choosing one puts it in the message box without
	 * sending it. msgDialogShow stops a second copy from opening while one is shown.
	 */
	public void onBtnShowMsgDialog(View v) {
		msgDialog = new Dialog(this, R.style.FullHeightDialog);
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.msg_dialog, null);
		msgDialog.setContentView(view);
		msgDialog.setCanceledOnTouchOutside(true);
		final String[] mStrings = canMsgVec.toArray(new String[0]);

		ListView mListView = (ListView) view.findViewById(R.id.listView1);

		ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(CallActivity.this,
				R.layout.simple_row, mStrings);

		mListView.setAdapter(mArrayAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				edit_message.setText(mStrings[position]);
				msgDialog.dismiss();
				msgDialogShow = false;
			}
		});
		msgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				msgDialog.dismiss();
				msgDialogShow = false;
			}
		});

		if (msgDialog != null && !msgDialog.isShowing() && (!msgDialogShow)) {
			msgDialogShow = true;
			msgDialog.show();
		}
	}

	/**
	 * Built once in onCreate and not cancelable by the back key. On confirm, onCallEnd runs before
	 * endCall and removes this listener, so the core's CallEnd state does not reach callState
	 * here.
	 */
	private void createEndCallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("結束通話");
		builder.setMessage("您確定要結束通話？");
		builder.setCancelable(false);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				endDialogShow = false;
			}
		});
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				endDialogShow = false;
				onCallEnd();
				sipLib.endCall();
			}
		});
		alertDialog = builder.create();
	}

	/**
	 * Shows the dialog only when it is not already showing.
	 */
	private void promptEndCallDialog() {
		if (alertDialog != null && !alertDialog.isShowing() && (!endDialogShow)) {
			endDialogShow = true;
			alertDialog.show();
		}
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				endDialogShow = false;
			}
		});


	}
	/**
	 * Auto-hide timer: every five seconds it posts message 0 to handler, which hides the bars. An
	 * interrupt during the sleep sets the flag again, so the loop ends on its next check.
	 */
	class Threads extends Thread {
		@Override
		public void run() {
			super.run();
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(5000);
					handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so the hide steps run on the UI thread even
	 * though the timer posts from its own thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			layout_vedio_map_wrapper.setVisibility(View.INVISIBLE);
			layout_bottom.setVisibility(View.INVISIBLE);
			setBarVisibility(View.GONE);
			cam_function.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public void onBackPressed() {
		if (sipLib.isInCall()) {
			promptEndCallDialog();
		} else {
			finish();
		}
	}

	/**
	 * Enables the long-press copy listener set up in onCreate.
	 */
	boolean copyChk = true;

	/**
	 * May be called from a core callback, so the layout changes are posted to the UI thread. It
	 * stops the location sender and the hide timer, stops the wake lock when the screen is on, and
	 * detaches from the core. The screen then becomes a transcript with only chat visible and a
	 * back button.
	 */
	public void onCallEnd() {
		Log.d(TAG, "onCallEnd.");
		isCallEnd = true;
		stopSendSipInfo();
		PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
		if (manager.isScreenOn()) {
			stopWakeLockService();
		}

		SipLib.getLc().removeListener(this);
		if (threads != null)
			threads.interrupt();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				params.setMargins(0, 0, 0, 0);
				chat_listview.setLayoutParams(params);
				btn_chat.clearAnimation();
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);

				btn_map.setVisibility(View.INVISIBLE);
				btn_chat.setVisibility(View.INVISIBLE);
				btn_video.setVisibility(View.INVISIBLE);
				btn_send.setVisibility(View.INVISIBLE);
				edit_message.setVisibility(View.INVISIBLE);
				cam_function.setVisibility(View.INVISIBLE);

				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}
				setBarTitle("對談紀錄");
				setBarVisibility(View.VISIBLE);
				setLeftButton(R.drawable.intro_back_btn, NpaCallActivity.class, true);
				setRightButtonText(null);
				layout_vedio_map_wrapper.setVisibility(View.GONE);
				layout_chat.setVisibility(View.VISIBLE);
				layout_message_control_wrapper.setVisibility(View.GONE);
				layout_bottom.setVisibility(View.GONE);

				current_active_view = ActiveView.CHAT;
				setLeftButton(R.drawable.intro_back_btn, NpaCallActivity.class, true);
				setRightButton(0, CallActivity.this, true);

				onIncomingMessage("系統提示", "通話結束，請按返回鍵結束", "true");
			}

		});

	}

	/**
	 * Messages from senders starting with sip_table_request or can_message are dropped, and
	 * system_channel messages go to processSipCommand. Everything else is appended as a received
	 * entry on the UI thread. The unread badge grows only while the chat pane is hidden and the
	 * sender is not the local system-notice label.
	 */
	public void onIncomingMessage(final String from, final String message, String received) {
		if (from.toLowerCase(Locale.US).startsWith("sip_table_request"))
			return;
		if (from.toLowerCase(Locale.US).startsWith("can_message"))
			return;
		if (from.toLowerCase(Locale.US).startsWith("system_channel")) {
			processSipCommand(message);
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (layout_chat.getVisibility() != View.VISIBLE && !"系統提示".equals(from)) {
					increase_unread_badge_count();
				}
				chatMsgEntity = new ChatMsgEntity(getTime(), message, true);
				chatMsglist.add(chatMsgEntity);
				mAdapter.notifyDataSetChanged();
				chat_listview.invalidateViews();// 更新ListView
				chat_listview.setSelection(mAdapter.getCount() - 1);// 重新设定选定项目
			}
		});
	}
	
	/**
	 * Alternates between 1 and 2 on each accepted camera switch.
	 */
	private int cameraType = 1;

	public void onBtnLocalVideoClicked(View v) {
		// Switches at most once per second and only while the video is shown. The bars are shown
		// and the hide timer restarted on every tap, even when the switch is skipped.
		if (SystemClock.uptimeMillis() - switchCameraTime > 1000) {
			switchCameraTime = SystemClock.uptimeMillis();
			if (!video_is_hidden){
				switchCamera();
				if (cameraType == 1)
					cameraType = 2;
				else
					cameraType = 1;
			}
		}
		layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
		layout_bottom.setVisibility(View.VISIBLE);
		setBarVisibility(View.VISIBLE);
		if (threads != null){
			threads.interrupt();
		}
		threads = new Threads();
		threads.start();

	}

	private boolean msgDialogShow = false;

	/**
	 * Commands must be wrapped as >>name<<; the markers are stripped and the name is lowercased,
	 * so >>SIP_TALK<< becomes sip_talk. Only sip_talk does anything: it reveals the text input and
	 * posts a connected notice.
	 */
	private void processSipCommand(String command) {
		Log.d(TAG, command);
		String func = command;
		if (!func.matches("^>>.*<<$")) {
			return;
		}
		func = func.replaceAll("^>>", "").replaceAll("<<$", "").toLowerCase(Locale.US);
		if (func.matches("sip_talk")) {
			runOnUiThread(new Runnable(){
				@Override
	              public void run() {
					btn_send.setVisibility(View.VISIBLE);
					edit_message.setVisibility(View.VISIBLE);
					btn_text.setVisibility(View.VISIBLE);
					onIncomingMessage("系統提示", "已接通", "true");
	              }
	        });

		}
	}

	/**
	 * The title and snippet tell the user to tap the info window to send the point, or tap the
	 * marker again to cancel.
	 */
	private void makeMarker(LatLng point, boolean isShowDialog) {
		MarkerOptions markerOptions = new MarkerOptions();

		markerOptions.position(point);

		markerOptions.title("點此傳送座標資訊");
		markerOptions.snippet("緯度：" + String.format("%.4f", point.latitude) + "度　經度："
				+ String.format("%.4f", point.longitude) + "度\n您可以再點一下標記取消送出");
		markerOptions.draggable(false);
		googleMap.addMarker(markerOptions).showInfoWindow();

	}

	/**
	 * Sends the latest info_* values as a LOCATIONUPDATE; %s writes the numbers with their
	 * toString form.
	 */
	private void sendSipInfo() {
		String xmlStr = String
				.format("<LOCATIONUPDATE><X>%s</X><Y>%s</Y><DEV>%s</DEV><A>%s</A><TYPE>%s</TYPE><TIME>%s</TIME></LOCATIONUPDATE>",
						info_longitude, info_latitude, info_accuracy, info_altitude, info_type,
						info_time);
		sipLib.sendInfo(xmlStr);
	}

	/**
	 * Sends right away and then after each five-second sleep. Any exception other than an
	 * interrupt is logged and the inner loop restarts; an interrupt from stopSendSipInfo ends the
	 * thread.
	 */
	private void startSendSipInfo() {
		if (thread_infoSender == null) {
			thread_infoSender = new Thread(new Runnable() {
				@Override
				public void run() {
					// keeps sending after errors, stops only when interrupted
					while (true) {
						try {
							while (true) {
								sendSipInfo();
								Thread.sleep(5000);
							}
						} catch (InterruptedException e) {
							Log.d(TAG, "sendSipInfo interrupted");
							e.printStackTrace();
							return;
						} catch (Exception e) {
							Log.e(TAG, "sendSipInfo error!!");
							e.printStackTrace();
						}
					}
				}

			});
			thread_infoSender.start();
		}
	}

	private void stopSendSipInfo() {
		if (thread_infoSender != null)
			thread_infoSender.interrupt();
	}
	

	/**
	 * The count stops at 9, so a tenth unread message still shows 9; the badge is created on first
	 * use over the stub text view.
	 */
	private void increase_unread_badge_count() {
		TextView tv = (TextView) findViewById(R.id.tv_badge_host_stub);
		unread_message_count++;
		if (unread_message_count > 9)
			unread_message_count = 9;
		if (badge_unread == null)
			badge_unread = new com.readystatesoftware.viewbadger.BadgeView(this, tv);
		badge_unread.setText(Integer.toString(unread_message_count));
		badge_unread.show();

	}

	/**
	 * Drops the badge after hiding it, so the next unread message creates a new one.
	 */
	private void clear_unread_badge_count() {
		unread_message_count = 0;
		if (badge_unread != null) {
			badge_unread.hide();
			badge_unread = null;
		}
	}

	/**
	 * Undoes onResume: unregisters the proximity listener if the sensor exists and stops the wake
	 * lock service.
	 */
	public void stopWakeLockService() {
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) { // if sensor exists
			mSensorManager.unregisterListener(mSensorListener);
		}
		stopService(new Intent(this, WakeLockService.class));
	}

	/**
	 * Unlike the end-call button, this ends the call at once without asking for confirmation.
	 */
	public void onBtnHangUpClicked(View v) {
		if (sipLib.isInCall()) {
			onCallEnd();
			sipLib.endCall();
		} else {
			finish();
		}
	}

	public void toTextRecordView() {
		if (sipLib.isInCall()) {
			onCallEnd();
			sipLib.endCall();
		} else {
			finish();
		}
	}

	/**
	 * Formats the current time as HH:mm with zero padding, so 9:05 gives "09:05".
	 */
	private String getTime() {
		Calendar cal = Calendar.getInstance();
		int mHour = cal.get(Calendar.HOUR_OF_DAY);
		int mMinute = cal.get(Calendar.MINUTE);
		StringBuilder sb = new StringBuilder();
		sb.append(mHour < 10 ? "0" + mHour : mHour + "").append(":")
				.append(mMinute < 10 ? "0" + mMinute : mMinute + "");
		return sb.toString();
	}

	private void showBar() {
		layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
		layout_bottom.setVisibility(View.VISIBLE);
		setBarVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (current_active_view == ActiveView.VIDEO) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
				layout_bottom.setVisibility(View.VISIBLE);
				setBarVisibility(View.VISIBLE);
				cam_function.setVisibility(View.VISIBLE);
				if (threads != null){
					threads.interrupt();
				}
				threads = new Threads();
				threads.start();
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr,
			LinphoneChatMessage message) {
		// A missing user name becomes "" so the prefix checks below cannot fail on null; the
		// filtering matches onIncomingMessage.
		String from = message.getFrom().getUserName();
		if (from == null)
			from = "";
		String msg = message.getText();
		Log.d(TAG, "message:" + msg);
		if (from.toLowerCase(Locale.US).startsWith("sip_table_request")){
			return;
		}

		if (from.toLowerCase(Locale.US).startsWith("can_message"))
			return;
		if (from.toLowerCase(Locale.US).startsWith("system_channel")){
			processSipCommand(msg);
			return;
		}
		
		onIncomingMessage(from, msg, "true");
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
		Log.d(TAG, "callState message:" + cstate.toString());
		String stateStr = cstate.toString();

		if ("OutgoingInit".equals(stateStr)) {
			sipLib.setCall(SipLib.getLc().getCurrentCall());
		} else if ("OutgoingProgress".equals(stateStr)) {
			if (!callAccepted) {
				callAccepted = true;

				onIncomingMessage("系統提示", "為您轉接受理員警中，請稍候...", "true");
				startSendSipInfo();
			}

		} else if ("OutgoingEarlyMedia".equals(stateStr)) {
		} else if ("Connected".equals(stateStr)) {
			videoCall = SipLib.getLc().getCurrentCall();
			if (videoCall != null) {
				Log.d(TAG, "videoCall : " + videoCall.cameraEnabled());
				videoCall.enableCamera(true);
				updatePreview(videoCall.cameraEnabled());
			}
		} else if ("StreamsRunning".equals(stateStr)) {

			videoCall = SipLib.getLc().getCurrentCall();
			if (videoCall != null) {
				videoCall.enableCamera(videoOn);
			}
			if (!isConnected) {
				isConnected = true;
			}
		} else if ("Paused".equals(stateStr)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "resuming...");
			pauseOrResumeCall(sipLib.getCall());
			captureView.setVisibility(View.VISIBLE);
		} else if ("Resuming".equals(stateStr)) {
		} else if ("CallEnd".equals(stateStr)) {
			onCallEnd();
		} else if ("Released".equals(stateStr)) {
		}
	}

	/**
	 * The remaining LinphoneCoreListener callbacks are needed by the interface and do nothing
	 * here; fileTransferSend returns 0.
	 */
	@Override
	public void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) {
	}

	@Override
	public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted,
			String authenticationToken) {
	}

	@Override
	public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
	}

	@Override
	public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
	}

	@Override
	public void displayMessage(LinphoneCore lc, String message) {
	}

	@Override
	public void displayStatus(LinphoneCore lc, String message) {
	}

	@Override
	public void displayWarning(LinphoneCore lc, String message) {
	}

	@Override
	public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
	}

	@Override
	public void ecCalibrationStatus(LinphoneCore lc,
			LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {
	}

	@Override
	public void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message,
			LinphoneContent content, int progress) {
	}

	@Override
	public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content,
			byte[] buffer, int size) {
	}

	@Override
	public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content,
			ByteBuffer buffer, int size) {
		return 0;
	}

	@Override
	public void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {
	}

	@Override
	public void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {
	}

	@Override
	public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
	}

	@Override
	public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
	}

	@Override
	public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
	}

	@Override
	public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf,
			String url) {
	}

	@Override
	public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
	}

	@Override
	public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {
	}

	@Override
	public void notifyReceived(LinphoneCore lc, LinphoneEvent ev,
			String eventName, LinphoneContent content) {
	}

	@Override
	public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev,
			PublishState state) {
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy,
			LinphoneCore.RegistrationState state, String smessage) {
	}

	@Override
	public void show(LinphoneCore lc) {
	}

	@Override
	public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent lev, SubscriptionState state) {
	}

	@Override
	public void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate) {
	}

	@Override
	public void uploadProgressIndication(LinphoneCore lc, int a, int b) {
	}

	@Override
	public void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state,
			String info) {
	}

	/**
	 * Width of the default display in pixels, stored in the static screenWidth during onCreate.
	 */
	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * Caps the message box at 100 characters by truncating the inserted text to the room left.
	 * With 95 characters present and 10 typed, nMax - destlen is 5, so only the first 5 are kept.
	 * When the box is full, the room is 0 and the insertion becomes empty.
	 */
	public static class EditMessageLengthFilter implements InputFilter {
		private int nMax = 100;

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			int destlen = dest.toString().length();
			int sourcelen = source.toString().length();
			int nMaxAbleLen = destlen > 0 ? nMax - destlen : nMax;

			if (destlen + sourcelen > nMax) {
				String changeLeng = source.toString().substring(0, nMaxAbleLen);
				return changeLeng;
			} else {
				return source;
			}
		}

		/**
		 * 獲取字符的長度，當是中文的時候算2個字符
		 */
		public static int getCharacterNum(final String content) {
			// Each character outside the 0–127 range counts twice, so "ab中" gives 3 + 1 = 4.
			if (null == content || "".equals(content))
				return 0;
			else
				return content.length() + getChineseNum(content);
		}

		/** 中文的個數 **/
		public static int getChineseNum(String s) {
			int num = 0;
			char[] myChar = s.toCharArray();
			for (int i = 0; i < myChar.length; i++) {
				// Narrowing to a byte and widening back keeps only values 0 to 127 unchanged; any
				// other character differs and is counted.
				if ((char) (byte) myChar[i] != myChar[i]) {
					num++;
				}
			}

			return num;
		}
	}

	/**
	 * Ends the call and then hands the exception to the previous default handler before killing
	 * the process.
	 */
	public class MyUncaughtHandler implements Thread.UncaughtExceptionHandler {
		// the handler in place before any MyUncaughtHandler, which gets the exception after the call is ended
		private final Thread.UncaughtExceptionHandler previous;

		public MyUncaughtHandler() {
			// Unwraps an existing MyUncaughtHandler so that recreating the activity does not chain
			// handlers: the second instance keeps the first instance's previous handler, not the
			// first instance itself.
			Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
			previous = current instanceof MyUncaughtHandler ? ((MyUncaughtHandler) current).previous : current;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.d(TAG, "UncaughtExceptionHandler");
			if (sipLib != null) {
				sipLib.endCall();
			}
			if (previous != null)
				previous.uncaughtException(thread, ex);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * Pauses the call if it is the current one, resumes it if it is paused.
	 * @param call
	 */
	public void pauseOrResumeCall(LinphoneCall call) {
		// Compares by identity with the core's current call. A null call, or one that is neither
		// current nor paused, is left unchanged.
		LinphoneCore lc = SipLib.getLc();
		if (call != null && lc.getCurrentCall() == call) {
			lc.pauseCall(call);
		} else if (call != null && call.getState() == LinphoneCall.State.Paused) {
			lc.resumeCall(call);
		}
	}

}
