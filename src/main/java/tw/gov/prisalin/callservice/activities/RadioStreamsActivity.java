/*
 * Plays one of nine stations, picked from a list or, when nothing is already playing, from the
 * device's location. Control goes through messages. startPlaying builds an MMSRadio or HTTPRadio
 * and posts MSG_PLAY, MSG_PAUSE or MSG_PAUSE_ASYN to EventHandler.radioHandler. Player state,
 * metadata, volume, locate and address results come back to the handler stored in
 * EventHandler.radioStreamsActivityHandler. Playback state lives in static fields, so a recreated
 * activity finds the station, player and playing flag left by the previous instance. Locating runs
 * the locate service, then the address lookup, then maps the administrative area through
 * localityAudios to a station index; several failure paths fall back to station 0.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brideria.radiostreams.core.radio.HTTPRadio;
import com.brideria.radiostreams.core.radio.IcyMetadata;
import com.brideria.radiostreams.core.radio.MMSRadio;
import com.brideria.radiostreams.core.radio.Radio;

import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.services.AsynGoogleAddressService;
import tw.gov.prisalin.callservice.services.GoogleLocateServicesManager;
import tw.gov.prisalin.callservice.services.LocateService;
import tw.gov.prisalin.callservice.services.entities.AsynGoogleAddressResp;
import tw.gov.prisalin.callservice.services.entities.LocateResp;

/**
 * A screen built on BaseActivity that uses its thisActivity field, title-bar helpers and
 * progress-bar hooks. Station index i means listItems[i] on screen and stations[i] as the stream,
 * so both arrays must stay parallel.
 */
public class RadioStreamsActivity extends BaseActivity {

    private static final boolean D = true;

    /**
     * Rows of line1/line2 maps filled by populateList. AudioListAdapter draws from listItems, not
     * from this list.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    private ImageButton imageButton;

    private TextView nowPlaying;

    private ListView radiosList;

    private TextView status;

    /**
     * The administrative area last matched in localityAudios. onDestroy resets it to the same
     * default string, which is also a localities key mapped to station 0.
     */
    public static String locality = "金門縣";

    /**
     * Static map from locality name to station index, shared by every instance and filled by
     * _initLocality from localities and mappingAudios.
     */
    private static HashMap<String, Integer> localityAudios = null;

    /**
     * Station index the user or the locator last chose, or -1 before any choice. onResume copies
     * it back into currentSelected and the adapter highlight.
     */
    static int storedRadioItem = -1;

    private static AudioManager audioManager = null;

    /**
     * The current player object. It is static and is replaced by startPlaying on every start, so
     * it outlives the activity that created it.
     */
    public static Radio radio = null;

    /**
     * True from the moment a start is requested, before the player reports PLAYING. Play,
     * onItemClick and startPlaying set it early, so a second start request in the meantime is
     * ignored.
     */
    public static boolean playing = false;

    /**
     * Index of the station now chosen, or -1. onDestroy resets it to -1 unless the user left
     * through the right button.
     */
    private static int currentSelected = -1;
    /**
     * The station chosen before currentSelected, kept so MSG_SHOW_TIMER can clear that row's
     * highlight.
     */
    private static int prelSelected = -1;

    /**
     * Last state passed through radioStateChangedNew. It stays null until the first real state
     * arrives, and a repeat of the same state skips the main switch.
     */
    private static Radio.RadioState radioState = null;

    private SeekBar seekBar;

    private AudioListAdapter listAdapter;

    /**
     * Last user intent, stored in preOpt: OPT_PLAY after a start or a buffering/playing report,
     * and OPT_PAUSE after a pause.
     */
    private final int OPT_INIT = 0;
    private final int OPT_PLAY = 1;
    private final int OPT_PAUSE = 2;

    /**
     * Guards the play/pause button. A click is ignored while preOpt disagrees with playing, for
     * example playing is true but the last request was a pause that has not yet been reflected.
     */
    private int preOpt = OPT_INIT;

    /**
     * Maximum and current STREAM_MUSIC volume. max starts at 1 so the volume division has a
     * non-zero divisor before onResume or MSG_VOLUMN reads the real value.
     */
    private int max = 1;
    private int cur = 0;

    /**
     * Cleared when locating starts and set once a resolved address matches a key in
     * localityAudios.
     */
    private boolean isLocated = false;
    /**
     * Set when the right button opens TrafficSearchActivity. While it is true, onDestroy keeps the
     * selection, the dialog and the locate services. onResume clears it.
     */
    private boolean isRightBtnClick = false;

    private ProgressBar pbLoading = null;

    /**
     * Message codes handled by this activity's handler, alongside the EventHandler, LocateService
     * and AsynGoogleAddressService codes.
     */
    private final int MSG_SHOW_TIMER = 11111;
    private final int MSG_RADIO_TIMER = 22222;
    private final int MSG_RADIO_TIMER_END = 22221;
    /**
     * True while a MSG_RADIO_TIMER timeout is armed. The timeout handler only stops a stalled
     * connection or clears an error when this is still true, and clears it afterwards.
     */
    private static boolean isAudioTimerRun = false;
    private RelativeLayout RelativeLayout1 = null;
    private TextView tvSelectRadio = null;
    private AlertDialog dialog = null;
    /**
     * True between onPause and the next onStart, onRestart or onResume. While it is set, no
     * dialogs are shown, showSelected does nothing and Play will not start a station.
     */
    private static boolean isPausing = false;
    boolean isForBaseActivity = false;

    /**
     * Display labels for the nine stations. The position in this array is the station index used
     * by stations and mappingAudios.
     */
    String listItems[] = { "全國網 FM104.9", "臺北分臺 FM94.3", "新竹分臺 AM1512",
            "臺中分臺 FM94.5", "臺南分臺 AM1314", "高雄分臺 FM93.1", "宜蘭分臺 FM101.3",
            "花蓮分臺 FM94.3", "臺東分臺 FM94.3", };
    String GOOGLEANALYTICS_LISTITEMS[] = { "全國網", "臺北分臺", "新竹分臺", "臺中分臺",
            "臺南分臺", "高雄分臺", "宜蘭分臺", "花蓮分臺", "臺東分臺", };
    String subItems[] = { "", "", "", "", "", "", "", "", "", };
    /**
     * Stream URLs indexed like listItems. startPlaying picks MMSRadio for entries starting with
     * "mms" and HTTPRadio for all others.
     */
    String[] stations = { "mms://media.pbs.gov.tw/PBS",
            "mms://media.pbs.gov.tw/TPE", "mms://media.pbs.gov.tw/SCS",
            "mms://media.pbs.gov.tw/TCS", "mms://media.pbs.gov.tw/TNS",
            "mms://media.pbs.gov.tw/KSS", "mms://media.pbs.gov.tw/ELS",
            "mms://media.pbs.gov.tw/HLS", "mms://media.pbs.gov.tw/TTS"
    };

