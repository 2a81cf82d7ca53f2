/*
 * Runs a missing-person search screen: the user enters a name and/or an ID number, and the
 * activity chains three services to query a SOAP web service and show the result. _clickAction
 * validates the input and starts SoapEncodeService; the shared handler passes the encoded envelope
 * to AsynSoapWSService, the HTTP body to XmlParseService, and the extracted "return" text to its
 * own JSON handling. A list reply fills a table of numbered photo rows, and tapping a row repeats
 * the chain with a detail request whose reply is rendered as labelled text. A timer thread,
 * guarded by the volatile timeout flag and searchSeq counter, shows a busy message if no list
 * reply arrives within 10 seconds, and a 110 button offers to open the dialer.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.modules.HttpClient;
import tw.gov.prisalin.callservice.modules.entities.HttpReq;
import tw.gov.prisalin.callservice.modules.entities.NameSpace;
import tw.gov.prisalin.callservice.modules.entities.ParamInfo;
import tw.gov.prisalin.callservice.services.AsynSoapWSService;
import tw.gov.prisalin.callservice.services.SoapEncodeService;
import tw.gov.prisalin.callservice.services.XmlParseService;
import tw.gov.prisalin.callservice.services.entities.SoapAsynWSReq;
import tw.gov.prisalin.callservice.services.entities.SoapAsynWSResp;
import tw.gov.prisalin.callservice.services.entities.SoapEncodeReq;
import tw.gov.prisalin.callservice.services.entities.SoapEncodeResp;
import tw.gov.prisalin.callservice.services.entities.XmlParseReq;
import tw.gov.prisalin.callservice.services.entities.XmlParseResp;
import tw.gov.prisalin.callservice.util.Util;

import utility.dataprocess.SendGPSDataWS;

public class LostManSearchActivity extends BaseActivity {
	private static final String TAG = "LostManSearchActivity";
	/**
	 * Debug switch; when true, lifecycle and handler steps are written to the log.
	 */
	private static final boolean D = true;

	private ImageView btnSearch = null;

	private EditText m_editName = null;
	private EditText m_editId = null;

	private TextView m_ret = null;

	/**
	 * Trimmed name from the last search; it is sent as the "name" parameter of the list request.
	 */
	private String srName = null;

	/**
	 * Trimmed, upper-cased ID from the last search; it is sent as the "idno" parameter.
	 */
	private String srId = null;

	private AlertDialog dialog = null;

	private RelativeLayout rlostFrame = null;

	private ImageView btn110 = null;

	private TableLayout tableView = null;

	private Context context = this;

	private ArrayList<String> caseList = null;

	private ArrayList<ImageView> photoList = null;

	private TextView detailView = null;

	private ProgressDialog m_dialog;

	/**
	 * Set to true when a list search starts and cleared only when a list reply is handled; the
	 * timer thread reads it from another thread, hence volatile.
	 */
	private volatile boolean timeout;

	/**
	 * Incremented on each search so a timer thread can tell whether a newer search has replaced
	 * its own; only the latest timer may cancel the progress dialog or show the busy message.
	 */
	private volatile int searchSeq;

	/**
	 * Holds the most recently scaled photo; each finished download overwrites it, and onDestroy
	 * recycles whatever it holds at that time.
	 */
	private Bitmap bitmap;

	/**
	 * Static pointer to the live instance, cleared in onDestroy only if it still points to this
	 * activity.
	 */
	private static Context mContext;

	/**
	 * One-based row number of the tapped list row, kept as text so the detail heading can show
	 * which row it belongs to.
	 */
	private String currentItem = "";

	/**
	 * Screen size in pixels, read in _initControls and used to size the result frame.
	 */
	private int m_width = 0;
	private int m_height = 0;

	private AlertDialog dialogNetwork;

	/**
	 * Does nothing itself; the AlertDialog closes on its own when its button is pressed.
	 */
	private DialogInterface.OnClickListener _OnDialogNetworkClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	};

	// 撥打110確認對話框
	private AlertDialog dialogDial110;

	private DialogInterface.OnClickListener _OnDialogClick = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
		}
	};

	/**
	 * Validates the inputs, checks the network, starts the encode step and arms the 10 second busy
	 * timer, in that order.
	 */
	private void _clickAction() {
		srName = m_editName.getText().toString().trim();
		// Upper-casing means a lower-case letter typed in the ID is sent as a capital, e.g.
		// "a123456789" becomes "A123456789".
		String strTmpID = m_editId.getText().toString().trim().toUpperCase();
		srId = strTmpID;

		// The search goes on if the ID has exactly 10 characters or the name has at least 2; e.g.
		// name "王小明" with an empty ID proceeds, while a 1-character name with a 3-character ID is
		// stopped here.
		if (strTmpID.length() != 10 && srName.length() < 2) {
			String title = (Util.checkIsName(srName) && Util.checkIdno(srId)) ? ""
					: "請輸入完整資料";
			dialog = new AlertDialog.Builder(LostManSearchActivity.this)
					.setTitle(title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("確認", _OnDialogClick).create();
			dialog.setCancelable(false);
			dialog.show();
			return;
		}

		// The progress dialog is shown before the network check, so the no-network path must
		// cancel it again.
		m_dialog.show();

		// When no network is found, the network dialog is shown and no request is built or sent.
		if (_checkNetwork() == false) {
			m_dialog.cancel();
			_createUnconnectingWebDialog(); // 第一次檢查網路發現沒有網路
			return;
		}

		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(m_editId.getWindowToken(), 0);

		// Starting the encode step also disables the inputs; they are re-enabled by the handler
		// when the web-service step replies or encoding fails.
		startSoapEncodeService();

		// The flag is set after the request is started and cleared only by the handler. If no list
		// reply has arrived after 10000 ms and no newer search has started, the watcher closes the
		// progress dialog and shows the system-busy message.
		timeout = true;
		// The value captured here lets this timer compare itself with searchSeq after sleeping;
		// e.g. if a second search raised searchSeq from 1 to 2, timer 1 does nothing.
		final int seq = ++searchSeq;
		// 10 秒後仍未收到查詢結果則顯示系統忙碌訊息
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();

				try {
					Thread.sleep(10000);
					// The progress dialog is closed after 10 seconds even if the reply arrived,
					// unless a newer search now owns it.
					if (seq == searchSeq) m_dialog.cancel();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only when no list reply cleared timeout does the busy dialog appear; an open
				// network dialog is closed first so the two do not stack.
				if (timeout == true && seq == searchSeq) {
					if (dialogNetwork != null) {
						dialogNetwork.cancel();
					}
					_createDialog();
				}
			}
		});
		thread.start();
	}

	/**
	 * Blocks further searches and edits while a request is in flight; enableView is its
	 * counterpart.
	 */
	private void disableView() {
		btnSearch.setEnabled(false);
		m_editName.setEnabled(false);
		m_editId.setEnabled(false);
	}

	private void enableView() {
		btnSearch.setEnabled(true);
		m_editName.setEnabled(true);
		m_editId.setEnabled(true);
	}

	/**
	 * Wraps the encoded SOAP envelope in an HTTPS POST request with SOAP headers and hands it to
	 * AsynSoapWSService, whose reply arrives as MSG_ASYSOAP.
	 */
	private void startAsynSoapWSService(String soap) {

		Intent intent = new Intent(this, AsynSoapWSService.class);
		SoapAsynWSReq soapAsynWSReq = new SoapAsynWSReq();
		HttpReq req = new HttpReq();

		// All three services are given the same handler id, EventHandler.lostManSearchActivity. Their replies come back to the
		// handler below and are told apart by msg.what and msg.arg1.
		soapAsynWSReq.setToHandler(EventHandler.lostManSearchActivity);
		req.setProtocol("https");
		req.setRequestMethod("POST");
		req.setEntityData(soap);

		req.setUrl("https://service.example/Web03Service/Web03Service");

		// These headers replace any defaults, so the body is sent as UTF-8 XML.
		Map<String, String> expHeaders = new HashMap<String, String>();

		expHeaders.put("Content-Type", "text/xml; charset=utf-8");
		expHeaders.put("Accept",
				"application/soap+xml, application/dime, multipart/related, text/*");
		expHeaders.put("SOAPAction", "");

		// HTTP Header自行設定
		req.setProperties(expHeaders);
		soapAsynWSReq.setReq(req);
		intent.putExtra(EventHandler.asynSOAPWSService, soapAsynWSReq);
		startService(intent);
	}

	private void destroyAsynSoapWSService() {
		Intent intent = new Intent(this, AsynSoapWSService.class);
		stopService(intent);
	}

	/**
	 * Asks XmlParseService to pull the text of the "return" element out of the SOAP response; a
	 * null body starts nothing, so no MSG_XMLP reply follows.
	 */
	private void startXmlParseService(String xml) {
		if (xml == null) {
			return;
		}

		Log.d(TAG, "startXmlParseService: xml=" + xml);

		Intent intent = new Intent(this, XmlParseService.class);
		XmlParseReq req = new XmlParseReq();
		ArrayList<String> tags = new ArrayList<String>();

		// The handler reads the parsed value back from the result map under this same "return"
		// key.
		tags.add(0, "return");
		req.setToHandler(EventHandler.lostManSearchActivity);
		req.setXml(xml);
		req.setTags(tags);
		intent.putExtra(EventHandler.xmlParseService, req);
		startService(intent);
	}

	private void destroyXmlParseService() {
		Intent intent = new Intent(this, XmlParseService.class);
		stopService(intent);
	}

	/**
	 * Builds the list request, method m_lostman_new, with the SOAP envelope, XSD and XSI namespace
	 * declarations, and starts SoapEncodeService; its MSG_SOAPEN reply triggers the HTTP step.
	 */
	private void startSoapEncodeService() {
		Log.d(TAG, "startSoapEncodeService");

		startProgressBar();

		disableView();

		Intent intent = new Intent(this, SoapEncodeService.class);
		SoapEncodeReq req = new SoapEncodeReq();

		req.setQualifiedName("soapenv:Envelope");
		req.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		req.setSoapBody("soapenv:Body");

		ArrayList<NameSpace> namespaces = new ArrayList<NameSpace>();

		NameSpace namespace1 = new NameSpace();
		namespace1.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		namespace1.setValue("http://schemas.xmlsoap.org/soap/envelope/");
		namespace1.setQualifiedName("xmlns:soapenv");
		namespaces.add(namespace1);

		NameSpace namespace2 = new NameSpace();
		namespace2.setNamespaceUri("http://www.w3.org/2001/XMLSchema");
		namespace2.setValue("http://www.w3.org/2001/XMLSchema");
		namespace2.setQualifiedName("xmlns:xsd");
		namespaces.add(namespace2);

		NameSpace namespace3 = new NameSpace();
		namespace3.setNamespaceUri("http://www.w3.org/2001/XMLSchema-instance");
		namespace3.setQualifiedName("xmlns:xsi");
		namespace3
				.setValue("http://www.w3.org/2001/XMLSchema-instance");
		namespaces.add(namespace3);

		req.setNameSpaces(namespaces);

		NameSpace methodNamespace = new NameSpace();
		methodNamespace.setNamespaceUri("http://service.web.npa/");
		methodNamespace.setValue("http://service.web.npa/");
		methodNamespace.setQualifiedName("xmlns");
		req.setMethod("m_lostman_new");
		req
				.setMethodNamespace(methodNamespace);

		ArrayList<ParamInfo> params = new ArrayList<ParamInfo>();

		ArrayList<NameSpace> paramNamespaces = new ArrayList<NameSpace>();
		NameSpace emptyNamespace = new NameSpace();
		emptyNamespace.setQualifiedName("xmlns");
		emptyNamespace.setValue("");
		paramNamespaces.add(emptyNamespace);

		// srName and srId are both set from the fields before this runs, so name lands at index 0
		// and idno at index 1.
		if (srName != null) {
			ParamInfo param1 = new ParamInfo("name", srName, paramNamespaces);
			params.add(0, param1);
		}

		if (srId != null) {
			ParamInfo param2 = new ParamInfo("idno", srId, paramNamespaces);
			params.add(1, param2);
		}

		req.setParams(params);

		req.setToHandler(EventHandler.lostManSearchActivity);
		intent.putExtra(EventHandler.soapEncodeService, req);
		startService(intent);
	}

	/**
	 * Same envelope as the list request but calls m_lostman_detail with one caseNo parameter; the
	 * reply travels the same handler path and is told apart only by its content.
	 */
	private void startSoapEncodeServiceDetail(String caseNo) {
		Log.d(TAG, "startSoapEncodeServiceDetail");

		startProgressBar();

		disableView();

		Intent intent = new Intent(this, SoapEncodeService.class);
		SoapEncodeReq req = new SoapEncodeReq();

		req.setQualifiedName("soapenv:Envelope");
		req.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		req.setSoapBody("soapenv:Body");

		ArrayList<NameSpace> namespaces = new ArrayList<NameSpace>();

		NameSpace namespace1 = new NameSpace();
		namespace1.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		namespace1.setValue("http://schemas.xmlsoap.org/soap/envelope/");
		namespace1.setQualifiedName("xmlns:soapenv");
		namespaces.add(namespace1);

		NameSpace namespace2 = new NameSpace();
		namespace2.setNamespaceUri("http://www.w3.org/2001/XMLSchema");
		namespace2.setValue("http://www.w3.org/2001/XMLSchema");
		namespace2.setQualifiedName("xmlns:xsd");
		namespaces.add(namespace2);

		NameSpace namespace3 = new NameSpace();
		namespace3.setNamespaceUri("http://www.w3.org/2001/XMLSchema-instance");
		namespace3.setQualifiedName("xmlns:xsi");
		namespace3
				.setValue("http://www.w3.org/2001/XMLSchema-instance");
		namespaces.add(namespace3);

		req.setNameSpaces(namespaces);

		NameSpace methodNamespace = new NameSpace();
		methodNamespace.setNamespaceUri("http://service.web.npa/");
		methodNamespace.setValue("http://service.web.npa/");
		methodNamespace.setQualifiedName("xmlns");
		req.setMethod("m_lostman_detail");
		req
				.setMethodNamespace(methodNamespace);

		ArrayList<ParamInfo> params = new ArrayList<ParamInfo>();

		ArrayList<NameSpace> paramNamespaces = new ArrayList<NameSpace>();
		NameSpace emptyNamespace = new NameSpace();
		emptyNamespace.setQualifiedName("xmlns");
		emptyNamespace.setValue("");
		paramNamespaces.add(emptyNamespace);

		if (caseNo != null) {
			ParamInfo param1 = new ParamInfo("caseNo", caseNo, paramNamespaces);
			params.add(0, param1);
		}

		req.setParams(params);

		req.setToHandler(EventHandler.lostManSearchActivity);
		intent.putExtra(EventHandler.soapEncodeService, req);
		startService(intent);
	}

	/**
	 * Stopping the services in onDestroy keeps them from posting to a handler whose screen is
	 * gone.
	 */
	private void destroySoapEncodeService() {
		Intent intent = new Intent(this, SoapEncodeService.class);
		stopService(intent);
	}

	/**
	 * Reads the screen size, creates the progress dialog, sets the title from the launch extra,
	 * and wires the 110 button, key listeners and search button.
	 */
	private void _initControls() {
		// 螢幕解析度取得
		Display mDisplay = getWindowManager().getDefaultDisplay();
		Point mPoint = new Point();
		mDisplay.getSize(mPoint);
		m_width = mPoint.x;
		m_height = mPoint.y;

		thisActivity = this;

		// onCreate runs on the UI thread, so this runnable runs at once and m_dialog exists before
		// _initControls returns.
		runOnUiThread(new Runnable() {
			public void run() {
				m_dialog = new ProgressDialog(thisActivity);
				m_dialog.setMessage("載入中請稍後...");
				m_dialog.setCancelable(true);
				m_dialog.hide();
			}
		});

		// "ID" and "PIC" choose their own titles; any other value gets the default title.
		String m = getIntent().getStringExtra("LostManSearchType");

		if (m.equals("ID")) {
			setBarTitle(R.string.title_lostppl_search_byid);

		} else if (m.equals("PIC")) {
			setBarTitle(R.string.title_lostppl_search_bypic);

		} else {
			setBarTitle(R.string.srLostman_Title);
		}
		
		setLeftButton(R.string.title_footprint_crimefighting_lostppl, PoliceSearchActivity.class);
		setRightButton(0, NpaCallActivity.class);

		// 用來控制動態button的自動大小
		rlostFrame = (RelativeLayout) findViewById(R.id.tvGuy_statusFrame);

		m_editName = (EditText)findViewById(R.id.etGuyName);
		m_editId = (EditText)findViewById(R.id.etGuyId);

		// 設定 IME event handler
		m_editName.setOnKeyListener(keyListener);
		m_editId.setOnKeyListener(keyListener);

		m_ret = (TextView) findViewById(R.id.tvGuy_status_content);
		rlostFrame.setVisibility(View.VISIBLE);

		// 110按鈕
		btn110 = (ImageView) findViewById(R.id.onCall110View);
		btn110.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String title = "電話報案";
				sendEventToGoogleAnalytics(title, "110");

				Log.d("dbg", "是否撥打110?");

				dialogDial110 = new AlertDialog.Builder(LostManSearchActivity.this)
						.setTitle("是否撥打110?")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNegativeButton("取消", _OnDialogDial110Click)
						.setPositiveButton("確認", _OnDialogDial110Click)
						.create();
				dialogDial110.setCancelable(false);
				dialogDial110.show();

			}
		});

		// The result frame starts full-width and 100 dp tall below the input area; the handler
		// narrows it to half width when results are listed.
		RelativeLayout.LayoutParams rlLayout = new RelativeLayout.LayoutParams(
				m_width, (int) convertDpToPixel((float) 100, context));
		rlLayout.addRule(RelativeLayout.BELOW, R.id.Guy_inputFrame);
		rlLayout.setMargins(0, 5, 0, 0);

		rlostFrame.setLayoutParams(rlLayout);

		tableView = (TableLayout) findViewById(R.id.TableLayout01);
		detailView = (TextView) findViewById(R.id.detailView);
		detailView.setVisibility(View.INVISIBLE);

		btnSearch = (ImageView) findViewById(R.id.tvGuy_imageView2);

		// Clearing the old status, table and detail before _clickAction means a rejected or failed
		// search leaves nothing stale on screen.
		btnSearch.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				m_ret.setText("");
				tableView.setVisibility(View.INVISIBLE);
				detailView.setVisibility(View.INVISIBLE);

				_clickAction();
			}

		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		if (D)
			Log.d(TAG, "onCreate: Activity is created");

		// The custom title feature must be requested before setContentView, and the title layout
		// can be set only after it, so this order is required.
		boolean isTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.lost_people);

		if (isTitleBar) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}

		_initControls();
	}

	/**
	 * onStart After onCreate Android Activity Lifecycle
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (D) {
			Log.d(TAG, "onStart");
		}
	}

	/**
	 * onResume After onCreate or onPause Android Activity Lifecycle
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 設定背景
		setBackground(true, R.drawable.page_bg);

		if (D) {
			Log.d(TAG, "onResume: Activity comes to foreground and gets focus");
		}
	}

	/**
	 * onPause before onStop is returned Android Activity Lifecycle
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (D) {
			Log.d(TAG,
					"onPause: Activity comes back to background and loses focus");
		}

		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(m_editName.getWindowToken(), 0);
	}

	/**
	 * onStop after onPause Android Activity Lifecycle
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// 設定背景
		setBackground(false, R.drawable.page_bg);
		if (D) {
			Log.d(TAG, "onStop: Activity is no longer visible");
		}
	}

	// 回來要做的工作
	/**
	 * onRestart after onStop Android Activity Lifecycle
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (D) {
			Log.d(TAG, "onRestart: Activity comes to foreground again");
		}
	}

	/**
	 * onDestroy The final call you receive before your activity is destroyed
	 * Android Activity Lifecycle
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (D) {
			Log.d(TAG,
					"onDestroy: Activity is destroyed and all states and data of the activity are invalid");
		}

		setBackground(false, R.drawable.page_bg);
		// All three services are stopped so none keeps running for a destroyed screen.
		destroySoapEncodeService();
		destroyXmlParseService();
		destroyAsynSoapWSService();
		// Both statics are cleared only if they still point to this instance, so a newer instance
		// created meanwhile is not cut off.
		if (mContext == this) mContext = null;
		if (EventHandler.lostManSearchActivityHandler == handler) EventHandler.lostManSearchActivityHandler = null;

		finish();

		// The recycled bitmap is only the last one stored in the field; earlier photos stay with
		// their ImageViews.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
	}

	// 網路檢查

	// 這個只有在第一次搜尋檢查時用到
	private boolean _checkNetwork() {
		// Returns true only when an active network exists, is connected and is available; each
		// failing case logs and returns false.
		boolean bRet = false;

		// Get a reference to the ConnectivityManager to check state of network
		// connectivity
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info == null) // none network
		{
			Log.d(TAG, "_checkNetwork: info==null || !info.isConnected");
		} else {
			if (!info.isConnected()) {
				Log.d(TAG, "_checkNetwork: info==null || !info.isConnected");
			} else {
				if (!info.isAvailable()) {
					Log.d(TAG, "_checkNetwork: !info.isAvailable");
				} else {
					bRet = true;
				}
			}
		}

		return bRet;
	}

	// 網絡有誤等訊息
	private void _createUnconnectingWebDialog() {
		// Runs on the UI thread so it can be called from any thread; it also cancels the progress
		// dialog before showing the network message.
		runOnUiThread(new Runnable() {
			public void run() {
				m_dialog.cancel();
				dialogNetwork = new AlertDialog.Builder(
						LostManSearchActivity.this)
						.setTitle("")
						.setMessage("請確認網路連線狀態")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("確認", _OnDialogNetworkClick)
						.create();
				dialogNetwork.setCancelable(false);
				try {
					// Showing a dialog on a finishing activity can throw, so the check and the
					// empty catch keep this from crashing during shutdown.
					if (!isFinishing())
						dialogNetwork.show();
				} catch (Exception e) {
				}
			}
		});
	}

	// 系統忙碌訊息
	private void _createDialog() {
		// Called from the timer thread, so the dialog is built and shown via runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, " _createDialog start");

				AlertDialog dialog = new AlertDialog.Builder(LostManSearchActivity.this)
						.setTitle("")
						.setMessage("系統忙碌中，請稍後再試")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("確認", _OnDialogClick).create();

				dialog.setCancelable(false);
				try {
					if (!isFinishing())
						dialog.show();
				} catch (Exception e) {
				}
				Log.d(TAG, " _createDialog End");
			}
		});
	}

	// 軟鍵盤
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		// Only Enter on key-down starts a search and consumes the event; the key-up and all other
		// keys pass through to the EditText.
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.d(TAG,
						" OnKeyListener received ! keyCode="
								+ String.valueOf(keyCode));
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Log.d(TAG, " KeyEvent.KEYCODE_ENTER");
					// 查詢
					_clickAction();
					return true;
				}
			}
			return false;
		}
	};

	// 處理各服務回傳的訊息
	private final Handler handler = EventHandler.lostManSearchActivityHandler = new Handler() {
		// Receives replies from all three services: MSG_SOAPEN leads to the HTTP call, MSG_ASYSOAP
		// leads to XML parsing, and MSG_XMLP carries the final JSON for the list or the detail
		// view.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (D) {
				Log.d(TAG, "Handler name --> "
						+ String.valueOf(Thread.currentThread().getName()));
				Log.d(TAG, "Handler id --> "
						+ String.valueOf(Thread.currentThread().getId()));
			}

			switch (msg.what) {
			case XmlParseService.MSG_XMLP:
				if (D) {
					Log.d(TAG, "msg.what == MSG_XMLP");
				}
				if (msg.arg1 == XmlParseService.MSG_XMLP_GOT) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_XMLP_GOT");
					}

					// 處理XmlParseResp
					XmlParseResp respObj = (XmlParseResp) msg.obj;
					// The JSON arrives entity-escaped inside the SOAP "return" element, so the
					// four replacements restore quotes and brackets and drop encoded carriage
					// returns before parsing.
					String xml = respObj.getVlues().get("return");
					if (xml != null) {
						xml = xml.replace("&lt;", "<");
						xml = xml.replace("&quot;", "\"");
						xml = xml.replace("&gt;", ">");
						xml = xml.replace("&#xD;", "");
					}

					// Only the detail reply contains the key "birthday", so its absence marks a
					// list reply; only this branch clears timeout and so stops the busy message.
					if ((xml != null) && (!xml.contains("birthday"))) {
						timeout = false;
						m_dialog.cancel();
						JSONObject json;
						// Lists are rebuilt on each list reply, so caseList and photoList indexes
						// match the new rows.
						caseList = new ArrayList<String>();
						photoList = new ArrayList<ImageView>();
						tableView.removeAllViews();
						JSONArray events = null;
						try {
							json = new JSONObject(xml);
							events = json.getJSONArray("Case");

							// Expects an object with a "Case" array whose items carry "caseNo" and
							// "photo"; each photo URL starts its own download into a new
							// ImageView.
							for (int i = 0; i < events.length(); i++) {
								json = events.getJSONObject(i);

								caseList.add(json.getString("caseNo"));

								ImageView img = new ImageView(context);
								new DownLoadImageTask(img)
										.execute(json.getString("photo"));
								photoList.add(img);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						m_ret.setTextColor(Color.BLUE);

						// If parsing failed before any case was read, photoList is empty and this
						// no-data branch runs, so the possibly null events is never read.
						if (photoList.size() == 0) {
							RelativeLayout.LayoutParams rlLayout = new RelativeLayout.LayoutParams(
									m_width, (int) convertDpToPixel(
											(float) 100, context));
							rlLayout.addRule(RelativeLayout.BELOW,
									R.id.Guy_inputFrame);
							rlLayout.setMargins(0, 5, 0, 0);

							rlostFrame.setLayoutParams(rlLayout);
							m_ret.setText("  查無資料。");
							tableView.setVisibility(View.INVISIBLE);
						} else {
							// With results, the status frame takes half the screen width so the
							// text sits beside the 110 button.
							RelativeLayout.LayoutParams rlLayout = new RelativeLayout.LayoutParams(
									m_width / 2, (int) convertDpToPixel((float) 100,
													context));
							rlLayout.addRule(RelativeLayout.BELOW,
									R.id.Guy_inputFrame);
							rlLayout.setMargins(10, 5, 0, 0);

							rlostFrame.setLayoutParams(rlLayout);
							m_ret.setText("有" + (events.length()) + "筆資料,詳細資料請點選下列圖片。");
							btn110.setVisibility(View.VISIBLE);
							tableView.setVisibility(View.VISIBLE);

							for (int i = 0; i < caseList.size(); i++) {
								// j is copied because the click listener needs a fixed index; e.g.
								// the third row keeps j = 2, sets currentItem to "3" and requests
								// caseList.get(2).
								final int j = i;
								TableRow tableRow = new TableRow(context);
								tableRow
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												detailView.setText("資料載入中...");
												currentItem = j + 1 + "";
												String caseNo = caseList.get(j);
												startSoapEncodeServiceDetail(caseNo);
											}
										});

								ImageView img = photoList.get(i);
								TextView countText = new TextView(context);
								countText.setText("第\n" + (i + 1) + "\n筆");
								countText.setTextColor(Color.BLACK);
								countText.setTextSize(12);
								TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
										40, 170);// 設定元件間距
								layoutParams.setMargins(0, 0, 0, 0);// 設定元件間距
								countText.setLayoutParams(layoutParams);

								// Each row is a 40-pixel count label beside a 170 by 170 photo.
								layoutParams = new TableRow.LayoutParams(170,
										170);// 設定元件間距
								layoutParams.setMargins(0, 0, 0, 0);// 設定元件間距
								img.setLayoutParams(layoutParams);
								tableRow.addView(countText);
								tableRow.addView(img);
								tableView.addView(tableRow,
										new TableLayout.LayoutParams(210, 170));
							}

						}
					} else if ((xml != null) && (xml.contains("birthday"))) {
						// The raw JSON is shown briefly and then replaced by the formatted text
						// built below.
						detailView.setText(xml);

						JSONObject json;

						try {
							json = new JSONObject(xml);
							Iterator<String> keys = json.keys();
							// Each key is swapped for a Chinese label; photo, Result and Message
							// are skipped, and a key not listed keeps its raw name.
							String output = "第"+currentItem+"筆詳細資料:\n";
							while (keys.hasNext()) {
								String key = keys.next();
								try {
									String value = json.getString(key);
									Log.d("dbg", value);
									if (key.equals("birthday")) {
										key = "出生年份";
									} else if (key.equals("ocRsn")) {
										key = "事件發生原因";
									} else if (key.equals("scar")) {
										key = "痣(疤)位置";
									} else if (key.equals("sight")) {
										key = "視力";
									} else if (key.equals("hear")) {
										key = "聽力";
									} else if (key.equals("height")) {
										key = "身高";
									} else if (key.equals("haircolor")) {
										key = "髮色";
									} else if (key.equals("ocDate")) {
										key = "事件發生日期";
									} else if (key.equals("name")) {
										key = "姓名";
									} else if (key.equals("lan")) {
										key = "慣用語言";
									} else if (key.equals("gender")) {
										key = "性別";
									} else if (key.equals("caseNo")) {
										key = "案號";
									} else if (key.equals("feature")) {
										key = "其它特徵";
									} else if (key.equals("mind")) {
										key = "心智特徵";
									} else if (key.equals("acType")) {
										key = "受理協尋類別";
									} else if (key.equals("shoe")) {
										key = "鞋";
									} else if (key.equals("shirt")) {
										key = "上衣";
									} else if (key.equals("wearing")) {
										key = "配戴物品";
									} else if (key.equals("bldType")) {
										key = "血型";
									} else if (key.equals("ocAddr")) {
										key = "事件發生地址";
									} else if (key.equals("shape")) {
										key = "體型";
									} else if (key.equals("ocPlace")) {
										key = "事件發生地點";
									} else if (key.equals("photo")) {
										continue;
									} else if (key.equals("occu")) {
										key = "職業";
									} else if (key.equals("pant")) {
										key = "褲(裙)";
									} else if (key.equals("hairstyle")) {
										key = "髮型";
									}

									else if (key.equals("Result")) {
										continue;
									} else if (key.equals("Message")) {
										continue;
									} else if (key.equals("alias")) {
										key = "別名";
									}
									// A value that cannot be read as a string throws inside the
									// inner try and only that key is skipped.
									output += key + ":" + value + "\n";

								} catch (JSONException e) {
								}
							}

							detailView.setText(output);
							detailView.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Reached when the parsed "return" value is null.
						m_ret.setText("資料處理失敗1");
					}

				} else if (msg.arg1 == XmlParseService.MSG_XMLP_ERROR) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_XMLP_ERROR");
					}
					m_ret.setText("資料處理失敗2");

				} else if (msg.arg1 == XmlParseService.MSG_XMLP_DESTROY) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_XMLP_DESTROY");
					}
				}
				break;
			case SoapEncodeService.MSG_SOAPEN:
				if (D) {
					Log.d(TAG, "msg.what == MSG_SOAPEN");
				}
				// The encoded envelope goes straight to the HTTP step; a null envelope starts
				// nothing.
				if (msg.arg1 == SoapEncodeService.MSG_SOAPEN_GOT) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_SOAPEN_GOT");
					}

					// 處理SoapEncodeResp
					SoapEncodeResp respObj = (SoapEncodeResp) msg.obj;
					String soap = respObj.getSoap();

					if (soap != null) {
						startAsynSoapWSService(soap);
					}

				} else if (msg.arg1 == SoapEncodeService.MSG_SOAPEN_ERROR) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_SOAPEN_ERROR");
					}

					m_ret.setText("資料處理失敗3");
					stopProgressBar();
					enableView();
				} else if (msg.arg1 == SoapEncodeService.MSG_SOAPEN_DESTROY) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_SOAPEN_DESTROY");
					}
				}
				break;
			case AsynSoapWSService.MSG_ASYSOAP:
				if (D) {
					Log.d(TAG, "msg.what == MSG_ASYSOAP");
				}
				// Only M_HTTPCLIENT_OK leads on to XML parsing.
				if (msg.arg1 == AsynSoapWSService.MSG_ASYSOAP_POSTED) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_ASYSOAP_POSTED");
					}

					SoapAsynWSResp resObj = (SoapAsynWSResp) msg.obj;
					if (resObj != null) {

						if (resObj.getResp() != null) {
							Log.d(TAG, "handleMessage: resp status="
									+ String.valueOf(resObj.getResp().getStatus())
									+ " Content="
									+ resObj.getResp().getRespContent());

							// Only status M_HTTPCLIENT_OK carries a body to parse. The four failure statuses
							// show the weak-signal message, and any other status changes
							// nothing.
							switch (resObj.getResp().getStatus()) {
							case HttpClient.M_HTTPCLIENT_OK:
								startXmlParseService(resObj.getResp()
										.getRespContent());
								break;
							case HttpClient.M_HTTPCLIENT_INVALIDDATA:
								m_ret
										.setText("網路訊號不佳，無法查詢");
								break;
							case HttpClient.M_HTTPCLIENT_CONNECTFAIL:
								m_ret
										.setText("網路訊號不佳，無法查詢");
								break;
							case HttpClient.M_HTTPCLIENT_SSLEXCEPTION:
								m_ret
										.setText("網路訊號不佳，無法查詢");
								break;
							case HttpClient.M_HTTPCLIENT_TRANSFORMERR:
								m_ret
										.setText("網路訊號不佳，無法查詢");
								break;
							default:
								break;
							}
						}
					}

				} else if (msg.arg1 == AsynSoapWSService.MSG_ASYSOAP_INVALIDDATA) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_ASYSOAP_INVALIDDATA");
					}

					m_ret.setText("網路訊號不佳，無法查詢");
				} else if (msg.arg1 == AsynSoapWSService.MSG_ASYSOAP_NETWORKINVALID) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_ASYSOAP_NETWORKINVALID");
					}

					m_ret.setText("網路訊號不佳，無法查詢");
				} else if (msg.arg1 == AsynSoapWSService.MSG_ASYSOAP_DESTROY) {
					if (D) {
						Log.d(TAG, "msg.what == MSG_ASYSOAP_DESTROY");
					}
				}

				// Every reply under MSG_ASYSOAP stops the progress bar and re-enables the inputs,
				// including errors and destroy notices. Replies under MSG_XMLP never do, and under MSG_SOAPEN
				// only an encode error does.
				stopProgressBar();
				// This runs after every MSG_ASYSOAP reply, so the inputs come back as soon as the
				// HTTP step answers, before parsing finishes.
				rlostFrame.setVisibility(View.VISIBLE);
				enableView();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Downloads one photo on a background thread and puts a 200 by 200 version of it, or of the
	 * no-data image, into the given ImageView.
	 */
	private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;

		public DownLoadImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		/*
		 * doInBackground(Params... params) Override this method to perform a
		 * computation on a background thread.
		 */
		protected Bitmap doInBackground(String... urls) {
			// Any failure, such as a bad URL or a network error, is caught and yields null, which
			// onPostExecute replaces with the no-data image.
			String urlOfImage = urls[0];
			Bitmap downloaded = null;
			try {
				InputStream is = new URL(urlOfImage).openStream();
				try {
					downloaded = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e) { // Catch the download exception
				e.printStackTrace();
			}
			return downloaded;
		}

		/*
		 * onPostExecute(Result result) Runs on the UI thread after
		 * doInBackground(Params...).
		 */
		protected void onPostExecute(Bitmap result) {
			// A null result means the download or decode failed, so the bundled no-data drawable
			// is shown instead.
			if (result == null) {
				Drawable drawable = getResources()
						.getDrawable(R.drawable.nodata);
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmap = bitmapDrawable.getBitmap();
				bitmap = getScaledImage(bitmap,200);
				imageView.setImageBitmap(bitmap);
			} else {
				bitmap = getScaledImage(result, 200);
				imageView.setImageBitmap(bitmap);
			}
		}
		
		/**
		 * Scales width and height separately to metrics, so the aspect ratio is not kept; e.g. 400
		 * by 300 gets factors 0.5 and about 0.667 and becomes 200 by 200.
		 */
		private Bitmap getScaledImage(Bitmap bitmap, int metrics){
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// A bitmap already metrics by metrics is returned unchanged with no copy.
			if (metrics!=width || metrics!=height)
			{
				float scaleWidth = ((float)metrics)/width;
				float scaleHeight = ((float)metrics)/height;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth,scaleHeight);
				bitmap=Bitmap.createBitmap(bitmap,0,0,width,height,matrix,true);
			}

			return bitmap;
		}
	}
	
	
	private DialogInterface.OnClickListener _OnDialogDial110Click = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			Log.d("dbg", "110報案專線");
			// The GPS sender is started only when the call is confirmed.
			switch (whichButton) {
			case AlertDialog.BUTTON_POSITIVE:
				// The GPS sender is started before the dialer opens.
				new SendGPSDataWS(LostManSearchActivity.this).start();

				String title = getResources().getString(
						R.string.title_balloon_hotline);
				sendEventToGoogleAnalytics(title, "110報案專線");

				Intent intent = new Intent();
				PhoneNumberUtils.isEmergencyNumber("110");
				// ACTION_DIAL only opens the dialer with 110 filled in; the user still has to
				// place the call.
				intent.setAction("android.intent.action.DIAL");
				intent.setData(Uri.parse("tel:" + "110"));
				LostManSearchActivity.this.startActivityForResult(intent, 0);

				break;

			case AlertDialog.BUTTON_NEGATIVE:
				break;
			}
		}
	};

    /**
     * Multiplies by the display density; e.g. 100 dp at density 2.0 gives 200 pixels.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * getDensity(context);
    }
    
    public static float convertPixelToDp(float px, Context context){
        return px / getDensity(context);
    }
    
    /**
     * Read from the given context's display metrics on each call, never cached.
     */
    public static float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }


}
