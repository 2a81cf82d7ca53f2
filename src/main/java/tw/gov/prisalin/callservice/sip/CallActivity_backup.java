/*
 * Runs one outgoing SIP video call with a text chat and a map, using the shared SipLib and
 * LinphoneCore instance. onCreate reads the caller's location and flags from the intent extras,
 * wires up the views, registers this activity as a LinphoneCore listener and places the call with
 * an XML payload built from stored user details. Linphone callbacks then drive the screen: a
 * ">>sip_talk<<" message on the system channel enables text input and starts a thread that sends
 * the location every 5 seconds, and the CallEnd state turns the screen into a read-only
 * transcript. The user moves among video, map and chat views, which share a bar-hiding timer
 * thread, while a proximity sensor toggles the speakerphone during the call.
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
import com.readystatesoftware.viewbadger.BadgeView;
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

/**
 * Implements LinphoneCoreListener so call-state and chat callbacks arrive here; OnMapReadyCallback
 * is used only to store the map instance.
 */
public class CallActivity_backup extends BaseActivity implements LinphoneCoreListener,
        OnMapReadyCallback{

	private static final String TAG = "CallActivity";
	private static final boolean D = false;

    /**
     * Set to the application context in onCreate; read by getAppContext and by the copy dialog
     * when it looks up the clipboard service.
     */
    private static Context context;
	private Button video_switch;
    private Button btn_video, btn_map, btn_chat, btn_send, btn_text;
    private RelativeLayout layout_chat, layout_vedio_map_wrapper, layout_bottom, layout_message_control_wrapper;
    private ListView chat_listview;
    private SurfaceView videoView, captureView;
    private LinearLayout cam_function;

    private AlertDialog alertDialog;
    private GoogleMap googleMap;
    private EditText edit_message;

    private Bundle bundle_extras;

    private double info_latitude, info_longitude, info_altitude;
	private String info_type, info_time;
	private float info_accuracy;
	
    /**
     * Filled from the display metrics in onCreate and exposed statically.
     */
    public static int screenWidth = 0;
    private PopupWindow mPopupWindow;
    private MySensorEventListener mSensorListener;
    private SensorManager mSensorManager;

    /**
     * Gates the map listeners: map taps, marker taps and info-window taps act only while this is
     * MAP, and camera moves are undone otherwise.
     */
    private ActiveView current_active_view;

    private SupportMapFragment fragment_map;

    private SipLib sipLib;

    private String locationInfoMsg;

    /**
     * Set by onCallEnd; once true, the next proximity reading stops the wake-lock service and
     * unregisters the sensor.
     */
    private boolean isCallEnd = false;

    /**
     * Keeps promptEndCallDialog from showing the end-call dialog a second time while it is already
     * up; both dialog buttons and cancel reset it.
     */
    private boolean endDialogShow = false;

    /**
     * Uptime in milliseconds until which dispatchTouchEvent swallows touches; onResume sets it one
     * second ahead.
     */
    private long resumeTime = 0;

    /**
     * Uptime of the last camera switch, used to ignore switch requests that come less than 1000 ms
     * apart.
     */
    private long switchCameraTime = 0;
    
    /**
     * Flipped between 1 and 2 each time onBtnLocalVideoClicked switches the camera.
     */
    private int cameraType = 1;

	private boolean isConnected = false;

    /**
     * The current bar-hiding timer; callers interrupt the old one before starting a new one so
     * that older timers stop hiding the bars.
     */
    private Threads threads;

    /**
     * Last chosen map point and zoom; while another view is active, the camera is pushed back to
     * these whenever it moves.
     */
    private LatLng previousLatlng;
    private float previousZoomLevel;

    /**
     * Created once by startSendSipInfo and never set back to null, so interrupting it ends
     * location sending for the rest of this activity.
     */
    private Thread thread_infoSender = null;

    private BadgeView badge_unread = null;
    /**
     * Number shown on the chat badge, capped at 9 by increase_unread_badge_count.
     */
    private int unread_message_count = 0;

    private boolean isHandFree = false;
    
    private ChatMsgViewAdapter mAdapter;
    private ChatMsgEntity chatMsgEntity;
    Dialog keyboardDialog;
    
    private enum ActiveView {
    	MAP,
    	VIDEO,
    	CHAT
    }

    private boolean isTesting;
	/**
	 * Shows or hides both video surfaces with a 2 s cooldown. The outer test is true only when the
	 * request differs from the current state. If no switch happened in the last 2 s, it applies
	 * the change on the UI thread and starts a thread that waits out the cooldown. Requests made
	 * during the cooldown are only recorded, and the waiting thread replays the latest one through
	 * enableVideo or disableVideo. Example: hide at 0 s and show at 0.5 s; the show waits, and at
	 * 2 s the thread calls enableVideo, which shows the surfaces and opens a new 2 s window.
	 */
	private void setVideoVisibilityP(boolean is_enable) {
		if (video_is_hidden == is_enable) {
			video_enable_requested = is_enable;
			video_switching_requested = true;
			if (!video_just_switched) {
				video_just_switched = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (is_enable) {
							videoView.setVisibility(View.VISIBLE);
							captureView.setVisibility(View.VISIBLE);
						}
						else {
							videoView.setVisibility(View.INVISIBLE);
							captureView.setVisibility(View.INVISIBLE);
						}

						// Updated inside the UI runnable, so the hidden flag changes only after
						// the visibility change has run.
						video_is_hidden = !is_enable;
					}
				});

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(video_switching_timeout);
							video_just_switched = false;
							// A replay whose request already matches the current state falls into
							// the else branch below, which clears the pending flag and stops the
							// chain.
							if (video_switching_requested) {
								if (video_enable_requested)
									CallActivity_backup.this.enableVideo();
								else
									CallActivity_backup.this.disableVideo();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

		}
		else
			video_switching_requested = false;
	}

	/**
	 * Cooldown in milliseconds between two visibility switches in setVideoVisibilityP.
	 */
	private final long video_switching_timeout = 2000;
	/**
	 * Shared state of the cooldown: whether the surfaces are hidden, whether a cooldown is
	 * running, whether a request is waiting, and which state it asks for.
	 */
	private boolean video_is_hidden = false;
	private boolean video_just_switched = false;
	private boolean video_switching_requested = false;
	private boolean video_enable_requested = false;
	private void disableVideo() {
		setVideoVisibilityP(false);
	}
	private void enableVideo() {
		setVideoVisibilityP(true);
	}

	/**
	 * Makes the "transferring to an officer" notice appear only on the first OutgoingProgress
	 * state.
	 */
	private boolean callAccepted = false;

    private ArrayList<ChatMsgEntity> chatMsglist = new ArrayList<ChatMsgEntity>();
    /**
     * Canned chat replies loaded in onCreate from the CAN_1 to CAN_n preference keys and offered
     * by onBtnShowMsgDialog.
     */
    private Vector<String> canMsgVec = new Vector<String>();
    private Dialog msgDialog;
    private boolean msgDialogShow = false;
    private String copyMsg;
    /**
     * When true at onCreate, long-pressing a chat row offers to copy its text.
     */
    boolean copyChk = true;
    
    private LinphoneCall videoCall;
    /**
     * Whether the camera is sending; onCamFunctionClick flips it along with the button images.
     */
    private boolean videoOn = true;
	private AndroidVideoWindowImpl androidVideoWindowImpl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Installed for the whole process, so an uncaught exception on any thread ends the call
		// and kills the process.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtHandler());

		// requestWindowFeature has to come before setContentView; its result says whether the
		// custom title layout can be set.
		boolean useTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_call_text_mode);
		if(useTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		}
		
		CallActivity_backup.context = getApplicationContext();

        bundle_extras = getIntent().getExtras();
        screenWidth = getScreenWidth();
        
        // Built once here and reused by every promptEndCallDialog call.
        createEndCallDialog();

		sipLib = SipLib.getInstance();
		// Registers for call and message callbacks; onCallEnd and onDestroy remove this listener.
		SipLib.getLc().addListener(this);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorListener = new MySensorEventListener();

        btn_map = ( Button ) findViewById(R.id.btn_map);
        btn_chat = ( Button ) findViewById(R.id.btn_chat);
        btn_video = ( Button ) findViewById(R.id.btn_video);

        fragment_map = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.google_map);

        layout_chat = (RelativeLayout) findViewById(R.id.layout_chat);

        edit_message = (EditText) findViewById(R.id.edit_message);
        // Caps typed or pasted chat text at 100 characters.
        InputFilter[] filters = {new EditMessageLengthFilter()};
        edit_message.setFilters(filters);

        btn_send = (Button) findViewById(R.id.btn_send);

        layout_message_control_wrapper = (RelativeLayout) findViewById(R.id.layout_message_control_wrapper);
        chat_listview = (ListView) findViewById(R.id.chat_listview);
        btn_text = (Button) findViewById(R.id.btn_text);
        layout_vedio_map_wrapper = (RelativeLayout) findViewById(R.id.layout_vedio_map_wrapper);
        layout_bottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		
        chat_listview.setDivider(null);

        isTesting = bundle_extras.getBoolean("testmode");
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		// The count key sets how many CAN_n keys are read; a missing key still adds an empty entry
		// to the list.
		int can_count = sp.getInt("can_count", 0);
		for (int i = 1; i <= can_count; i++) {
			String msg = sp.getString("CAN_" + i,"");
			canMsgVec.add(msg);
		}

		mAdapter = new ChatMsgViewAdapter(this,chatMsglist);
        chat_listview.setAdapter(mAdapter);
        // Keeps the list scrolled to the newest message as entries are added.
        chat_listview.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        videoView = (SurfaceView) findViewById(R.id.video_surface);
		captureView = (SurfaceView) findViewById(R.id.video_capture_surface);
        fixZOrder(videoView, captureView);

		// Links the remote-video and preview surfaces to LinphoneCore; the listener below hands
		// each surface to the core when it becomes ready and detaches the render window when it is
		// destroyed.
		androidVideoWindowImpl = new AndroidVideoWindowImpl(videoView, captureView);
       	androidVideoWindowImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {

			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw,SurfaceView surface) {
				sipLib.getLc().setVideoWindow(vw);
				// Replaces the field so later visibility changes act on the surface that is
				// actually rendering.
				videoView = surface;
			}

			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				Log.d(TAG, "VIDEO WINDOW destroyed!");
				sipLib.getLc().setVideoWindow(null);
			}

			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw,SurfaceView surface) {
				Log.d(TAG, "onVideoPreviewSurfaceReady!:");
				captureView = surface;
				sipLib.getLc().setPreviewWindow(captureView);
			}

			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				Log.d(TAG, "onVideoPreviewSurfaceDestroyed!");
			}
		});
		androidVideoWindowImpl.init();

        chat_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the transcript hides the keyboard; returning false lets the list still
                // scroll and handle clicks.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
                return false;
            }
        });
        
        if(copyChk){
        	chat_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					copyMsg = ((ChatMsgEntity) mAdapter.getItem(position)).getMessage();
					// Messages that are empty after trimming do not open the copy dialog.
					if(!"".equals(copyMsg.trim())){
						onShowCopyDialog();
					}
				return true;
				}
			});
        }
		
        keyboardDialog = new Dialog(this, R.style.FullHeightDialog);

        //Check for using Google Map API:
        int playAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // The map is set up only when Play Services are available; otherwise the platform error
        // dialog is shown with request code 10.
        if(playAvailable == ConnectionResult.SUCCESS){
            initGoogleMap();
        }else{
            GooglePlayServicesUtil.getErrorDialog(playAvailable,this,10).show();
        }

        // Starting location from the caller; the map's my-location listener overwrites these, and
        // sendSipInfo sends whatever they currently hold.
        info_latitude = bundle_extras.getDouble("info_latitude");
        info_longitude = bundle_extras.getDouble("info_longitude");
        info_altitude = bundle_extras.getDouble("info_altitude");
        info_accuracy = bundle_extras.getFloat("info_accuracy");
        info_type = bundle_extras.getString("info_type");
        info_time = bundle_extras.getString("info_time");
        cam_function = (LinearLayout) findViewById(R.id.cam_function);
        video_switch = (Button) findViewById(R.id.video_switch);

        // Touching the video switch shows the bars and cam_function and restarts the 5 s hide
        // timer; returning false lets the button's own click still run.
        video_switch.setOnTouchListener(new View.OnTouchListener() {     //當點選螢幕，overlay bar才出現
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
        
        _initControls();

        // Placed last, once the listener is registered and every view field is assigned, because
        // call-state and message callbacks use them.
        makeCall();
	}

    /**
     * Keeps the remote video under the window and puts the preview surface on top as a media
     * overlay, so the small self view shows over the remote video.
     */
    private void fixZOrder(SurfaceView video, SurfaceView preview) {
        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true); // Needed to be able to display control layout over
    }

	 /**
	  * Shows or hides the local preview surface by looking it up by id rather than through
	  * captureView.
	  */
	 void updatePreview(boolean isVideoEnabled) {
	        if (isVideoEnabled) {
	            findViewById(R.id.video_capture_surface).setVisibility(View.VISIBLE);
	        } else {
	        	findViewById(R.id.video_capture_surface).setVisibility(View.INVISIBLE);
	        }
	 }
	    
	@SuppressWarnings("deprecation")
	private void setRotation() {
	    int rotation = getWindowManager().getDefaultDisplay().getRotation();
	    switch (rotation) {
	    case Surface.ROTATION_0:
	        rotation = 0;
	        break;
	    case Surface.ROTATION_90:
	        rotation = 90;
	        break;
	    case Surface.ROTATION_180:
	        rotation = 180;
	        break;
	    case Surface.ROTATION_270:
	        rotation = 270;
	        break;
	    }

        SipLib.getLc().setDeviceRotation(rotation);
	}
	
    /**
     * This method migrates from current selected camera to the next one.
     * LinphoneCore has to be ready.
     */
    public void switchCamera() {
        // The index cycles through the cameras: with two cameras, device 1 becomes (1 + 1) % 2 =
        // 0. With no camera the modulo by zero throws ArithmeticException, which is caught below.
        // After the device changes, the current call is updated with a copy of its own params so
        // the new camera is used, and the preview window is attached again.
        try {
        	final LinphoneCore lc = SipLib.getLc();
            int videoDeviceId = lc.getVideoDevice();
            videoDeviceId = (videoDeviceId + 1) % AndroidCameraConfiguration.retrieveCameras().length;
            SipLib.getLc().setVideoDevice(videoDeviceId);

            LinphoneCall currentCall = lc.getCurrentCall();
            if (currentCall != null) {
                lc.updateCall(currentCall, currentCall.getCurrentParamsCopy()); // will trigger reinvite with new video device
            }

            if (captureView != null) {
            	SipLib.getLc().setPreviewWindow(captureView);
            }
        } catch(ArithmeticException ae) {
            Log.d(TAG, "Cannot swtich camera : no camera");
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();

        // Touches with an event time before this moment are dropped by dispatchTouchEvent;
        // MotionEvent times use the same uptime clock.
        resumeTime = SystemClock.uptimeMillis() + 1000;

        // The proximity listener is registered only when the device has such a sensor;
        // stopWakeLockService makes the same check before unregistering.
        if(mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null){
            mSensorManager.registerListener(
                    mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                    SensorManager.SENSOR_DELAY_FASTEST
            );
        }

        // Started on every resume and stopped in onStop or after the call ends.
        startService(new Intent(CallActivity_backup.this,WakeLockService.class));
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the touch as consumed, so no view receives it.
        if(ev.getEventTime() < resumeTime){
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    protected void onStop() {
		// Releases the sensor and the wake-lock service whenever the activity leaves the screen.
		stopWakeLockService();
		super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
		// Ends the call, stops location sending, detaches this listener and terminates any
		// remaining calls on the shared core.
		sipLib.endCall();
        stopSendSipInfo();
		final LinphoneCore lc = SipLib.getLc();
		lc.removeListener(CallActivity_backup.this);
		lc.terminateAllCalls();
        super.onDestroy();
    }

    /**
     * Sets the map's starting camera from the gmap_latlng and gmap_zoom extras, which also become
     * the point and zoom restored while the map is not active.
     */
    private void initGoogleMap(){
        LatLng init_latlng = (LatLng)bundle_extras.get("gmap_latlng");
        float init_zoomLevel = bundle_extras.getFloat("gmap_zoom");

        previousLatlng = init_latlng;
        previousZoomLevel = init_zoomLevel;

        // onMapReady stores the delivered map in googleMap.
        fragment_map.getMapAsync(CallActivity_backup.this);

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings settings = googleMap.getUiSettings();
        settings.setCompassEnabled(true);
        // Only scroll and zoom gestures stay enabled; rotation and tilt are turned off.
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);
        googleMap.setMyLocationEnabled(true);

        googleMap.setInfoWindowAdapter(new MyInfoWindow(getLayoutInflater()));

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(init_latlng));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(init_zoomLevel));

        // Each my-location fix replaces the location fields sent by sendSipInfo, marks them type
        // "A" and formats the fix time as yyyy-MM-dd HH:mm:ss.
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                info_latitude = location.getLatitude();
                info_longitude = location.getLongitude();
                info_altitude = location.getAltitude();
                info_accuracy = location.getAccuracy();
                info_type = "A";

                Date currentLocationTime = new Date(location.getTime());
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                info_time = formatter.format(currentLocationTime);
            }
        });

        // In map view a tap clears every marker and drops a single new one, so only one candidate
        // point is shown at a time.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
            @Override
            public void onMapClick(LatLng point){
                if(current_active_view == ActiveView.MAP) {
                    googleMap.clear();
                    makeMarker(point, false);
                    previousLatlng = point;
                }
            }
        });

        // Tapping a marker cancels it; returning true suppresses the map's default marker
        // handling.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker mark) {
                if(current_active_view == ActiveView.MAP) {
                    mark.remove();
                }
                return true;
            }
        });

        // Tapping the marker's info window sends that point as a LOCATIONUPDATE INFO with type "M"
        // and zero for DEV and A, then posts a chat notice and removes the marker.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
            @Override
            public void onInfoWindowClick(Marker mark){
                if(current_active_view == ActiveView.MAP) {
                    LatLng pos = mark.getPosition();
                    // The local names are swapped, but they are also swapped in the format call,
                    // so X receives the marker's longitude and Y its latitude, the same order
                    // buildSipInviteInfo uses.
                    double longitude = pos.latitude;
                    double latitude = pos.longitude;

                    int rpt = 0;
                    int accuracy = 0;
                    String type = "M";

                    Date currentLocationTime = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentTime = formatter.format(currentLocationTime);

                    String xml = String.format("<LOCATIONUPDATE><X>%f</X><Y>%f</Y><DEV>%d</DEV><A>%d</A><TYPE>%s</TYPE><TIME>%s</TIME></LOCATIONUPDATE>",
                            latitude, longitude, rpt, accuracy,type,currentTime);

                    // The notice labels the marker's latitude and longitude to 4 decimals;
                    // sendLocationInfo shows it and then clears it.
                    locationInfoMsg = "已傳送座標資訊\n" +
                            "緯度：" + String.format("%.4f", longitude) + "度　" +
                            "經度：" + String.format("%.4f", latitude) + "度";

                    sipLib.sendInfo(xml);
                    mark.remove();

                    previousLatlng = pos;
                    sendLocationInfo();
                }
            }
        });

        // While another view is active, any camera move is undone by returning to the saved point
        // and zoom; in map view, only the zoom is remembered here.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
            @Override
            public void onCameraChange(CameraPosition pos){
                if(current_active_view != ActiveView.MAP){
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(previousLatlng));
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(previousZoomLevel));
                }else{
                    previousZoomLevel = pos.zoom;
                }
            }
        });
    }

    /**
     * Shows the pending location notice as a toast and as an outgoing chat entry, using the same
     * flag that sent messages use. It then clears the notice, so a second call does nothing.
     */
    private void sendLocationInfo(){
        if(!locationInfoMsg.equals("")){
            Toast.makeText(getApplicationContext(),locationInfoMsg,Toast.LENGTH_LONG).show();
            chatMsgEntity = new ChatMsgEntity(getTime(), locationInfoMsg, false);
            chatMsglist.add(chatMsgEntity);
            mAdapter.notifyDataSetChanged();
            chat_listview.invalidateViews();
            chat_listview.setSelection(mAdapter.getCount() - 1);
            locationInfoMsg = "";
        }
    }

    /**
     * Starts the screen in video view, with text input hidden until the sip_talk command arrives,
     * and shows the testmode label when requested.
     */
    private void _initControls() {
        setBarTitle("");
        setBarBackground(R.drawable.top_banner);

        setLeftButtonText(null);
        setRightButtonText(null);

        btn_send.setVisibility(View.INVISIBLE);
        edit_message.setVisibility(View.INVISIBLE);
        btn_text.setVisibility(View.INVISIBLE);
        // The large left padding moves the map content off-screen instead of hiding the fragment;
        // switchToMap sets it back to 0.
        fragment_map.getView().setPadding(10000,0,0,0);

        enableVideo();
        switchToVideo();

        // Only in test mode is the label shown, in a bundled font at about half opacity.
        if (isTesting) {
            TextView tv_testmode = (TextView)findViewById(R.id.tv_testmode);
            tv_testmode.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/dftt_r5u.ttc"));
            tv_testmode.setTextColor(tv_testmode.getTextColors().withAlpha(125));
            tv_testmode.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Turns map zoom gestures on or off.
	 */
	private void setMapDoubleTap(boolean set){
        UiSettings uis = googleMap.getUiSettings();
        uis.setZoomGesturesEnabled(set);
    }

    /**
     * Calls the number in the sip_number extra with the invite payload and posts two system
     * notices. Any exception from building or placing the call is logged, and a notice says the
     * network is unreachable and suggests dialling 110 directly.
     */
    private void makeCall() {
        String sipNumber = bundle_extras.getString("sip_number");
        try{
            sipLib.makeCall(sipNumber, buildSipInviteInfo());
            onIncomingMessage("系統提示", "撥號中，請稍候！", "true");
            onIncomingMessage("系統提示", "提醒您，由於電話會經由您所在的網路撥出，在某些環境下，可能會有頻寬不足造成通話斷續的情形， 如有此情形，建議您可點選關閉視訊，以確保語音之通話品質！", "true");
      	}catch(Exception ex){
      		Log.e(TAG, "make call error : " + ex, ex);
            onIncomingMessage("系統提示", "網路無法連通，請稍後再撥，或以電話直接撥出110進行報案", "true");
      	}
	}
	
	/**
	 * Builds the caller-details part of the invite from the "report" preferences. The stored phone
	 * is decrypted and placed in TEL; each other field is added to REMARK only when non-empty,
	 * with < and > escaped. Example: a name N and an emergency contact C with no relation give
	 * <REMARK>來話者：N，緊急聯絡人：C，</REMARK>.
	 */
	private String getUserNote() {
        SharedPreferences sp = getSharedPreferences("report", 0);
		StringBuilder remark = new StringBuilder();

		String info_name = sp.getString("my_name", "");
		String info_phone = sp.getString("my_phone", "");	
        info_phone = TripleDesEncryptDecrypt.cryptoDecrypt(info_phone);
		String info_address = sp.getString("my_address", "");	//目前所在地
		String info_hint = sp.getString("my_hint", "");
		String info_emerg_name = sp.getString("emerg_name", "");
		String info_emerg_phone = sp.getString("emerg_phone", "");
		String info_emerg_address = sp.getString("emerg_address", "");
		String info_emerg_relation = sp.getString("emerg_relation", "");
		
		if(!info_phone.equals(""))
			remark.append("<TEL>" + info_phone + "</TEL>");

		remark.append("<REMARK>");

		if(!info_name.equals(""))
			remark.append("來話者：" + replaceXMLTag(info_name) + "，");
		if(!info_hint.equals(""))
			remark.append("重要提醒：" + replaceXMLTag(info_hint) + "，");
		if(!info_emerg_name.equals("")){
			remark.append("緊急聯絡人：" + replaceXMLTag(info_emerg_name));
            // The relation is added in parentheses only when it is set and is not the "不選擇" (no
            // choice) option.
            if(!"".equals(info_emerg_relation) && !"不選擇".equals(info_emerg_relation)){
                remark.append("(" + replaceXMLTag(info_emerg_relation) + ")");
            }
            remark.append("，");
        }

		if(!info_emerg_phone.equals(""))
			remark.append("緊急聯絡人電話： " + replaceXMLTag(info_emerg_phone) + "，");
		if(!info_emerg_address.equals(""))
			remark.append("緊急聯絡人地址：" + replaceXMLTag(info_emerg_address));

		remark.append("</REMARK>");
		return remark.toString();
	}
	
	/**
	 * Puts the invite XML together in this order: REMARK, AREA, CALLERID, X longitude, Y latitude,
	 * A altitude, DEV accuracy, TYPE, TIME. Location comes from the extras, but TIME comes from
	 * the info_time field. Numbers use Java's default double text, so latitude 25.03 and longitude
	 * 121.56 give <X>121.56</X><Y>25.03</Y>.
	 */
	private String buildSipInviteInfo() {
		String AREA = bundle_extras.getString("area_code");

		double latitude = bundle_extras.getDouble("info_latitude");
		double longitude = bundle_extras.getDouble("info_longitude");
		double altitude = bundle_extras.getDouble("info_altitude");
		float accuracy = bundle_extras.getFloat("info_accuracy");
		String TYPE = bundle_extras.getString("info_type");
		String TIME = info_time;
		
		String REMARK = getUserNote();

		AREA = "<AREA>" + AREA + "</AREA>";
		String CALLERID = "<CALLERID>" + sipLib.getUniqueID() + "</CALLERID>";
		String X = "<X>" + longitude + "</X>";
		String Y = "<Y>" + latitude + "</Y>";
		String A = "<A>" + altitude + "</A>";
		String DEV = "<DEV>" + accuracy + "</DEV>";
		TYPE = "<TYPE>" + TYPE + "</TYPE>";
		TIME = "<TIME>" + TIME + "</TIME>";

		return "<NEWSIPCALL>" + REMARK + AREA + CALLERID + X + Y + A + DEV + TYPE + TIME + "</NEWSIPCALL>";
	}

	/**
	 * Escapes only angle brackets, for example "a<b>" becomes "a&lt;b&gt;"; ampersands and quotes
	 * pass through unchanged.
	 */
	private String replaceXMLTag(String input)  {
		input = input.replaceAll("<", "&lt;");
		input = input.replaceAll(">", "&gt;");
		return input;
	}

    public void onBackClicked(View target) {
        onBackPressed();
    }
    
    /**
     * Shows the map at full size with the bars always visible. The hide timer is interrupted but
     * not restarted, so the bars stay visible. The video surfaces are hidden directly rather than
     * through disableVideo, which leaves video_is_hidden unchanged.
     */
    private void switchToMap() {
        current_active_view = ActiveView.MAP;
        fragment_map.getView().setPadding(0,0,0,0);
        
        if (threads != null) {
            threads.interrupt();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);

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

    public void onBtnMapClicked(View target) {
        switchToMap();
    }

    /**
     * Shows the transcript and input row, collapses the bottom bar to zero height and clears the
     * unread badge. Video is hidden through disableVideo, so the 2 s cooldown applies.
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

        setBarTitle("文字對談");

		disableVideo();
    }

    public void onBtnChatClicked(View target) {
        switchToChat();
    }

    /**
     * Makes video the active view, restarts the hide timer, shows both surfaces and cam_function,
     * and moves the map off-screen again with the same padding as _initControls.
     */
    private void switchToVideo() {
        current_active_view = ActiveView.VIDEO;
		enableVideo();

        if (threads != null) {
            threads.interrupt();
        }
        threads = new Threads();
        threads.start();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);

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

        fragment_map.getView().setPadding(10000,0,0,0);
    }

    public void onBtnVideoClicked(View target) {
        switchToVideo();
    }
    
    /**
     * Toggles the keypad: a showing keyboardDialog is dismissed; otherwise a new PopupWindow with
     * the keypad layout is centred over the bottom bar. An OutOfMemoryError while inflating is
     * logged and followed by a gc request.
     */
    public void onBtnDialpadClicked() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);

        if (keyboardDialog.isShowing()) {
            keyboardDialog.dismiss();
        }else{
	        try{
	        	View popupView = LayoutInflater.from(this).inflate(R.layout.keyboard_layout,null);//自訂的鍵盤布局檔
	        	mPopupWindow = new PopupWindow(popupView);
	                mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		            mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		            mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
		            mPopupWindow.setOutsideTouchable(true);
		            mPopupWindow.showAtLocation(layout_bottom, Gravity.CENTER, 0, 0);
	        }catch(OutOfMemoryError e){
	            Log.d("ANDRO_ASYNC", String.format("catch Out Of Memory error"));
	            System.gc();
	        }
	      }
    }

    /**
     * Only the button tagged "2" acts here; it turns camera sending off or on for the current
     * call, hides or shows the video, swaps the button images and shows a short toast (duration 0
     * is Toast.LENGTH_SHORT).
     */
    public void onCamFunctionClick(View view) {
    	String tag = ((Button) view).getTag().toString();
		if ("2".equals(tag)) {
			if (videoOn) {
				disableVideo();
				LinphoneCall camCall = SipLib.getLc().getCurrentCall();
				if (camCall != null)
					camCall.enableCamera(false);
				Toast.makeText(getApplicationContext(), "視訊已經暫停傳送", 0).show();
				cam_function.setBackgroundResource(R.drawable.cam_function_a);
				video_switch.setBackgroundResource(R.drawable.video_on_btn);
				videoOn = false;
            } else {
				enableVideo();
				LinphoneCall camCall = SipLib.getLc().getCurrentCall();
				if (camCall != null)
					camCall.enableCamera(true);
				Toast.makeText(getApplicationContext(), "視訊已經開始傳送", 0).show();
				cam_function.setBackgroundResource(R.drawable.cam_function_b);
				video_switch.setBackgroundResource(R.drawable.video_off_btn);
				videoOn = true;
            }
		}
    }
    
    /**
     * Each keypad button's tag is sent as a DTMF tone.
     */
    public void onDialpadButtonClick(View v) {
        String tag = ((Button) v).getTag().toString();
        sipLib.sendDTMF(tag);
    }

    /**
     * During a call the end button asks for confirmation; otherwise it closes the activity.
     */
    public void onBtnEndcallClicked(View target) {
    	if (sipLib.isInCall()) {
            promptEndCallDialog();
        }else{
            finish();
        }
	}
    
    /**
     * Flips the speakerphone; the proximity listener calls it only when the state has to change.
     */
    private void toggleHandfree(){
        isHandFree = !isHandFree;
        ((AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(isHandFree);
    }

    /**
     * Trimmed text is sent over SIP, echoed as an outgoing chat entry and the keyboard is hidden;
     * empty input does nothing.
     */
    public void onBtnSendClicked(View target) {
        String myMsg = edit_message.getText().toString().trim();
        if (!myMsg.equals("")) {
            sipLib.sendMessage(myMsg);
            edit_message.setText("");
			chatMsgEntity = new ChatMsgEntity(getTime(), myMsg,false);
			chatMsglist.add(chatMsgEntity);
			mAdapter.notifyDataSetChanged();
	        chat_listview.invalidateViews();
	        chat_listview.setSelection(mAdapter.getCount() - 1);
	        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);
        }
    }
    
    /**
     * Offers "複製" (copy) and "取消" (cancel) for the long-pressed message. Row 0 copies copyMsg to
     * the clipboard as plain text, and any row closes the dialog.
     */
    public void onShowCopyDialog(){
    	Dialog copyDialog = new Dialog(this,R.style.FullHeightDialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.msg_dialog, null);
        copyDialog.setContentView(view);
        copyDialog.setCanceledOnTouchOutside(true);
        copyDialog.show();
        String [] mStrings={"複製","取消"};
        ListView list = (ListView) view.findViewById(R.id.listView1);
        list.setAdapter(new ArrayAdapter<>(this,
                R.layout.simple_row, mStrings));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int item,
                                    long id) {
            	 if(item==0){
            		 ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            		 ClipData clip = ClipData.newPlainText("", copyMsg);
            		 clipboard.setPrimaryClip(clip);
            	 }
            	copyDialog.dismiss();
            }
        });
    }
    
    /**
     * Builds a fresh list dialog of canned replies on each call; picking one fills the input box
     * without sending it. msgDialogShow keeps a second dialog from opening while one is up.
     */
    public void onBtnShowMsgDialog(View view){
    	msgDialog = new Dialog(this,R.style.FullHeightDialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view1 = inflater.inflate(R.layout.msg_dialog, null);
        msgDialog.setContentView(view1);
        msgDialog.setCanceledOnTouchOutside(true);

        final String [] mStrings=canMsgVec.toArray(new String[] {});
        ListView list = (ListView) view1.findViewById(R.id.listView1);
        list.setAdapter(new ArrayAdapter<>(this,
        		R.layout.simple_row, mStrings));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int item,
					long id) {
				edit_message.setText(mStrings[item]);
				msgDialog.dismiss();
				msgDialogShow = false;
			}
        });
        	
        msgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				msgDialog.dismiss();
				msgDialogShow = false;
			}
		});
        if(msgDialog != null && !msgDialog.isShowing() && !msgDialogShow) {
            msgDialogShow = true;
            msgDialog.show();
        }
    }

	/**
	 * The end-call dialog cannot be dismissed with back; confirming runs onCallEnd, which detaches
	 * this listener, before asking SipLib to end the call.
	 */
	private void createEndCallDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("結束通話");
        builder.setMessage("您確定要結束通話？");
        builder.setCancelable(false);
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				endDialogShow = false;
            }
        });
        builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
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
	 * Shows the shared dialog only if it is not already showing; the cancel listener is attached
	 * again on every call.
	 */
	private void promptEndCallDialog() {
        if (alertDialog != null && !alertDialog.isShowing() && !endDialogShow) {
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
     * Back during a call goes through the same confirmation as the end button.
     */
    @Override
    public void onBackPressed() {
        if (sipLib.isInCall()) {
            promptEndCallDialog();
        }else{
            finish();
        }
    }

    /**
     * Switches the screen to the post-call transcript: location sending stops, this listener is
     * detached, the hide timer stops and a closing notice is posted. The UI work is posted with
     * runOnUiThread because this is also reached from the callState callback.
     */
    public void onCallEnd() {
        Log.d(TAG, "onCallEnd.");

        isCallEnd = true;
        
        stopSendSipInfo();
            
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // With the screen off, the service stays running; because isCallEnd is now true, the next
        // proximity reading stops it.
        if(pm.isScreenOn()){
            stopWakeLockService();
        }

        SipLib.getLc().removeListener(this);
        
        if (threads != null) {
            threads.interrupt();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The transcript is stretched to fill the parent with no margins, now that the
                // input row and bottom bar are gone.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0,0,0,0);
                chat_listview.setLayoutParams(layoutParams);

                btn_chat.clearAnimation();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit_message.getWindowToken(), 0);

                btn_map.setVisibility(View.INVISIBLE);
                btn_chat.setVisibility(View.INVISIBLE);
                btn_video.setVisibility(View.INVISIBLE);

                btn_send.setVisibility(View.INVISIBLE);
                edit_message.setVisibility(View.INVISIBLE);
                cam_function.setVisibility(View.INVISIBLE);

                if(mPopupWindow != null && mPopupWindow.isShowing()){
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

                // Back leads to NpaCallActivity; the right button is cleared.
                setLeftButton(R.drawable.intro_back_btn, NpaCallActivity.class, true);
                setRightButton(0, CallActivity_backup.this, true);
                onIncomingMessage("系統提示", "通話結束，請按返回鍵結束", "true");
            }
        });
    }
   /**
    * Senders whose lowercased name starts with sip_table_request or can_message are dropped. The
    * system_channel sender carries commands, which go to processSipCommand. Everything else is
    * appended on the UI thread as an incoming entry, and the badge grows when the chat is hidden
    * and the sender is not the "系統提示" system label.
    */
   public void onIncomingMessage(final String from, final String message, String turkAction) {
		if (from.toLowerCase(Locale.US).startsWith("sip_table_request") || from.toLowerCase(Locale.US).startsWith("can_message"))
			return;

		if (from.toLowerCase(Locale.US).startsWith("system_channel")) {
			processSipCommand(message);
			return;
		}

		
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layout_chat.getVisibility() != View.VISIBLE && !"系統提示".equals(from))
                    increase_unread_badge_count();
                chatMsgEntity = new ChatMsgEntity(getTime(), message,true);
                chatMsglist.add(chatMsgEntity);
                mAdapter.notifyDataSetChanged();
                chat_listview.invalidateViews();
                chat_listview.setSelection(mAdapter.getCount() - 1);
            }
        });
	}

    /**
     * Camera switches are limited to one per second and happen only while the video is visible.
     * Every click still shows the bars and restarts the hide timer.
     */
    public void onBtnLocalVideoClicked(View target){
        if( (SystemClock.uptimeMillis() - switchCameraTime) > 1000 ) {
            switchCameraTime = SystemClock.uptimeMillis();
            if(!video_is_hidden) {
                switchCamera();
                if(cameraType==1) {
                    cameraType = 2;
                }else {
                    cameraType = 1;
                }
            }
        }
        
        layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
        layout_bottom.setVisibility(View.VISIBLE);
        setBarVisibility(View.VISIBLE);

        if (threads != null) {
            threads.interrupt();
        }
        threads = new Threads();
        threads.start();
    }
    /**
     * Accepts only messages wrapped as >>command<< and strips the markers. Example: ">>SIP_TALK<<"
     * becomes "SIP_TALK", which lowercases to "sip_talk". Any other command, or unwrapped text, is
     * ignored.
     */
    private void processSipCommand(String message) {
		Log.d(TAG, message);
        // expect : >>command<<
        if (message.matches("^>>.*<<$") == false) {
            return;
        }

        // remove >> and <<
        String command = message.replaceAll("^>>", "");
        command = command.replaceAll("<<$", "");

        if (command.toLowerCase(Locale.US).matches("sip_talk")) {
            // The officer side has taken the call: text input is enabled, the "已接通" (connected)
            // notice is posted and periodic location sending starts.
            runOnUiThread(new Runnable() {
	              @Override
	              public void run() {
	            	  btn_send.setVisibility(View.VISIBLE);
	                  edit_message.setVisibility(View.VISIBLE);
	                  btn_text.setVisibility(View.VISIBLE);
                      onIncomingMessage("系統提示", "已接通", "true");
                      startSendSipInfo();
                  }
              });
        }
    }

    /**
     * Posts message 0 to the handler every 5 seconds until interrupted. It keeps hiding the bars
     * at each tick, not just once. Setting the interrupt flag again in the catch is what ends the
     * loop.
     */
    class Threads extends Thread {
        @Override
        public void run() {
            super.run();
            while(!Thread.currentThread().isInterrupted()) {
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
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * main looper and may touch views.
     */
    Handler handler = new Handler() {
  	  @Override
	  	public void handleMessage(final Message msg) {
  	    super.handleMessage(msg);
  	    // Hides the bottom control wrapper, the bottom button bar, the top bar and cam_function
  	    // together; showBar reverses the first three.
  	    layout_vedio_map_wrapper.setVisibility(View.INVISIBLE);  //隱藏viseo控制bar
  	    layout_bottom.setVisibility(View.INVISIBLE);        //隱藏視訊平台按鈕bar
  	    setBarVisibility(View.GONE);                   //隱藏    top bar
  	    cam_function.setVisibility(View.INVISIBLE);
  	  }
  	};

    /**
     * Builds a marker whose info window shows the point's latitude and longitude to 4 decimals.
     * The info window is opened right away so the user can tap it to send the point.
     */
    private void makeMarker(LatLng p, boolean isDraggable) {
        MarkerOptions mo = new MarkerOptions();
        mo.position(p);
        mo.title("點此傳送座標資訊");
        mo.snippet("緯度：" + String.format("%.4f", p.latitude) + "度　" +
                "經度：" + String.format("%.4f", p.longitude) + "度\n" +
                "您可以再點一下標記取消送出");

        mo.draggable(false);

        googleMap.addMarker(mo).showInfoWindow();
    }

    /**
     * Sends the current location fields as a LOCATIONUPDATE; %s prints numbers with Java's default
     * text, so a latitude of 25.033 appears as 25.033, with X longitude, Y latitude, DEV accuracy
     * and A altitude.
     */
    private void sendSipInfo() {
        String time = String.format("<LOCATIONUPDATE><X>%s</X><Y>%s</Y><DEV>%s</DEV><A>%s</A><TYPE>%s</TYPE><TIME>%s</TIME></LOCATIONUPDATE>",
                this.info_longitude, this.info_latitude, this.info_accuracy, this.info_altitude, this.info_type, this.info_time);
        sipLib.sendInfo(time);
    }

    /**
     * The first location goes out immediately and then every 5 seconds. Failures other than an
     * interrupt are logged and the loop keeps going; an interrupt during the sleep ends the
     * thread.
     */
    private void startSendSipInfo() {
        if(thread_infoSender == null){
            thread_infoSender = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            sendSipInfo();
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "sendSipInfo interrupted");
                            e.printStackTrace();
                            break;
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
        if (thread_infoSender != null) {
            thread_infoSender.interrupt();
        }
    }

    /**
     * Each non-system message received while the chat is hidden raises the count, capped at 9, so
     * 12 such messages show "9". The badge is created lazily on the badge host view.
     */
    private void increase_unread_badge_count() {
        TextView tv_btn_chat = (TextView)findViewById(R.id.tv_badge_host_stub);
        unread_message_count++;
        if (unread_message_count > 9)
            unread_message_count = 9;
        if (badge_unread == null) {
            badge_unread = new BadgeView(this, tv_btn_chat);
        }
        badge_unread.setText(Integer.toString(unread_message_count));
        badge_unread.show();
    }

    /**
     * Dropping the badge reference makes the next increase_unread_badge_count create a fresh
     * badge.
     */
    private void clear_unread_badge_count() {
        unread_message_count = 0;
        if (badge_unread != null) {
            badge_unread.hide();
            badge_unread = null;
        }
    }

    /**
     * Unregisters the proximity listener, if the device has the sensor, and stops the wake-lock
     * service.
     */
    public void stopWakeLockService(){
    	if(mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null){
    		mSensorManager.unregisterListener(
    				mSensorListener
    				);
    	}
        stopService(new Intent(CallActivity_backup.this,WakeLockService.class));
    }

    /**
     * During a call, ends it without confirmation and shows the transcript; otherwise closes the
     * activity.
     */
    public void onBtnHangUpClicked(View target) {
        if (sipLib.isInCall()) {
            onCallEnd();
            sipLib.endCall();
        } else {
            finish();
        }
    }

    /**
     * Behaves the same as onBtnHangUpClicked.
     */
    public void toTextRecordView() {
        if (sipLib.isInCall()) {
            onCallEnd();
            sipLib.endCall();
        } else {
            finish();
        }
    }
	
	/**
	 * Returns the local time as zero-padded 24-hour HH:mm, for example 9:05 becomes "09:05".
	 */
	private String getTime(){
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		StringBuilder time = new StringBuilder();
		if(hour<10){
			time.append("0" + hour);
		}else{
			time.append(hour);
		}
		time.append(":");
		if(min<10){
			time.append("0" + min);
		}else{
			time.append(min);
		}
		return time.toString();
	}

    /**
     * Makes the bottom wrapper, bottom bar and top bar visible; the hide handler hides them again.
     */
    private void showBar(){     //顯示bottom bar及top bar
        layout_vedio_map_wrapper.setVisibility(View.VISIBLE);
        layout_bottom.setVisibility(View.VISIBLE);
        setBarVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In video view, a touch down on the activity shows the bars and cam_function and restarts
        // the 5 s hide timer.
        if(current_active_view == ActiveView.VIDEO && event.getAction() == MotionEvent.ACTION_DOWN){
            showBar();
			cam_function.setVisibility(View.VISIBLE);

            if (threads != null) {
                threads.interrupt();
            }
            threads = new Threads();
            threads.start();
        }
        return super.onTouchEvent(event);
    }

    
    /**
     * Limits the edit box to nMax characters by cutting the incoming text at the room left.
     * Example: with 95 characters present and 10 pasted, 105 exceeds 100, so only the first 5 are
     * kept.
     */
    public static class EditMessageLengthFilter implements InputFilter {
        private int nMax = 100;
        // 这个方法是一个CharSequence类型的参数，用于接收输入的字符，也有可能是一个字符串
        // 当方法被调用的时候，这个用于接收输入字符的CharSequence会根据输入的字符数据是否大于最大参数，如果符合之后就会把输入的字符信息全部拷贝到这个
        // CharSequence中，并返回一个CharSequence
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // 获取当前文本域已经输入的字符数量（即位置或下标）
            int targetLength = dest.toString().length();
            // 需要输入的字符长度
            int inputtingLength = source.toString().length();
            // 当前文本域允许输入的字符长度
            int allowLength;
            // 如果文本域是空的，则允许输入的长度为最大值
            if (targetLength > 0)
                allowLength = nMax - targetLength;
            else
                allowLength = nMax;
            // 当输入的字符长度大于允许输入的长度时，将输入的字符重新装填到一个新的CharSequence对象中
            if ((targetLength + inputtingLength) > nMax)
                return source.toString().substring(0, allowLength);
            else
                return source;
        }
        
        
        /**
         * Counts each character once and each character above code 127 a second time, so "ab中"
         * counts 3 + 1 = 4; null or empty gives 0.
         */
        public static int getCharacterNum(String content) {
            if (null == content || "".equals(content))
                return 0;
            else
            	return (content.length() + getChineseNum(content));
        }
    
        public static int getChineseNum(String s) {
            int num = 0;
            char[] myChar = s.toCharArray();
            for (int i = 0; i < myChar.length; i++) {
                // Casting to byte and back leaves only codes 0 to 127 unchanged; any higher code
                // changes, for example U+00E9 becomes U+FFE9 through sign extension, so it is
                // counted.
                if ((char) (byte) myChar[i] != myChar[i]) {
                    num++;
                }
            }
            return num;
        }
       
    }

    /**
     * Returns the application context saved in onCreate; it stays null until an instance has been
     * created.
     */
    public static Context getAppContext() {
        return CallActivity_backup.context;
    }
    
    /**
     * Width in pixels of the default display.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }

    /**
     * A proximity reading above 0 turns the speakerphone on, and a reading of 0 or less turns it
     * off. After the call has ended, any reading stops the wake-lock service and unregisters this
     * listener.
     */
    private class MySensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.values[0] > 0){
                if(isHandFree == false){
                    toggleHandfree();
                }
                if(isCallEnd == true){
                    stopWakeLockService();
                }
            } else {
                if(isHandFree == true){
                    toggleHandfree();
                }
                if(isCallEnd == true){
                    stopWakeLockService();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }

    }

	@Override
	public void authInfoRequested(LinphoneCore lc, String realm, String username,
			String Domain) {
	}

	@Override
	public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call,
			boolean encrypted, String authenticationToken) {
	}

	/**
	 * Branches on the state's name. OutgoingInit saves the current call in SipLib; the first
	 * OutgoingProgress posts the transferring notice; Connected and StreamsRunning turn the camera
	 * on; Paused waits 500 ms, then pauses or resumes the stored call, shows the preview and
	 * starts location sending; CallEnd runs onCallEnd. The remaining states do nothing.
	 */
	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cState, String message) {
		Log.d(TAG, "callState message:" + cState.toString());
		String stateStr = cState.toString();

		if("OutgoingInit".equals(stateStr)) {
			sipLib.setCall(SipLib.getLc().getCurrentCall());
		} else if("OutgoingProgress".equals(stateStr)) {
			if(!callAccepted) {
				callAccepted = true;
				onIncomingMessage("系統提示", "為您轉接受理員警中，請稍候...", "true");
			}
		} else if("OutgoingEarlyMedia".equals(stateStr)) {

		} else if("Connected".equals(stateStr)){
			videoCall = SipLib.getLc().getCurrentCall();
			Log.d(TAG, "videoCall : " + videoCall.cameraEnabled());
			videoCall.enableCamera(true);
			if(videoCall != null) {
				// The preview is shown or hidden to match whether the call's camera is enabled.
				updatePreview(videoCall.cameraEnabled());
			}

		} else if("StreamsRunning".equals(stateStr)){
			videoCall = SipLib.getLc().getCurrentCall();
			if(videoCall != null) {
				videoCall.enableCamera(true);
			}
				if(!isConnected){
					isConnected = true;
				}
		} else if("Paused".equals(stateStr)) {
			try {
			    Thread.sleep(500);
			} catch (InterruptedException e1) {
			    e1.printStackTrace();
			}
			Log.d(TAG, "resuming...");
            // pauseOrResumeCall pauses the call if it is still the current one, and resumes it if
            // it is no longer current and is in the Paused state.
            pauseOrResumeCall(sipLib.getCall());
 			captureView.setVisibility(View.VISIBLE);
 			startSendSipInfo();
		} else if("Resuming".equals(stateStr)) {

		} else if("CallEnd".equals(stateStr)) {
			onCallEnd();
		} else if("Released".equals(stateStr)) {
		}
	}

	@Override
	public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
	}

	@Override
	public void configuringStatus(LinphoneCore lc,
			LinphoneCore.RemoteProvisioningState state, String message) {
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
	public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {
	}

	@Override
	public void fileTransferProgressIndication(LinphoneCore lc,
			LinphoneChatMessage message, LinphoneContent content, int progress) {
	}

	@Override
	public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message,
			LinphoneContent content, byte[] data, int size) {
	}

	@Override
	public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message,
			LinphoneContent content, ByteBuffer buffer, int size) {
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
	public void infoReceived(LinphoneCore lc, LinphoneCall call,
			LinphoneInfoMessage info) {
	}

	//LinCoreListener implement
	@Override
	public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
	}

	/**
	 * Uses the sender's display name to drop table requests and canned-message traffic and to
	 * route system_channel commands; ordinary messages are passed on to onIncomingMessage.
	 */
	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {
		String sender = message.getFrom().getDisplayName();
        String msg = message.getText();
        Log.d(TAG, "message:" + msg);
		if(sender.toLowerCase(Locale.US).startsWith("sip_table_request")
		   ||
   		sender.toLowerCase(Locale.US).startsWith("can_message"))
			return;
		
		if(sender.toLowerCase(Locale.US).startsWith("system_channel")) {
			processSipCommand(msg);
			return;
		}
		
		onIncomingMessage(sender, msg, "true");
	}
	
	@Override
	public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf,
			String url) {
	}

	@Override
	public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
	}

	@Override
	public void notifyReceived(LinphoneCore lc, LinphoneCall call,
			LinphoneAddress from, byte[] event) {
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
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg,
			LinphoneCore.RegistrationState cstate, String smessage) {
	}

	@Override
	public void show(LinphoneCore lc) {
	}

	@Override
	public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev,
			SubscriptionState state) {
	}

	@Override
	public void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State new_call_state) {
	}

	@Override
	public void uploadProgressIndication(LinphoneCore lc, int offset, int total) {
	}

	@Override
	public void uploadStateChanged(LinphoneCore lc,
			LinphoneCore.LogCollectionUploadState state, String info) {
	}

	 /**
	  * Does nothing for a null call. It pauses the call when it is the core's current call, and
	  * resumes it when it is not current but is in the Paused state.
	  */
	 public void pauseOrResumeCall(LinphoneCall call) {
	        LinphoneCore lc=SipLib.getLc();
	        if (call==null) return ;
	        if (lc.getCurrentCall() == call ) {
	            lc.pauseCall(call);
	        } else if (call.getState()== LinphoneCall.State.Paused) {
	            lc.resumeCall(call);
	        }
	    }
	@Override
	public void onMapReady(GoogleMap map) {
        // Stores the map delivered by getMapAsync in initGoogleMap.
        this.googleMap = map;
	}

	/**
	 * Ends any call through SipLib, then kills this process.
	 */
	public class MyUncaughtHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.d(TAG, "UncaughtExceptionHandler");
			if (sipLib != null)
				sipLib.endCall();
			android.os.Process.killProcess(android.os.Process.myPid());
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread,ex);
		}
	}
}
