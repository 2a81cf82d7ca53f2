/*
 * Looks up whether a vehicle plate is reported lost: the user picks a vehicle type in the spinner,
 * types the plate, and a search runs through three services in turn, each replying to the shared
 * handler. The handler chains them: SoapEncodeService builds the m_lostveh request,
 * AsynSoapWSService posts it over HTTPS, and XmlParseService pulls VehKind, VehNum and LostSate
 * from the reply, whose status text is shown only if VehNum matches the plate just typed. Each
 * search also sends a background GET to a feedback URL and starts a 10-second timer thread that
 * shows a busy dialog unless a matching reply cleared the timeout flag; a sequence counter lets
 * only the latest search's timer act. When a result is not "no data", a 110 button appears that
 * opens the dialer after confirmation.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravaza.util.TripleDesEncryptDecrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tw.gov.prisalin.callservice.EventHandler;
import tw.gov.prisalin.callservice.R;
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

public class LostVehSearchActivity extends BaseActivity{
	private final static boolean D = false;
	private final static String TAG = LostVehSearchActivity.class.getSimpleName();
	/**
	 * Static reference to the current instance, set in onCreate and cleared in onDestroy only if
	 * it still points at that instance.
	 */
	private static Context mContext;
	
	/**
	 * Modal loading dialog shown during a search and closed by a matching parse reply, by the
	 * 10-second timer or by the network-failure path; it is created in _initControls, so it is
	 * null before onCreate.
	 */
	private ProgressDialog m_dialog;
	/**
	 * Spinner labels, where index i maps to values[i], so both arrays must keep the same length
	 * and order. The 臨時車牌 and 微電車 labels are also matched by text in the selection listener and
	 * the search click, which switch to the single-field input for them.
	 */
	private String[] vehs = new String[]{"汽車", "重機車", "輕機車", "動力機械車", "臨時車牌", "微電車"};
	// Vehicle type codes sent to the service, one per entry of vehs
	private String[] values = new String[] {"A","B","C","G","D|E|F|R|","S"};
	private Button btnSearch = null;
	private Button btnClean = null;
	private EditText m_editVehno = null;
	private EditText m_editVehno2 = null;
	private EditText m_editVehno3 = null;
	private TextView m_Vehno_symbol = null;
	private TextView m_Vehno_prefix = null;
	private TextView m_ret = null;
	
	/**
	 * Type code put in front of the plate in the request; starts at the first code "A" and follows
	 * the spinner selection.
	 */
	private String srVeh = values[0];
	/**
	 * Plate as typed, trimmed and upper-cased, set on each search click; the parse reply's VehNum
	 * must equal it exactly, and callfeedback sends it as P3.
	 */
	private String srVehno = null;
	
	private AlertDialog dialog = null;
	private RelativeLayout rlostFrame = null;
	private Spinner spinner = null;
	private ImageView btn110 = null;
	
	private AlertDialog dialogDial110;
	private AlertDialog dialogNetwork;
	/**
	 * True from the start of a search until a parse reply with a matching VehNum arrives; the
	 * timer thread reads it from another thread, hence volatile.
	 */
	private volatile boolean timeout;
	/**
	 * Counts search clicks; each timer thread compares its own number against it so that a timer
	 * from an older search does nothing.
	 */
	private volatile int searchSeq;
	
	/**
	 * Consuming the Enter key-down keeps that key from reaching the plate fields this listener is
	 * set on.
	 */
	private View.OnKeyListener enterKeyBlocker = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER )
			{
				return true;
			}
				
			return false;
		}
	};
	/**
	 * Shared listener with no action; the dialog closes on the button press by itself.
	 */
	private DialogInterface.OnClickListener _OnDialogClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing	
		}
	};
	
	/**
	 * Publishing the handler through EventHandler is how the services deliver replies here. The
	 * codes follow the reply type: MSG_XMLP carries an XmlParseResp, MSG_SOAPEN a SoapEncodeResp and MSG_ASYSOAP
	 * a SoapAsynWSResp.
	 */
	private final Handler handler = EventHandler.lostVehSearchActivityHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what tells which service replied and msg.arg1 the outcome of that stage.
			switch(msg.what){
			case XmlParseService.MSG_XMLP:
				switch(msg.arg1){
				case XmlParseService.MSG_XMLP_GOT:
					HashMap<String, String> vlues = ((XmlParseResp)msg.obj).getVlues();
					// These keys match the tag names given in startXmlParseService, including the
					// spelling LostSate; a name that differs on either side yields null here.
					String vehKind = vlues.get("VehKind");
					String vehNum = vlues.get("VehNum");
					String lostState = vlues.get("LostSate");
					
					// Only a reply for the plate currently typed counts. Example: the user typed
					// abc and 1234, so srVehno is "ABC-1234" and VehNum must be exactly
					// "ABC-1234", without the type code sent in the request. On a mismatch the
					// failure text shows, timeout stays true and the timer later shows the busy
					// dialog.
					if(vehNum != null && vehNum.equals(srVehno)) {
						timeout = false;
						m_dialog.cancel();
						m_ret.setTextColor(Color.BLUE);
						m_ret.setText(lostState);
						
						// Any result other than one containing 查無資料 (no data) reveals the 110
						// button.
						if(!lostState.contains("查無資料"))
						{
							btn110.setVisibility(View.VISIBLE);
						}
						
						// The stolen state 車輛失竊 turns the text red instead of blue.
						if(lostState.equals("車輛失竊")) {
							m_ret.setTextColor(Color.RED);
						}
					}
					else
						m_ret.setText("資料處理失敗");
					break;
				case XmlParseService.MSG_XMLP_ERROR:
					m_ret.setText("資料處理失敗");
					break;
				default:
					break;
				}
				break;
			case SoapEncodeService.MSG_SOAPEN:
				switch(msg.arg1){
				case SoapEncodeService.MSG_SOAPEN_GOT:
					String soap = ((SoapEncodeResp)msg.obj).getSoap();
					// A null envelope ends the search with no result text, but timeout stays true,
					// so the timer still shows the busy dialog.
					if(soap != null)
						startAsynSoapWSService(soap);
					else {
						stopProgressBar();
						enableView();
					}
					break;
				case SoapEncodeService.MSG_SOAPEN_ERROR:
					m_ret.setText("資料處理失敗");
					stopProgressBar();
					enableView();
					break;
				default:
					break;
				}
				break;
			case AsynSoapWSService.MSG_ASYSOAP:
				switch(msg.arg1){
				case AsynSoapWSService.MSG_ASYSOAP_POSTED:
					SoapAsynWSResp asynWSResp = (SoapAsynWSResp)msg.obj;
					if(asynWSResp!=null && asynWSResp.getResp()!=null){
						switch(asynWSResp.getResp().getStatus()){
						// Only status M_HTTPCLIENT_OK passes the body on to parsing. The four failures below
						// show the weak-signal text, and other statuses change nothing.
						case tw.gov.prisalin.callservice.modules.HttpClient.M_HTTPCLIENT_OK:
							startXmlParseService(asynWSResp.getResp().getRespContent());
							break;
						case tw.gov.prisalin.callservice.modules.HttpClient.M_HTTPCLIENT_INVALIDDATA:
							m_ret.setText("網路訊號不佳，無法查詢");
							break;
						case tw.gov.prisalin.callservice.modules.HttpClient.M_HTTPCLIENT_CONNECTFAIL:
							m_ret.setText("網路訊號不佳，無法查詢");
							break;
						case tw.gov.prisalin.callservice.modules.HttpClient.M_HTTPCLIENT_SSLEXCEPTION:
							m_ret.setText("網路訊號不佳，無法查詢");
							break;
						case tw.gov.prisalin.callservice.modules.HttpClient.M_HTTPCLIENT_TRANSFORMERR:
							m_ret.setText("網路訊號不佳，無法查詢");
							break;
						default:
							break;
						}
					}//if
					break;
				// These codes come without a response body and get the same weak-signal text as
				// the failed HTTP statuses.
				case AsynSoapWSService.MSG_ASYSOAP_INVALIDDATA:
					m_ret.setText("網路訊號不佳，無法查詢");
					break;
				case AsynSoapWSService.MSG_ASYSOAP_NETWORKINVALID:
					m_ret.setText("網路訊號不佳，無法查詢");
					break;
				default:
					break;
				}
				// Every web-service message, whatever arg1 is, ends the progress bar and
				// re-enables the controls. The encode stage re-enables them only when it fails,
				// and the parse stage never does.
				stopProgressBar();
				enableView();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Locks every input during a search so the plate and type cannot change while the chain runs;
	 * enableView undoes exactly this set.
	 */
	private void disableView(){
		btnSearch.setEnabled(false);
		btnClean.setEnabled(false);
		spinner.setEnabled(false);
		m_editVehno.setEnabled(false);
		m_editVehno2.setEnabled(false);
		m_editVehno3.setEnabled(false);
	}
	private void enableView(){
		btnSearch.setEnabled(true);
		btnClean.setEnabled(true);
		spinner.setEnabled(true);
		m_editVehno.setEnabled(true);
		m_editVehno2.setEnabled(true);
		m_editVehno3.setEnabled(true);
	}
	/**
     * Posts the SOAP envelope to the lost-vehicle web service through AsynSoapWSService.
     * @param soapEnvelop
     */
    private void startAsynSoapWSService(String soapEnvelop){
		Intent intent = new Intent(this, AsynSoapWSService.class);
		SoapAsynWSReq asynWSReq = new SoapAsynWSReq();
		HttpReq httpReq = new HttpReq();
		
		// Replies arrive as MSG_ASYSOAP messages, the stage after which the handler re-enables the
		// controls whatever the outcome.
		asynWSReq.setToHandler(EventHandler.lostVehSearchActivity);
		
		httpReq.setProtocol("https");
		httpReq.setRequestMethod("POST");
		httpReq.setEntityData(soapEnvelop);
		httpReq.setUrl("https://lostveh-service.example/Web03Service/Web03Service");
		Map<String,String> map = new HashMap<String, String>();
		// The body is a SOAP 1.1 envelope, sent as text/xml with an empty SOAPAction header.
		map.put("Content-Type", "text/xml; charset=utf-8");
		map.put("Accept", "application/soap+xml, application/dime, multipart/related, teGxt/*");
		map.put("SOAPAction","");
		httpReq.setProperties(map);
		
		asynWSReq.setReq(httpReq);
		// The whole request travels as an Intent extra under the EventHandler.asynSOAPWSService
		// key.
		intent.putExtra(EventHandler.asynSOAPWSService, asynWSReq);
		
		startService(intent);
    }
    /**
     * Called only from onDestroy, like the other two destroy methods.
     */
    private void destroyAsynSoapWSService(){
    	Intent intent = new Intent(this, AsynSoapWSService.class);
		stopService(intent);
    }

	private void startXmlParseService(String xmlStream) {
		// A null body returns without any message, so the search ends with no result text and the
		// timer later shows the busy dialog.
		if(xmlStream == null)
			return;
		Intent intent = new Intent(this, XmlParseService.class);
		XmlParseReq req = new XmlParseReq();
		ArrayList<String> tag = new ArrayList<String>();
		
		// Tag order and spelling must match the keys the handler reads from the XmlParseResp map.
		tag.add(0, "VehKind");
		tag.add(1, "VehNum");
		tag.add(2, "LostSate");

		req.setToHandler(EventHandler.lostVehSearchActivity);
		req.setXml(xmlStream);
		req.setTags(tag);
		intent.putExtra(EventHandler.xmlParseService, req);
		startService(intent);
	}

	private void destroyXmlParseService() {
		Intent intent = new Intent(this, XmlParseService.class);
		stopService(intent);
	}
	/**
	 * Starts the chain: encode (MSG_SOAPEN) → post (MSG_ASYSOAP, status M_HTTPCLIENT_OK) → parse (MSG_XMLP). Controls stay
	 * disabled until the post stage reports or the encode stage fails.
	 */
	private void startSoapEncodeService(){
    	// The progress bar and the disabled controls are undone by the handler; this progress bar
    	// is separate from m_dialog.
    	startProgressBar();
    	disableView();
		Intent intent = new Intent(this, SoapEncodeService.class);
		SoapEncodeReq req = new SoapEncodeReq();
		
		// Envelope root soapenv:Envelope in the SOAP 1.1 envelope namespace, with soapenv:Body as
		// the body element.
		req.setQualifiedName("soapenv:Envelope");
		req.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		req.setSoapBody("soapenv:Body");

		// Declares the soapenv, xsd and xsi prefixes, each with its namespace URI as the value.
		ArrayList<NameSpace> nss = new ArrayList<NameSpace>();
		NameSpace envelopNS = new NameSpace();
		envelopNS.setNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/");
		envelopNS.setValue("http://schemas.xmlsoap.org/soap/envelope/");
		envelopNS.setQualifiedName("xmlns:soapenv");
		nss.add(envelopNS);
		
		NameSpace xmlSchemaNS = new NameSpace();
		xmlSchemaNS.setNamespaceUri("http://www.w3.org/2001/XMLSchema");
		xmlSchemaNS.setValue("http://www.w3.org/2001/XMLSchema");
		xmlSchemaNS.setQualifiedName("xmlns:xsd");
		nss.add(xmlSchemaNS);
		
		NameSpace xmlSchemaInstanceNS = new NameSpace();
		xmlSchemaInstanceNS.setNamespaceUri("http://www.w3.org/2001/XMLSchema-instance");
		xmlSchemaInstanceNS.setQualifiedName("xmlns:xsi");
		xmlSchemaInstanceNS.setValue("http://www.w3.org/2001/XMLSchema-instance");
		nss.add(xmlSchemaInstanceNS);
		
		req.setNameSpaces(nss);
		
		// The method element m_lostveh gets its own namespace through a plain xmlns declaration.
		NameSpace methodNS = new NameSpace();
		methodNS.setNamespaceUri("http://service.web.npa/");
		methodNS.setValue("http://service.web.npa/");
		methodNS.setQualifiedName("xmlns");
		req.setMethod("m_lostveh");
		req.setMethodNamespace(methodNS);

		ArrayList<ParamInfo> params = new ArrayList<ParamInfo>();
		ArrayList<NameSpace> paramNSs = new ArrayList<NameSpace>();
		NameSpace paramNS = new NameSpace();
		paramNS.setQualifiedName("xmlns");
		// An empty default-namespace declaration, which in XML takes the vehNum parameter out of
		// the method's namespace.
		paramNS.setValue("");
		paramNSs.add(paramNS);
		
		// The parameter is the type code followed by the plate: "A" + "ABC-1234" gives
		// "AABC-1234", and for a temporary plate "D|E|F|R|" + "12345" gives "D|E|F|R|12345". If
		// either part is null, the request goes out with no parameters.
		if(this.srVeh!=null && this.srVehno!=null)
			params.add(0,new ParamInfo("vehNum",""+this.srVeh+this.srVehno, paramNSs));
		req.setParams(params);
		
		req.setToHandler(EventHandler.lostVehSearchActivity);

		intent.putExtra(EventHandler.soapEncodeService, req);
		startService(intent);
    	
    }
    
    private void destroySoapEncodeService(){
    	Intent intent = new Intent(this, SoapEncodeService.class);
		stopService(intent);
    }
	private void _initControls(){
		// thisActivity must be set before the runnable below uses it as the dialog's context;
		// called from onCreate on the UI thread, runOnUiThread runs the runnable at once.
		thisActivity = this;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_dialog = new ProgressDialog(thisActivity);
				m_dialog.setMessage("載入中請稍後...");		
				// Cancelable, so the back key can close the loading dialog during a search.
				m_dialog.setCancelable(true);
				m_dialog.hide();
			}
		});
		
		setBarTitle(R.string.srLostveh_Title);
		setLeftButton(R.string.last_page, PoliceSearchActivity.class);
		setRightButton(0, NpaCallActivity.class);		
		
		rlostFrame = (RelativeLayout)findViewById(R.id.tvCar_statusFrame);
		spinner = (Spinner)findViewById(R.id.spinnner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, vehs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The listener uses edit fields, labels and btn110 assigned further down in this method,
		// so they must be set before any selection callback runs.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
			@Override 
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Each selection clears the inputs and the result and hides the 110 button, so a
				// result never stays under a different type.
				if(position < vehs.length)
				{
					m_editVehno.setText("");
					m_editVehno2.setText("");
					m_editVehno3.setText("");
					
					m_ret.setText("");
					
					// Example: position 4 (臨時車牌) sets srVeh to "D|E|F|R|".
					srVeh = values[position];
					btn110.setVisibility(View.INVISIBLE);
					// Temporary plates use the third field with the prefix label shown,
					// micro-electric plates use the third field without it, and all other types
					// use the two fields joined by the symbol label.
					if(spinner.getSelectedItem().toString().matches("臨時車牌"))
					{
						m_editVehno.setVisibility(View.INVISIBLE);
						m_editVehno2.setVisibility(View.INVISIBLE);
						m_Vehno_symbol.setVisibility(View.INVISIBLE);
						m_Vehno_prefix.setVisibility(View.VISIBLE);
						m_editVehno3.setVisibility(View.VISIBLE);
						m_editVehno3.setHint("臨時車牌號碼");
					}
					else if(spinner.getSelectedItem().toString().matches("微電車"))
					{
						m_editVehno.setVisibility(View.INVISIBLE);
						m_editVehno2.setVisibility(View.INVISIBLE);
						m_Vehno_symbol.setVisibility(View.INVISIBLE);
						m_Vehno_prefix.setVisibility(View.INVISIBLE);
						m_editVehno3.setVisibility(View.VISIBLE);
						m_editVehno3.setHint("微電車號");
					}
					else
					{
						m_editVehno.setVisibility(View.VISIBLE);
						m_editVehno2.setVisibility(View.VISIBLE);
						m_Vehno_symbol.setVisibility(View.VISIBLE);
						m_Vehno_prefix.setVisibility(View.INVISIBLE);
						m_editVehno3.setVisibility(View.INVISIBLE);
					}				
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { 
				// Falls back to the first type code "A".
				srVeh = values[0];
			}
		});
		
		m_editVehno = (EditText)findViewById(R.id.etCarNumber);
		m_editVehno.setOnKeyListener(enterKeyBlocker);
		m_editVehno2 = (EditText)findViewById(R.id.etCarNumber2);
		m_editVehno2.setOnKeyListener(enterKeyBlocker);
		
		m_editVehno3 = (EditText)findViewById(R.id.etCarNumber3);
		m_editVehno3.setOnKeyListener(enterKeyBlocker);
		
		m_Vehno_symbol = (TextView)findViewById(R.id.tvSymbol);
		m_Vehno_prefix = (TextView)findViewById(R.id.tvCarPrefix);
		
		btn110 = (ImageView)findViewById(R.id.onCall110View);
		btn110.setVisibility(View.INVISIBLE);
		m_ret = (TextView)findViewById(R.id.tvCar_status_content);
		
		btnSearch = (Button)findViewById(R.id.buttonGoQuery);
		btnClean = (Button)findViewById(R.id.buttonGoClean);
	}
	
	/**
	 * Clears the inputs and the result but keeps the selected type and srVehno.
	 */
	public void _onCleanClick(View v)
	{
		m_editVehno.setText("");
		m_editVehno2.setText("");
		m_editVehno3.setText("");
		m_ret.setText("");
		
		btn110.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reports each search to the feedback proxy on a background thread without touching the UI: P1
	 * is the stored token, P2 the phone number decrypted with TripleDesEncryptDecrypt, P3 the
	 * plate and P4 the type code.
	 */
	public void callfeedback()
	{
		SharedPreferences settings = getSharedPreferences("report",0);
		String tel=settings.getString("my_phone", "");
		tel = TripleDesEncryptDecrypt.cryptoDecrypt(tel);
		final String token=settings.getString("fcm_token", "");
		String token_fb=token;
		
		if(token_fb.length() != 0)
		{
			// Colons become two dots, e.g. "ab:cd" becomes "ab..cd".
			token_fb = token_fb.replace(":", "..");
		}
		if(token_fb.length() == 0)
		{
			token_fb = "";
		}
		if(tel.length() == 0)
		{
			tel = "";
		}
		// _onSearchClick sets srVehno before it calls this method, so srVehno is not null on that
		// path.
		if(srVehno.length() == 0)
		{
			srVehno = "";
		}
		if(srVeh.length() == 0)
		{
			srVeh = "";
		}
		
		// Only P4 goes through Uri.encode, e.g. "D|E|F|R|" becomes "D%7CE%7CF%7CR%7C"; the other
		// values are inserted as they are.
		final String feedbackString ="https://feedback-proxy.example/GOProxy/default.aspx?GO=GO&MethodNM=LOSTCAR&P1="+token_fb+"&P2="+tel+"&P3="+srVehno+"&P4="+Uri.encode(srVeh);
		new Thread(new Runnable()
		{
		    public void run()
		    {
		        Looper.prepare();
		        try
		        {
		            HttpClient client = new DefaultHttpClient();
		            HttpGet get = new HttpGet(feedbackString);

		            try
		            {
		                // The response body is read to the end, and any failure is printed and
		                // dropped.
		                HttpResponse response = client.execute(get);
		                HttpEntity resEntity = response.getEntity();
		                if (resEntity != null)
		                {
		                    InputStream in = resEntity.getContent();
		                    /*請求完回應在這*/
		                    convertStreamToString(in);
		                    in.close();
		                }
		            }
		            catch(Exception e)
		            {
		                e.printStackTrace();
		            }
		        }
		        catch(Exception e)
		        {
		            e.printStackTrace();
		        }
		    }

		}).start();
		
	}
	
	/*讀InputStream*/
	private static String convertStreamToString(InputStream is)
	{
		// Reads with the platform default charset and appends "\n" after every line, so "a\r\nb"
		// gives "a\nb\n"; on an IOException it returns what was read so far, and it closes the
		// stream in every case.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try
	    {
	        while ((line = reader.readLine()) != null)
	        {
	            sb.append(line + "\n");
	        }
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
	        try
	        {
	            is.close();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }

	    return sb.toString();
	}
	
	public void _onSearchClick(View v)
	{
		boolean bNextDo = false;
		btn110.setVisibility(View.INVISIBLE);
		// For most types the plate is two fields joined with "-", e.g. " abc" and "1234" give
		// "ABC-1234"; temporary and micro-electric plates use only the third field.
		if(!spinner.getSelectedItem().toString().matches("臨時車牌") && !spinner.getSelectedItem().toString().matches("微電車"))
		{
			srVehno = m_editVehno.getText().toString().trim().toUpperCase() + "-" + m_editVehno2.getText().toString().trim().toUpperCase();
			// Both parts must pass Util.checkIsName; srVehno has already been overwritten even
			// when they fail.
			if(Util.checkIsName(m_editVehno.getText().toString().trim().toUpperCase()) && Util.checkIsName(m_editVehno2.getText().toString().trim().toUpperCase()))
			{
				bNextDo = true;
			}
			else
				bNextDo = false;
		}
		else
		{
			srVehno = m_editVehno3.getText().toString().trim().toUpperCase();	
			if(Util.checkIsName(m_editVehno3.getText().toString().trim().toUpperCase()))
			{
				bNextDo = true;
			}
			else
				bNextDo = false;
		}
		if(bNextDo)
		{
			m_dialog.show();
			
			// Without a network the search stops here, before any service or timer starts.
			if(!_checkNetwork())
			{
				m_dialog.cancel();
				_createUnconnectingWebDialog();
				return;
			}
			
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(m_editVehno.getWindowToken(), 0); 
			imm.hideSoftInputFromWindow(m_editVehno2.getWindowToken(), 0);
			
			// Encoding starts the service chain; the feedback request runs on its own and does not
			// wait for the result.
			startSoapEncodeService();
			
			callfeedback();
			
			// Setting the flag after starting the chain is enough, because replies reach the
			// handler on this main thread and none can run before this method returns.
			timeout = true;
			// Example: search 1 at 0 s and search 2 at 4 s make searchSeq 2; timer 1 wakes at 10
			// s, sees 1 is not 2 and does nothing, while timer 2 acts at 14 s.
			final int seq = ++searchSeq;
			// Shows a "system busy" dialog if no matching result arrived within 10 seconds and no
			// newer search has started
			Thread timer = new Thread(new Runnable()
			{
			    public void run()
			    {
			        Looper.prepare();
			        try
			        {
			        	// After 10 seconds the progress dialog of the latest search is closed
			        	// whether or not a result came. The busy dialog is shown only if no
			        	// matching reply cleared the flag.
			        	Thread.sleep(10000);
			        	if (seq == searchSeq) m_dialog.cancel();
			        }
			        catch(InterruptedException e)
			        {
			            e.printStackTrace();
			        }
			        if(timeout && seq == searchSeq) {
			          try {
			              // Closes a network dialog that is still open before _createDialog shows
			              // the busy dialog on the UI thread.
			              if(dialogNetwork != null)
			            	  dialogNetwork.cancel();
			              
			              _createDialog();
			          }catch(Exception e){
			              e.printStackTrace();
			          }
			        }
			    }

			});
			timer.start();
		}
		else
		{
			// Input that fails the check gets a non-cancelable notice whose only button just
			// closes it.
			dialog = new AlertDialog.Builder(this)
			.setTitle("請輸入正確的資料")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("確認", _OnDialogClick)
			.create();		
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView and setFeatureInt after it, as
		// Android requires for custom titles.
		super.onCreate(savedInstanceState); 
		mContext = this;
		
		boolean customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.lost_car);
		
		if ( customTitleSupported ) {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		}
		_initControls();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setBackground(true, R.drawable.page_bg);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(m_editVehno.getWindowToken(), 0); 
		imm.hideSoftInputFromWindow(m_editVehno2.getWindowToken(), 0); 		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		setBackground(false, R.drawable.page_bg);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setBackground(false, R.drawable.page_bg);
		// Stops all three services the search chain may have started.
		destroySoapEncodeService();
    	destroyXmlParseService();
    	destroyAsynSoapWSService();
		// The static context and handler are cleared only if they still point at this instance, so
		// a newer instance that has already registered its handler keeps it.
		if (mContext == this) mContext = null;
		if (EventHandler.lostVehSearchActivityHandler == handler) EventHandler.lostVehSearchActivityHandler = null;
		
		System.gc();
		this.finish();
	}
	
	public void onCall110(View v) {
		
		// The analytics event is sent when the button is tapped, before the user confirms.
		sendEventToGoogleAnalytics("電話報案", "110");
		
		Log.d("cch", "是否撥打110?");
		dialogDial110 = new AlertDialog.Builder(this)
		.setTitle("是否撥打110?")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setNegativeButton("取消", _OnDialogDial110Click)
		.setPositiveButton("確認", _OnDialogDial110Click)
		.create();
		// Not cancelable, so the user must pick one of the two buttons, which share one listener.
		dialogDial110.setCancelable(false);
		dialogDial110.show();
	}
	
	private DialogInterface.OnClickListener _OnDialogDial110Click = new DialogInterface.OnClickListener() {
		// Captured when the listener is created, pointing at the enclosing activity.
		Context context = LostVehSearchActivity.this;
		public void onClick(DialogInterface dialog, int which) {
			Log.d("cch","110報案專線");
			// GPS data is sent only when the call is confirmed.
			if (which == AlertDialog.BUTTON_POSITIVE) {
	    	SendGPSDataWS mSendGPSDataWS = new SendGPSDataWS(context);
	    	mSendGPSDataWS.start();
			sendEventToGoogleAnalytics(getResources().getString(R.string.title_balloon_hotline),"110報案專線");
			
			Intent intent = new Intent();
			//撥號
			PhoneNumberUtils.isEmergencyNumber("110");
			// ACTION_DIAL opens the dialer with 110 filled in; the user still has to place the
			// call.
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + "110"));
			startActivityForResult(intent, 0);
			}
		}
	};
	
	private boolean _checkNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// False when there is no active network, or when it is not connected or not available.
		return ni != null && ni.isConnected() && ni.isAvailable();
		
	}
	
	private DialogInterface.OnClickListener _OnDialogNetworkClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing	
		}
	};
	
	private void _createUnconnectingWebDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				m_dialog.cancel();
				// Kept in dialogNetwork so that a timer can close it before showing the busy
				// dialog.
				dialogNetwork = new AlertDialog.Builder(LostVehSearchActivity.this)
				.setTitle("")
				.setMessage("請確認網路連線狀態")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("確認", _OnDialogNetworkClick)
				.create();
				dialogNetwork.setCancelable(false);
				try {
					// Not shown once the activity is finishing, and errors from show are ignored.
					if(!isFinishing())
					dialogNetwork.show();
				} catch(Exception e) {
				}
			}
		});
	}
	
	private void _createDialog()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				// A new busy dialog each time, not stored, so only its own button closes it.
				AlertDialog _dialog = new AlertDialog.Builder(LostVehSearchActivity.this)
				.setTitle("")
				.setMessage("系統忙碌中，請稍後再試")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("確認", _OnDialogClick)
				.create();
				_dialog.setCancelable(false);
				try {
				if(!isFinishing())
					_dialog.show();
				} catch(Exception e) {
					
				}
				}
		});
		
	}	
	
}
