/*
 * Lets the user edit personal and emergency-contact details kept in the "report"
 * SharedPreferences, then save them after a confirmation dialog. onCreate sets up the layout and
 * calls _initControls, which fills the fields from preferences (decrypting my_phone), builds the
 * relationship spinner and wires the touch and text listeners. The title bar's right button runs
 * savePhoneNumber. That method validates the phone through isValidPhoneNumber, which also records
 * curPhone and Util.phoneNumber, and then opens a dialog that writes every field and closes the
 * screen. onResume may open ConditionActivity, and dispatchTouchEvent drops touches for one second
 * after each resume.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.dravaza.util.TripleDesEncryptDecrypt;

import java.util.ArrayList;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.sip.MapActivity;
import tw.gov.prisalin.callservice.util.Util;

public class EditPhoneNumberActivity extends BaseActivity {

	final private static boolean		D			= false;
	final private static String		TAG			= "101Report_EditPhone";
	/**
	 * Uptime in milliseconds before which dispatchTouchEvent drops touches. It is set one second
	 * ahead in onResume and is 0 until then, so nothing is dropped before the first resume.
	 */
	private long    resumeTime          = 0;
	/**
	 * Last phone number that passed isValidPhoneNumber. The confirm dialog encrypts it into the
	 * phoneNumber key, so it must be set before that dialog opens.
	 */
	private String curPhone;
    private EditText edit_my_name=null,
			edit_my_phone=null,
			edit_my_hint=null,
			edit_emerg_name=null,
			edit_emerg_phone=null,
			edit_emerg_address=null;
    private Spinner spin_emerg_relation=null;
    /**
     * Line counts of the two multi-line fields. They load from preferences with a default of 1 and
     * refresh on each text change; a value above 1 switches the field to wrap-content height.
     */
    private int my_hint_lines,emerg_address_lines;
    private ScrollView settingView;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, and the custom title layout
        // is applied only if the request succeeded.
        boolean useTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settingactivity);

        if (useTitleBar) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
               settingView=(ScrollView) findViewById(R.id.settingView);

		_initControls();
	}

    private void _initControls() {
        thisActivity = this;
        this.setBarTitle(R.string.editPhoneNumber);
        this.setBarBackground(R.drawable.pic_a02);
        this.setLeftButton(R.drawable.pic_a05_btn_btn, NpaCallActivity.class, false);
        this.setRightButton(R.drawable.pic_a06_btn_btn, _OnBtnTitle, false);

        edit_my_name=(EditText)findViewById(R.id.edit_my_name);
        edit_my_phone=(EditText)findViewById(R.id.edit_my_phone);
        edit_my_hint=(EditText)findViewById(R.id.edit_my_hint);
        edit_emerg_name=(EditText)findViewById(R.id.edit_emerg_name);
        edit_emerg_phone=(EditText)findViewById(R.id.edit_emerg_phone);
        edit_emerg_address =(EditText)findViewById(R.id.edit_emerg_address);
        spin_emerg_relation = (Spinner)findViewById(R.id.spin_emerg_relation);
        // Fields are read from the same "report" keys the save dialog writes. Only my_phone is
        // stored encrypted and decrypted here; the other strings are plain.
        SharedPreferences sp = getSharedPreferences("report", MODE_PRIVATE);
        edit_my_name.setText(sp.getString("my_name",""));
        edit_my_phone.setText(TripleDesEncryptDecrypt.cryptoDecrypt(sp.getString("my_phone","")));
        edit_my_hint.setText(sp.getString("my_hint",""));
        edit_emerg_name.setText(sp.getString("emerg_name",""));
        edit_emerg_phone.setText(sp.getString("emerg_phone",""));
        edit_emerg_address.setText(sp.getString("emerg_address",""));

        my_hint_lines = sp.getInt("my_hint_lines",1);
        emerg_address_lines = sp.getInt("emerg_address_lines",1);

        ArrayList<String> list = new ArrayList<String>();
        list.add("不選擇");
        list.add("父母");
        list.add("子女");
        list.add("配偶");
        list.add("兄弟姊妹");
        list.add("親戚");
        list.add("朋友");
        list.add("其他");
        ArrayAdapter<String> apt = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, list);
        apt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_emerg_relation.setAdapter(apt);
        // The saved position is restored by index, so reordering the eight list entries above
        // would change which label a stored position maps to.
        spin_emerg_relation.setSelection(sp.getInt("emerg_relation_pos",0));



        // hide the soft keyboard when the scroll view is touched
        settingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                InputMethodManager imm2= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // With no focused view, getCurrentFocus returns null and the resulting exception
                // falls back to toggling the keyboard. Returning false lets the scroll view still
                // handle the touch.
                if(imm2.isActive())
                    try {
                        imm2.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        imm2.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

                    }
                return false;
            }
        });

        edit_my_hint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Single-line text gets a fixed layout of height getPixels(36), weight 7 and a
                // getPixels(5) right margin. Two or more lines switch the height to wrap content
                // so the field grows with its text.
                my_hint_lines = edit_my_hint.getLineCount();
                if(my_hint_lines>1)
                    edit_my_hint.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                else{
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, getPixels(36));
                    layoutParams.weight = 7;
                    layoutParams.rightMargin = getPixels(5);
                    edit_my_hint.setLayoutParams(layoutParams);
                }
            }


            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        edit_emerg_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same resizing rule as the hint field, applied to the address field.
                emerg_address_lines = edit_emerg_address.getLineCount();

                if(emerg_address_lines>1)
                    edit_emerg_address.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                else{
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, getPixels(36));

                    layoutParams.weight = 7;
                    layoutParams.rightMargin = getPixels(5);
                    edit_emerg_address.setLayoutParams(layoutParams);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Util.phoneNumber holds the number last accepted by isValidPhoneNumber. It replaces the
        // loaded value only when both it and the loaded field text are non-empty.
        if(Util.phoneNumber!=null && !"".equals(Util.phoneNumber) && !"".equals(edit_my_phone.getText().toString())){
            edit_my_phone.setText(Util.phoneNumber);
        }
        edit_my_phone.requestFocus();

        // Applies the saved line counts before any typing, so multi-line content reopens at full
        // height instead of the layout's default.
        if(my_hint_lines>1)
            edit_my_hint.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if(emerg_address_lines>1)
            edit_emerg_address.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        edit_my_hint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While a finger is down on the field, the parent ScrollView is told not to
                // intercept, so the field's own text can scroll. ACTION_UP hands scrolling back to
                // the parent, and returning false keeps the normal edit-text handling.
                if (view.getId()==R.id.edit_my_hint) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motionEvent.getAction()&MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });


        edit_emerg_address.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same nested-scroll handling as the hint field.
                if (view.getId()==R.id.edit_emerg_address) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motionEvent.getAction()&MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

    }

    TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
		
    /**
     * Rewrites a number starting with +886 into local form, e.g. "+886912345678" becomes "0" +
     * "912345678" = "0912345678"; any other number is returned unchanged.
     */
    private String formatTel(String phone){       	
    	return (phone.indexOf("+886")==0)? ("0" + phone.substring(4)) : phone;    	
    }
    
    /**
     * Validation runs first so that curPhone is set. Preferences are written only from the
     * positive button, so cancelling leaves them untouched.
     */
    private void savePhoneNumber() {
        if (! isValidPhoneNumber(edit_my_phone.getText().toString())) {
        	badPhoneNumberDialog("您");
            this.edit_my_phone.requestFocus();
        } else {
        	// alert
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle("儲存個人資訊");
		    alert.setMessage("您確定要儲存？");		    
		    alert.setNegativeButton("取消", null);
		    alert.setPositiveButton(
		        "確定",
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	SharedPreferences settings = getSharedPreferences("report", MODE_PRIVATE);
		            	SharedPreferences.Editor editor = settings.edit();
		            	// phoneNumber and my_phone both hold encrypted phone values; my_phone is
		            	// the one _initControls decrypts on the next visit.
		            	editor.putString("phoneNumber", TripleDesEncryptDecrypt.cryptoEncrypt(curPhone));
                        editor.putString("my_name", edit_my_name.getText().toString());
                        editor.putString("my_phone",TripleDesEncryptDecrypt.cryptoEncrypt(edit_my_phone.getText().toString()));
                        editor.putString("my_hint",edit_my_hint.getText().toString());
                        editor.putString("emerg_name",edit_emerg_name.getText().toString());
                        editor.putString("emerg_phone",edit_emerg_phone.getText().toString());
                        editor.putString("emerg_address",edit_emerg_address.getText().toString());
                        editor.putInt("emerg_relation_pos",spin_emerg_relation.getSelectedItemPosition());
                        editor.putString("emerg_relation",spin_emerg_relation.getSelectedItem().toString());

                        // A blank field, or one not yet laid out (line count 0), stores 1 so the
                        // next load uses the single-line layout. Otherwise the current visual line
                        // count is kept.
                        if(edit_my_hint.getLineCount()==0||"".equals(edit_my_hint.getText().toString().trim()))
                            editor.putInt("my_hint_lines",1);
                        else
                            editor.putInt("my_hint_lines",edit_my_hint.getLineCount());
                        if(edit_emerg_address.getLineCount()==0||"".equals(edit_emerg_address.getText().toString().trim()))
                            editor.putInt("emerg_address_lines",1);
                        else
                            editor.putInt("emerg_address_lines",edit_emerg_address.getLineCount());

                        // commit writes synchronously before the keyboard is hidden and the screen
                        // closes through the superclass's back handling.
                        editor.commit();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edit_my_phone.getWindowToken(), 0);
                        EditPhoneNumberActivity.super.onBackPressed();
		            }
		        });
		    alert.create().show();
        }
    }
    

    private boolean isValidPhoneNumber(String phoneNumber) {
    	// Accepts only 10-character strings starting with 09: "0912345678" passes, while
    	// "+886912345678" and "091234567" fail. On success it also stores the number in curPhone
    	// and Util.phoneNumber, so calling it changes state.
    	if( phoneNumber != null && !phoneNumber.equals("") && (phoneNumber.indexOf("09") == 0)  && (phoneNumber.length() == 10)) {
    		this.curPhone = phoneNumber;
    		Util.phoneNumber=phoneNumber;
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Opens MapActivity with the boolean extra testmode set to true.
     */
    public void onBtnTestmodeClicked(View view) {
    	Intent it = new Intent(this, MapActivity.class);
    	it.putExtra("testmode", true);
    	this.startActivity(it);
    }

   

    @Override
    protected void onStart() {
    	super.onStart();
    	
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Touches with an event time less than one second after this resume are consumed by
        // dispatchTouchEvent, so taps arriving right after the screen reappears are ignored.
        resumeTime = SystemClock.uptimeMillis() + 1000;
       
        // ConditionActivity is started on every resume until MyApplication reports that the input
        // has been shown.
        if(!((MyApplication) getApplicationContext()).getInputShowOnce()) {
        	Intent intent = new Intent();
			intent.setClass(this, ConditionActivity.class);
			startActivity(intent);			
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Event times and resumeTime both use the uptimeMillis clock, so they compare directly.
    	// Returning true consumes the event without passing it to any view.
    	if (ev.getEventTime() < resumeTime) {            
    		return true;
        }
        return super.dispatchTouchEvent(ev);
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
        super.onDestroy();
    }    
    
    	
	/**
	 * Shows a non-cancelable information dialog with person inserted into the title; its only
	 * button dismisses it.
	 */
	private void badPhoneNumberDialog(String person) {
	      	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle("請輸入" + person + "的手機號碼");
	        alert.setIcon(android.R.drawable.ic_dialog_info);	
	        alert.setPositiveButton("確認", this._OnDialogClick);
	        alert.create();
			alert.setCancelable(false);
	        alert.show();	        	        
	}
	  

   
    // onBtnTitle click event listener
    private android.view.View.OnClickListener _OnBtnTitle = new android.view.View.OnClickListener() {
		public void onClick(View v) {
            EditPhoneNumberActivity.this.savePhoneNumber();
		}
	};
	
	

	/**
	 * Empty handler: the dialog closes by itself once its button is pressed.
	 */
	private DialogInterface.OnClickListener _OnDialogClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,	int which) {        
       }
    };

   
}
