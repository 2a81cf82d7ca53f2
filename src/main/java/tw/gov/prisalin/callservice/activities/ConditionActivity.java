/*
 * Shows the user's phone number for location reporting, reading it from private preferences in
 * decrypted form and writing it back encrypted. An application-wide shown-once flag decides the
 * mode. On the first visit a claim button is shown, the back key does nothing, and the screen
 * closes only after the claim saves the number and sets the flag. Later visits behave as a normal
 * page with a back button. The number is also saved whenever the activity is destroyed, which
 * copies it into Util.phoneNumber.
 */
package tw.gov.prisalin.callservice.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dravaza.util.TripleDesEncryptDecrypt;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.util.Util;

public class ConditionActivity extends BaseActivity {

	//*** Log TAG
	private static final String 	TAG = "101Report_Condition";
	private static final boolean 	D = false;
	
	//*** Variable
	private boolean  isFirst = false; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
       	setContentView(R.layout.police_claim);
     	if (customTitle){
		    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
     	}
     	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
     	
     	// Must run before _initControls and _initView, since both read isFirst.
     	isFirst = !(((MyApplication) this.getApplicationContext()).getInputShowOnce());  
		
     	_initControls();
        _initView();
	}
	
	private OnClickListener _OnBtnLeftClick = new OnClickListener(){
		public void onClick(View v){
			ConditionActivity.this.onBackPressed();
		}
	};

	private void _initView()
	{
		Button btnClaim = (Button)this.findViewById(R.id.btnClaim);
		Button btnEditPhone = (Button)this.findViewById(R.id.btnEditPhone);
		
		if(!isFirst)
		{
			btnClaim.setVisibility(View.GONE);
			btnEditPhone.setVisibility(View.VISIBLE);
		}
		else
		{
			btnClaim.setVisibility(View.VISIBLE);
			btnEditPhone.setVisibility(View.GONE);
		}
		// Whichever branch ran above, the edit-phone button always ends up hidden.
		btnEditPhone.setVisibility(View.GONE);
		
		SharedPreferences setting = ConditionActivity.this.getSharedPreferences("report", 0);
		EditText inputTel = (EditText)findViewById(R.id.inputTEL);
		// The number lives under key "my_phone" in the "report" preferences file, where mode 0
		// means private. The stored value is the encrypted form, so it is decrypted before
		// display.
		inputTel.setText(TripleDesEncryptDecrypt.cryptoDecrypt(setting.getString("my_phone", "")));
	}

	private void _initControls() {
		//set this activity
		thisActivity = this;
		/// set Bar's Title
		setBarTitle("報案定位資訊");
		if(!isFirst)
		{
			setLeftButton(R.string.last_page, NpaCallActivity.class);
			setRightButton(0,NpaCallActivity.class);
		}
		else
		{
			setLeftButton(0,NpaCallActivity.class);
			setRightButton(0,NpaCallActivity.class);
			// A caller may pass a label in the "leftButton" extra; that button then calls
			// onBackPressed, which does nothing on the first visit.
			String leftButtonS = this.getIntent().getStringExtra("leftButton");
			if(leftButtonS !=null)
	        	setLeftButton(leftButtonS, _OnBtnLeftClick);
		}
		
	}
	@Override
	protected void onStart() {
		 super.onStart();
	}
	
	@Override
    protected void onResume() {
		 super.onResume();
		 
	}
	@Override
    protected void onPause() {
        super.onPause();  
	}
	@Override
    protected void onStop() {	
        super.onStop(); 
	}
	@Override
    protected void onRestart() {	
        super.onRestart(); 
	}
	@Override
    protected void onDestroy() {
		 EditText inputTel = (EditText)findViewById(R.id.inputTEL);
		 SharedPreferences myPhone = ConditionActivity.this.getSharedPreferences("report", 0);  
		 SharedPreferences.Editor editor = myPhone.edit();
		 // Saved encrypted on every destroy, so edits survive even when the claim button is never
		 // pressed; the plain number is also published to Util.phoneNumber.
		 editor.putString("my_phone", TripleDesEncryptDecrypt.cryptoEncrypt(inputTel.getText().toString()));
		 editor.commit();
		 Util.phoneNumber = inputTel.getText().toString();
		 
		super.onDestroy();
	}

	public void onClickClaim(View v)
	{			
		EditText inputTel = (EditText)findViewById(R.id.inputTEL);
		SharedPreferences myPhone = ConditionActivity.this.getSharedPreferences("report", 0);  
		SharedPreferences.Editor editor = myPhone.edit();
		editor.putString("my_phone", TripleDesEncryptDecrypt.cryptoEncrypt(inputTel.getText().toString()));
		editor.commit();
		
		// Setting the flag before finishing makes the next visit open in the normal, back-enabled
		// mode.
		if(isFirst)
		{
			((MyApplication) this.getApplicationContext()).setInputShowOnce(true);
			ConditionActivity.this.finish();
		}
	}
	
	public void onEditPhone(View v)
	{

		if(!isFirst)
		{//set edit or save the phone number
			EditPhoneNumberActivity.fromActivity =this;
			Intent intent = new Intent();
			intent.setClass(this, EditPhoneNumberActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// On the first visit the back key is swallowed, so the only way out is the claim button.
		if(isFirst)
		{
			
		}
		else
			super.onBackPressed();
	}
}
