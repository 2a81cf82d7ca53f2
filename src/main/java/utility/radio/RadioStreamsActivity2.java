/*
 * Runs a screen that lists nine live radio streams, plays the chosen one through a MediaPlayer,
 * and lets a seek bar and the volume keys set the music stream volume. A list tap or the play
 * button calls startPlaying, which checks connectivity, replaces any existing player and prepares
 * the stream asynchronously; preparedListener then starts the audio and updates the status text.
 * Playback state lives in static fields (player, playing, currentSelected, storedRadioItem), so it
 * outlives one instance of the screen and is read back in onCreate and onResume. Volume changes
 * and a dialog timeout arrive as messages on a handler that each instance installs in
 * EventHandler, and a phone listener stops the stream when a call rings.
 */
package utility.radio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rendanix.pbs.PBS_Mainsub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;
import tw.gov.prisalin.callservice.activities.TrafficSearchActivity;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;

/**
 * Uses thisActivity and the setBarTitle, setLeftButton and setRightButton helpers of BaseActivity
 * from _initControls.
 */
public class RadioStreamsActivity2 extends BaseActivity {

	private final static boolean D = true;
	private final static String TAG = MyApplication.appTag + " : RadioStreamsActivity";

	/**
	 * Static, so the flag and the player are shared by every instance of this screen and stay set
	 * after one is destroyed; startPlaying, the play button, the item click and TeleListener all
	 * write them.
	 */
	public static boolean playing = false;
	public static MediaPlayer player = null;
	/**
	 * Last station index tapped, or -1 before any tap; onResume copies it back into
	 * currentSelected, which onDestroy may have reset to -1.
	 */
	static int storedRadioItem = -1;
	private static AudioManager audioManager = null;
	/**
	 * Index into stations for the selected station, or -1; the play button does nothing while it
	 * is -1.
	 */
	private static int currentSelected = -1;
	private static int prelSelected = -1;
	/**
	 * True from onPause until the next onStart, onRestart or onResume; the item click only changes
	 * the dialog style while it is false.
	 */
	private static boolean isPausing = false;
	private static boolean isAudioTimerRun = false;
	/**
	 * Built lazily in _initLocality; being static, later instances reuse the map and overwrite its
	 * entries with the same values.
	 */
	private static HashMap<String, Integer> localityAudios = null;
	public static String locality = "金門縣"; // default

	private AlertDialog dialog;
	private ImageButton imageButton;
	private AudioListAdapter listAdapter;
	private ListView radiosList;
	private SeekBar seekBar;
	private TextView status;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * preOpt holds the last operation: startPlaying sets OPT_PLAY, and the play button returns
	 * early while it equals OPT_PAUSE.
	 */
	private final int OPT_INIT = 0;
	private final int OPT_PLAY = 1;
	private final int OPT_PAUSE = 2;
	private int preOpt = OPT_INIT;
	/**
	 * Starts at 1 so optSetVolumn has a usable scale before onResume or the handler reads the real
	 * maximum volume.
	 */
	private int max = 1;
	private int cur = 0;

	private boolean isLocated = false;
	private boolean isRightBtnClick = false;

	private final int MSG_SHOW_TIMER = 11111;
	/**
	 * Posted 9 s after an item click so the handler can dismiss a progress dialog that is still
	 * showing.
	 */
	private final int MSG_RADIO_TIMER = 22222;

	private RelativeLayout RelativeLayout1 = null;
	private TextView tvSelectRadio = null;

	boolean isForBaseActivity = false;

	/**
	 * listItems and stations share one index: list position 3 is shown from listItems[3] and
	 * played from stations[3]; the values in mappingAudios use the same index.
	 */
	String[] listItems = { "全國網 FM104.9", "臺北分臺 FM94.3", "新竹分臺 AM1512", "臺中分臺 FM94.5",
			"臺南分臺 AM1314", "高雄分臺 FM93.1", "宜蘭分臺 FM101.3", "花蓮分臺 FM94.3", "臺東分臺 FM94.3" };

