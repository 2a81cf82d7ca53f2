/*
 * Runs the main account screen for a background reporting service. onCreate registers a receiver
 * for system-dialog-close broadcasts, wires the buttons that open the registration, lookup,
 * account-opening, readme and BGAbility screens, and installs a static Handler that BGService and
 * other classes message. It also starts BGService when it is not already running. Account state
 * comes from the default SharedPreferences keys "PassportID" and "Accountopen"; onResume copies
 * newer values from the "report" preferences and publishes them into BGService's static fields.
 * Three dialog methods share one lock and replace whichever dialog is showing, and onDestroy
 * undoes the receiver, the handler and, unless auto-report is on, the service.
 */
package npa.as.util.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravaza.util.TripleDesEncryptDecrypt;

import java.io.File;
import java.net.URI;

import npa.as.util.BGService;
import npa.as.util.progressdialog.BGCloseProgress;
import npa.as.util.progressdialog.BGShowProgress;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

/**
 * Relies on BGBaseActivity for bgbaseactivity, thisActivity, setBarTitle, setLeftButton and
 * setRightButton, which are used here but not declared in this class.
 */
@SuppressLint("NewApi")
public class BGMain extends BGBaseActivity {

	/**
	 * Set true at the end of onCreate and false in onDestroy. Because it is static, it reflects
	 * whichever instance did either last, not a count of live screens. An exception earlier in
	 * onCreate leaves it false.
	 */
	public static boolean blnActivityRunning =false;
    /**
     * Static and reassigned by both onCreate and initialHandler, so senders such as BGService
     * always reach the most recently created handler. Cleared in onDestroy if still this screen's.
     */
    public static Handler handler;
    /**
     * Holds the handler built in onCreate, so onDestroy can drop its pending work. initialHandler
     * replaces the static handler without updating this field, so after that call onDestroy leaves
     * the newer handler assigned.
     */
    private Handler ownHandler = null;
	TextView txtAccount=null;
	Button btnLogin=null;
	Button btnLogin2=null;
	Button btnLogin3=null;
	Button btnLogin4=null;
	Button btnAccountJoin =null;
	Button btnAccountFind =null;
	Button btnAccountOpen =null;
	Button btnReadme =null;
	/**
	 * Assigned only in initialHandler, by casting the context passed in, and used only by that
	 * method's handler. It stays null for a screen that only ran onCreate.
	 */
	private BGMainProtocal protocal=null;
	LinearLayout notiicelinearlayout =null;
	/**
	 * When the system closes its dialogs, the receiver re-reads BGService.gblnAutoReport into
	 * blnAutoTracking. It stops BGService only when auto-report is off, so the service keeps
	 * running only if it was configured to report in the background.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {

		  @Override

		  public void onReceive(Context context, Intent intent) {

		    String action = intent.getAction();

		    if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				blnAutoTracking=BGService.gblnAutoReport;
				if (blnAutoTracking==false){
					Intent intentBg=new Intent();
					intentBg.setClass(BGMain.this,BGService.class);
					stopService(intentBg);
				}
		    }
		  }
		};
	/**
	 * Starts as isMyServiceRunning() in onCreate, but the receiver and onDestroy overwrite it with
	 * BGService.gblnAutoReport. It therefore means either "service running" or "auto-report on",
	 * depending on the last writer. onResume restarts the service whenever it is false.
	 */
	boolean blnAutoTracking=false;

