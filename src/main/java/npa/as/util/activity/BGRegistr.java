/*
 * Runs the account registration form. The email is prefilled, and the SIM phone number is
 * normalized and locked when it is a 10-digit number starting with 09. The submit button stays
 * disabled and dimmed until the user agrees to the service agreement, either through the checkbox
 * or through the agreement dialog. Submitting checks gender, phone and password, then asks for
 * confirmation. After that it stores the password and gender in BGService, sends an Act=Register
 * request as what 0 to BGMain.handler and closes. Both password fields start filled with the same
 * 17 random digits.
 */
package npa.as.util.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.security.SecureRandom;

import npa.as.util.BGService;
import npa.as.util.helper.BGEmailHelper;
import npa.as.util.helper.BGSimHelper;
import npa.as.util.obj.BGEditInputEvent;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class BGRegistr extends BGBaseActivity {

	Button btnAccountEnter = null;
	Button btnAccountCancel = null;
	Button btnAccountRule = null;
	
	EditText txtMyPhoneNum = null;
	EditText txtMyNickname = null;
	EditText txtMyEmail = null;
	EditText txtMyPassword = null;
	EditText txtMyPasswordCheck = null;
	
	CheckBox chkRule = null;
	
	RadioButton rbMale = null;
	RadioButton rbFemale = null;
	
	/**
	 * Kept so that ShowRule can dismiss an agreement dialog that is still open before it builds a
	 * new one.
	 */
	AlertDialog dialog_rule = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean requestFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.bgregistr);		
		if (requestFeature)	{
    		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.maintitlebar);
		};
    	setTitle("註冊");
		
    	btnAccountEnter = (Button)this.findViewById(R.id.btnAccountEnter);
    	btnAccountCancel = (Button)this.findViewById(R.id.btnAccountCancel);
    	btnAccountRule = (Button)this.findViewById(R.id.btnAccountRule);
    	
    	txtMyPhoneNum = (EditText)this.findViewById(R.id.txtMyPhone);
    	txtMyNickname = (EditText)this.findViewById(R.id.txtMyNickname);
    	txtMyEmail = (EditText)this.findViewById(R.id.txtMyEmail);
    	txtMyPassword = (EditText)this.findViewById(R.id.txtMyPassword);
    	txtMyPasswordCheck = (EditText)this.findViewById(R.id.txtMyPasswordCheck);
    	   	
    	// The email is only a default and stays editable, unlike a recognized phone number.
    	txtMyEmail.setText(BGEmailHelper.getEmail(this));
    	
    	chkRule = (CheckBox)this.findViewById(R.id.chkRule);
    	
    	rbMale = (RadioButton)this.findViewById(R.id.rbMale);
    	rbFemale = (RadioButton)this.findViewById(R.id.rbFemale);
    	
    	//加入表單偵測
    	txtMyPhoneNum.addTextChangedListener(new BGEditInputEvent(this, txtMyPhoneNum));
    	txtMyNickname.addTextChangedListener(new BGEditInputEvent(this, txtMyNickname));
    	txtMyEmail.addTextChangedListener(new BGEditInputEvent(this, txtMyEmail));
    	txtMyPassword.addTextChangedListener(new BGEditInputEvent(this, txtMyPassword));
    	txtMyPasswordCheck.addTextChangedListener(new BGEditInputEvent(this, txtMyPasswordCheck));
    	    	
    	//加入手機號碼
    	String strMyPhone = BGSimHelper.getPhoneNum(this);
        // Example: "+886 912-345-678" loses its dashes and spaces to give "+886912345678", then
        // the +886 prefix becomes 0, giving "0912345678".
        strMyPhone = strMyPhone.replaceAll("\\-", "").replaceAll(" ", "");
        
        //(處理手機號碼的顯示-如為+886開頭的話,幫忙自動轉換到台灣的格式,即0-9開頭,且10碼)
        
        if (strMyPhone.startsWith("+886")) strMyPhone = "0" + strMyPhone.substring(4);        
        
        //如果號碼的格式是0-9開頭且10碼
        if (strMyPhone.startsWith("09") && strMyPhone.length() == 10) {
        	txtMyPhoneNum.setText(strMyPhone);
        	txtMyPhoneNum.setEnabled(false);
        }
        
        //一開始Enabled為false
        btnAccountEnter.setEnabled(false);
        // An alpha of 120 of 255 dims the button to about half opacity as the visible cue that it
        // is disabled; 255 restores it.
        btnAccountEnter.getBackground().setAlpha(120);
        
        //私隱權
        chkRule.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Checking the box enables submit and also opens the agreement dialog, whose
				// buttons then set the checkbox and the button again.
				if (chkRule.isChecked()) {
					btnAccountEnter.setEnabled(true);
					btnAccountEnter.getBackground().setAlpha(255);
					ShowRule();
				}
				else{
					btnAccountEnter.setEnabled(false);
					btnAccountEnter.getBackground().setAlpha(120);
				}
			}
		});
        
        //私隱說明按鈕
        btnAccountRule.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowRule();				
			}
		});
        
      //註冊帳號
        btnAccountEnter.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                String strPnrPhone = txtMyPhoneNum.getText().toString();
                String strPnrPassword = "";
                String strPnrPasswordCheck = "";
                
                String strGender = "";                
                
                // Gender must be chosen before the phone or password is checked.
                if (!rbMale.isChecked() && !rbFemale.isChecked())   {
                	Toast.makeText(BGRegistr.this, "請選擇性別。", Toast.LENGTH_SHORT).show();
                	return;
                };
                
				if (rbMale.isChecked())	strGender = "男";
				else strGender = "女";					
	
                if (!strPnrPhone.equals("")) {
                    strPnrPassword = txtMyPassword.getText().toString().trim();
                    strPnrPasswordCheck = txtMyPasswordCheck.getText().toString().trim();

                    // A password shorter than six characters after trimming clears both fields, so
                    // the user has to retype it and its confirmation.
                    if (strPnrPassword.length() < 6) {          	
                    	
                    	Toast.makeText(BGRegistr.this, "密碼至少要六碼，請重新輸入。", Toast.LENGTH_SHORT).show();                    	
                    	txtMyPassword.setText("");
                    	txtMyPasswordCheck.setText("");
                    	return;
                    };

                    if (strPnrPassword.equals(strPnrPasswordCheck) && strPnrPassword.length() > 0) {
                    	
                    	// The anonymous listener can only capture effectively final locals, and
                    	// strPnrPassword and strGender are reassigned above, so final copies are
                    	// made.
                    	final String strPnrPhoneCp = strPnrPhone;
                    	final String strPnrPasswordCp = strPnrPassword;
                    	final String strGenderCp = strGender; 
                    	                    	
                    	AlertDialog.Builder builder = new AlertDialog.Builder(BGRegistr.this);
                        builder.setTitle("注意");
                        builder.setMessage("系統將自動以簡訊傳送驗證碼，請確認輸入之手機號碼是否正確。");
                        builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int which) {		
                                
                                StringBuffer params = new StringBuffer();
                        		String strMSG = "";
                            	params.append("Act=");
                            	params.append("Register");
                            	
                            	params.append("^DeviceID=");
                            	params.append(BGService.gstrDeviceID);
                            	
                            	params.append("^PnrPhone=");
                            	params.append(strPnrPhoneCp);
                            	
                            	params.append("^PnrPassword=");
                            	params.append(strPnrPasswordCp);
                            	
                            	params.append("^Gender=");
                            	params.append(strGenderCp);
                            	
                            	// PhoneOSType is added only when Build.MODEL is non-empty; its
                            	// value is Android_ followed by the SDK level, e.g. Android_30.
                            	if (android.os.Build.MODEL != null && !android.os.Build.MODEL.equals(""))	{
                            		params.append("^PhoneOSType=Android_");
                            		params.append(android.os.Build.VERSION.SDK_INT);
                            	};
                            	
                            	// These are stored before the send, so they are set even when
                            	// BGMain.handler is null.
                            	BGService.gstrPassword = strPnrPasswordCp;
                            	BGService.gstrGender = strGenderCp;
                            	
                            	strMSG = params.toString();
                            	
        						// The request reaches the server only through BGMain's handler as
        						// what 0; the screen closes whether or not it was sent.
        						if (BGMain.handler != null) {
        							System.out.println("BGMain.handler != null.....");
        							Message msgs = new Message();
        							msgs.what = 0;
        							msgs.obj = strMSG;
        							BGMain.handler.sendMessage(msgs);
        						}

        						BGRegistr.this.finish();                   
                               	}
                        });

                        builder.setNegativeButton("取消",null);
                        AlertDialog dialog = builder.show();
                        // Touching outside does not dismiss the confirmation, so the user must
                        // pick one of the two buttons.
                        dialog.setCanceledOnTouchOutside(false);
                        
                    } else {
                    	
                    	Toast.makeText(BGRegistr.this, "密碼有誤，請重新輸入。", Toast.LENGTH_SHORT).show();
                    	txtMyPassword.setText("");
                    	txtMyPasswordCheck.setText("");
                    }
                } else {
                	Toast.makeText(BGRegistr.this, "電話不可為空白，請確認。", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        
        //註冊取消
        btnAccountCancel.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
               BGRegistr.this.finish();
            }
        });       
        
        // Prefills both password fields with the same 17 digits, each 0 to 9, so the length and
        // match checks pass unless the user edits either field.
        SecureRandom random = new SecureRandom();
        StringBuilder sbID = new StringBuilder(17);
        for (int i = 0; i < 17; i++) {
        	sbID.append(random.nextInt(10));
        }
        String strID = sbID.toString();
        
        txtMyPassword.setText(strID);
        txtMyPasswordCheck.setText(strID);
        
        _initControls();
	}

		
	private void _initControls() {
        thisActivity = this;
        this.setBarTitle("註冊");
        this.setLeftButton(R.string.bgapp_name, BGMain.class);
        this.setRightButton(0, NpaCallActivity.class);
    }
	
	private void ShowRule(){		
		
		// Dismissing any earlier dialog keeps at most one agreement dialog open and tracked in
		// dialog_rule.
		if(dialog_rule != null && dialog_rule.isShowing()){
			dialog_rule.dismiss();
			dialog_rule = null;			
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = LayoutInflater.from(this).inflate(R.layout.bgacceptrule, null);
        
       	builder.setView(view);
     // 設定對話盒的標題
        builder.setTitle("守護安全服務同意書");            
        
        // 建立一個對話盒的事件監聽物件
        DialogInterface.OnClickListener ocl1= new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Agreeing sets the checkbox itself, because the dialog can also be opened from
				// the rule button while the box is unchecked.
				chkRule.setChecked(true);
				btnAccountEnter.setEnabled(true);	
	        	btnAccountEnter.getBackground().setAlpha(255);
	        }
        };	       
	   
        // 建立一個對話盒的事件監聽物件
        DialogInterface.OnClickListener ocl2= new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Disagreeing unchecks the box and disables and dims submit, even if the box
					// was checked before.
					chkRule.setChecked(false);
					btnAccountEnter.setEnabled(false);	
		            btnAccountEnter.getBackground().setAlpha(120);
		        }
	        };	      
        builder.setPositiveButton("同意",ocl1);
        builder.setNegativeButton("不同意",ocl2);        

                              
		dialog_rule = builder.show();			    
	}
	@Override
	protected void onDestroy() {
		
		System.gc();		
		super.onDestroy();
	}
 
}