	String[] GOOGLEANALYTICS_LISTITEMS = { "全國網", "臺北分臺", "新竹分臺", "臺中分臺",
			"臺南分臺", "高雄分臺", "宜蘭分臺", "花蓮分臺", "臺東分臺" };

	String[] subItems = { "", "", "", "", "", "", "", "", "" };

	String stations[] = {
			"http://stream.pbs.gov.tw:1935/live/PBS/playlist.m3u8",
			"http://stream.pbs.gov.tw:1935/live/TPS/playlist.m3u8",
			"http://stream.pbs.gov.tw:1935/live/SCS/playlist.m3u8",
			"http://stream.pbs.gov.tw:1935/live/TCS/playlist.m3u8",
			"http://stream.pbs.gov.tw:1935/live/TNS/playlist.m3u8",
			"http://stream.pbs.gov.tw:1935/live/KSS/playlist.m3u8",
			"http://stream.pbs.gov.tw:1935/live/ELS/playlist.m3u8",
			"http://stream.pbs.gov.tw:1935/live/HLS/playlist.m3u8",
			"http://stream.pbs.gov.tw:1935/live/TTS/playlist.m3u8" };

	/**
	 * Parallel to mappingAudios: localities[i] maps to station index mappingAudios[i], so both
	 * arrays must keep the same length, since _initLocality reads mappingAudios[i] for every i of
	 * localities.
	 */
	private String[] localities = { "臺北市", "新北市", "基隆市", "宜蘭縣", "桃園縣", "新竹市",
			"新竹縣", "苗栗縣", "臺中市", "彰化縣", "嘉義市", "臺南市", "高雄市", "屏東縣", "南投縣",
			"雲林縣", "花蓮縣", "臺東縣", "金門縣", "澎湖縣", "連江縣", "嘉義縣", "台北市", "台中市", "台南市",
			"台東縣", "桃園市" };
	/**
	 * Values run from 0 to 8, so each one is a valid index into stations and listItems.
	 */
	private int[] mappingAudios = { 1, 0, 0, 6, 0, 2, 2, 0, 3, 0, 0, 4, 5, 0,
			0, 0, 7, 8, 0, 0, 0, 0, 1, 3, 4, 8, 0 };
	private ProgressDialog progressDialog = null;
	private long lastTime = 0;
	private TeleListener tmListener = new TeleListener();
	private TelephonyManager tm = null;

	/**
	 * Turns the station names into list rows and highlights the row whose position equals
	 * selected; getItem and getItemId return placeholders, so callers work with positions
	 * directly.
	 */
	private class AudioListAdapter extends BaseAdapter {

		private int selected = -1;
		private String[] listItem;
		private Context context;

		public AudioListAdapter(Context context, String[] listItem) {
			this.listItem = listItem;
			this.context = context;
		}

		public void setSelected(int pos) {
			this.selected = pos;
		}

		@Override
		public int getCount() {
			return listItem.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			if (v == null)
				v = LayoutInflater.from(context).inflate(
						R.layout.main_item_two_line_row, null);

			TextView text1 = (TextView) v
					.findViewById(R.id.radioName);

			if (listItem != null && position < listItem.length)
				text1.setText(listItem[position]);

			// Rows are recycled, so an unselected row must be reset to white or it would keep the
			// highlight of its former position; the highlighted row is also remembered in preView.
			if (position == selected) {
				preView = v;
				v.setBackgroundColor(Color.parseColor("#ffebba"));
			} else {
				v.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			return v;
		}

	}

	// locality audio
	private void _initLocality() {

		if (localityAudios == null) {
			localityAudios = new HashMap<String, Integer>();
		}

		// Example: i = 0 stores localities[0] with mappingAudios[0] = 1, meaning stations[1];
		// entries 22 to 26 get the same values as the like-named entries earlier in the array.
		for (int i = 0; i < localities.length; i++)
			localityAudios.put(localities[i], mappingAudios[i]);

	}