    /**
     * Locality keys matched against Address.getAdminArea. Some places appear in two spellings,
     * such as entries 0 and 22, which both map to station 1, so either form from the lookup finds
     * a station.
     */
    private String[] localities = { "臺北市", "新北市", "基隆市", "宜蘭縣", "桃園縣",
            "新竹市", "新竹縣", "苗栗縣", "臺中市", "彰化縣", "嘉義市", "臺南市", "高雄市", "屏東縣", "南投縣",
            "雲林縣", "花蓮縣", "臺東縣", "金門縣", "澎湖縣", "連江縣", "嘉義縣", "台北市", "台中市",
            "台南市", "台東縣", "桃園市" };

    // station index for each entry of localities
    private int[] mappingAudios = { 1, 0, 0, 6, 0, 2, 2, 0, 3, 0, 0, 4, 5, 0,
            0, 0, 7, 8, 0, 0, 0, 0, 1, 3, 4, 8, 0 };

    /**
     * Builds localityAudios by pairing localities[i] with mappingAudios[i]; for example entry 3
     * maps to 6, the seventh listItems entry. Both arrays must have the same length, 27 here, or
     * the loop reads past the end of mappingAudios.
     */
    private void _initLocality() {
        if (localityAudios == null) {
            localityAudios = new HashMap<String, Integer>();
        }
        // put overwrites existing keys, so running this again from a later onCreate on the shared
        // static map leaves the same 27 entries.
        for (int i = 0; i < localities.length; i++) {
            localityAudios.put(localities[i], mappingAudios[i]);
        }
    }

    static final private String TAG = MyApplication.appTag + " : RadioStreamsActivity";

    /**
     * Must run after listAdapter is created, because each iteration calls notifyDataSetChanged on
     * it. Each call appends another nine rows to list.
     */
    public void populateList() {
        for (int i = 0; i < listItems.length; i++) {
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("line1", listItems[i].toString());
            temp.put("line2", subItems[i].toString());
            list.add(temp);
            listAdapter.notifyDataSetChanged();
        }
    }

    private GoogleLocateServicesManager locateManager = null;

    /**
     * Time locating started, set in onCreate. MSG_LOC failures within 30000 ms of it retry the
     * locate service instead of falling back to station 0.
     */
    private long lastTime = 0;

    /**
     * Row view last shown as selected. AudioListAdapter.getView records it while drawing, and
     * onItemClick repaints it white before highlighting the tapped row.
     */
    private View preView = null;

