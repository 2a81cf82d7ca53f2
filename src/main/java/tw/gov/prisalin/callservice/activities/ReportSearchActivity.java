/*
 * Looks up the progress of a reported case from a name, ID number and case number, through a chain
 * of three services that each reply to the shared handler by message. SoapEncodeService builds the
 * SOAP envelope, AsynSoapWSService posts it over HTTPS, and XmlParseService pulls tagged fields
 * from the reply body for display. A search starts in _clickAction, which validates input, checks
 * the network, disables the inputs, shows a progress dialog and starts a 10-second watchdog
 * thread. The volatile timeout and searchSeq fields are shared between the UI thread and that
 * watchdog, and srName, srId and srNumber must be set before encoding because the request and the
 * result check read them.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

public class ReportSearchActivity extends BaseActivity{
	private static final String TAG = "ReportSearchActivity";
	private static final boolean D = false;
	/**
	 * Static reference set in onCreate and cleared in onDestroy only while it still points at the
	 * finishing instance, so a newer instance keeps its value.
	 */
	private static Context mContext;
	private ImageView btnSearch = null;
	private EditText m_editName = null;
	private EditText m_editId = null;
	private EditText m_editNumber = null;	
	private TextView m_date = null;
	private TextView m_content = null;
	private TextView m_type = null;
	private TextView m_progress = null;	
	private TextView m_ret = null;
	private TextView m_telephone = null;
	private TextView m_searchTxtView = null;
	private TextView m_note = null;
	/**
	 * Created in _initControls and used from three places: search start, the watchdog thread and
	 * the handler's success branch.
	 */
	private ProgressDialog m_dialog;
	private RelativeLayout caseframe = null;
	private RelativeLayout caseRetframe = null;
	
	/**
	 * Hold the trimmed inputs of the latest search; srId and srNumber are also uppercased, and the
	 * handler compares the returned CASENO with srNumber.
	 */
	private String srName = null;
	private String srId = null;
	private String srNumber = null;
	private AlertDialog dialog = null;
	/**
	 * Set true when a search starts and cleared only by a matching parse result; it is volatile
	 * because the watchdog thread reads it.
	 */
	private volatile boolean timeout;
	/**
	 * Incremented by each search; each watchdog keeps its own copy and acts only if the two still
	 * match. Example: search 1 sets 1, and a second search 4 s later sets 2; at 10 s the first
	 * timer sees 1 != 2 and does nothing.
	 */
	private volatile int searchSeq;
	/**
	 * The latest no-network dialog; the watchdog cancels it before showing the busy dialog so the
	 * two do not stack.
	 */
	private AlertDialog dialogNetwork;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// requestWindowFeature must come before setContentView, and its result decides whether the
		// custom title layout is applied afterwards.
		boolean isSupportCTB = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.handle_case);
	    if (isSupportCTB) {
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
	                                  R.layout.maintitlebar);
	    }
		
	    _initControls();	
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Paired with the false calls in onStop and onDestroy.
		setBackground(true, R.drawable.page_bg);
	}
	@Override
	protected void onPause(){
		super.onPause();
		
		// The window token of m_editNumber identifies this activity's window, so the soft keyboard
		// closes whichever field had focus.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);   
		imm.hideSoftInputFromWindow(m_editNumber.getWindowToken(), 0);   
	}
	@Override
	protected void onStop(){
		super.onStop();
		setBackground(false, R.drawable.page_bg);
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setBackground(false, R.drawable.page_bg);
		destroySoapEncodeService();
		destroyXmlParseService();
		destroyAsynSoapWSService();
		// Statics are cleared only when they still refer to this instance, so a newer instance's
		// registrations survive this one's teardown.
		if (mContext == this) mContext = null;
		if (EventHandler.reportSearchActivityHandler == handler) EventHandler.reportSearchActivityHandler = null;
		System.gc();
		finish();
	}

	/**
	 * Builds a SOAP request for m_report from the entered values and hands it to the encoder
	 * service, whose result returns as a MSG_SOAPEN message.
	 */
	private void startSoapEncodeService(){
		startProgressBar();
		// The inputs stay disabled until a MSG_ASYSOAP message or an encode error reaches the handler.
		disableView();
		Intent intent = new Intent(ReportSearchActivity.this, SoapEncodeService.class);
		SoapEncodeReq req = new SoapEncodeReq();
		
		// Root element and body element names of the envelope; the three NameSpace entries below
		// are declared on the root.
		req.setQualifiedName("soapenv:Envelope");
		req.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		req.setSoapBody("soapenv:Body");
		
		ArrayList<NameSpace> nameSpaceList = new ArrayList<NameSpace>();
		NameSpace ns = new NameSpace();
		ns.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		ns.setValue("http://schemas.xmlsoap.org/soap/envelope/");
		ns.setQualifiedName("xmlns:soapenv");
		nameSpaceList.add(ns);
		
		NameSpace ns1 = new NameSpace();
		ns1.setNamespaceUri("http://www.w3.org/2001/XMLSchema");
		ns1.setValue("http://www.w3.org/2001/XMLSchema");
		ns1.setQualifiedName("xmlns:xsd");
		nameSpaceList.add(ns1);
		
		NameSpace ns2 = new NameSpace();
		ns2.setNamespaceUri("http://www.w3.org/2001/XMLSchema-instance");
		ns2.setQualifiedName("xmlns:xsi");
		ns2.setValue("http://www.w3.org/2001/XMLSchema-instance");
		nameSpaceList.add(ns2);
		
		req.setNameSpaces(nameSpaceList);
		// ns3 becomes the default namespace of the m_report method element and is kept out of the
		// envelope's namespace list.
		NameSpace ns3 = new NameSpace();
		ns3.setNamespaceUri("http://service.web.npa/");
		ns3.setValue("http://service.web.npa/");
		ns3.setQualifiedName("xmlns");
		req.setMethod("m_report");
		req.setMethodNamespace(ns3);
		ArrayList<ParamInfo> params = new ArrayList<ParamInfo>();
		ArrayList<NameSpace> paramNamespaces = new ArrayList<NameSpace>();
		// All three parameters share this single namespace list instance.
		NameSpace ns4 = new NameSpace();
		ns4.setQualifiedName("xmlns");
		ns4.setValue("");
		paramNamespaces.add(ns4);
		
		// Parameters go in at fixed positions 0, 1 and 2, so the order is name, idno, caseno;
		// _clickAction always sets all three to non-null strings before this runs.
		if(srName != null){
			ParamInfo param = new ParamInfo("name", srName, paramNamespaces);
			params.add(0, param);	
		}

		if(srId != null){
			ParamInfo param = new ParamInfo("idno", srId, paramNamespaces);
			params.add(1, param);	
		}
		
		if(srNumber != null){
			ParamInfo param = new ParamInfo("caseno", srNumber, paramNamespaces);
			params.add(2, param);	
		}
		
		req.setParams(params);
		// Names the EventHandler target that the encoder's reply is sent to, which routes it back
		// to this activity's handler.
		req.setToHandler(EventHandler.reportSearchActivity);
		intent.putExtra(EventHandler.soapEncodeService, req);
		startService(intent);
	}
	
	private void destroySoapEncodeService()
	{
		Intent intent = new Intent(ReportSearchActivity.this, SoapEncodeService.class);
		stopService(intent);
	}

	/**
	 * Posts the encoded envelope as an HTTPS SOAP request; the result returns as a MSG_ASYSOAP message.
	 */
	private void startAsynSoapWSService(String body){
		// Called only from the handler once an encoded envelope arrives, so it runs on the UI
		// thread after startSoapEncodeService.
		Intent intent = new Intent(ReportSearchActivity.this, AsynSoapWSService.class);
		SoapAsynWSReq req = new SoapAsynWSReq();
		HttpReq request = new HttpReq();
		req.setToHandler(EventHandler.reportSearchActivity);
		
		request.setProtocol("https");
		request.setRequestMethod("POST");
		request.setEntityData(body);
		request.setUrl("https://iweb2.prisalin.gov.tw/Web03Service/Web03Service");
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml; charset=utf-8");
		headers.put("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
		headers.put("SOAPAction", "");
		
		request.setProperties(headers);
		
		req.setReq(request);
		
		intent.putExtra(EventHandler.asynSOAPWSService, req);
		startService(intent);
	}
	
	private void destroyAsynSoapWSService(){
		Intent intent = new Intent(ReportSearchActivity.this, AsynSoapWSService.class);
		stopService(intent);
	}


	/**
	 * Assigning to the static EventHandler field while this instance is built makes it the handler
	 * reachable from there; each new activity instance replaces the previous one. Replies come in
	 * a chain: MSG_SOAPEN/MSG_SOAPEN_GOT carries the encoded envelope, MSG_ASYSOAP/MSG_ASYSOAP_POSTED the HTTP result, and
	 * MSG_XMLP/MSG_XMLP_GOT the parsed fields.
	 */
	private final Handler handler = EventHandler.reportSearchActivityHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case SoapEncodeService.MSG_SOAPEN:
					if(msg.arg1 == SoapEncodeService.MSG_SOAPEN_GOT){
						SoapEncodeResp resp = (SoapEncodeResp)msg.obj;
						String soapStr = resp.getSoap();
						if(soapStr != null){
							startAsynSoapWSService(soapStr);
						}
					} else if (msg.arg1 == SoapEncodeService.MSG_SOAPEN_ERROR) {
						stopProgressBar();
						enableView();
					}
					break;
				case AsynSoapWSService.MSG_ASYSOAP:
					if (msg.arg1 == AsynSoapWSService.MSG_ASYSOAP_POSTED) {
						
						// status M_HTTPCLIENT_OK: response received; the other four cases: request failed
						SoapAsynWSResp aResp = (SoapAsynWSResp ) msg.obj;
						// A null response or body skips the status switch, but the shared tail
						// below still stops progress and re-enables input.
						if ( aResp != null && aResp.getResp() != null ){
							// The four failure statuses show the same poor-signal text and hide
							// the result frame; only M_HTTPCLIENT_OK moves on to parsing.
							switch(aResp.getResp().getStatus()){
								 case HttpClient.M_HTTPCLIENT_INVALIDDATA: 
									 m_ret.setText("網路訊號不佳，無法查詢");
									 m_ret.setVisibility(View.VISIBLE);
									 caseRetframe.setVisibility(View.INVISIBLE);
							    	break;
								 case HttpClient.M_HTTPCLIENT_CONNECTFAIL:
									 m_ret.setText("網路訊號不佳，無法查詢");
									 m_ret.setVisibility(View.VISIBLE);
									 caseRetframe.setVisibility(View.INVISIBLE);
									 break;
								 case HttpClient.M_HTTPCLIENT_SSLEXCEPTION: 
									 m_ret.setText("網路訊號不佳，無法查詢");
									 m_ret.setVisibility(View.VISIBLE);
									 caseRetframe.setVisibility(View.INVISIBLE);
							    	break;
								 case HttpClient.M_HTTPCLIENT_TRANSFORMERR:
									 m_ret.setText("網路訊號不佳，無法查詢");
									 m_ret.setVisibility(View.VISIBLE);
									 caseRetframe.setVisibility(View.INVISIBLE);
									 break;
								 case HttpClient.M_HTTPCLIENT_OK:
									 startXmlParseService(aResp.getResp().getRespContent());
									 break;
							 default:
								 break;
							}
						}
						
					}
					else if (msg.arg1 == AsynSoapWSService.MSG_ASYSOAP_INVALIDDATA){
						m_ret.setText("網路訊號不佳，無法查詢");
						m_ret.setVisibility(View.VISIBLE);
						caseRetframe.setVisibility(View.INVISIBLE);
					}
					else if (msg.arg1 == AsynSoapWSService.MSG_ASYSOAP_NETWORKINVALID){
						m_ret.setText("網路訊號不佳，無法查詢");
						m_ret.setVisibility(View.VISIBLE);
						caseRetframe.setVisibility(View.INVISIBLE);
					}

					// Runs for every MSG_ASYSOAP message, whatever arg1 is, so progress ends and input
					// is re-enabled here, including after failures.
					stopProgressBar();
					// caseframe, hidden when the search began, is shown again after every HTTP
					// reply so the error text or the later parsed result can be seen.
					caseframe.setVisibility(View.VISIBLE);
					enableView();
					
					break;
				case XmlParseService.MSG_XMLP:
					if (msg.arg1 == XmlParseService.MSG_XMLP_GOT) {
						XmlParseResp aResp = (XmlParseResp) msg.obj;
						HashMap<String, String> valueHashMap = aResp.getVlues();
						String idNo = valueHashMap.get("IDNO");
						String caseName = valueHashMap.get("NAME");
						String caseNo = valueHashMap.get("CASENO");
						String date = valueHashMap.get("DATE");
						String unitnm = valueHashMap.get("UNITNM");
						String kindnm = valueHashMap.get("TYPENM");
						String progressnm = valueHashMap.get("PHASENM");
						String telephone = valueHashMap.get("BRCHTELNO");
						String brchunitnm = valueHashMap.get("BRCHUNITNM");
						
						// The reply must carry exactly the uppercased case number that was
						// entered. Example: input " ab123 " becomes "AB123", and only CASENO
						// "AB123" shows results; any other value shows the processing-failure
						// text.
						if (caseNo.equals(srNumber)) {
							// Clearing timeout stops the watchdog from showing the busy dialog,
							// and cancelling m_dialog closes the progress indicator before the 10
							// s limit.
							timeout = false;
							m_dialog.cancel();
							// Only date, unit and type default to empty text; progress, telephone
							// and branch unit are shown as returned.
							if (date == null){
								date = "";
							}
							
							if (unitnm == null) {
								unitnm = "";
							}
							
							if (kindnm == null) {
								kindnm = "";
							}
							
							m_date.setText(date);					
							m_content.setText(unitnm);				
							m_type.setText(kindnm);
							m_progress.setText(progressnm);	
							m_telephone.setText(telephone + "(偵辦中單位:"+brchunitnm +")");
							caseRetframe.setVisibility(View.VISIBLE);
							m_ret.setVisibility(View.INVISIBLE);
							// The notes text is filled only after a successful match, so it stays
							// unchanged on errors.
							m_note.setText("\n" + 
											"注意事項 :" + "\n" +
											"1.報案兩日後可查詢，並僅提供最近三年資料查詢。" + "\n" + 
											"2.案件編號：請輸入電腦單編號，如無相關編號，請洽詢受理單位。" + "\n" +
											"3.為確保個人隱私及人質安全，防止造成被害人二度傷害，擄人勒贖，強制性交及性騷擾等需保護被害人個資案件資料不開放查詢。"+ "\n" +							
											"4.本署自106年8月1日起試辦受理報案(報案三聯單)案件進度查詢，如對案件進度顯示內容有相關疑問或建議，請洽案件管轄單位，或至本署刑事警察局線上檢舉信箱反映。" + "\n"
											);
						} else {
							m_ret.setText("資料處理失敗");
							m_ret.setVisibility(View.VISIBLE);
							caseRetframe.setVisibility(View.INVISIBLE);
						}
						
					} else if(msg.arg1 == XmlParseService.MSG_XMLP_ERROR) {
						// A parse error is shown as case not found, and the result frame is
						// hidden.
						m_ret.setText("查無此案件");
						m_ret.setVisibility(View.VISIBLE);
						caseRetframe.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Each tag here must match a key read in the MSG_XMLP_GOT branch of the handler. A null response body
	 * starts no parsing.
	 */
	private void startXmlParseService(String xml){
		// The handler passes the body of an OK response here, and a null body ends the chain
		// without any result message.
		if(xml == null){
			return;
		}
		Intent intent = new Intent(ReportSearchActivity.this, XmlParseService.class);
		XmlParseReq req = new XmlParseReq();
		
		// Fixed tag order, indices 0 to 8; adding a tag here also needs a matching get in the
		// handler.
		ArrayList<String> tags = new ArrayList<String>();
		tags.add(0, "IDNO");
		tags.add(1, "NAME");
		tags.add(2, "CASENO");
		tags.add(3, "DATE");
		tags.add(4, "UNITNM");
		tags.add(5, "TYPENM");
		tags.add(6, "PHASENM");		
		tags.add(7, "BRCHTELNO");
		tags.add(8, "BRCHUNITNM");
		
		req.setToHandler(EventHandler.reportSearchActivity);
		req.setXml(xml);
		req.setTags(tags);
		intent.putExtra(EventHandler.xmlParseService, req);
		startService(intent);
	}
	
	private void destroyXmlParseService()
	{
		Intent intent = new Intent(ReportSearchActivity.this, XmlParseService.class);
		stopService(intent);
	}
	
	/**
	 * Empty listeners: pressing the button only dismisses the dialog, which AlertDialog buttons do
	 * by default.
	 */
	private DialogInterface.OnClickListener _OnDialogClick = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which){
		}
	};
	private DialogInterface.OnClickListener _OnDialogNetworkClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	/**
	 * Paired with enableView: disabled when a search starts, re-enabled on an encode error or
	 * after any HTTP reply.
	 */
	private void disableView(){		
		btnSearch.setEnabled(false);
		m_editId.setEnabled(false);
		m_editName.setEnabled(false);
		m_editNumber.setEnabled(false);
		
	}
	private void enableView(){
		btnSearch.setEnabled(true);
		m_editId.setEnabled(true);
		m_editName.setEnabled(true);
		m_editNumber.setEnabled(true);
	}
	
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only ACTION_DOWN of Enter starts a search and is consumed; every other key, and the
			// key release, is passed on to the field.
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				switch(keyCode){
					case KeyEvent.KEYCODE_ENTER:
						_clickAction();
						return true;
					default:
						break;
				}
			}
			return false;
		}
	};
	
	private void _clickAction(){
		srName = m_editName.getText().toString().trim();
		// Uppercasing here makes the later CASENO comparison ignore the case of what the user
		// typed.
		srId = m_editId.getText().toString().trim().toUpperCase();
		srNumber = m_editNumber.getText().toString().trim().toUpperCase();

		
		// Hides the previous outcome before the new search so old results do not show while it
		// runs.
		caseframe.setVisibility(View.INVISIBLE);
		m_ret.setVisibility(View.INVISIBLE);
		// The name and the case number are both checked with checkIsName, and the ID with
		// checkIdno.
		if(Util.checkIsName(srName) == true && Util.checkIdno(srId) == true && Util.checkIsName(srNumber) == true){
			// The progress dialog is shown before the network check and cancelled straight away if
			// no connection is found.
			m_dialog.show();
			if(!_checkNetwork()) {
				m_dialog.cancel();
				_createUnconnectingWebDialog();
				return;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_editNumber.getWindowToken(), 0);
			startSoapEncodeService();
			// The handler was created on the main thread and this method runs there too, so no
			// service reply can clear timeout before this line sets it.
			timeout = true;
			final int seq = ++searchSeq;
			// Shows a "system busy" dialog if no matching result arrives within 10 seconds and no
			// newer search has started
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Prepares a Looper for this background thread, which then sleeps 10000 ms
					// before checking the outcome.
					Looper.prepare();
					try {
						Thread.sleep(10000);
						// After 10 s the progress dialog closes whatever the result, provided no
						// newer search has started.
						if (seq == searchSeq) m_dialog.cancel();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Only a MSG_XMLP_GOT reply whose CASENO equals the entered number clears timeout, so
					// any other outcome still ends in the busy dialog.
					if (timeout && seq == searchSeq) {
						if (dialogNetwork != null) {
							dialogNetwork.cancel();
						}
						// _createDialog switches to the UI thread itself, so calling it from this
						// worker thread is allowed.
						_createDialog();
					}
				}
			}).start();
			
			// Only the display height is used below, to choose whether the margins change.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			 
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			
			ScrollView m_scrollview = (ScrollView)findViewById(R.id.searchContentScrollView);
			TextView handleData = (TextView)findViewById(R.id.tvHandle_Data);
			int recHightLen = (caseframe.getHeight()/5);
			
			// The scroll view and date-label margins change only when the display height is
			// exactly 1216 pixels; the layout params are edited in place.
			if (screenHeight == 1216) {
				RelativeLayout.LayoutParams m_scrollview_lp = (RelativeLayout.LayoutParams)m_scrollview.getLayoutParams();
				RelativeLayout.LayoutParams handle_lp = (RelativeLayout.LayoutParams)handleData.getLayoutParams();
				m_scrollview_lp.topMargin = 20;
				m_scrollview_lp.rightMargin = 25;
				handle_lp.topMargin = 15;
			}
			
		}
		else{
			// Reached only when validation failed, so the repeated check is false again and msg
			// always ends up as the incomplete-data text.
			String msg = "";
			if(Util.checkIsName(srName) == true && Util.checkIdno(srId) == true && Util.checkIsName(srNumber) == true){
				msg = "";
			}
			else{
				msg = "請輸入完整資料";
			}
			
			dialog = new AlertDialog.Builder(ReportSearchActivity.this).setTitle(msg).setIcon(android.R.drawable.ic_dialog_info)
																						.setPositiveButton("確認", _OnDialogClick).create();
			// Not cancelable, so the dialog closes only through its confirm button.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void _initControls(){
		thisActivity = this;
		// onCreate runs on the UI thread, where runOnUiThread runs the action at once, so m_dialog
		// exists by the time _initControls returns.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				m_dialog = new ProgressDialog(thisActivity);
				m_dialog.setMessage("載入中請稍後...");
				m_dialog.setCancelable(true);
				m_dialog.hide();
			}
		});
		
		setBarTitle(R.string.srReport_Title);
		
		setLeftButton(R.string.back_last_page, PoliceSearchActivity.class);
		setRightButton(0, NpaCallActivity.class);
		
		m_editName = (EditText)findViewById(R.id.etCaseName);
		m_editId = (EditText)findViewById(R.id.etCaseId);
		m_editNumber = (EditText)findViewById(R.id.etCase_Number);
		
		// All three fields share one key listener, so Enter in any of them starts the same search.
		m_editName.setOnKeyListener(onKeyListener);
		m_editId.setOnKeyListener(onKeyListener);
		m_editNumber.setOnKeyListener(onKeyListener);

		m_date = (TextView)findViewById(R.id.tvHandle_Data_content);
		m_content = (TextView)findViewById(R.id.tvHandle_Unit_content);
		m_type = (TextView)findViewById(R.id.tvHandle_Kind_content);
		m_progress = (TextView)findViewById(R.id.tvHandle_Progress_content);
		m_telephone = (TextView)findViewById(R.id.tvHandle_Telephone_content);
		m_note = (TextView)findViewById(R.id.tvHandle_Note_Item);
		m_searchTxtView = (TextView)findViewById(R.id.tvhandle_cstatus);
		

		caseframe = (RelativeLayout )findViewById(R.id.cstatusFramework);
		// Both the status frame and the result text start hidden until the first search reply
		// arrives.
		caseframe.setVisibility(View.INVISIBLE);
		
		caseRetframe = (RelativeLayout )findViewById(R.id.cstatusRetFramework);
		
		m_ret = (TextView)findViewById(R.id.tvHandle_CaseRet);
		m_ret.setVisibility(View.INVISIBLE);
		
		btnSearch = (ImageView)findViewById(R.id.caseimageView2);
		btnSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View view){
				_clickAction();
			}});
		
	}
	
	/**
	 * Reports a usable network only when active network info exists and is both connected and
	 * available.
	 */
	private boolean _checkNetwork(){
		ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mgr.getActiveNetworkInfo();
		if(info != null && info.isConnected() && info.isAvailable()) {
			return true;
		}
		return false;
	}
	
	private void _createUnconnectingWebDialog(){ 
		runOnUiThread(new Runnable(){ 
			@Override 
			public void run(){ 
			m_dialog.cancel();
			// Stored in dialogNetwork so the watchdog can cancel it before showing the busy
			// dialog.
			dialogNetwork = new AlertDialog.Builder(ReportSearchActivity.this).setTitle("").setMessage("請確認網路連線狀態").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("確認", _OnDialogNetworkClick).create();
				dialogNetwork.setCancelable(false);
				try{ 
					// The dialog is shown only while the activity is not finishing, and any
					// exception from show is ignored.
					if(!ReportSearchActivity.this.isFinishing()) 
					dialogNetwork.show(); 
				} catch (Exception e){
					
				}
			} 
		});
	}
	
	 /**
	  * Called from the watchdog thread, so the dialog is built on the UI thread; it is kept in a
	  * local variable and nothing else can dismiss it.
	  */
	 private void _createDialog() { 
		 runOnUiThread(new Runnable(){ 
			 @Override 
			 public void run(){
				 AlertDialog dialog = new AlertDialog.Builder(ReportSearchActivity.this).setTitle("").setMessage("系統忙碌中，請稍後再試").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("確認", _OnDialogClick).create();
				 dialog.setCancelable(false);
				 try{ 
					 if(!ReportSearchActivity.this.isFinishing()) 
					 dialog.show(); 
				 } catch (Exception e){ 
	
				 } 
			 }
		});
	 }
	
}
