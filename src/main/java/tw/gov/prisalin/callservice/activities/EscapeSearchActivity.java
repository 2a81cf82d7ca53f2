/*
 * Runs a wanted-person lookup. The user enters a name and an ID number, and the activity validates
 * them, checks the network and then drives three app services in turn through one Handler.
 * SoapEncodeService builds a SOAP envelope for the m_escaped method, AsynSoapWSService posts it
 * over HTTPS, and XmlParseService pulls IDNO, NAME and WTDPNM from the reply. Each service reports
 * back with a message whose what names the service and whose arg1 gives the outcome. A reply
 * matching the inputs shows the issuing unit and may reveal a 110 dial button, and a per-search
 * watcher shows a busy dialog if no match arrives within 10 seconds.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.MyApplication;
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

/**
 * Screen that owns the search form, the result frame and the 110 button; all search state lives in
 * instance fields shared by the click path, the handler and the watcher threads.
 */
public class EscapeSearchActivity extends BaseActivity {
	private final static String TAG = MyApplication.appTag + " : EscapeSearchActivity";
	private final static boolean D = false;
	/**
	 * Static reference to the most recently created instance. It is cleared when that instance is
	 * destroyed.
	 */
	private static Context mContext;
	/**
	 * Progress dialog for a running search; it is cancelled by a matching reply, by a failed
	 * network check or by the watcher after 10 seconds.
	 */
	private ProgressDialog m_dialog;
	// // 元件
	private ImageView btnSearch = null;
	private EditText m_editName = null;
	private EditText m_editId = null;
	private TextView m_ret = null;
	/**
	 * Trimmed inputs of the latest search; startSoapEncodeService sends them and the XML reply is
	 * compared against them.
	 */
	private String srName = null;
	private String srId = null;
	private AlertDialog dialog = null;
	private AlertDialog dialogDial110;
	/**
	 * Written on the UI thread and read by watcher threads, hence volatile; true means the current
	 * search has not yet received a matching reply.
	 */
	private volatile boolean timeout;
	/**
	 * Incremented once per accepted search so a watcher can tell whether a newer search has
	 * replaced its own.
	 */
	private volatile int searchSeq;
	private AlertDialog dialogNetwork;
	private RelativeLayout rlostFrame = null;
	private ImageView btn110 = null;