    /**
     * Opens TrafficSearchActivity and records this activity in TrafficSearchActivity.fromActivity.
     */
    private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "_OnBtnDialClick");
            TrafficSearchActivity.fromActivity = RadioStreamsActivity.this;
            // Marks the departure as a navigation, so onDestroy keeps the station selection and
            // the locate services running.
            isRightBtnClick = true;
            Intent intent = new Intent(RadioStreamsActivity.this, TrafficSearchActivity.class);
            startActivity(intent);
            // Zero enter and exit animations, so the switch has no transition.
            thisActivity.overridePendingTransition(0, 0);
        }
    };

    /**
     * Positive button of the location-provider dialog. It runs nothing extra; the dialog is
     * dismissed by the button press itself.
     */
    private DialogInterface.OnClickListener _OnDialogClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Assigned to EventHandler.radioStreamsActivityHandler in the same expression, which is how
     * other components and this class's delayed timers reach it. The no-argument Handler binds to
     * the looper of the thread that constructs the activity, so every case below runs there and
     * may touch views.
     */
    private final Handler handler = EventHandler.radioStreamsActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "Handler name --> " + Thread.currentThread().getName());
            Log.d(TAG, "Handler id --> " + Thread.currentThread().getId());
            View view = null;
            switch (msg.what) {
                // Redraws the highlight: the previous row goes back to white and the current row
                // is marked. The player state is then re-applied with isRefresh set, so the switch
                // runs even though the state has not changed.
                case MSG_SHOW_TIMER:
                    Log.d(TAG, "MSG_SHOW_TIMER: currentSelected= " + currentSelected);
                    if (currentSelected >= 0 && playing && !isPausing) {
                        // getSelectedView returns null for rows scrolled off screen, so the
                        // repaint is skipped for them.
                        if (prelSelected >= 0) {
                            view = getSelectedView(prelSelected);
                        }
                        if (view != null) {
                            view.setBackgroundColor(Color.parseColor("#ffffff"));
                            view.setSelected(!view.isSelected());
                            view.invalidate();
                        }
                        showSelected(currentSelected);
                        if (radioState != null) {
                            radioStateChangedNew(radioState, true);
                        }
                    }
                    break;

                // Address lookup results; arg1 selects the outcome named in each log line. Every
                // branch except MSG_GADDR_DESTROY stops the address service.
                case AsynGoogleAddressService.MSG_GADDR:
                    Log.d(TAG, "msg.what == MSG_GADDR");
                    if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_POSTED) {
                        Log.d(TAG, "msg.what == MSG_GADDR_POSTED");
                        AsynGoogleAddressResp resp = (AsynGoogleAddressResp) msg.obj;
                        if (resp != null) {
                            Address address = resp.getAddress();
                            if (address != null) {
                                Log.d(TAG, "國家=" + address.getCountryName() + " 城市="
                                        + address.getLocality() + " AdminArea=" + address.getAdminArea());
                                // Only an admin area that is a key of localityAudios selects a
                                // station. Any other area, such as one outside the mapped
                                // localities, drops to the station 0 fallback below.
                                if (address.getAdminArea() != null
                                        && localityAudios.get(address.getAdminArea()) != null) {
                                    locality = address.getAdminArea();
                                    isLocated = true;
                                    int idx = localityAudios.get(locality);
                                    Log.d(TAG, " locality = " + locality + "  idx=" + idx);
                                    // Guards against a mappingAudios value outside 0..8. Such a
                                    // value plays station 0 instead of indexing past stations.
                                    if (idx < stations.length && idx >= 0) {
                                        Log.d(TAG, "MSG_GADDR_POSTED: idx < stations.length");
                                        // A station the user already started wins over the located
                                        // one; the lookup result then only updates locality.
                                        if (!playing) {
                                            listAdapter.setSelected(idx);
                                            // Setting the same adapter again makes the list
                                            // rebuild its rows, so getView repaints the highlight
                                            // at idx and records preView.
                                            radiosList.setAdapter(listAdapter);
                                            radiosList.setSelection(idx);
                                            Play(idx);
                                            // Only the two branches that matched a locality record
                                            // storedRadioItem. The fallbacks below play station 0
                                            // without changing it.
                                            storedRadioItem = idx;
                                        }
                                    } else {
                                        Log.d(TAG, "MSG_GADDR_POSTED: else 1");
                                        if (!playing) {
                                            listAdapter.setSelected(0);
                                            radiosList.setAdapter(listAdapter);
                                            radiosList.setSelection(0);
                                            Play(0);
                                            storedRadioItem = 0;
                                        }
                                    }
                                } else {
                                    // The admin area is null or unmapped: station 0 is played if
                                    // nothing is playing.
                                    Log.d(TAG, "MSG_GADDR_POSTED: else 2");
                                    if (!playing) {
                                        listAdapter.setSelected(0);
                                        radiosList.setAdapter(listAdapter);
                                        radiosList.setSelection(0);
                                        Play(0);
                                    }
                                }
                            } else {
                                Log.d(TAG, "loc == null");
                                if (!playing) {
                                    listAdapter.setSelected(0);
                                    radiosList.setAdapter(listAdapter);
                                    radiosList.setSelection(0);
                                    Play(0);
                                }
                            }
                        } else {
                            Log.d(TAG, "Resp == null");
                            if (!playing) {
                                listAdapter.setSelected(0);
                                radiosList.setAdapter(listAdapter);
                                radiosList.setSelection(0);
                                Play(0);
                            }
                        }
                        // Reached on every path of a posted result, so the lookup runs at most
                        // once per request.
                        _stopAsynGoogleAddressService();
                    } else if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_INVALIDDATA) {
                        Log.d(TAG, "msg.what == MSG_GADDR_INVALIDDATA");
                        if (status != null) {
                            status.setText(getResources().getString(R.string.radioStausNetworkErr));
                        }
                        _stopAsynGoogleAddressService();
                    } else if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_NETWORKINVALID) {
                        Log.d(TAG, "msg.what == MSG_GADDR_NETWORKINVALID");
                        if (status != null) {
                            status.setText(getResources().getString(R.string.radioStausNetworkErr));
                        }
                        _stopAsynGoogleAddressService();
                    } else if (msg.arg1 == AsynGoogleAddressService.MSG_GADDR_DESTROY) {
                        Log.d(TAG, "msg.what == MSG_GADDR_DESTROY");
                    }
                    break;

                // Locate-service results. A location hands over to the address lookup. A failure
                // retries within 30 s of lastTime, and after that plays station 0 directly,
                // without the connecting dialog or timeout that Play adds.
                case LocateService.MSG_LOC:
                    Log.d(TAG, "msg.what == MSG_LOC");
                    if (msg.arg1 == LocateService.MSG_LOC_GOT) {
                        Log.d(TAG, "msg.what == MSG_LOC_GOT");
                        LocateResp resp = (LocateResp) msg.obj;
                        if (resp != null) {
                            Location location = resp.getLocation();
                            if (location != null) {
                                Log.d(TAG, "lat=" + location.getLatitude() + " long="
                                        + location.getLongitude() + " accuracy="
                                        + location.getAccuracy());
                                // The locate service is stopped before the address lookup starts,
                                // so the two never run together from this path.
                                _stopLocateService();
                                _startAsynGoogleAddressService(location);
                                return;
                            }
                            Log.d(TAG, "loc == null");
                        }
                        // Example: a failure 12000 ms after lastTime restarts locating. One at
                        // 31000 ms stops it and, if idle, plays station 0.
                        if (System.currentTimeMillis() - lastTime <= 30000) {
                            _startLocateService();
                            return;
                        }
                        if (!playing) {
                            currentSelected = 0;
                            startPlaying(stations[0]);
                        }
                        _stopLocateService();
                    } else if (msg.arg1 == LocateService.MSG_LOC_INVALID) {
                        Log.d(TAG, "msg.what == MSG_LOC_INVALID");
                        if (System.currentTimeMillis() - lastTime <= 30000) {
                            _startLocateService();
                            return;
                        }
                        if (!playing) {
                            currentSelected = 0;
                            startPlaying(stations[0]);
                        }
                        _stopLocateService();
                    } else if (msg.arg1 == LocateService.MSG_LOC_EXPIRED) {
                        Log.d(TAG, "msg.what == MSG_LOC_EXPIRED");
                        if (System.currentTimeMillis() - lastTime <= 30000) {
                            _startLocateService();
                            return;
                        }
                        if (!playing) {
                            currentSelected = 0;
                            startPlaying(stations[0]);
                        }
                        _stopLocateService();
                    } else if (msg.arg1 == LocateService.MSG_LOC_INVALIDREQ) {
                        Log.d(TAG, "msg.what == MSG_LOC_INVALIDREQ");
                        if (System.currentTimeMillis() - lastTime <= 30000) {
                            _startLocateService();
                            return;
                        }
                        if (!playing) {
                            currentSelected = 0;
                            startPlaying(stations[0]);
                        }
                        _stopLocateService();
                    } else if (msg.arg1 == LocateService.MSG_LOC_DESTROY) {
                        Log.d(TAG, "msg.what == MSG_LOC_DESTROY");
                    } else if (msg.arg1 == LocateService.MSG_LOC_PROVIDERINVALID) {
                        Log.d(TAG, "msg.what == MSG_LOC_PROVIDERINVALID");
                        if (!isPausing) {
                            dialog = new AlertDialog.Builder(RadioStreamsActivity.this)
                                    .setTitle("尚未開啟定位服務，無法定位")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton("確認", _OnDialogClick)
                                    .create();
                            // Not cancelable, so the user must press the positive button to close
                            // it.
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                    break;

                // Fires 9500 or 10000 ms after a start, depending on whether the list tap or Play
                // armed it. It dismisses the connecting dialog in every branch. A player still in
                // CONNECTING is stopped through pausePlayingAsyn so the user is not left waiting.
                case MSG_RADIO_TIMER:
                    Log.i("cch", "4444444");
                    Log.d(TAG, "MSG_RADIO_TIMER");
                    // isAudioTimerRun is false once a new tap has cleared it or onDestroy ran. In
                    // that case a timeout armed earlier takes the plain dismiss branch.
                    if (Radio.RadioState.RADIO_STATE_ERROR == radioState && isAudioTimerRun) {
                        Log.i("cch", "5555555");
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            Log.d(TAG, "progressDialog.dismiss()1");
                        }
                    } else if (Radio.RadioState.RADIO_STATE_CONNECTING == radioState && isAudioTimerRun) {
                        Log.i("cch", "666666");
                        if (radio != null) {
                            Log.i("cch", "77777");
                            pausePlayingAsyn();
                        }
                        Log.i("cch", "888");
                        if (progressDialog != null) {
                            Log.i("cch", "9999");
                            progressDialog.dismiss();
                            progressDialog = null;
                            Log.d(TAG, "progressDialog.dismiss()2");
                        }
                    } else {
                        Log.i("cch", "101010");
                        if (progressDialog != null) {
                            Log.i("cch", "1212");
                            progressDialog.dismiss();
                            progressDialog = null;
                            Log.d(TAG, "progressDialog.dismiss()3");
                        }
                    }
                    Log.i("cch", "1313");
                    // Disarms the timeout so a later message with the same code only dismisses a
                    // dialog.
                    isAudioTimerRun = false;
                    break;

                // Player state reported by the player side, applied without forcing a refresh so
                // repeated states are skipped.
                case EventHandler.MSG_RADIO:
                    Log.d(TAG, "msg.what = MSG_RADIO");
                    radioStateChangedNew((Radio.RadioState) msg.obj, false);
                    break;

                case EventHandler.MSG_RADIO_META: // radio metadata
                    // radioMetadataChangedNew only logs the title; the nowPlaying view is not
                    // updated.
                    radioMetadataChangedNew((IcyMetadata) msg.obj);
                    break;

                // Copies the system music volume into the seek bar after a hardware volume key.
                case EventHandler.MSG_VOLUMN:
                    Log.d(TAG, "MSG_VOLUMN");
                    if (audioManager == null) {
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    }
                    max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // cur * 100 / max is integer division before rounding. With max 15 and cur 7
                    // that gives 700 / 15 = 46, not 46.67.
                    int progress = Math.round(cur * 100 / max);
                    Log.d(TAG, " max=" + max + " cur=" + cur + " progress=" + progress);
                    // setProgress calls the seek bar listener, which writes the volume back. For
                    // 46 that is round(0.46 * 15) = 7, the same level, so no drift occurs.
                    seekBar.setProgress(progress);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Clears isLocated and asks locateManager to start. The result arrives later as a
     * LocateService.MSG_LOC message.
     */
    private void _startLocateService() {
        Log.d(TAG, "_startLocateService !");
        startProgressBar();
        isLocated = false;
        locateManager.startLocateService();
    }

    private void _stopLocateService() {
        locateManager.stopLocateService();
    }

    /**
     * Resolves the location to an Address asynchronously. The outcome comes back as
     * AsynGoogleAddressService.MSG_GADDR with arg1 telling which case applies.
     */
    private void _startAsynGoogleAddressService(Location location) {
        locateManager.startAsynGoogleAddressService(location);
    }

    private void _stopAsynGoogleAddressService() {
        locateManager.stopAsynGoogleAddressService();
    }

    /**
     * Asks the player handler to start (MSG_PLAY). With no handler registered, the UI is put back to
     * the stopped state right away.
     */
    private void optPlay() {
        // startPlaying assigns radio before calling this, so MSG_PLAY is posted only after the new
        // player object is in place.
        if (EventHandler.radioHandler != null) {
            Log.d(TAG, " SEND EventHandler.MSG_PLAY");
            Message msg = Message.obtain();
            msg.what = EventHandler.MSG_PLAY;
            EventHandler.radioHandler.sendMessage(msg);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
                Log.d(TAG, "progressDialog.dismiss()13");
            }
            if (status != null) {
                status.setText(getResources().getString(R.string.radioStausPlayingErr));
            }
            // Resetting playing lets the next button press or list tap start a station again.
            playing = false;
            if (imageButton != null) {
                imageButton.setBackgroundResource(R.drawable.play);
            }
        }
    }

    /**
     * Pause request (MSG_PAUSE). Nothing happens when no player handler is registered.
     */
    private void optPause() {
        if (EventHandler.radioHandler != null) {
            Log.d(TAG, " SEND EventHandler.MSG_PAUSE");
            Message msg = Message.obtain();
            msg.what = EventHandler.MSG_PAUSE;
            EventHandler.radioHandler.sendMessage(msg);
        }
    }
    /**
     * Same as optPause but sends MSG_PAUSE_ASYN. Station changes and play timeouts use it, and neither
     * shows the pause dialog.
     */
    private void optPauseAsyn() {
    	Log.d("cch", "0000000000");
        if (EventHandler.radioHandler != null) {
            Log.d(TAG, " SEND EventHandler.MSG_PAUSE");
        	Log.d("cch", "00000000000000000000000");
            Message msg = Message.obtain();
            msg.what = EventHandler.MSG_PAUSE_ASYN;
            EventHandler.radioHandler.sendMessage(msg);
        }
    }
    
    /**
     * Maps a 0..1 fraction onto 0..max. For 0.46 with max 15, round(6.9) gives 7. Flag 0 changes
     * the level without showing the system volume panel. Nothing happens until audioManager has
     * been obtained.
     */
    private void optSetVolumn(float volumn) {
        if (audioManager != null) {
            int vol = Math.round(volumn * max);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }
    }

    /**
     * True only when an active network exists, is connected and reports itself available. A
     * missing network yields false, as does one that is connected but not available.
     */
    private boolean _checkNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        boolean conf = false;
        if (info != null && info.isConnected()) {
            if (!info.isAvailable()) {
                Log.d(TAG, "_checkNetwork: !info.isAvailable");
            } else {
                conf = true;
            }
        } else {
            Log.d(TAG, "_checkNetwork: info==null || !info.isConnected");
        }
        return conf;
    }

    // 初始化控制項
    private void _initControls() {
        // Sets the BaseActivity field that _OnBtnRightClick uses to suppress the transition.
        thisActivity = this;
        setBarTitle(R.string.broadcastService_Title);
        setLeftButton(R.string.app_name, NpaCallActivity.class);
    }

    /**
     * Start playing the OnlineMedia.
     */
    public void startPlaying(String url) {
        try {
            Log.d(TAG, "startPlaying: url=" + url);
            if (!_checkNetwork()) {
                Log.d(TAG, "startPlaying: !_checkNetwork");
                // Goes through the state switch. With preOpt still OPT_PAUSE from an earlier
                // pause, the ERROR case only shows stopped and leaves radioState unchanged.
                radioStateChangedNew(Radio.RadioState.RADIO_STATE_ERROR, false);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    Log.d(TAG, "progressDialog.dismiss()12");
                }
                if (status != null) {
                    status.setText(getResources().getString(R.string.radioStausPlayingErr));
                }
                playing = false;
                if (imageButton != null) {
                    imageButton.setBackgroundResource(R.drawable.play);
                }
                return;
            } else {
                if (url.startsWith("mms")) {
                    Log.d(TAG, "startPlaying:url.startsWith(mms) ");
                    radio = new MMSRadio(new URI(url));
                } else {
                    radio = new HTTPRadio(new URI(url));
                }
            }
            // Set before optPlay, so the button ignores a start click until the player reports
            // back or a pause follows.
            preOpt = OPT_PLAY;
            Log.d(TAG, "startPlaying : url=" + url);
            if (radio != null) {
                optPlay();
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
                if (status != null) {
                    status.setText(getResources().getString(R.string.radioStausPlayingErr));
                }
                playing = false;
                if (imageButton != null) {
                    imageButton.setBackgroundResource(R.drawable.play);
                }
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops without the pause dialog. It sends MSG_PAUSE_ASYN, marks playback stopped locally and reports
     * STOPPED at once instead of waiting for the player.
     */
    public void pausePlayingAsyn() {
        Log.d(TAG, "pausePlayingAsyn : Start!");
        // Recorded first, so the ERROR and STOPPED cases treat later player reports as the result
        // of this pause.
        preOpt = OPT_PAUSE;
        if (radio != null) {
            optPauseAsyn();
            playing = false;
            // Reports STOPPED locally without waiting for the player, so the status text updates
            // at once. A later STOPPED from the player is then a repeat and skips the switch.
            radioStateChangedNew(Radio.RadioState.RADIO_STATE_STOPPED, false);
            if (imageButton != null) {
                imageButton.setBackgroundResource(R.drawable.play);
            }
            Log.d(TAG, "start to PauseAsyn");
        }
    }

    /**
     * User pause. It posts MSG_PAUSE, marks playback stopped and, in the foreground, shows a
     * spinner dialog that stays until a STOPPED, ERROR, CONNECTING or PLAYING report dismisses it.
     */
    public void pausePlaying() {
        Log.d(TAG, "pausePlaying : Start!");
        preOpt = OPT_PAUSE;
        if (radio != null) {
            optPause();
            playing = false;
            radioStateChangedNew(Radio.RadioState.RADIO_STATE_STOPPED, false);
            if (imageButton != null) {
                imageButton.setBackgroundResource(R.drawable.play);
            }
            if (!isPausing) {
                Log.d(TAG, "pauseProgressDialog Start !");
                // Indeterminate and not cancelable, so only a state report closes this dialog.
                pauseProgressDialog = ProgressDialog.show(this, getResources()
                        .getString(R.string.radioPausing),
                        getResources().getString(R.string.radioWait), true, false);
                if (pauseProgressDialog != null) {
                    Log.d(TAG, "progressDialog != null !");
                    pauseProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
            }
            Log.d(TAG, "start to Pause");
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, wires the button, list and seek bar, registers the call listener,
        // then starts locating when nothing is playing. Static playback state from an earlier
        // instance decides the button icon and whether the prompt is shown.
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Must come before setContentView, as Android requires, or the custom title cannot be
        // installed. The title layout is applied only if the feature was granted.
        boolean hasTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main_radio);
        if (hasTitleBar) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.maintitlebar);
        }

        _initControls();

        // 初始化定位服務管理員
        locateManager = new GoogleLocateServicesManager(this, EventHandler.radioStreamsActivity);

        // The "choose a station" prompt is added only when no station is playing. onItemClick
        // hides it on the first tap.
        if (playing == false) {
            RelativeLayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);

            tvSelectRadio = new TextView(RadioStreamsActivity.this);
            tvSelectRadio.setBackgroundColor(Color.parseColor("#1982c7"));
            tvSelectRadio.setTypeface(null, Typeface.BOLD);
            tvSelectRadio.setText("... 請選擇以上電台 ...");
            tvSelectRadio.setTextColor(Color.WHITE);
            tvSelectRadio.setGravity(Gravity.CENTER);
            tvSelectRadio.setTextSize(20);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // Full screen width, 180 px high, pinned to the bottom of RelativeLayout1.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, 180);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            RelativeLayout1.addView(tvSelectRadio, params);
        }

        imageButton = (ImageButton) findViewById(R.id.imageButton);
        // Toggles between pause and Play(currentSelected). A click is ignored while the last
        // request and playing disagree, or while no valid station is selected.
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "播放 playing :" + playing);
                if (playing) {
                    // Playing but the last request was a pause: the stop is still in progress, so
                    // a second pause is not sent.
                    if (preOpt == OPT_PAUSE) {
                        Log.d(TAG, "onCreate: onClick: if (playing) & preOpt==OPT_PAUSE");
                        return;
                    }
                    if ((currentSelected >= 0) && (currentSelected < stations.length)) {
                        Log.d(TAG, "onCreate: onClick: playing -->pausePlaying");
                        Log.d(TAG, "暫停播放");
                        pausePlaying();
                    }
                } else {
                    // Stopped but the last request was a start: the start is still in progress, so
                    // a second start is not sent.
                    if (preOpt == OPT_PLAY) {
                        Log.d(TAG, "onCreate: onClick: if (!playing) & preOpt==OPT_PLAY");
                        return;
                    }
                    Log.d(TAG, "onCreate: onClick: currentSelected=" + currentSelected + " size="
                            + stations.length);
                    if ((currentSelected >= 0) && (currentSelected < stations.length)) {
                        Log.d(TAG, "onCreate: onClick: playing -->startPlaying");
                        Log.d(TAG, "開始播放");
                        Play(currentSelected);
                    }
                }
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        radiosList = (ListView) findViewById(R.id.radioslist);
        status = (TextView) findViewById(R.id.statusText);

        listAdapter = new AudioListAdapter(this, listItems);
        radiosList.setAdapter(listAdapter);
        // Switching station: tapping the station already playing does nothing. Otherwise the old
        // stream is stopped with MSG_PAUSE_ASYN, the highlight moves, and the new station starts
        // with a 9500 ms timeout.
        radiosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int radioIdx, long arg3) {
                // Flags the existing player before the switch, even when the tapped station is the
                // current one.
                if (radio != null) {
                    Log.d("cch", "****");
                    radio.channelChanged = true;
                }
                status.setText(getResources().getString(R.string.radioStausBuffering));
                Log.i("cch", "playing = " + playing);
                if (!((radioIdx == currentSelected) && playing)) {
                    Log.d(TAG, "onItemClick: currentSelected = " + currentSelected);
                    storedRadioItem = radioIdx;
                    Log.d(TAG, "onItemClick: position = " + String.valueOf(radioIdx));
                    // Clears any timeout armed earlier before a new one may be set below.
                    isAudioTimerRun = false;
                    playing = true;
                    Log.i("cch", "isPausing = " + isPausing);
                    if (!isPausing) {
                        Log.d(TAG, "progressDialog Start !");
                        Log.i("cch", "11111111111");
                        // Skipped while the activity is paused, so no dialog and no timeout are
                        // created in the background.
                        progressDialog = ProgressDialog.show(RadioStreamsActivity.this,
                                getResources().getString(R.string.radioReady),
                                getResources().getString(R.string.radioWait), true, false);
                        if (progressDialog != null) {
                            Log.d(TAG, "progressDialog != null !");
                            Log.i("cch", "22222222222");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        }
                        Log.i("cch", "33333333333333333");
                        Message msg = Message.obtain();
                        msg.what = MSG_RADIO_TIMER;
                        isAudioTimerRun = true;
                        EventHandler.radioStreamsActivityHandler.sendMessageDelayed(msg, 9500);
                    }
                    // With no player and no prompt view there is nothing to stop. In that case the
                    // dialog just opened is closed again, otherwise the old stream is told to stop
                    // first.
                    if (radio == null && tvSelectRadio == null) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            Log.d(TAG, "progressDialog.dismiss()10");
                        }
                    } else {
                    	Log.i("cch", "~~~~~~~~~~~~~~~");
                        optPauseAsyn();
                    }
                    if (preView != null) {
                        Log.d("AudioView", "setOnItemClickListener: preView= " + preView.toString());
                        preView.setBackgroundColor(Color.parseColor("#ffffff"));
                        preView.invalidate();
                    } else {
                        Log.d("AudioView", "setOnItemClickListener: preView is null");
                    }
                    // Same highlight color the adapter uses for the selected row, so the tap and
                    // later rebinds agree.
                    view.setBackgroundColor(Color.parseColor("#ffebba"));
                    if (tvSelectRadio != null) {
                        tvSelectRadio.setVisibility(View.INVISIBLE);
                    }
                    view.setSelected(!view.isSelected());
                    view.invalidate();
                    // Records the selection in the adapter, so rows rebuilt later by scrolling or
                    // setAdapter keep the highlight.
                    listAdapter.setSelected(radioIdx);
                    radiosList.setSelection(radioIdx);
                    // Order matters: the old index must be saved before currentSelected is
                    // overwritten.
                    prelSelected = currentSelected;
                    currentSelected = radioIdx;
                    preView = view;
                    Log.d(TAG, "view=" + view.toString());
                    // Starts the new stream; startPlaying creates a fresh player rather than
                    // reusing the old one.
                    startPlaying(stations[currentSelected]);
                    Log.d(TAG,
                            "onItemClick: startPlaying  stations= "
                                    + stations[currentSelected]);
                }
            }
        });

        // The seek bar range is 0..100. Every change, from the user or from setProgress, sets the
        // music volume.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 音量進度為0-100的int，需換算成0-1的float
                optSetVolumn((float) (progress / 100.0));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Both calls pass radioState itself, so the state switch never runs here. Only a pending
        // pause dialog for a STOPPED state can be dismissed; the icon is set directly from
        // playing.
        if (playing) {
            radioStateChangedNew(radioState, false);
            imageButton.setBackgroundResource(R.drawable.pause);
        } else {
            radioStateChangedNew(radioState, false);
            imageButton.setBackgroundResource(R.drawable.play);
        }

        // Must run before any MSG_GADDR result arrives, because that case reads localityAudios
        // without a null check.
        _initLocality();

        // Registers for call-state changes so a ringing phone pauses the station. A listener from
        // an earlier instance is replaced only if tmListener is null.
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tmListener == null) {
            tmListener = new TeleListener();
        }
        if (tm != null) {
            Log.d(TAG, "PhoneStateListener set Listener !");
            tm.listen(tmListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        isPausing = false;

        // A location from NpaCallActivity at most 180000 ms (3 minutes) old skips the locate
        // service and goes straight to address lookup. An older or missing one starts locating
        // from now.
        if (NpaCallActivity.locationB != null
                && !playing
                && (System.currentTimeMillis() - NpaCallActivity.locationB.getTime() <= 180000)) {
            Log.d(TAG, "onStart: NpaCallActivity.locationB != null");
            _startAsynGoogleAddressService(NpaCallActivity.locationB);
        } else {
            if (!playing) {
                Log.d(TAG, "onStart: NpaCallActivity.locationB == null");
                lastTime = System.currentTimeMillis();
                _startLocateService();
            }
        }
    }

    @Override
    protected void onStart() {
        // Clears isPausing so dialogs and starts are allowed again.
        super.onStart(); // Always call the superclass method first
        Log.d(TAG, "onStart");
        isPausing = false;
    }

    @Override
    protected void onResume() {
        // Restores the selection from storedRadioItem, re-reads playing from the player (only ever
        // setting it true) and syncs the button and seek bar with the system music volume.
        super.onResume(); // Always call the superclass method first
        Log.d(TAG, "onResume: Activity comes to foreground and gets focus");
        if (storedRadioItem != -1) {
            // Only upgrades playing to true. A false here leaves an earlier requested start in
            // place.
            if (radio != null && radio.isPlaying()) {
                playing = true;
            }
            status.setText(getResources().getString(
                    playing ? R.string.radioStausPlaying : R.string.radioStausStopped));
            Log.d(TAG, "onResume: storedRadioItem = " + storedRadioItem);
            currentSelected = storedRadioItem;
            listAdapter.setSelected(currentSelected);
        }
        isPausing = false;
        isRightBtnClick = false;
        // radioState is passed back unchanged, so, as in onCreate, the switch is skipped and only
        // the icon follows playing.
        if (playing) {
            radioStateChangedNew(radioState, false);
            if (imageButton != null) {
                imageButton.setBackgroundResource(R.drawable.pause);
            }
        } else {
            radioStateChangedNew(radioState, false);
            if (imageButton != null) {
                imageButton.setBackgroundResource(R.drawable.play);
            }
        }

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        // Syncs the seek bar with the current music volume, using the same truncating formula as
        // the MSG_VOLUMN message.
        max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int progress = Math.round(cur * 100 / max);
        seekBar.setProgress(progress);
    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first
        Log.d(TAG, "onPause: Activity comes back to background and loses focus");
        // Blocks dialogs and new starts while the activity is in the background.
        isPausing = true;
    }

    @Override
    protected void onStop() {
        super.onStop(); // Always call the superclass method first
        Log.d(TAG, "onStop: Activity is no longer visible");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart: Activity comes to foreground again");
        isPausing = false;
    }

    @Override
    public void startProgressBar() {

    }

    @Override
    public void stopProgressBar() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); // Always call the superclass method first
        Log.d(TAG, "onDestroy: Activity is destroyed and all states and data of the activity are invalid");
        // A station left playing keeps the listener, so a ringing phone still pauses it.
        if (tm != null && !playing) {
            tm.listen(tmListener, PhoneStateListener.LISTEN_NONE);
        }
        // Disarms any pending timeout so it only dismisses a dialog if it still fires.
        isAudioTimerRun = false;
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
        // Resets the shared locality for the next instance, while the playback fields stay as they
        // are.
        locality = "金門縣";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false lets the system apply the volume change. The queued MSG_VOLUMN message then
        // copies the new level into the seek bar.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d(TAG, "onKeyDown:KEYCODE_VOLUME_DOWN || KEYCODE_VOLUME_UP");
            Message msg = Message.obtain();
            msg.what = EventHandler.MSG_VOLUMN;
            EventHandler.radioStreamsActivityHandler.sendMessage(msg);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only logs the title. meta must not be null, because its field is read directly.
     */
    private void radioMetadataChangedNew(IcyMetadata meta) {
        Log.d(TAG, "radioMetadataChangedNew :Now Playing:" + meta.radioTitle);
    }

    /**
     * Connecting dialog opened by Play or a list tap and closed by MSG_RADIO_TIMER, by a failed
     * start or by onDestroy.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Pause dialog opened by pausePlaying and closed by the state reports in radioStateChangedNew.
     */
    ProgressDialog pauseProgressDialog = null;

    /**
     * Applies a player state to the status text, button icon, preOpt and the pause dialog. A
     * repeat of the stored state is skipped unless isRefresh is true. state must be non-null
     * whenever the switch runs, because switching on a null enum throws.
     */
    private void radioStateChangedNew(Radio.RadioState state, boolean isRefresh) {
        Log.d(TAG, "radioStateChangedNew !");
        // When state and radioState are both null, as in onCreate before any report, this is false
        // and the null never reaches the switch.
        if (state != radioState || isRefresh) {
            switch (state) {
                case RADIO_STATE_BUFFERING:
                    if (status != null) {
                        status.setText(getResources().getString(R.string.radioStausBuffering));
                    }
                    if (imageButton != null) {
                        imageButton.setBackgroundResource(R.drawable.pause);
                    }
                    // A buffering stream counts as a started play, which re-enables the pause
                    // click.
                    preOpt = OPT_PLAY;
                    Log.d(TAG, "radioStateChanged :Status: Buffering: PreOpt=" + preOpt);
                    break;

                case RADIO_STATE_CONNECTING:
                    startProgressBar();
                    if (pauseProgressDialog != null) {
                        Log.d(TAG,
                                "radioStateChanged :Status: Connecting: if (pauseProgressDialog != null)");
                        pauseProgressDialog.dismiss();
                        pauseProgressDialog = null;
                        Log.d(TAG, "pauseProgressDialog.dismiss()8");
                    }
                    Log.d(TAG, "radioStateChanged :Status: Connecting : PreOpt=" + preOpt);
                    break;

                case RADIO_STATE_ERROR:
                    // The error follows a pause the user asked for, so it is shown as stopped. The
                    // early return leaves radioState unchanged, so a later ERROR is handled again.
                    if (preOpt == OPT_PAUSE) {
                        Log.d(TAG,
                                "radioStateChanged :Status: RADIO_STATE_ERROR: PreOpt == OPT_PAUSE");
                        if (pauseProgressDialog != null) {
                            Log.d(TAG,
                                    "radioStateChanged :Status: RADIO_STATE_ERROR: PreOpt == OPT_PAUSE: if (pauseProgressDialog != null)");
                            // When isForBaseActivity is true the reference is dropped without
                            // dismissing the dialog.
                            if (!isForBaseActivity) pauseProgressDialog.dismiss();
                            pauseProgressDialog = null;
                            Log.d(TAG, "pauseProgressDialog.dismiss()5");
                        }
                        if (status != null) {
                            status.setText(getResources().getString(R.string.radioStausStopped));
                        }
                        if (imageButton != null) {
                            imageButton.setBackgroundResource(R.drawable.play);
                        }
                        return;
                    }
                    if (pauseProgressDialog != null) {
                        Log.d(TAG,
                                "radioStateChanged :Status: RADIO_STATE_ERROR: if (pauseProgressDialog != null)");
                        pauseProgressDialog.dismiss();
                        pauseProgressDialog = null;
                        Log.d(TAG, "pauseProgressDialog.dismiss()4");
                    }
                    // The status text depends on radio.getRadioError. Network errors get the
                    // network message; parsing, decoding and stream-open errors get the
                    // playing-error text.
                    if (radio != null) {
                        switch (radio.getRadioError()) {
                            case RADIO_ERROR_PLAYLIST_PARSING:
                                if (status != null) {
                                    status.setText(getResources().getString(
                                            R.string.radioStausPlayingErr));
                                }
                                Log.d(TAG, "radioStateChanged :Status: Playlist Parsing Error");
                                break;
                            case RADIO_ERROR_DECODING:
                                if (status != null) {
                                    status.setText(getResources().getString(
                                            R.string.radioStausPlayingErr));
                                }
                                Log.d(TAG, "radioStateChanged :Status: Decoding Error");
                                break;
                            case RADIO_ERROR_NETWORK_ERROR:
                                if (status != null) {
                                    status.setText(getResources().getString(
                                            R.string.radioStausNetworkErr));
                                }
                                Log.d(TAG, "radioStateChanged :Status: Network Error");
                                break;
                            case RADIO_ERROR_FILE_STREAM_OPEN:
                                if (status != null) {
                                    status.setText(getResources().getString(
                                            R.string.radioStausPlayingErr));
                                }
                                Log.d(TAG, "radioStateChanged :Status: Stream Open Error");
                                break;
                            default:
                                Log.d(TAG, "radioStateChanged :Status: Error");
                                break;
                        }

                    }
                    break;

                case RADIO_STATE_PLAYING:
                    if (status != null) {
                        status.setText(getResources().getString(R.string.radioStausPlaying));
                        if (pauseProgressDialog != null) {
                            Log.d(TAG,
                                    "radioStateChanged :Status: Buffering: if (pauseProgressDialog != null)");
                            pauseProgressDialog.dismiss();
                            pauseProgressDialog = null;
                            Log.d(TAG, "pauseProgressDialog.dismiss()7");
                        }
                        Log.d(TAG, "status != null");
                    }
                    if (imageButton != null) {
                        imageButton.setBackgroundResource(R.drawable.pause);
                    }
                    preOpt = OPT_PLAY;
                    // Also closes the pause dialog when status is null, since the dismissal above
                    // runs only when status is set.
                    if (pauseProgressDialog != null) {
                        Log.d(TAG,
                                "radioStateChanged :Status: Playing: if (pauseProgressDialog != null)");
                        pauseProgressDialog.dismiss();
                        Log.d(TAG, "pauseProgressDialog.dismiss()6");
                        pauseProgressDialog = null;
                    }
                    stopProgressBar();
                    Log.d(TAG, "radioStateChanged :Status: Playing: PreOpt=" + preOpt);
                    break;

                case RADIO_STATE_STOPPED:
                    // The stopped text appears only when a pause caused the stop. A STOPPED report
                    // without OPT_PAUSE leaves the status text as it was.
                    if (status != null && preOpt == OPT_PAUSE) {
                        if (status != null) {
                            status.setText(getResources().getString(R.string.radioStausStopped));
                        }
                        if (pauseProgressDialog != null) {
                            Log.d(TAG,
                                    "radioStateChanged :Status: Stopped: if (pauseProgressDialog != null)");
                            pauseProgressDialog.dismiss();
                            pauseProgressDialog = null;
                            Log.d(TAG, "pauseProgressDialog.dismiss()3");
                        }
                    }
                    // Closes the pause dialog whatever the last request was.
                    if (pauseProgressDialog != null) {
                        Log.d(TAG,
                                "radioStateChanged :Status: Stopped: if (pauseProgressDialog != null)");
                        pauseProgressDialog.dismiss();
                        pauseProgressDialog = null;
                        Log.d(TAG, "pauseProgressDialog.dismiss()2");
                    }
                    Log.d(TAG, "radioStateChanged :Status: Stopped");
                    break;

                case RADIO_STATE_PREPROCESSING:
                    Log.d(TAG, "radioStateChanged :Status: Preprocessing");
                    break;
                default:
                    break;
            }
            // Stored only after a case runs, and not on the early ERROR return.
            radioState = state;
        } else {
            Log.d(TAG, "state == radioState=" + state);
            // Same state again: only a pending pause dialog after a requested stop needs closing.
            if (preOpt == OPT_PAUSE && state == Radio.RadioState.RADIO_STATE_STOPPED
                    && pauseProgressDialog != null) {
                Log.d(TAG,
                        "radioStateChanged :state == radioState: if (pauseProgressDialog != null)");
                pauseProgressDialog.dismiss();
                pauseProgressDialog = null;
                Log.d(TAG, "pauseProgressDialog.dismiss()1");
            }
        }
    }

    /**
     * Pauses only when playing, so the pause dialog never opens for an idle player.
     */
    private void Pause() {
        if (playing) {
            Log.d(TAG, "Pause: playing");
            pausePlaying();
        }
    }

    private TeleListener tmListener = new TeleListener();
    private TelephonyManager tm = null;

    /**
     * Pauses the station when the phone rings, with the usual pause dialog if the activity is in
     * the foreground. Other call states do not resume it.
     */
    private class TeleListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (playing) {
                        Log.d(TAG, "onCallStateChanged : playing Start to pause");
                        pausePlaying();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private View getSelectedView(int selectedIdx) {
        // Converts an adapter position to a child index among the visible rows. With first visible
        // position 3, no headers and selectedIdx 5 the child is 2. An off-screen row gives an
        // index outside the children, and getChildAt returns null.
        int wantedChild = selectedIdx
                - (radiosList.getFirstVisiblePosition() - radiosList
                .getHeaderViewsCount());
        Log.d(TAG, "wantedChild = " + String.valueOf(wantedChild)
                + " radiosList.getChildCount()=" + radiosList.getChildCount());
        View selected_view = null;
        Log.d(TAG, "radiosList.getChildAt Before!");
        selected_view = radiosList.getChildAt(wantedChild);
        Log.d(TAG, "radiosList.getChildAt After!");

        return selected_view;
    }

    /**
     * Checks and scrolls to the row and paints it with its own highlight color. The repaint is
     * skipped for rows not on screen, and the whole call is skipped while paused.
     */
    private void showSelected(int selectedItem) {
        Log.d(TAG, "showSelected(int selectedItem) ");
        if (radiosList != null && !isPausing) {
            Log.d(TAG, "radiosList != null  && ! isPausing");
            View selected_view = null;
            selected_view = getSelectedView(selectedItem);
            radiosList.setItemChecked(selectedItem, true);
            radiosList.setSelection(selectedItem);
            if (selected_view != null) {
                Log.d(TAG, "selected_view != null");
                selected_view.setBackgroundColor(Color
                        .parseColor("#40E0D0"));
                selected_view.setSelected(!selected_view.isSelected());
                selected_view.invalidate();
                Log.d(TAG, "setBackgroundColor(R.color.itemcolor)");
            }

        }
    }

    /**
     * Records the selection. When idle and in the foreground, it marks playing, shows the
     * connecting dialog, arms the 10000 ms timeout and starts the station; otherwise it shows the
     * stopped state.
     */
    private void Play(int selectedItem) {
        prelSelected = currentSelected;
        currentSelected = selectedItem;
        // playing is set before startPlaying, so a second Play or location result during the
        // connect does not start another stream.
        if (!playing && !isPausing) {
            Log.d(TAG, "Play: !playing");
            playing = true;
            if (!isPausing) {
                Log.d(TAG, "progressDialog Start !");
                progressDialog = ProgressDialog.show(
                        this,
                        getResources().getString(R.string.radioReady),
                        getResources().getString(R.string.radioWait), true, false);
                if (progressDialog != null) {
                    Log.d(TAG, "progressDialog != null !");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                Message msg = Message.obtain();
                msg.what = MSG_RADIO_TIMER;
                isAudioTimerRun = true;
                // The timeout is armed before startPlaying. A failed network check then dismisses
                // the dialog at once, and the later timer message only finds nothing to close.
                EventHandler.radioStreamsActivityHandler.sendMessageDelayed(msg, 10000);
                startPlaying(stations[selectedItem]);
            }
        } else {
            if (status != null) {
                status.setText(getResources().getString(R.string.radioStausStopped));
            }
            if (imageButton != null) {
                imageButton.setBackgroundResource(R.drawable.play);
            }
        }
    }

    /**
     * Draws listItems with the selected position highlighted. getItem and getItemId return
     * placeholders, so callers rely on the position only.
     */
    private class AudioListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context context;
        private String[] listItem;
        private int selected = -1;

        public AudioListAdapter(Context context, String[] listItems) {
            super();
            this.listItem = listItems;
            this.context = context;
        }

        /**
         * Takes effect on the next getView. Callers call setAdapter or setSelection so the rows
         * are rebuilt.
         */
        public void setSelected(int selected) {
            this.selected = selected;
        }

        @Override
        public int getCount() {
            return this.listItem.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.main_item_two_line_row,
                        null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.radioName);
            if (listItem != null && position < listItem.length) {
                tv.setText(listItem[position]);
                tv.setContentDescription(listItem[position]);
            }
            // Also stores the selected row in the activity's preView, so a later tap can clear it
            // even after a rebind.
            if (position == selected) {
                preView = convertView;
                Log.d("AudioView", " AudioListAdapter: getView: preView=" + preView.toString());
                convertView.setBackgroundColor(Color.parseColor("#ffebba"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            return convertView;
        }
    }

    /**
     * Turns an implicit service intent into an explicit one, returning null unless exactly one
     * service matches. The copy keeps the action, data and extras of the original and only adds
     * the component.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        if (resInfo == null || resInfo.size() != 1) {
            return null;
        }

        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

}
