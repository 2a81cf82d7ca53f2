/*
 * Runs the phone-number verification screen, where the user asks for an SMS code, confirms it to
 * open a new account or recover an old one, or skips. onCreate starts BGService, decides from the
 * encrypted "my_phone" value in the "report" preferences whether to collapse the registration
 * rows, and wires the buttons. The get-code button sends a RegisterNew request through
 * bgMain.handler and starts a 60-second countdown on a Timer thread. Other requests go to the
 * static handler, whose case 0 shows a progress dialog and forwards the request to
 * BGService.handler; replies come back to that handler as what codes. The success paths save the
 * encrypted phone, PassportID, Accountopen and skipRegister=false, then go back.
 */
package utility.initialpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravaza.util.TripleDesEncryptDecrypt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import npa.as.util.BGService;
import npa.as.util.activity.BGBaseActivity;
import npa.as.util.activity.BGMain;
import npa.as.util.activity.BGMainProtocal;
import npa.as.util.obj.BGEditInputEvent;
import npa.as.util.progressdialog.BGCloseProgress;
import npa.as.util.progressdialog.BGShowProgress;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

/**
 * Registration activity; as a BGMainProtocal it receives text alerts through notiftyAlert and
 * notiftyAlertPassToOtherActivity, which both reuse the NoticeAlertDialog popup.
 */
public class InitialStartRegister extends BaseActivity implements BGMainProtocal {
	private boolean isFirst = false;
	/**
	 * Static and public, so it can be reached without a reference to the activity; it is created
	 * at the end of onCreate and set to null in onDestroy.
	 */
	public static Handler handler = null;
	/**
	 * Recreated on every onCreate; the get-code flow sends RegisterNew through its handler rather
	 * than through the static handler.
	 */
	static BGMain bgMain;

	TextView approveStatusTextview;
	BGBaseActivity bgbaseactivity;
	/**
	 * Stays true until a what=6 reply arrives; it then selects OpenOldAccount over OpenNewAccount
	 * in the confirm button and allows the preference saves in reigstered and reigsterSuccess.
	 */
	boolean isFirstReigster = true;
	EditText registerPhoneedEditText, registerAccessCodeEditText;
	Button getAccessButton, conformAccessButton;

	Timer countDowntimer;