	private void _clickAction()
	{

		// get information
		btn110.setVisibility(View.INVISIBLE);
		// The ID is trimmed and uppercased so that it can equal the IDNO value of the reply even
		// when typed in lowercase.
		srName = m_editName.getText().toString().trim();
		srId = m_editId.getText().toString().trim().toUpperCase();

		// first hide all results
		rlostFrame.setVisibility(View.INVISIBLE);

		// check the information is correct or not
		if (Util.checkIsName(srName) && Util.checkIdno(srId)) {
			// update webservice
			m_dialog.show();
			// A failed network check shows the network dialog and sends no request.
			if(!_checkNetwork()){
				m_dialog.cancel();
				_createUnconnectingWebDialog();
				return;
			}

			// The keyboard is hidden only once the search really starts, so an invalid-input
			// dialog or a network failure leaves it open.
			InputMethodManager mInputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mInputMgr.hideSoftInputFromWindow(m_editId.getWindowToken(), 0);

			// Must run after srName and srId are set above, because the encode request reads those
			// fields rather than the text boxes.
			this.startSoapEncodeService();
			// The searched name and ID go to the platform's SUSPECT feedback, as a plate search sends LOSTCAR.
			new EscapePlatformInterface(this).urlRequest(srName + ":" + srId);
			// timeout is cleared only at the matching-reply branch in the handler. The watcher
			// thread below cancels the progress dialog after 10000 ms unless a newer search has
			// started. It shows the busy dialog only if timeout is still set for its own search.
			timeout = true;
			// Example: search 1 starts at 0 s and search 2 at 4 s. Watcher 1 wakes at 10 s, sees 1
			// != 2 and does nothing; watcher 2 acts at 14 s.
			final int seq = ++searchSeq;
			// show a "system busy" dialog if no valid answer arrives within 10 seconds
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					try {
						Thread.sleep(10000);
						// If the sleep is interrupted the cancel is skipped, but the timeout check
						// below still runs.
						if (seq == searchSeq) m_dialog.cancel();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(timeout && seq == searchSeq){
						// A network dialog left over from an earlier failed attempt is closed so
						// that only the busy dialog remains.
						if(dialogNetwork != null) dialogNetwork.cancel();
						_createDialog();
					}
				}
			}).start();

		} else {
			// In this branch the validation is false, so msg is always the prompt asking for
			// complete data.
			String msg = Util.checkIsName(srName) && Util.checkIdno(srId)  ? ""
					: "請輸入完整資料";

			dialog = new AlertDialog.Builder(this).setTitle(msg)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("確認", _OnDialogClick).create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	/**
	 * Enter on either field starts a search; only ACTION_DOWN triggers it, so one press gives one
	 * search, and returning true consumes the key.
	 */
	private View.OnKeyListener enterKeySearch = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && 
					keyCode == KeyEvent.KEYCODE_ENTER) {
				_clickAction();
				return true;
			}
			return false;
		}
	};
	/**
	 * No-op listener: the confirm button only dismisses the dialog.
	 */
	private DialogInterface.OnClickListener _OnDialogClick  = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
		}
	};
	/** Sends the GPS data and, on confirmation, opens the dialer with 110 */
	private DialogInterface.OnClickListener _OnDialogDial110Click = new DialogInterface.OnClickListener()
	{
		// Captures the activity for SendGPSDataWS, since inside the listener this refers to the
		// listener.
		Context context = EscapeSearchActivity.this;
		public void onClick(DialogInterface dialog, int which)
		{
			Log.d("dev","110報案專線");
			// GPS data is sent only when the call is confirmed; cancel sends nothing.
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			case DialogInterface.BUTTON_POSITIVE:
				SendGPSDataWS sendDataWS = new SendGPSDataWS(context);
				sendDataWS.start();
				sendEventToGoogleAnalytics(getResources().getString(R.string.title_balloon_hotline),"110報案專線");
				Intent intent = new Intent();
				PhoneNumberUtils.isEmergencyNumber("110");
				// ACTION_DIAL only fills in the dialer; the user still has to place the call.
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:110"));
				EscapeSearchActivity.this.startActivityForResult(intent, 0);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Built at field initialisation and stored at once in the static EventHandler slot, so the
	 * services can reach it before onCreate finishes; onDestroy clears that slot.
	 */
	private final Handler handler = EventHandler.escapeSearchActivityHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SoapEncodeService.MSG_SOAPEN:
				int result_code = msg.arg1;
				switch (result_code)
				{
				case SoapEncodeService.MSG_SOAPEN_GOT: // encode success
					SoapEncodeResp resp = (SoapEncodeResp) msg.obj;
					String soap = resp.getSoap();
					// A null envelope starts no web request, so the search ends only when the
					// watcher fires.
					if (soap != null){
						startAsynSoapWSService(soap);
					}
					break;
				case SoapEncodeService.MSG_SOAPEN_ERROR: // encode error
					if (D) Log.e(TAG, "handler: SoapEncoderService: respSoapEncodeError");
					// An encode failure ends the search here without any web request and gives the
					// form back to the user.
					m_ret.setText("資料處理失敗");
					stopProgressBar();
					enableView();
					break;
				default:
					break;
				}
				break;
			case XmlParseService.MSG_XMLP:
				result_code = msg.arg1;
				switch (result_code)
				{
				case XmlParseService.MSG_XMLP_GOT: // parse success
					if (D) Log.d(TAG, "handler: XmlParseService->respXmlParseSuccess");				
					// Keys are the tags set in startXmlParseService, so adding a field needs a tag
					// there and a lookup here.
					HashMap<String, String> result = ((XmlParseResp)msg.obj).getVlues();
					
					String sz_ID = result.get("IDNO");//傳回的ID
					String sz_NAME = result.get("NAME");//傳回的NAME
					String sz_wtdpnm = result.get("WTDPNM");//傳回的通緝發布單位
					
					//---資料正確
					if (sz_ID.equals(srId) && sz_NAME.equals(srName))
					{						
						//關閉timeout
						timeout = false;
						//關閉 progressbar
						m_dialog.cancel();
					
						m_ret.setText("通緝發布單位 : " + sz_wtdpnm);
						// A unit text holding the no-record marker means the person is not wanted,
						// so the 110 button stays hidden.
						if(!sz_wtdpnm.contains("查無資料")){
							btn110.setVisibility(View.VISIBLE);
						}
					}
					//---資料錯誤
					else
					{
						m_ret.setText("姓名輸入錯誤");
					}
					break;
				case XmlParseService.MSG_XMLP_ERROR: // parse error
					if (D) Log.e(TAG, "handler: XmlParseService: respSoapEncodeError");
					m_ret.setText("資料處理失敗");
					break;
				default:
					break;
				}
				break;
				case AsynSoapWSService.MSG_ASYSOAP:
					result_code = msg.arg1;
					SoapAsynWSResp wsResult;
					switch (result_code)
					{
					case AsynSoapWSService.MSG_ASYSOAP_POSTED: // web service answered
						wsResult = (SoapAsynWSResp) msg.obj;
						// A posted result without a response object falls through to the cleanup
						// below without setting any text.
						if (wsResult != null && wsResult.getResp() != null) {
							switch (wsResult.getResp().getStatus())
							{
							case HttpClient.M_HTTPCLIENT_INVALIDDATA:
								m_ret.setText("網路訊號不佳，無法查詢");
								break;

							case HttpClient.M_HTTPCLIENT_CONNECTFAIL:
								m_ret.setText("網路訊號不佳，無法查詢");
								break;

							case HttpClient.M_HTTPCLIENT_SSLEXCEPTION:
								m_ret.setText("網路訊號不佳，無法查詢");
								break;

							case HttpClient.M_HTTPCLIENT_OK: // success
								// Only a successful HTTP status goes on to parsing; the other
								// listed statuses all show the same weak-signal text.
								startXmlParseService(wsResult.getResp().getRespContent());
								break;

							case HttpClient.M_HTTPCLIENT_TRANSFORMERR:
								m_ret.setText("網路訊號不佳，無法查詢");
								break;
							default:
								break;
							}
						}
						break;

					case AsynSoapWSService.MSG_ASYSOAP_INVALIDDATA:
						if (D) Log.e(TAG, "handler: AsynWSService: respAsynWSError");
						m_ret.setText("網路訊號不佳，無法查詢");
						break;
					case AsynSoapWSService.MSG_ASYSOAP_NETWORKINVALID:
						m_ret.setText("網路訊號不佳，無法查詢");
						break;
					default:
						break;
					}
					// Runs for every web-service result code, so the form is re-enabled and the
					// result frame shown before any XML parse finishes; a later parse result
					// writes into the already visible frame.
					stopProgressBar();
					EscapeSearchActivity.this.rlostFrame.setVisibility(View.VISIBLE);
					enableView();
					break;
			}
		}
	};
	private DialogInterface.OnClickListener _OnDialogNetworkClick  = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
		}
	};
	/**
	 * Locks the search button and both fields while the encode, post and parse chain runs, so the
	 * inputs cannot change mid-search.
	 */
	private void disableView() {
		btnSearch.setEnabled(false);
		m_editId.setEnabled(false);
		m_editName.setEnabled(false);
	}
	private void enableView() {
		btnSearch.setEnabled(true);
		m_editId.setEnabled(true);
		m_editName.setEnabled(true);
	}
	private void startAsynSoapWSService(String soapEnvelope)
	{
		if (D) Log.d(TAG, "startAsynSoapWSService() is called");

		// The request travels as an Intent extra, so SoapAsynWSReq and HttpReq must be
		// serialisable by the Intent.
		Intent mIntent = new Intent(this, AsynSoapWSService.class);
		SoapAsynWSReq req;				// request for SoapAsynWSService
		HttpReq httpReq; 				// for SoapAsynWSService

		// prepare request for SoapAsynWSService
		req = new SoapAsynWSReq();
		httpReq = new HttpReq();

		// prepare source handler for event
		req.setToHandler(EventHandler.escapeSearchActivity);

		// prepare HttpReq for HttpService
		httpReq.setProtocol("https");
		httpReq.setRequestMethod("POST");
		httpReq.setEntityData(soapEnvelope);

		httpReq.setUrl("https://soap-service.example/Web03Service/Web03Service");
		Map<String, String> properties = new HashMap<String, String>();
		// SOAP 1.1 style headers: an XML body in UTF-8 and an empty SOAPAction value.
		properties.put("Content-Type", "text/xml; charset=utf-8");
		properties.put("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
		properties.put("SOAPAction", "");
		httpReq.setProperties(properties);

		// add HttpReq into SoapAsynWSService to start
		req.setReq(httpReq);
		mIntent.putExtra(EventHandler.asynSOAPWSService, req);
		startService(mIntent);
	}
	/**
	 * Stopping the service ends its work for this screen; it is called only from onDestroy.
	 */
	private void destroyAsynSoapWSService()
	{
		if (D) Log.d(TAG, "destroyAsynSoapWSService() is called");

		Intent intent = new Intent(this, AsynSoapWSService.class);
		stopService(intent);
	}
	private void startXmlParseService(String respXml) {
		if (D)
			Log.d(TAG, "startXmlParseService() is called");

		// A null body starts no parse, so no parse message arrives and only the watcher ends the
		// search.
		if (respXml == null)
			return;

		Intent mIntent = new Intent(this, XmlParseService.class);
		XmlParseReq req;
		ArrayList<String> keyTags;

		keyTags = new ArrayList<String>();

		// Tag order matches the keys the handler reads back from the parsed map.
		keyTags.add(0, "IDNO");
		keyTags.add(1, "NAME");
		keyTags.add(2, "WTDPNM");

		// XmlParseReq : XmlParseService's request
		req = new XmlParseReq();
		// prepare source handler for event
		req.setToHandler(EventHandler.escapeSearchActivity);

		req.setXml(respXml); // must fill request as keywords
		req.setTags(keyTags); // must fill request as keywords

		mIntent.putExtra(EventHandler.xmlParseService, req);
		startService(mIntent);
	}
	private void destroyXmlParseService() {
		if (D)
			Log.d(TAG, "destroyXmlParseService() is called");

		Intent mIntent = new Intent(this, XmlParseService.class);
		stopService(mIntent);
	}

	/**
	 * Shows progress and locks the form before the request is built, so a second click cannot
	 * start an overlapping encode.
	 */
	private void startSoapEncodeService() {
		this.startProgressBar();
		this.disableView();

		Intent mIntent = new Intent(this, SoapEncodeService.class);

		// SoapEncodeReq: SoapEncodeService's request
		SoapEncodeReq req = new SoapEncodeReq();
		
		// The envelope is soapenv:Envelope with a soapenv:Body and declarations for soapenv, xsd
		// and xsi; the method has its own default namespace.
		req.setQualifiedName("soapenv:Envelope");
		req.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		req.setSoapBody("soapenv:Body");
		
		ArrayList<NameSpace> namespaces = new ArrayList<NameSpace>();
		NameSpace namespace  = new NameSpace();
 
		namespace.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		namespace.setValue("http://schemas.xmlsoap.org/soap/envelope/");
		namespace.setQualifiedName("xmlns:soapenv");		
		namespaces.add(namespace);
		
		namespace  = new NameSpace();		
		namespace.setNamespaceUri("http://www.w3.org/2001/XMLSchema");
		namespace.setValue("http://www.w3.org/2001/XMLSchema");
		namespace.setQualifiedName("xmlns:xsd");		
		namespaces.add(namespace);
		
		namespace  = new NameSpace();		
		namespace.setNamespaceUri("http://www.w3.org/2001/XMLSchema-instance");
		namespace.setQualifiedName("xmlns:xsi");
		namespace.setValue("http://www.w3.org/2001/XMLSchema-instance");
		namespaces.add(namespace);
		req.setNameSpaces(namespaces);				
		
		
		NameSpace methodnamepsace  = new NameSpace();		
		methodnamepsace.setNamespaceUri("http://service.web.npa/");
		methodnamepsace.setValue("http://service.web.npa/");
		methodnamepsace.setQualifiedName("xmlns");	
		
		req.setMethod("m_escaped");		
		req.setMethodNamespace(methodnamepsace);

		ParamInfo pi = null;
		ArrayList<ParamInfo> params = new ArrayList<ParamInfo>();
		ArrayList<NameSpace> nss = new ArrayList<NameSpace>();
		NameSpace nss1 = new NameSpace();
		// Each parameter carries an empty default xmlns declaration, which takes name and idno out
		// of the method's namespace.
		nss1.setQualifiedName("xmlns");
		nss1.setValue("");
		nss.add(nss1);
		
		if (m_editName != null) {
			pi = new ParamInfo("name", srName, nss);
			
			// The name must go in at index 0 before the ID goes in at index 1; both fields are set
			// in _initControls, so both entries are always added.
			params.add(0, pi);
		}
		if (m_editId != null) {
			pi = new ParamInfo("idno",  srId, nss);
			params.add(1, pi);
		}

		req.setParams(params);

		req.setToHandler(EventHandler.escapeSearchActivity);
		mIntent.putExtra(EventHandler.soapEncodeService, req);
		startService(mIntent);
	}

	private void destroySoapEncodeService() {
		if (D)
			Log.d(TAG, "destroySoapEncodeService() is called");

		Intent mIntent = new Intent(this, SoapEncodeService.class);
		stopService(mIntent);
	}

	private void _initControls()
	{
		thisActivity = this;
		runOnUiThread(new Runnable(){
			public void run()
			{
				// onCreate runs on the UI thread, so runOnUiThread runs this at once and m_dialog
				// exists before any click.
				m_dialog = new ProgressDialog(thisActivity);
				m_dialog.setMessage("載入中請稍後...");
				m_dialog.setCancelable(true);
				m_dialog.hide();
			}
		});

		setBarTitle(R.string.srEscape_Title);
		setLeftButton(R.string.back_last_page, PoliceSearchActivity.class);
		setRightButton(0, NpaCallActivity.class);

		rlostFrame = (RelativeLayout) findViewById(R.id.tvFugitive_statusFrame);
		// 初始化元件
		m_editName = (EditText) findViewById(R.id.etFugitiveName);
		m_editId = (EditText) findViewById(R.id.etFugitiveId);
		
		// Forces capitals on the keyboard; _clickAction still uppercases, since pasted text skips
		// this flag.
		m_editId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

		m_editName.setOnKeyListener(enterKeySearch);
		m_editId.setOnKeyListener(enterKeySearch);

		m_ret = (TextView) findViewById(R.id.tvFugitive_status_content);
		rlostFrame.setVisibility(View.INVISIBLE);
		btnSearch = (ImageView) findViewById(R.id.Fugitive_imageView2);		
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				_clickAction();
			}
		});
		btn110 = (ImageView) findViewById(R.id.onCall110View);
		btn110.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (D)
			Log.d(TAG, "onCreate() is called");
		super.onCreate(savedInstanceState);
		mContext = this;
		// The custom title feature must be requested before setContentView, and its layout is
		// applied only if the request succeeded.
		boolean mbNoTitlebar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.wanted_fugitive);
		if(mbNoTitlebar)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		_initControls();
	}

	@Override
	protected void onStart() {
		if (D)
			Log.d(TAG, "onStart() is called");
		super.onStart();

	}

	@Override
	protected void onResume() {
		if (D)
			Log.d(TAG, "onResume() is called");
		super.onResume();

		setBackground(true, R.drawable.page_bg);

	}

	@Override
	protected void onPause() {
		if (D)
			Log.d(TAG, "onPause() is called");
		super.onPause();

		// 關閉軟體鍵盤
		InputMethodManager mInputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mInputMgr.hideSoftInputFromWindow(m_editName.getWindowToken(), 0);

	}

	@Override
	protected void onStop() {
		if (D)
			Log.d(TAG, "onStop() is called");
		super.onStop();

		setBackground(false, R.drawable.page_bg);

	}

	@Override
	protected void onRestart() {
		if (D)
			Log.d(TAG, "onRestart() is called");
		super.onRestart();

	}

	@Override
	protected void onDestroy() {
		if (D)
			Log.d(TAG, "onDestroy() is called");
		super.onDestroy();

		setBackground(false, R.drawable.page_bg);
		// Stopping all three services means no further replies reach the handler for this screen.
		destroySoapEncodeService();
		destroyXmlParseService();
		destroyAsynSoapWSService();
		// Static slots are cleared only if they still point at this instance, so a newer
		// instance's registration survives.
		if (mContext == this) mContext = null;
		if (EventHandler.escapeSearchActivityHandler == handler) EventHandler.escapeSearchActivityHandler = null;
		System.gc();
		finish();
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the dialog
	 * cannot be cancelled by back or an outside tap.
	 */
	public void onCall110(View v){
		sendEventToGoogleAnalytics("電話報案", "110");
		Log.d("dev","是否撥打110?");
		dialogDial110 = new AlertDialog.Builder(this).setTitle("是否撥打110?")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton("取消", _OnDialogDial110Click)
				.setPositiveButton("確認", _OnDialogDial110Click).create();
		dialogDial110.setCancelable(false);
		dialogDial110.show();
	}
	private boolean _checkNetwork(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline here.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if(activeNetInfo != null &&
				activeNetInfo.isConnected() &&
				activeNetInfo.isAvailable()){
			return true;
		}
		return false;
	}
	/**
	 * The network dialog is kept in a field so a pending watcher can close it before showing the
	 * busy dialog.
	 */
	private void _createUnconnectingWebDialog(){
		runOnUiThread(new Runnable(){
			public void run()
			{
				m_dialog.cancel();
				dialogNetwork = new AlertDialog.Builder(EscapeSearchActivity.this).setTitle("")
						.setMessage("請確認網路連線狀態")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("確認", _OnDialogNetworkClick).create();
				dialogNetwork.setCancelable(false);
				try {
					// Showing a dialog on a finishing activity is skipped, and any exception from
					// show is swallowed so a late call cannot crash the screen.
					if (!isFinishing()) {
						dialogNetwork.show();
					}	    			 
				} catch (Exception e) {

				}
			}
		});
	}
	private void _createDialog(){
		runOnUiThread(new Runnable(){
			public void run()
			{
				// Local dialog: nothing else closes it, and the user dismisses it with the confirm
				// button.
				AlertDialog dialog = new AlertDialog.Builder(EscapeSearchActivity.this).setTitle("")
						.setMessage("系統忙碌中，請稍後再試")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("確認", _OnDialogClick).create();
				dialog.setCancelable(false);
				try {
					if (!isFinishing()) {
						dialog.show();
					}	    			 
				} catch (Exception e) {

				}
			}
		});
	}
}