	@Override  
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy. Each onCreate registers a new receiver, so
        // the two calls must stay balanced.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS),Context.RECEIVER_EXPORTED);
        // requestWindowFeature must run before setContentView or the window throws. The custom
        // title layout is applied afterwards, and only if the feature was granted.
        boolean titlebool = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.bgmain);
        if (titlebool) {  
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);  
        }   
        txtAccount=(TextView) findViewById(R.id.txtAccount);
        btnLogin=(Button)findViewById(R.id.btnLogin);
        btnAccountJoin =(Button)findViewById(R.id.btnAccountJoin);
        btnAccountFind =(Button)findViewById(R.id.btnAccountFind);
        btnAccountOpen =(Button)findViewById(R.id.btnAccountOpen);
        notiicelinearlayout =(LinearLayout)findViewById(R.id.notiicelinearlayout);
        blnAutoTracking=isMyServiceRunning();
        btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Login(0);
			}
        });
        btnLogin2=(Button)findViewById(R.id.btnLogin2);
        btnLogin2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Login(1);
			}
        });
        btnLogin3=(Button)findViewById(R.id.btnLogin3);
        btnLogin3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Login(2);
			}
        });
        btnLogin4=(Button)findViewById(R.id.btnLogin4);
        btnLogin4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Login(3);
			}
        });
        // btnLogin is wired to Login(0) but hidden, so only the index 1 to 3 buttons can be shown.
        // Those for indexes 2 and 3 are also hidden unless BGService.blnShareFriend is true.
        btnLogin.setVisibility(View.GONE);
    	if (BGService.blnShareFriend==false) {
    		btnLogin3.setVisibility(View.GONE);
    		btnLogin4.setVisibility(View.GONE);
    	}
    
        // Only btnAccountJoin is null-checked. The other buttons looked up above are dereferenced
        // directly, so the layout must contain them or onCreate throws a NullPointerException.
        if (btnAccountJoin !=null)
        	btnAccountJoin.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent intent=new Intent();
    				intent.setClass(BGMain.this,BGRegistr.class);
    				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				// Every child screen is started with request code 0. onActivityResult ignores
    				// the code and only reacts to a "BGAbility" extra.
    				startActivityForResult(intent, 0);
    			}
            });
        btnAccountFind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(BGMain.this,BGFindAccount.class);
				// Unlike the join and readme buttons, account lookup and account opening add
				// FLAG_ACTIVITY_CLEAR_TOP.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 0);
			}
        });
        
        btnAccountOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(BGMain.this,BGOpenCode.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 0);
			}
        });
        btnReadme =(Button)findViewById(R.id.btnReadme);
        btnReadme.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(BGMain.this,BGReadme.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 0);
			}
        });
        
        // Each handler gets its own lock object. handleMessage runs on the looper thread that
        // created the handler, so this block does not coordinate with the handler built in
        // initialHandler.
        final Object hobj=new Object();
        // Message protocol: what selects the action, obj carries a progress key or display text,
        // and arg1 selects a sub-case. Any exception in a case is printed, and the rest of that
        // message is skipped.
        handler = new Handler()
        {
        	public void handleMessage(Message msg)
          	{
        		// Every exception in the handler is caught and logged, so a failing case just drops
        		// its message.
        		try{
        			synchronized(hobj){
        			BGCloseProgress cleanProgrese;
        			System.out.println("msg.what...." + msg.what);
        			switch( msg.what )
        			{
        			case 0://要進入Progress的段落
        				// Worked example: what=0 with obj "req7" posts a BGShowProgress keyed
        				// "req7" to this handler, so it runs after handleMessage returns. The same
        				// key is then forwarded to BGService.handler as what=0, if that handler is
        				// set.
        				String progressKey=String.valueOf(msg.obj);
        				BGShowProgress thread=new BGShowProgress(bgbaseactivity,handler,"請稍候",progressKey);
        				handler.post(thread);
        				if (BGService.handler != null) {
        					Message tgmsg = new Message();
        					tgmsg.what =0;
        					tgmsg.obj=progressKey;
        					BGService.handler.sendMessage(tgmsg);
        				}
        				break;
        			case 1://傳送失敗,進入NoticeDialog顯示提示
        				// The progress dialog is closed only when its key equals obj. A failure
        				// reported for key "req6" while "req7" is showing leaves the dialog open
        				// and shows no notice. arg1==1 adds the network-failure dialog.
        				if (BGShowProgress.gprogressdialog!=null && BGShowProgress.gprogressdialog.isShowing()){
        					String strKey=String.valueOf(msg.obj);
        					if (BGShowProgress.gprogressdialog.getKey().equals(strKey)){
	        					cleanProgrese=new BGCloseProgress(strKey);
		        				handler.post(cleanProgrese);
		        				if (msg.arg1==1)
		        					NoticeDialog(BGMain.this,"傳送失敗,請檢查網路狀態或稍後再試");
        					}
	        			}
        				break;
        			case 2://進入登入或註冊畫面
        				// The account is re-read from preferences rather than taken from the
        				// message. An empty PassportID only blanks txtAccount and ignores arg1.
        				// With arg1 1 it opens BGOpenCode and shows the open button; with 2 or 3
        				// it shows the Register dialog, whose OK calls Login(1).
        				SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(BGMain.this);
        				String PassportID=prefs.getString("PassportID", "");
        				txtAccount.setText(PassportID);
				           	if (!PassportID.equals("")){
					           	if (btnAccountJoin !=null) {
					           		btnAccountJoin.setVisibility(View.GONE);
					           		btnAccountJoin.setEnabled(false);
					           	}
					           	notiicelinearlayout.setVisibility(View.VISIBLE);
					           	if (msg.arg1==1){
					                   Intent intent=new Intent();
					       			intent.setClass(BGMain.this,BGOpenCode.class);
					       			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					       			startActivityForResult(intent, 0);
					           		btnAccountOpen.setVisibility(View.VISIBLE);
					           		btnAccountOpen.setEnabled(true);
					           		btnAccountFind.setVisibility(View.GONE);
					           	} else if (msg.arg1==2) {
					           		Register(BGMain.this,"帳號開通成功");
					           		btnAccountFind.setVisibility(View.GONE);
					           	} else if (msg.arg1==3) {
					           		Register(BGMain.this,"回復帳號成功");
					           		btnAccountFind.setVisibility(View.GONE);
					           	}
				           	}
        				break;        			
        			case 3://顯示錯誤訊息
        				// obj is shown as text; a null obj becomes the string "null" through
        				// String.valueOf.
        				Toast.makeText(BGMain.this,String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
        				break;      
        			case 4: //關閉服務
        				// Stops BGService unconditionally, without checking gblnAutoReport as the
        				// receiver and onDestroy do.
        				Intent intent=new Intent();
        				intent.setClass(BGMain.this,BGService.class);
        				stopService(intent);
        				break;
        			case 5: 
        				NoticeDialog(BGMain.this,String.valueOf(msg.obj));
        				break;        			
        			}
        			// Checked after the switch, independently of it. If BGService.PASSPORT_ERROR
        			// equals one of the case labels above, both that case and LoginError run for
        			// the same message.
        			if (msg.what==BGService.PASSPORT_ERROR){
        				LoginError(BGMain.this,String.valueOf(msg.obj));
        			}
        		}
        		}catch (Exception ex){
        			ex.printStackTrace();
        		}
          	}
        };
        // Captured right after assignment, while the static field still refers to this instance's
        // handler.
        ownHandler = handler;
        
        if (blnAutoTracking==false){
			Intent intentBg=new Intent();
			intentBg.setClass(this,BGService.class);
			intentBg.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startService(intentBg);
		}

        // Without a PassportID, the user sees the registration notice and the notice layout is
        // hidden; otherwise the layout is shown.
        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(BGMain.this);
        String PassportID=prefs.getString("PassportID", "");
        if (PassportID.equals("")){
        	NoticeDialog(BGMain.this,"請先進行註冊並完成開通帳號才能使用應用程式功能");
        	notiicelinearlayout.setVisibility(View.GONE);
        	
        } else if (notiicelinearlayout!=null){
			notiicelinearlayout.setVisibility(View.VISIBLE);
		}
        // A registered and opened account goes straight to BGAbility with an empty bundle. Unlike
        // Login, no "index" extra is set.
        boolean blnOpen=prefs.getBoolean("Accountopen", false);
        if ((PassportID.equals("") == false) && (blnOpen == true)){
			Intent intent=new Intent();
			intent.setClass(BGMain.this,BGAbility.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Bundle bundle=new Bundle();
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
        }
        blnActivityRunning =true;

		_initControls();
    }

	/**
	 * Configures the base activity's title bar. Both side buttons target NpaCallActivity; the
	 * right one is given resource id 0.
	 */
	private void _initControls() {
		thisActivity = this;
		setBarTitle(R.string.bgapp_name);
		setLeftButton(R.string.last_page, NpaCallActivity.class);
		setRightButton(0, NpaCallActivity.class);
	}

    /**
     * Opens BGAbility only when PassportID is non-empty and Accountopen is true. Example:
     * PassportID "A1" with Accountopen false shows the "open account first" notice. An empty
     * PassportID shows the registration notice, whatever Accountopen is. On success, index is
     * passed as the "index" extra.
     */
    private void Login(int index) {

        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(BGMain.this);
        String PassportID=prefs.getString("PassportID", "");
        boolean blnOpen=prefs.getBoolean("Accountopen", false);
        if (PassportID.equals("") || blnOpen==false){
        	String strMsg="";
    		if (PassportID.equals("")){
    			strMsg="請先進行註冊並完成開通帳號才能使用應用程式功能";
    		} else if (blnOpen==false){
    			strMsg="請先開通帳號才能使用應用程式功能";
    		}
        	NoticeDialog(BGMain.this,strMsg);
        }else{
    		Intent intent=new Intent();
			intent.setClass(BGMain.this,BGAbility.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Bundle bundle=new Bundle();
			bundle.putInt("index",index);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
        }
	}

    
    /**
     * Runs on every return to the screen, inside one try block, so an exception skips the
     * remaining syncing and button updates. The service is restarted whenever blnAutoTracking is
     * false.
     */
    @Override
    protected void onResume() {
       super.onResume();
       try {
           getCallingActivity();
           String strPassportID="";
           String strNickname="";
           String strEmail="";
			if (blnAutoTracking==false){

				Intent intentBg=new Intent();
				intentBg.setClass(BGMain.this,BGService.class);
				intentBg.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startService(intentBg);
			}
           SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(BGMain.this);
			SharedPreferences prefsEntry =getSharedPreferences("report", 0);
			strPassportID=prefs.getString("PassportID", "");
			// keep the account in sync with the "report" preferences
			if (!prefsEntry.getString("PassportID", "").equals("") && (strPassportID==null || strPassportID.equals(prefsEntry.getString("PassportID", ""))==false)) {
	            SharedPreferences.Editor edSharedPreferences=prefs.edit();
	            edSharedPreferences.putString("PassportID", prefsEntry.getString("PassportID", ""));
	            edSharedPreferences.commit();
	            strPassportID=prefsEntry.getString("PassportID", "");	
			}
			strNickname=prefs.getString("Nickname", "");
			// PnrPhone and my_phone are compared after cryptoDecrypt. When they differ, the stored
			// my_phone string is copied unchanged into PnrPhone, while the decrypted form is kept
			// in my_phone for BGService.
			String my_phone = TripleDesEncryptDecrypt.cryptoDecrypt(prefs.getString("PnrPhone", ""));
			if (!prefsEntry.getString("my_phone", "").equals("") && (my_phone==null || my_phone.equals(TripleDesEncryptDecrypt.cryptoDecrypt(prefsEntry.getString("my_phone", "")).toString())==false)){
	            SharedPreferences.Editor edSharedPreferences=prefs.edit();
				edSharedPreferences.putString("PnrPhone", prefsEntry.getString("my_phone", ""));
	            edSharedPreferences.commit();
				my_phone=TripleDesEncryptDecrypt.cryptoDecrypt(prefsEntry.getString("my_phone", "")).toString();
			}
			strEmail=prefs.getString("Email", "");
			txtAccount.setText(strPassportID);
			// BGService's static account fields are overwritten on every resume, including with
			// empty strings when no account exists.
			BGService.gstrPassportID=strPassportID;
			BGService.gstrNickname=strNickname;
			BGService.gstrPnrPhone=my_phone;
			BGService.gstrEmail=strEmail;
           	// onResume only hides buttons and never shows them again. The open button is hidden
           	// once the account is opened or when there is no account.
           	if (!strPassportID.equals("")){
	           	if (btnAccountJoin !=null) {
	           		btnAccountJoin.setVisibility(View.GONE);
	           		btnAccountJoin.setEnabled(false);
	           	}
           		btnAccountFind.setVisibility(View.GONE);
           	}
           	if (prefs.getBoolean("Accountopen", false) || strPassportID.equals(""))
           		btnAccountOpen.setVisibility(View.GONE);
           
       } catch (Exception e) {
           e.printStackTrace();
     } 
  }
    
    @Override
    protected void onDestroy() {
    	// Unregistered first, matching the registration made in onCreate.
    	unregisterReceiver(mHomeKeyEventReceiver);
    	blnActivityRunning =false;
    	// removeCallbacksAndMessages(null) drops queued messages and any posted BGShowProgress or
    	// BGCloseProgress runnables. The static field is cleared only if no newer handler has
    	// replaced it.
    	if (ownHandler != null) {
    		ownHandler.removeCallbacksAndMessages(null);
    		if (handler == ownHandler) handler = null;
    	}
    	blnAutoTracking=BGService.gblnAutoReport;
		if (blnAutoTracking==false){

			Intent intent=new Intent();
			intent.setClass(BGMain.this,BGService.class);
			stopService(intent);
		}
		if (BGService.gblnAutoReport==false){
			// Cancels the notification posted under id 1, under the same condition that stops the
			// service: auto-report is off.
			final int notificationID = 1;
			NotificationManager nm =  (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notificationID);
		}
		System.gc();
      	super.onDestroy();
    }

	/**
	 * The lock shared by NoticeDialog, LoginError and Register. Each of them dismisses any of the
	 * three dialogs that is showing before building its own, so a new dialog replaces the current
	 * one.
	 */
	Object dialogObj=new Object();
	Dialog dialog=null;
	Dialog dialogErr=null;
	Dialog dialogRegistr=null;
	/**
	 * Shows a plain message whose OK button only dismisses it. The back key and outside touches
	 * keep Dialog's default behaviour here, unlike the other two dialogs.
	 */
	private void NoticeDialog(Context con,String strMsg) {
		synchronized (dialogObj) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			if (dialogErr != null && dialogErr.isShowing()) {
				dialogErr.dismiss();
				dialogErr = null;
			}

			if (dialogRegistr != null && dialogRegistr.isShowing()) {
				dialogRegistr.dismiss();
				dialogErr = null;
			}

			dialog = new Dialog(con, R.style.MyDialog);
			dialog.setContentView(R.layout.bgdialog_layout);
			TextView txtdialog_message = (TextView) dialog.findViewById(R.id.txtdialog_message);
			txtdialog_message.setText(strMsg);				 
			Button btndialog_enter = (Button) dialog.findViewById(R.id.btndialog_enter);
			btndialog_enter.setOnClickListener(new OnClickListener() {			 
				@Override
				public void onClick(View v) {
					if (dialog.isShowing())
						dialog.dismiss();
				}
			});

			dialog.show();
		}
	}
    /**
     * The account-error dialog can be closed only by OK: the key listener consumes every key,
     * including back, and outside touches are disabled.
     */
    private void LoginError(Context con,String strMsg) {
		synchronized (dialogObj) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			if (dialogErr != null && dialogErr.isShowing()) {
				dialogErr.dismiss();
				dialogErr = null;
			}

			if (dialogRegistr != null && dialogRegistr.isShowing()) {
				dialogRegistr.dismiss();
				dialogErr = null;
			}

			dialogErr = new Dialog(con, R.style.MyDialog);
			dialogErr.setContentView(R.layout.bgdialog_layout);
			TextView txtdialog_message = (TextView) dialogErr.findViewById(R.id.txtdialog_message);
			txtdialog_message.setText(strMsg);
			Button btndialog_enter = (Button) dialogErr.findViewById(R.id.btndialog_enter);
			btndialog_enter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (dialogErr.isShowing())
						dialogErr.dismiss();

					// OK clears every default preference, including PassportID and Accountopen,
					// deletes the NPADB.sqlite database file, stops BGService and finishes this
					// screen. The "report" preferences are not touched.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BGMain.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.clear();
					editor.commit();

					File file = getDatabasePath("NPADB.sqlite");
					if (file.exists()) {
						file.delete();
					}
					// 停止背景服務
					Intent intent = new Intent();
					intent.setClass(BGMain.this, BGService.class);
					stopService(intent);
					finish();
				}
			});
			dialogErr.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});
			dialogErr.setCanceledOnTouchOutside(false);
			dialogErr.show();
		}
    }
    /**
     * Success dialog that blocks keys and outside touches like LoginError. Its OK calls Login(1),
     * which re-reads preferences and opens BGAbility only if PassportID is set and Accountopen is
     * true; otherwise it shows a notice.
     */
    private void Register(Context con,String strMsg) {
		synchronized (dialogObj) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}

			if (dialogErr != null && dialogErr.isShowing()) {
				dialogErr.dismiss();
				dialogErr = null;
			}

			if (dialogRegistr != null && dialogRegistr.isShowing()) {
				dialogRegistr.dismiss();
				dialogErr = null;
			}

			dialogRegistr = new Dialog(con, R.style.MyDialog);
			dialogRegistr.setContentView(R.layout.bgdialog_layout);
			TextView txtdialog_message = (TextView) dialogRegistr.findViewById(R.id.txtdialog_message);
			txtdialog_message.setText(strMsg);				 
			Button btndialog_enter = (Button) dialogRegistr.findViewById(R.id.btndialog_enter);
			btndialog_enter.setOnClickListener(new OnClickListener() {			 
				@Override
				public void onClick(View v) {
					if (dialogRegistr.isShowing())
						dialogRegistr.dismiss();
					Login(1);
				}
			});
			dialogRegistr.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
			dialogRegistr.setCanceledOnTouchOutside(false);
			dialogRegistr.show();
		}
    }
    
	/**
	 * Compares fully qualified class names against every running service the ActivityManager
	 * reports, returning on the first match.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (BGService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	
	/**
	 * The context must implement BGMainProtocal or the cast throws ClassCastException before the
	 * handler is replaced. The new handler mirrors the onCreate one for what 0 to 4 and
	 * PASSPORT_ERROR, has no case 5, and also notifies protocal after the Register dialogs.
	 */
	public void initialHandler(Context context)
	{
		protocal=(BGMainProtocal)context;
		final Object hobj=new Object();
		 handler = new Handler(){
	        	public void handleMessage(Message msg){
	        		try{
								synchronized(hobj){
                                    BGCloseProgress cleanProgrese;
                                    System.out.println("msg.what...." + msg.what);
                                    switch( msg.what )
                                    {
                                        case 0://要進入Progress的段落
                                            String progressKey=String.valueOf(msg.obj);
                                            // Posts to the static handler, which at this point is
                                            // the one created just above, unless it has been
                                            // reassigned since.
                                            BGShowProgress thread=new BGShowProgress(bgbaseactivity,handler,"請稍候",progressKey);
                                            handler.post(thread);
                                            if (BGService.handler != null) {
                                                Message tgmsg = new Message();
                                                tgmsg.what =0;
                                                tgmsg.obj=progressKey;
                                                BGService.handler.sendMessage(tgmsg);
                                            }
                                            break;
                                        case 1://傳送失敗,進入NoticeDialog顯示提示
                                            if (BGShowProgress.gprogressdialog!=null && BGShowProgress.gprogressdialog.isShowing()){
                                                String strKey=String.valueOf(msg.obj);
                                                if (BGShowProgress.gprogressdialog.getKey().equals(strKey)){
                                                    cleanProgrese=new BGCloseProgress(strKey);
                                                    handler.post(cleanProgrese);
                                                    if (msg.arg1==1)
                                                        NoticeDialog(BGMain.this,"傳送失敗,請檢查網路狀態或稍後再試");
                                                }
                                            }
                                            break;
                                        case 2://進入登入或註冊畫面
                                            SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(BGMain.this);
                                            String PassportID=prefs.getString("PassportID", "");
                                            txtAccount.setText(PassportID);
                                            if (!PassportID.equals("")){
                                                if (btnAccountJoin !=null) {
                                                    btnAccountJoin.setVisibility(View.GONE);
                                                    btnAccountJoin.setEnabled(false);
                                                }
                                                notiicelinearlayout.setVisibility(View.VISIBLE);
                                                if (msg.arg1==1){
                                                    Intent intent=new Intent();
                                                    intent.setClass(BGMain.this,BGOpenCode.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    startActivityForResult(intent, 0);
                                                    btnAccountOpen.setVisibility(View.VISIBLE);
                                                    btnAccountOpen.setEnabled(true);
                                                    btnAccountFind.setVisibility(View.GONE);
                                                } else if (msg.arg1==2) {
                                                    Register(BGMain.this,"帳號開通成功");
                                                    btnAccountFind.setVisibility(View.GONE);
                                                    // Called after the dialog is shown; an exception
                                                    // from either skips the btnAccountFind change only
                                                    // if it is thrown before that change.
                                                    protocal.notiftyAlert("帳號開通成功");
                                                } else if (msg.arg1==3) {
                                                    Register(BGMain.this,"回復帳號成功");
                                                    btnAccountFind.setVisibility(View.GONE);
                                                    protocal.notiftyAlert("回復帳號成功");
                                                }
                                            }
                                            break;
                                        case 3://顯示錯誤訊息
                                            Toast.makeText(BGMain.this,String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
                                            break;
                                        case 4: //關閉服務
                                            Intent intent=new Intent();
                                            intent.setClass(BGMain.this,BGService.class);
                                            stopService(intent);
                                            break;
                                    }
                                    if (msg.what==BGService.PASSPORT_ERROR){
                                        LoginError(BGMain.this,String.valueOf(msg.obj));
                                    }
								}
	        		}catch (Exception ex){
	        			// Unlike the onCreate handler, this one does not print the exception.
	        			// Instead, for a what=2 message whose arg1 is not 3, it sends a fixed
	        			// message to another activity through protocal.
	        			if (msg.what==2){
	        				if(msg.arg1!=3)
								protocal.notiftyAlertPassToOtherActivity("驗證碼寄送成功");
						}
	        		}
	        		
	        	}
	         };

	}
	/**
	 * A child result with extras whose "BGAbility" boolean is true makes this screen go back as
	 * well. Results without extras, or with the flag false, are ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	Bundle extras;
    	extras = data == null ? null : data.getExtras();
    	if (extras != null) {
			boolean blnFinish = Boolean.valueOf(data.getBooleanExtra("BGAbility", false));
		   	if (blnFinish){
			   	this.onBackPressed();
		   	} 
    	}
    	
    }
	


}