	/**
	 * Read by the Timer thread in MyTimerTask; each reply path that sets this to true also zeroes
	 * countDownNumber, so the countdown ends on its next tick.
	 */
	boolean openCodeSend = false;
	int countDownNumber = 0;
	Dialog dialog = null;
	/**
	 * Lock held while dialogView and dialogErr are dismissed and replaced, in NoticeAlertDialog
	 * and reigsterSuccessNew.
	 */
	Object dialogObj = new Object();
	Dialog dialogView = null;// 宣告Dialog
	Dialog dialogErr = null;// 宣告Dialog

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent fromWhichActivityIntent = getIntent();
		String fromWhichActivity = fromWhichActivityIntent.getStringExtra("InitialStartRegister");
		boolean alloBack = false;
		// requestWindowFeature must run before setContentView, so the custom title is requested
		// here and only applied after the layout is set.
		if ((fromWhichActivity != null) && (fromWhichActivity.equals("allowBack"))) {
			alloBack = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		
        setContentView(R.layout.initial_start_register);
        // Only sets the title layout if the feature request above returned true; otherwise the
        // window has no custom title to fill.
        if ((fromWhichActivity != null) && (fromWhichActivity.equals("allowBack")) && alloBack)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
                
        isFirst = !((MyApplication)this.getApplicationContext()).getInputShowOnce();
        
        bgMain = new BGMain();
		// Built before any listener can fire, because the get-code dialog later sends through
		// bgMain.handler.
		bgMain.initialHandler(this);
     
        Intent service = new Intent();
		service.setClass(this, BGService.class);
		service.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The service is started on every creation, and onDestroy stops it again unless
		// BGService.gblnAutoReport is set.
		startService(service);
    
        registerPhoneedEditText = (EditText) findViewById(R.id.start_register_phone_edittext);
        registerAccessCodeEditText = (EditText) findViewById(R.id.start_register_access_code_edittext);
        getAccessButton = (Button) findViewById(R.id.start_register_get_access_code_button);
        conformAccessButton = (Button) findViewById(R.id.start_register_conform_access_code_button);
        Button skipButton = (Button) findViewById(R.id.start_register_skip_approve_button);
        approveStatusTextview = (TextView) findViewById(R.id.start_register_approve_status_textview);

        Button ReVerifyButton = (Button) findViewById(R.id.Re_Verify_button);
        
        
        // When opened with "allowBack", the screen gets a title bar with a back button to
        // NpaCallActivity and hides skip; INVISIBLE still keeps the button's space.
        if ((fromWhichActivity != null) && (fromWhichActivity.equals("allowBack"))) {
        	setBarTitle("使用者認證");
        	setLeftButton(R.string.last_page, NpaCallActivity.class);
        	skipButton.setVisibility(View.INVISIBLE);
        }
		
		registerPhoneedEditText.addTextChangedListener(new BGEditInputEvent(this , registerPhoneedEditText));
		
		SharedPreferences setting_data = getSharedPreferences("report", 0);        
		// The stored phone is kept encrypted with TripleDesEncryptDecrypt; a non-empty decrypted
		// value is taken to mean the device is already verified.
		String InitialVerification =TripleDesEncryptDecrypt.cryptoDecrypt(setting_data.getString("my_phone", "")).toString();
		
		// Collapses every row to height 0 except L7, which is set to 40dp; the re-verify button
		// reverses this layout.
		if(InitialVerification.length()>0){
			// already verified: collapse the registration rows
			LinearLayout L1 = (LinearLayout) findViewById(R.id.start_register_L1);
			LinearLayout L2 = (LinearLayout) findViewById(R.id.start_register_L2);
			LinearLayout L3 = (LinearLayout) findViewById(R.id.start_register_L3);
			LinearLayout L4 = (LinearLayout) findViewById(R.id.start_register_L4);
			LinearLayout L5 = (LinearLayout) findViewById(R.id.start_register_L5);
			LinearLayout L6 = (LinearLayout) findViewById(R.id.start_register_L6);
			LinearLayout L7 = (LinearLayout) findViewById(R.id.start_register_L7);
			LinearLayout L8 = (LinearLayout) findViewById(R.id.start_register_L8);
			
			L1.getLayoutParams().height = 0;
			L2.getLayoutParams().height = 0;
			L3.getLayoutParams().height = 0;
			L4.getLayoutParams().height = 0;
			L5.getLayoutParams().height = 0;
			L6.getLayoutParams().height = 0;
			L7.getLayoutParams().height = getPixalValue(40);
			L8.getLayoutParams().height = 0;
			
			// Masks the middle digits: a value "abcdefghij" shows as "abcd***hij" (characters 0-3,
			// then "***", then from index 7 on); a value shorter than 7 characters gets nothing
			// appended.
			approveStatusTextview.setText("認證狀態:已認證"+(InitialVerification.length() >= 7 ? InitialVerification.substring(0, 4)+"***"+InitialVerification.substring(7) : ""));
		} else {
			approveStatusTextview.setText("認證狀態:尚未註冊");
		}
		approveStatusTextview.setTextColor(Color.RED);

		// Brings the registration rows back at fixed dp heights and collapses L7, so the user can
		// register again.
		ReVerifyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout L1 = (LinearLayout) findViewById(R.id.start_register_L1);
				LinearLayout L2 = (LinearLayout) findViewById(R.id.start_register_L2);
				LinearLayout L3 = (LinearLayout) findViewById(R.id.start_register_L3);
				LinearLayout L4 = (LinearLayout) findViewById(R.id.start_register_L4);
				LinearLayout L5 = (LinearLayout) findViewById(R.id.start_register_L5);
				LinearLayout L6 = (LinearLayout) findViewById(R.id.start_register_L6);
				LinearLayout L7 = (LinearLayout) findViewById(R.id.start_register_L7);
				LinearLayout L8 = (LinearLayout) findViewById(R.id.start_register_L8);
				LinearLayout L9 = (LinearLayout) findViewById(R.id.start_register_L8);

				ViewGroup.LayoutParams l_L1 = L1.getLayoutParams();
				l_L1.height = getPixalValue(90);
				// -1 is ViewGroup.LayoutParams.MATCH_PARENT; the same value is used for every
				// width set in this class.
				l_L1.width = -1;
				L1.setLayoutParams(l_L1);
				
				ViewGroup.LayoutParams l_L2 = L2.getLayoutParams();
				l_L2.height = getPixalValue(40);
				l_L2.width = -1;
				L2.setLayoutParams(l_L2);
				
				ViewGroup.LayoutParams l_L3 = L3.getLayoutParams();
				l_L3.height = getPixalValue(35);
				l_L3.width = -1;
				L3.setLayoutParams(l_L3);
				
				ViewGroup.LayoutParams l_L4 = L4.getLayoutParams();
				l_L4.height = getPixalValue(30);
				l_L4.width = -1;
				L4.setLayoutParams(l_L4);
				
				ViewGroup.LayoutParams l_L5 = L5.getLayoutParams();
				l_L5.height = getPixalValue(40);
				l_L5.width = -1;
				L5.setLayoutParams(l_L5);
				
				ViewGroup.LayoutParams l_L6 = L6.getLayoutParams();
				l_L6.height = getPixalValue(40);
				l_L6.width = -1;
				L6.setLayoutParams(l_L6);
				
				ViewGroup.LayoutParams l_L7 = L7.getLayoutParams();
				l_L7.height = 0;
				l_L7.width = -1;
				L7.setLayoutParams(l_L7);
				
				ViewGroup.LayoutParams l_L8 = L8.getLayoutParams();
				l_L8.height = getPixalValue(193);
				l_L8.width = -1;
				L8.setLayoutParams(l_L8);
				
				ViewGroup.LayoutParams l_L9 = L9.getLayoutParams();
				l_L9.height = getPixalValue(0);
				l_L9.width = -1;
				L9.setLayoutParams(l_L9);
				
			}
		});

		getAccessButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String strPnrPhone = registerPhoneedEditText.getText().toString();
				// The "password" is the current time as 17 digits, year through milliseconds; it
				// is sent as PnrPassword and also stored in BGService.gstrPassword.
				String strPassword = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				
				SharedPreferences setting_data = getSharedPreferences("report", 0);
				String InitialVerification =TripleDesEncryptDecrypt.cryptoDecrypt(setting_data.getString("my_phone", "")).toString();
				// Goes on when the field is empty, nothing is stored, or the typed number differs
				// from the stored one; only an exact match with the stored phone shows the
				// "already verified" toast.
				if ( (strPnrPhone.equals(""))  || (InitialVerification.equals("")) || (!InitialVerification.equals(strPnrPhone)) ) {
					if (strPnrPhone.equals("")) {
						Toast.makeText(InitialStartRegister.this , "電話不可為空白，請確認。", Toast.LENGTH_SHORT).show();
					} else {
						openCodeSend = false;
						if (strPassword.equals(strPassword)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(InitialStartRegister.this);
					    	builder.setTitle("注意");
					    	builder.setMessage("系統將自動以簡訊傳送驗證碼，請確認輸入之手機號碼是否正確。");
					    	builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {										
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ConnectivityManager manager = (ConnectivityManager)InitialStartRegister.this.getSystemService(Context.CONNECTIVITY_SERVICE);
								    // A null active network means no connection; in that case no
								    // countdown starts and nothing is sent.
								    NetworkInfo info = manager.getActiveNetworkInfo();
									if (info == null) {
										NoticeAlertDialog(InitialStartRegister.this , "無法取得網路連線" , null);
									} else {
										// Starts the countdown before the request goes out, so the
										// button is disabled at once and re-enabled after 60 ticks
										// or when a reply sets openCodeSend.
										CallTimer();
										// Requests are "Act=<action>" followed by "^key=value"
										// fields, e.g.
										// Act=RegisterNew^DeviceID=..^PnrPhone=..^PnrPassword=..^Gender=
										// plus ^PhoneOSType=Android_<SDK_INT> when Build.MODEL is
										// non-empty.
										StringBuffer strbPara = new StringBuffer("Act=RegisterNew");
										strbPara.append("^DeviceID=" + BGService.gstrDeviceID);
										strbPara.append("^PnrPhone=" + strPnrPhone);
										strbPara.append("^PnrPassword=" + strPassword);
										strbPara.append("^Gender=");
										if (Build.MODEL != null && !Build.MODEL.equals("")) {
											strbPara.append("^PhoneOSType=Android_" + Build.VERSION.SDK_INT);
										}
										// Stored as BGService globals before sending, where other
										// code can read them alongside the request.
										BGService.gstrPassword = strPassword;
										BGService.gstrGender = "男";
										String strPara = strbPara.toString();
										
										// If bgMain.handler is null the request is silently
										// dropped, but the countdown already started keeps running
										// to 0.
										if (bgMain.handler!=null) {
											System.out.println("BGMain.handler != null.....");
											Message messageToBG = new Message();
											messageToBG.what = 0;
											messageToBG.obj = strPara;
											bgMain.handler.sendMessage(messageToBG);
										}
									}
								}
							});	
					    	builder.setNegativeButton("取消", null);
					    	AlertDialog alert = builder.show();
							// Touching outside the dialog does not close it; only the two buttons
							// do.
							alert.setCanceledOnTouchOutside(false);
						} else {
							Toast.makeText(InitialStartRegister.this , "密碼有誤，請重新輸入。", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(InitialStartRegister.this, "此帳號已認證過無需再認證", Toast.LENGTH_SHORT).show();
				}
			}
		});

		conformAccessButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String gstrOpenCode = registerAccessCodeEditText.getText().toString();
				// For a new registration the phone and passport come from the BGService globals,
				// not from the edit text; the recovery path instead requires a typed number of
				// exactly 10 characters.
				if (isFirstReigster) {
					String strErrMsg = "";
					if (gstrOpenCode.length() ==0 ) strErrMsg = "請輸入驗證碼";
					if (!strErrMsg.equals("")) {
						Toast.makeText(InitialStartRegister.this , strErrMsg , Toast.LENGTH_SHORT).show();
					} else {
						StringBuffer strbPara = new StringBuffer("Act=OpenNewAccount");
						strbPara.append("^PassportID=" + BGService.gstrPassportID);
						strbPara.append("^PnrPhone=" + BGService.gstrPnrPhone);
						strbPara.append("^OpenCode=" + gstrOpenCode);
						String strPara = strbPara.toString();
						// The handler exists by the time a click arrives because it is assigned
						// later in this same onCreate, before the UI can take input.
						Message messageToInitialhandler = handler.obtainMessage(0, strPara);
						handler.sendMessage(messageToInitialhandler);
					}
				} else {
					String strPnrPhone = registerPhoneedEditText.getText().toString();
					
					String strErrMsg = "";
					
					if (strPnrPhone.length() != 10) {
						strErrMsg = "手機號碼格式有誤，請重新輸入";
					} else {
						if (gstrOpenCode.length() ==0 ) strErrMsg = "請輸入驗證碼";
					}
		
					if (!strErrMsg.equals("")) {
						Toast.makeText(InitialStartRegister.this , strErrMsg , Toast.LENGTH_SHORT).show();
					} else {
						StringBuffer strbPara = new StringBuffer("Act=OpenOldAccount");
						strbPara.append("^PnrPhone=" + strPnrPhone);
						strbPara.append("^OpenCode=" + gstrOpenCode);
						String strPara = strbPara.toString();
						Message messageToInitialhandler = handler.obtainMessage(0, strPara);
						handler.sendMessage(messageToInitialhandler);
					}
				}
			}
		});
		
		skipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences setting_data = getSharedPreferences("report", 0);
				SharedPreferences.Editor editor_data = setting_data.edit();
				// Skipping is stored as skipRegister=true; every success path later resets it to
				// false.
				editor_data.putBoolean("skipRegister", true);
				editor_data.commit();
				
				InitialStartRegister.this.onBackPressed();
			}
		});
		
		// The lock is local to this handler, so it only serializes handleMessage with itself.
		final Object lock = new Object();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg ) {
			try {	
				synchronized (lock) {
					// what codes: 0 sends a request, 1 closes its progress dialog, 2 and 14 end
					// the countdown, 4 finishes, 5 shows obj as text, 6 switches to recovery, 8
					// shows the account-opened dialog, 15 reports the number as already opened;
					// other codes do nothing.
					switch (msg.what) {
					case 0: { // show a progress dialog and forward the request to the service
								if (bgbaseactivity != null) {
									if (!BGService._checkNetwork(bgbaseactivity)) {
				                    	Toast.makeText(bgbaseactivity, "沒有網路。", Toast.LENGTH_LONG).show();
				                    	return;
				                    }
								}
								String strPara = String.valueOf(msg.obj);
								
								// The progress dialog is keyed by the full request string, so the
								// what=1 reply must carry that same string as obj to close it.
								BGShowProgress pp = new BGShowProgress(bgbaseactivity , handler , "請稍候" , strPara);
								handler.post(pp);
								// Forwarded only if the service's handler exists; otherwise the
								// progress dialog stays open until a matching what=1 arrives.
								if (BGService.handler!=null) {
									Message messageToBG   = new Message();
									
									messageToBG.what = 0;
									messageToBG.obj = strPara;
									BGService.handler.sendMessage(messageToBG);
								}					
						break;
							}
					case 1: { // close the progress dialog of the matching request
								if (BGShowProgress.gprogressdialog != null) {
										if( BGShowProgress.gprogressdialog.isShowing()) {											
											String strKey = String.valueOf(msg.obj);
											if(BGShowProgress.gprogressdialog.getKey().equals(strKey)) {											
												BGCloseProgress pp1 = new BGCloseProgress(strKey);
												handler.post(pp1);
												// arg1 == 1 marks a failed send, which adds a
												// network-failure notice after the progress dialog
												// closes.
												if (msg.arg1 == 1) {
													NoticeDialog(InitialStartRegister.this ,"傳送失敗,請檢查網路狀態或稍後再試");
												}
											}
										}
									}
								break;
							}
					case 2: {
								openCodeSend = true;
								countDownNumber = 0;
								
								// arg1 2 is a newly opened account and 3 a recovered one; any
								// other arg1 only stops the countdown without a message.
								if (msg.arg1 == 2) {
									NoticeAlertDialog(InitialStartRegister.this , "帳號開通成功" , null);
								} else if (msg.arg1 == 3) {
									NoticeAlertDialog(InitialStartRegister.this , "回復帳號成功" , null);
								}
					break;
							}
					case 4: {
		 				finish();
					break;
							}
					case 5: {
									NoticeDialog(InitialStartRegister.this, String.valueOf(msg.obj));
					    	break;
							}
					case 6: { // switch to retrieving an existing account
								// From here on the confirm button sends OpenOldAccount, and the
								// code is re-sent for the typed number with ReSendType=OldUser.
								isFirstReigster = false;
								SendRetirveAccount();
					break;
							}
					case 8: {
						reigsterSuccessNew(InitialStartRegister.this);
				    	break;
							}
					case 14: {
								openCodeSend = true;
								countDownNumber = 0;
								// A null obj makes toString throw; the catch below swallows it
								// after the countdown has already been stopped.
								reigstered(msg.obj.toString());
					break;
							}
					case 15: {
							NoticeAlertDialog(InitialStartRegister.this , "該電話號碼已開通，無須重複驗證" , null);
						break;
							}
					}
				}
			} catch(Exception e){ e.printStackTrace(); }
			}
		};
	}
	 
	// converts dp to pixels
	private int getPixalValue(int dp) {
		// Truncates dp times density: 40dp at density 2.75 gives 110 px.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int px = (int) (dp * metrics.density);
		return px;
	}
	 
	/**
	 * Keeps at most one dialog in the field: a dialog still showing is dismissed before the new
	 * one-button dialog replaces it.
	 */
	private void NoticeDialog(Context context , String pmsg) {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		 dialog = new Dialog(context, R.style.MyDialog);// 宣告Dialog
		 dialog.setContentView(R.layout.bgdialog_layout);
		 TextView txtview = (TextView)dialog.findViewById(R.id.txtdialog_message);
		 txtview.setText(pmsg);
		 Button buttonenter =  (Button)dialog.findViewById(R.id.btndialog_enter);
		 dialog.show();
		 
		 buttonenter.setOnClickListener(new OnClickListener() {				
	         @Override
	         public void onClick(View v) {
	             if (dialog.isShowing()) {
	            		 dialog.dismiss();
	            	 }
	         }
		 });
	}
	 
	/**
	 * Runs on the Timer's background thread, so every view change goes through runOnUiThread; the
	 * label reads countDownNumber when the UI runnable runs, which may be after the decrement
	 * below.
	 */
	public class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					getAccessButton.setText("驗證碼發送中，\n請稍後" + countDownNumber + "秒");
				}
			});
			
			countDownNumber--;
			// Restores the label, opacity, size and the 35dp/30dp heights that CallTimer changed,
			// then cancels the Timer so no further ticks run.
			if (countDownNumber == 0 || openCodeSend) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						getAccessButton.setText("取得驗證碼");
						getAccessButton.setAlpha(1);
						getAccessButton.setEnabled(true);
						getAccessButton.setTextSize(18);
						
						LinearLayout L3 = (LinearLayout) findViewById(R.id.start_register_L3);
						ViewGroup.LayoutParams l_L3 = L3.getLayoutParams();
						l_L3.height = getPixalValue(35);
						l_L3.width = -1;
						L3.setLayoutParams(l_L3);
						
				      	ViewGroup.LayoutParams RelativeGetAccess = getAccessButton.getLayoutParams();
						RelativeGetAccess.height = getPixalValue(30);
						RelativeGetAccess.width = -1;
						getAccessButton.setLayoutParams(RelativeGetAccess);
					}
				});
				countDowntimer.cancel();
			}
		}
	}
	
	/**
	 * Sets 60 ticks, the first after one second, on a daemon Timer so it does not keep the process
	 * alive; the button is disabled, so a second countdown cannot start while one runs.
	 */
	public void CallTimer() {
		countDownNumber = 60;
		countDowntimer = new Timer(true);
		countDowntimer.schedule(new MyTimerTask(), 1000, 1000);
		
		getAccessButton.setAlpha((float) 0.5);
		getAccessButton.setEnabled(false);
		getAccessButton.setTextSize(16);
		
		LinearLayout L3 = (LinearLayout) findViewById(R.id.start_register_L3);
		ViewGroup.LayoutParams l_L3 = L3.getLayoutParams();
		// L3 and the button grow to 50dp here so the two-line countdown text fits; MyTimerTask
		// sets them back when the countdown ends.
		l_L3.height = getPixalValue(50);
		l_L3.width = -1;
		L3.setLayoutParams(l_L3);
	
      	ViewGroup.LayoutParams RelativeGetAccess = getAccessButton.getLayoutParams();
		RelativeGetAccess.height = getPixalValue(50);
		RelativeGetAccess.width = -1;
		getAccessButton.setLayoutParams(RelativeGetAccess);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Intent fromWhichActivityIntent = getIntent();
		String fromWhichActivity = fromWhichActivityIntent.getStringExtra("InitialStartRegister");
		// Outside "allowBack" mode the back key is consumed by returning true, so the first-run
		// screen cannot be left with back; other keys go to super.
		if ((fromWhichActivity != null) && (fromWhichActivity.equals("allowBack"))) {
			return super.onKeyDown(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Don't call "super.onKeyDown();" .
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void notiftyAlert(String msg) {
		NoticeAlertDialog(this,msg,null);
	}
	@Override
	public void notiftyAlertPassToOtherActivity(String msg) {
		openCodeSend = true;											
		countDownNumber = 0;
		
		NoticeAlertDialog(this,msg,null);
	}
	
	/**
	 * Asks for a new code for the typed number as an existing user; it goes through handler case 0
	 * like the other requests.
	 */
	private void SendRetirveAccount() {
		String strPara = "";
		
		strPara =  "Act=ReSendOpenCode" + "^PnrPhone=" + registerPhoneedEditText.getText().toString() + 
				   "^ReSendType=" + "OldUser";
		Message messageToInitialhandler = handler.obtainMessage(0, strPara);
		handler.sendMessage(messageToInitialhandler);
	}
	
	/**
	 * Replaces the current popup with pmsg. Its OK button acts on the text: for the already-opened
	 * message it saves the typed phone and sends OpenOldAccount with OpenCode "registerNew" when
	 * the number has 10 characters; for any other text it calls reigsterSuccess, which saves only
	 * for the account-opened message in recovery mode.
	 */
	private void NoticeAlertDialog(Context context , String pmsg , String extra) {
		synchronized(dialogObj) {
			if (dialogView != null) {
				if (dialogView.isShowing()) {
					dialogView.dismiss();
					dialogView = null;
				}
			}

			if (dialogErr != null) {
				if (dialogErr.isShowing()) {
					dialogErr.dismiss();
					dialogErr = null;
					
					// only after switching to account retrieval
					if (!isFirstReigster) {
						reigsterSuccess(pmsg);
					}
				}
			}

			dialogView = new Dialog(context, R.style.MyDialog);// 宣告Dialog
			dialogView.setContentView(R.layout.bgdialog_layout);

			TextView txtview = (TextView) dialogView
					.findViewById(R.id.txtdialog_message);
			txtview.setText(pmsg);
			Button buttonenter = (Button) dialogView
					.findViewById(R.id.btndialog_enter);

			buttonenter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogView.isShowing()) {
						dialogView.dismiss();
						// Compared by exact text with the message that case 15 passes in.
						if (pmsg.equals("該電話號碼已開通，無須重複驗證")) {
							reigstedSuccess("");
							
							String strErrMsg = "";
							String strPara = "";
							
							String strPnrPhone = registerPhoneedEditText.getText().toString();
							if (strPnrPhone.length() != 10) {
								strErrMsg = "手機號碼格式有誤，請重新輸入";
							} 
							
							if (!strErrMsg.equals("")) {
								Toast.makeText(InitialStartRegister.this , strErrMsg , Toast.LENGTH_SHORT).show();
							} else {
								StringBuffer strbPara = new StringBuffer("Act=OpenOldAccount");
								strbPara.append("^PnrPhone=" + strPnrPhone);
								strbPara.append("^OpenCode=" + "registerNew");
								strPara = strbPara.toString();
								Message messageToInitialhandler = handler.obtainMessage(0, strPara);
								handler.sendMessage(messageToInitialhandler);
							}
						} else {
							reigsterSuccess(pmsg);
						}
					}
				}
			});
			// this message is not shown as a dialog
			if (!pmsg.equals("註冊失敗，電話號碼已經註冊，請使用回復帳號功能，謝謝！")) {
				try {
					dialogView.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Saves only in recovery mode, using the typed number, then goes back and shows the masked
	 * number when it has exactly 10 characters.
	 */
	private void reigstered(String result){
		if (!isFirstReigster) {
		    String strPnrPhone = registerPhoneedEditText.getText().toString();
		    
			SharedPreferences setting_data = getSharedPreferences("report", 0);
			SharedPreferences.Editor editor_data = setting_data.edit();
			editor_data.putString("my_phone", TripleDesEncryptDecrypt.cryptoEncrypt(strPnrPhone));
			editor_data.putString("PassportID", BGService.gstrPassportID);
			editor_data.putBoolean("Accountopen", BGService.gblnAccountopen);
			editor_data.putBoolean("skipRegister", false);
			editor_data.commit();
			
			InitialStartRegister.this.onBackPressed();
			if (strPnrPhone.length() == 10) {
				approveStatusTextview.setText("認證狀態:已認證"+strPnrPhone.substring(0, 4)+"***"+strPnrPhone.substring(7));
			}
		}
	}
	/**
	 * Saves the typed number, but the status line is masked from BGService.gstrPnrPhone, which may
	 * differ from it.
	 */
	private void reigsterSuccess(String pmsg){
		if (pmsg.equals("帳號開通成功") && (!isFirstReigster)) {
		    String strPnrPhone = registerPhoneedEditText.getText().toString();
		    
			SharedPreferences setting_data = getSharedPreferences("report", 0);
			SharedPreferences.Editor editor_data = setting_data.edit();
			editor_data.putString("my_phone", TripleDesEncryptDecrypt.cryptoEncrypt(strPnrPhone));
			editor_data.putString("PassportID", BGService.gstrPassportID);
			editor_data.putBoolean("Accountopen", BGService.gblnAccountopen);
			editor_data.putBoolean("skipRegister", false);
			editor_data.commit();
			
			InitialStartRegister.this.onBackPressed();
			
			strPnrPhone = BGService.gstrPnrPhone;
			
			if (strPnrPhone.length() == 10) {
				approveStatusTextview.setText("認證狀態:已認證"+strPnrPhone.substring(0, 4)+"***"+strPnrPhone.substring(7));
			}
		}
	}
	/**
	 * Shows a fixed account-opened dialog; unlike reigsterSuccess, its OK button saves whatever
	 * isFirstReigster is.
	 */
	private void reigsterSuccessNew(Context context) {
		synchronized(dialogObj) {
			if (dialogView != null) {
				if (dialogView.isShowing()) {
					dialogView.dismiss();
					dialogView = null;
				}
			}

			if (dialogErr != null) {
				if (dialogErr.isShowing()) {
					dialogErr.dismiss();
					dialogErr = null;
				}
			}

			dialogView = new Dialog(context, R.style.MyDialog);// 宣告Dialog
			dialogView.setContentView(R.layout.bgdialog_layout);

			TextView txtview = (TextView) dialogView
					.findViewById(R.id.txtdialog_message);
			txtview.setText("帳號開通成功");
			Button buttonenter = (Button) dialogView
					.findViewById(R.id.btndialog_enter);

			buttonenter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogView.isShowing()) {
						dialogView.dismiss();
						String strPnrPhone = registerPhoneedEditText.getText().toString();
						
						SharedPreferences setting_data = getSharedPreferences("report", 0);
						SharedPreferences.Editor editor_data = setting_data.edit();
						editor_data.putString("my_phone", TripleDesEncryptDecrypt.cryptoEncrypt(strPnrPhone));
						editor_data.putBoolean("skipRegister", false);
						editor_data.putString("PassportID", BGService.gstrPassportID);
						editor_data.putBoolean("Accountopen", BGService.gblnAccountopen);
						editor_data.commit();
						
						InitialStartRegister.this.onBackPressed();
						
						strPnrPhone = BGService.gstrPnrPhone;
						
						if (strPnrPhone.length() == 10) {
							approveStatusTextview.setText("認證狀態:已認證"+strPnrPhone.substring(0, 4)+"***"+strPnrPhone.substring(7));
						}
					}
				}
			});
			
			dialogView.show();
		}
	}

	/**
	 * Saves without checking the mode or the message; the pmsg argument is not read.
	 */
	private void reigstedSuccess(String pmsg) {
		String strPnrPhone = registerPhoneedEditText.getText().toString();
		
		SharedPreferences setting_data = getSharedPreferences("report", 0);
		SharedPreferences.Editor editor_data = setting_data.edit();
		editor_data.putString("my_phone", TripleDesEncryptDecrypt.cryptoEncrypt(strPnrPhone));
		editor_data.putString("PassportID", BGService.gstrPassportID);
		editor_data.putBoolean("Accountopen", BGService.gblnAccountopen);
		editor_data.putBoolean("skipRegister", false);
		editor_data.commit();
		
		InitialStartRegister.this.onBackPressed();
		
		strPnrPhone = BGService.gstrPnrPhone;
		
		if (strPnrPhone.length() == 10) {
			approveStatusTextview.setText("認證狀態:已認證"+strPnrPhone.substring(0, 4)+"***"+strPnrPhone.substring(7));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Closes this screen when NpaCallActivity's static instance is finishing, so it does not
		// stay open above a closing main screen.
		if (NpaCallActivity.ActivityNpaCallActivity.isFinishing()) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the Timer stops ticks that would otherwise keep changing this activity's
		// views after it is destroyed.
		if (countDowntimer != null) {
			countDowntimer.cancel();
		}
		handler = null;
		// keep the service running while auto report is on
		if (!BGService.gblnAutoReport) {
		    Intent intent = new Intent();
		    intent.setClass(this, BGService.class);
			stopService(intent);
		
		    NotificationManager notificationmanager = (NotificationManager)(this.getSystemService(NOTIFICATION_SERVICE));
		    notificationmanager.cancel(1);
	    }
		
		super.onDestroy();
	}
}