	private View preView = null;
	private GoogleLocateServicesManager locateManager = null;

	public void populateList() {
		// based on the list we created add info to the list to be displayed
		for (int i = 0; i < listItems.length; i++) {
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("line1", listItems[i].toString());
			temp.put("line2", subItems[i].toString());
			list.add(temp);

			listAdapter.notifyDataSetChanged();
		}
	}

	// 啟动位置定位服务
	private void _startLocateService() {

		Log.d(TAG, "_startLocateService !");

		isLocated = false;

		locateManager.startLocateService();

	}

	/**
	 * Delegates to locateManager, which onCreate creates; onDestroy calls this and the next
	 * wrapper unless isRightBtnClick is set.
	 */
	private void _stopLocateService() {

		locateManager.stopLocateService();

	}

	private void _startAsynGoogleAddressService(Location location) {

		locateManager.startAsynGoogleAddressService(location);

	}

	private void _stopAsynGoogleAddressService() {

		locateManager.stopAsynGoogleAddressService();

	}

	private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d(TAG, "_OnBtnDialClick");
			TrafficSearchActivity.fromActivity = RadioStreamsActivity2.this;

			isRightBtnClick = true;

			Intent intent = new Intent(
					RadioStreamsActivity2.this,
					TrafficSearchActivity.class);
			RadioStreamsActivity2.this.startActivity(intent);
			thisActivity.overridePendingTransition(0, 0);
		}
	};

	/**
	 * value is a fraction from 0 to 1; with max 15 and value 0.5, 7.5 rounds to volume 8. Flag 0
	 * changes the volume without the system volume UI, and nothing happens until audioManager has
	 * been set in onResume or the handler.
	 */
	private void optSetVolumn(float value) {

		if (audioManager != null) {
			int vol = Math.round(value * max);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		}

	}

	/**
	 * Returns true only when an active network exists and reports both connected and available; a
	 * null NetworkInfo counts as offline.
	 */
	private boolean _checkNetwork() {

		boolean flag = false;
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			Log.d(TAG, "_checkNetwork: info==null || !info.isConnected");
		} else if (!info.isAvailable()) {
			Log.d(TAG, "_checkNetwork: !info.isAvailable");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Called from onCreate after the layout is set; stores this in thisActivity, passes 0 as the
	 * right button's resource with PBS_Mainsub as its target, and points the left button at
	 * NpaCallActivity.
	 */
	private void _initControls() {

		thisActivity = this;

		this.setBarTitle(R.string.broadcastService_Title);

		setRightButton(0, PBS_Mainsub.class );

		setLeftButton(R.string.last_page,
				NpaCallActivity.class);

	}

	/**
	 * Runs once prepareAsync in startPlaying completes, and only here does audio actually start,
	 * so playing is already true during buffering. Acts on the static player, which startPlaying
	 * has just assigned.
	 */
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// the MediaPlayer will start playing the stream when it is ready
			RadioStreamsActivity2.player.start();

			if (RadioStreamsActivity2.this.progressDialog != null) {
				RadioStreamsActivity2.this.progressDialog.dismiss();
				RadioStreamsActivity2.this.progressDialog = null;
			}

			RadioStreamsActivity2.this.status
					.setText(getResources().getString(R.string.radioStausPlaying));
		}
	};

	/**
	 * Registered in onCreate for call-state changes; only the ringing state is acted on, and
	 * nothing here restarts the stream when the call ends.
	 */
	private class TeleListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			// The player is stopped and released rather than paused, and the playing flag is cleared.
			if (state == TelephonyManager.CALL_STATE_RINGING && playing) {
				Log.d(TAG,
						"onCallStateChanged : playing Start to pause");
				if (player != null) {
					player.stop();
					player.release();
					player = null;
				}
				playing = false;
				if (imageButton != null)
					imageButton.setBackgroundResource(R.drawable.play);
			}
		}
	}

	/**
	 * Any earlier player, which may belong to a former instance because the field is static, is
	 * stopped and released first so the old stream ends before the new one is set up.
	 */
	public void startPlaying(String url1) {

		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}

		Log.d(TAG, "startPlaying: url=" + url1);

		// With no network the UI goes back to the stopped state and no player is created, so
		// player stays null.
		if (!_checkNetwork()) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			playing = false;
			if (imageButton != null)
				imageButton.setBackgroundResource(R.drawable.play);

			status.setText(getResources()
					.getString(R.string.radioStausPlayingErr));

			return;
		}

		player = new MediaPlayer();

		// On API 28 and above the usage and content type are set through AudioAttributes, while
		// older versions use the stream-type call; both send audio to STREAM_MUSIC, the stream the
		// seek bar controls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			AudioAttributes mAttr = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setLegacyStreamType(AudioManager.STREAM_MUSIC).build();

			player.setAudioAttributes(mAttr);
		} else {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		try {
			player.setDataSource(url1);
			player.setOnPreparedListener(preparedListener);
			// prepareAsync returns at once; preparedListener starts playback later.
			player.prepareAsync();
		} catch (IOException e1) {
			Toast.makeText(this, "mp3 not found", Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
			player.release();
			player = null;
		}

		preOpt = OPT_PLAY;

		Log.d(TAG, "startPlaying : url=" + url1);

		// player is null here only after setDataSource threw IOException, so this branch shows the
		// error state.
		if (player != null) {

			playing = true;
			if (imageButton != null) {
				imageButton.setBackgroundResource(R.drawable.pause);
			}

			Log.d(TAG, "start to PLAY!");

		} else {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				Log.d(TAG, "progressDialog.dismiss()11");
			}
			if (status != null)
				status.setText(getResources()
						.getString(R.string.radioStausPlayingErr));

			playing = false;
			if (imageButton != null) {
				imageButton.setBackgroundResource(R.drawable.play);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// requestWindowFeature has to run before setContentView; the custom title layout is
		// applied only if the feature was granted.
		boolean isCP = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main_radio);

		// Applying our customized title bar
		if (isCP)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);

		_initControls();

		locateManager = new GoogleLocateServicesManager(this, EventHandler.radioStreamsActivity);

		// The overlay asking for a station is added only when nothing is playing from an earlier
		// instance; the first item click hides it.
		if (!playing) {
			RelativeLayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
			tvSelectRadio = new TextView(this);
			tvSelectRadio.setBackgroundColor(Color.parseColor("#1982c7"));
			// This second call, with alpha 200, replaces the colour set on the line above.
			tvSelectRadio.setBackgroundColor(Color.argb(200, 25, 130, 199));
			tvSelectRadio.setTypeface(null, Typeface.BOLD);
			tvSelectRadio.setText("... 請選擇以上電台 ...");
			tvSelectRadio.setTextColor(Color.WHITE);
			tvSelectRadio.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			tvSelectRadio.setTextSize(20);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;

			// Screen width by matching parent height, pinned to the bottom of RelativeLayout1.
			RelativeLayout.LayoutParams view2Params = new RelativeLayout.LayoutParams(
					screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			view2Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			RelativeLayout1.addView(tvSelectRadio, view2Params);
		}

		imageButton = (ImageButton) findViewById(R.id.imageButton);
		imageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Three cases: a stopped-but-kept player is resumed, a playing one is paused, and
				// with no player the selected station is prepared from scratch.
				if (player != null) {

					if (!playing) {

						player.start();
						playing = true;

						status.setText(getResources().getString(R.string.radioStausPlaying));

						imageButton
								.setBackgroundResource(R.drawable.pause);

					} else {

						if (preOpt == OPT_PAUSE) {
							return;
						}

						if (currentSelected >= 0
								&& currentSelected < stations.length) {

							// After pause(), isPlaying() normally reports false, so the player is
							// kept and the first branch can resume it; it is released only if it
							// still reports playing.
							player.pause();
							if (player.isPlaying()){
								player.stop();
								player.release();
								player = null;
							}

							playing = false;

							status.setText(getResources().getString(R.string.radioPausing));

							imageButton
									.setBackgroundResource(R.drawable.play);

						}

					}

				} else {

					// Nothing selected yet, so there is no stream to start.
					if (currentSelected == -1)
						return;

					status.setText(getResources().getString(R.string.radioStausBuffering));

					startPlaying(stations[currentSelected]);

				}

			}

		});

		seekBar = (SeekBar) findViewById(R.id.seekBar);

		radiosList = (ListView) findViewById(R.id.radioslist);
		radiosList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		status = (TextView) findViewById(R.id.statusText);
		status.setText("請選擇以上電台 ...");

		listAdapter = new AudioListAdapter(this, listItems);
		radiosList.setAdapter(listAdapter);
		radiosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				status.setText(getResources().getString(R.string.radioStausBuffering));

				// Tapping the station that is already playing changes only the status text.
				if (position == currentSelected && playing)
					return;

				// Clears only the rows currently shown; listAdapter.setSelected below keeps the
				// highlight right when rows are rebound.
				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundColor(
							Color.parseColor("#ffffff"));
				}
				v.setBackgroundColor(Color.parseColor("#ffebba"));

				parent.refreshDrawableState();
				v.refreshDrawableState();

				storedRadioItem = position;

				isAudioTimerRun = false;
				// playing is raised before preparation; startPlaying lowers it again if the
				// network check or the data source fails.
				playing = true;

				if (!isPausing) {
					//progressDialog 只顯示激活轉圈
					if (progressDialog != null) {
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					}
				}
				if (player == null && tvSelectRadio == null
						&& progressDialog != null) {

					progressDialog.dismiss();
					progressDialog = null;
					Log.d(TAG, "progressDialog.dismiss()10");
				}

				if (tvSelectRadio != null) {
					tvSelectRadio.setVisibility(View.INVISIBLE);
				}

				v.setSelected(!v.isSelected());
				v.invalidate();
				listAdapter.setSelected(position);
				radiosList.setSelection(position);
				prelSelected = currentSelected;
				currentSelected = position;
				preView = v;

				// dismiss the progress dialog after a timeout
				if (progressDialog != null) {
					// The delayed message goes to the handler this instance installed, which
					// dismisses the dialog on MSG_RADIO_TIMER.
					android.os.Message msg = android.os.Message.obtain();
					msg.what = MSG_RADIO_TIMER;
					EventHandler.radioStreamsActivityHandler.sendMessageDelayed(msg, 9000);
				}

				// play the selected stream
				startPlaying(stations[position]);
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Progress 0 to 100 becomes a 0 to 1 fraction, for example 50 gives 0.5. This also
				// fires for the setProgress calls in onResume and the handler, not only for user
				// drags.
				float vol = (float) (progress / 100.0);
				optSetVolumn(vol);
			}

			public void onStartTrackingTouch(SeekBar bar) {

			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		// Follows the static playing flag, which an earlier instance may have set.
		if (playing) {
			imageButton.setBackgroundResource(R.drawable.pause);
		} else {
			imageButton.setBackgroundResource(R.drawable.play);
		}

		_initLocality();

		// a ringing phone stops the stream (see TeleListener)
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(tmListener, PhoneStateListener.LISTEN_CALL_STATE);

		isPausing = false;

		if (!playing && (NpaCallActivity.locationB == null
				|| (System.currentTimeMillis() - NpaCallActivity.locationB
						.getTime()) > 3 * 60 * 1000)) {

			Log.d(TAG, "onStart: NpaCallActivity.locationB == null");

		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "onStart");

		isPausing = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume: Activity comes to foreground and gets focus");

		// storedRadioItem outlives instances, so a returning screen highlights the last station
		// again and restores currentSelected even after onDestroy reset it.
		if (storedRadioItem != -1) {

			// onResume only raises playing here and does not lower it, so a stopped player leaves
			// the flag as it was.
			if (player != null && player.isPlaying()) {
				playing = true;
			}

			if (playing) {
				status.setText(getResources().getString(R.string.radioStausPlaying));
			} else {
				status.setText(getResources().getString(R.string.radioPausing));
			}
			Log.d(TAG, "onResume: storedRadioItem = " + storedRadioItem);
			currentSelected = storedRadioItem;

			listAdapter.setSelected(currentSelected);
		}

		isPausing = false;
		isRightBtnClick = false;

		if (playing) {
			if (imageButton != null)
				imageButton.setBackgroundResource(R.drawable.pause);
		} else {
			if (imageButton != null)
				imageButton.setBackgroundResource(R.drawable.play);
		}

		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		// Example: cur 7 and max 15 give 7 * 100 / 15 = 46 by integer division before Math.round,
		// so the round has no fraction left to act on.
		max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int progress = Math.round(cur * 100 / max);
		seekBar.setProgress(progress);

	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause: Activity comes back to background and loses focus");

		isPausing = true;



	}

	@Override
	protected void onStop()

	{
		super.onStop();

		Log.d(TAG, "onStop: Activity is no longer visible");

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		Log.d(TAG, "onRestart: Activity comes to foreground again");

		isPausing = false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG,
				"onDestroy: Activity is destroyed and all states and data of the activity are invalid");

		isAudioTimerRun = false;

		// A stream left playing goes on after this screen, and this listener still stops it on a call.
		if (!playing)
			tm.listen(tmListener, PhoneStateListener.LISTEN_NONE);

		// With isRightBtnClick set, the selection and the location services are kept; otherwise
		// currentSelected goes back to -1 and both services are stopped.
		if (!isRightBtnClick) {
			currentSelected = -1;

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				Log.d(TAG, "progressDialog.dismiss()9");
			}

			_stopLocateService();
			_stopAsynGoogleAddressService();
		}
	}

	/**
	 * Only the two volume keys are intercepted; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:

			Log.d(TAG, "onKeyDown:KEYCODE_VOLUME_DOWN || KEYCODE_VOLUME_UP");

			// volume change message
			android.os.Message msg = android.os.Message.obtain();
			msg.what = EventHandler.MSG_VOLUMN;

			EventHandler.radioStreamsActivityHandler.sendMessage(msg);
			break;

		default:
			return super.onKeyDown(keyCode, e);

		}

		// Returning false leaves the volume key unconsumed so the default volume change can still
		// happen, and the queued message re-reads the level once this dispatch is done.
		return false;
	}

	/**
	 * Each new instance replaces the shared static handler at construction. From then on, messages
	 * MSG_VOLUMN and MSG_RADIO_TIMER reach this instance's seek bar and dialog.
	 */
	private final Handler handler = EventHandler.radioStreamsActivityHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds the instance, so
		// messages are handled on that thread.
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);

			Log.d(TAG, "Handler name --> " + Thread.currentThread().getName());
			Log.d(TAG, "Handler id --> " + Thread.currentThread().getId());

			// volume change: sync the seek bar with the stream volume
			if (msg.what == EventHandler.MSG_VOLUMN) {

				if (audioManager == null) {
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				}

				// Same calculation as in onResume, so the bar matches the stream volume after a
				// volume key press.
				max = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int progress = Math.round(cur * 100 / max);
				seekBar.setProgress(progress);

			}

			// Timeout posted by the item click; the dialog is dismissed only if it still exists.
			if (msg.what == MSG_RADIO_TIMER) {

				if (progressDialog != null) {
					progressDialog.dismiss();

					progressDialog = null;
				}

			}

		};
	};

}
