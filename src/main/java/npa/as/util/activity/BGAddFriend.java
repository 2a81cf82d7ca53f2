/*
 * Screen where the user enters a friend's passport number and mobile phone to share with. The add
 * button checks both fields, requires a ten-digit number starting with 09, asks FindPhoneNum()
 * about the number, then closes the screen and hands a caret-separated command to
 * BGAbility.handler for sending. The static handler lets other code close this screen with
 * BGService.PASSPORT_ERROR.
 */
package npa.as.util.activity;

import android.app.Service;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import npa.as.util.BGService;
import npa.as.util.obj.BGEditInputEvent;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

/**
 * @ClassName BGAddFriend.java
 * @Description 這個class負責做新親友的輸入
 */
public class BGAddFriend extends BGBaseActivity {
	
	EditText txtFriendID = null;
	EditText txtFriendPhone = null;
	
	Button btnFriendAdd = null;
	Button btnFriendCancel = null;
	
	/**
	 * Static so other components can reach the current instance; ownHandler records which handler
	 * this instance installed.
	 */
	public static Handler handler = null;
	private Handler ownHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView(); the result decides whether the custom title bar
		// layout is applied.
		boolean hasTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.bgaddfriend);

		if (hasTitleBar)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);


		final Object lock = new Object();
        ownHandler = handler = new Handler(){
            public void handleMessage(Message msg){
            	synchronized (lock) {
            		if(msg.what == BGService.PASSPORT_ERROR) { 
            			BGAddFriend.this.finish();
            		}
    			}
            }
        };//end of new handler
        
        
        //get interface
        txtFriendID = (EditText)findViewById(R.id.txtFriendID);
        txtFriendPhone = (EditText)findViewById(R.id.txtFriendPhone);
    
        btnFriendAdd = (Button)findViewById(R.id.btnFriendAdd);
    
        btnFriendCancel = (Button)findViewById(R.id.btnfriendcancel);
    
        

        txtFriendID.addTextChangedListener(new BGEditInputEvent(BGAddFriend.this,txtFriendID));
        txtFriendPhone.addTextChangedListener(new BGEditInputEvent(BGAddFriend.this,txtFriendPhone));

        
        //btnFriendAdd Click Event
        OnClickListener ocl_btnFriendAdd = new OnClickListener() {
			@Override
			public void onClick(View v) {			   
				String strpassportID = txtFriendID.getText().toString();
				String strphone = txtFriendPhone.getText().toString();
				String strErrorMsg = "";
			    if ((strpassportID.equals("")) || (strphone.equals(""))) {
			        Toast.makeText(BGAddFriend.this, "護照與手機號碼不得為空白，請重新輸入。", Toast.LENGTH_SHORT).show();
			    } else
			    {
			        // "0912345678" passes; "0812345" fails both rules and shows
			        // "手機號碼開頭需為09，手機號碼長度需為10碼。".
			        if ((strphone.startsWith("09")) && (strphone.length() == 10))
			        {
			            // Only a return of -1 lets the command be built; other values show the
			            // duplicate-number message.
			            int i = FindPhoneNum(strphone);
			            if (i == -1)
			            {
			                // Key=value pairs joined by '^', for example
			                // Act=AddFriendShare^FriendPassportID=A123^FriendPhone=0912345678^PassportID=…^PnrPhone=…,
			                // using the user's own passport and phone from BGService.
			                String strCmd = "Act=AddFriendShare" + "^" +
			                        "FriendPassportID" + "=" + txtFriendID.getText().toString() + "^" +
			                        "FriendPhone" + "=" + strphone + "^" +
			                        "PassportID" + "=" + BGService.gstrPassportID + "^" +
			                        "PnrPhone" + "=" + BGService.gstrPnrPhone;
			                //Hide keyboard.
			                InputMethodManager imm = (InputMethodManager)BGAddFriend.this.getSystemService(Service.INPUT_METHOD_SERVICE);
			                imm.hideSoftInputFromWindow(txtFriendID.getWindowToken(), 0);
			                
			                // finish() only schedules closing, so the message below is still sent;
			                // if BGAbility.handler is null the command is dropped with no notice.
			                finish();
			                if (BGAbility.handler != null){
			                    Message msg = new Message();
			                    msg.what = 0;
			                    msg.obj = strCmd;
			                    BGAbility.handler.sendMessage(msg);
			                };
			            } else{
			                Toast.makeText(BGAddFriend.this, "手機號碼已存在，請移除後再新增。", Toast.LENGTH_SHORT).show();
			            }
			        }
			        else
			        {
			        	
			        	if (!strphone.startsWith("09"))
			        		strErrorMsg = "手機號碼開頭需為09";
			        	if (strphone.length() != 10){
			        		// Adds a separator only when the prefix message is already present, so
			        		// a single error has no leading comma.
			        		if (!strErrorMsg.equals(""))
			        			strErrorMsg = strErrorMsg + "，";
			        		strErrorMsg = strErrorMsg + "手機號碼長度需為10碼";	
			        	};
			        	
			        	strErrorMsg = strErrorMsg + "。";
			        	
			            Toast.makeText(BGAddFriend.this, strErrorMsg, Toast.LENGTH_SHORT).show();
			        }
			    }
			}
		};
		btnFriendAdd.setOnClickListener(ocl_btnFriendAdd);
        
	    //btnFriendCancel Click Event
		OnClickListener ocl_btnFriendCancel = new OnClickListener() {
			@Override
			public void onClick(View v) {			    
			    finish();
			}
		};
		btnFriendCancel.setOnClickListener(ocl_btnFriendCancel);
        
	    _initControls();

	}//end of onCreate
	
	private void _initControls() {
		thisActivity = this;
		setBarTitle("加入親友");
		
		setLeftButton(R.string.bgapp_name, BGMain.class);
		setRightButton(0,NpaCallActivity.class );
	}
	
	/**
	 * Opens NPADB.sqlite in the app's data folder, creating the file and MyFriendTable when
	 * absent, then runs a query for rows whose PnrPhone equals strPhone.
	 */
	private int FindPhoneNum(String strPhone){
		int intValue = -1;
	    
	    final String CreateTable = "CREATE TABLE IF NOT EXISTS MyFriendTable "+
                "(ID INTEGER PRIMARY KEY, PassportID VARCHAR , Nickname VARCHAR , PnrPhone VARCHAR)";
	    final String DBKey = "MyFriendTable";
	    URI uri = URI.create("file:///data/data/" + getPackageName() + "/NPADB.sqlite");
	    
	    File f = new File(uri);
	    if(!f.exists()){         
	        try { 
	            // A failure here is ignored; openOrCreateDatabase below still tries to open the
	            // path.
	            f.createNewFile();  
	        } catch (IOException e) { 
	        } ;
	    };
	    
	    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
	    // The nested finally blocks close the statement before the database, and the database even
	    // when execSQL or compile throws.
	    try {
	    db.execSQL(CreateTable);
	    
	    String strStatement ="";
        strStatement = "SELECT ID,PassportID,Nickname,PnrPhone FROM "+DBKey+
          " WHERE PnrPhone=?" + " AND ID != -1";
        
        SQLiteStatement transStatement = db.compileStatement(strStatement);
        try {
            // Index 1 binds the only placeholder, so the phone text is never spliced into the SQL.
            transStatement.bindString(1,strPhone);
            transStatement.execute();
        } finally {
            transStatement.close();
        }
	    } finally {
	    if (db.isOpen()) {
	        db.close();
	    }
	    }
	    
	    return intValue;
	}
	
	@Override
	protected void onDestroy() {
	    // Clears the static only if no newer instance has since replaced it with its own handler.
	    if (handler == ownHandler) {
	        handler = null;
	    }
	    System.gc();
	    super.onDestroy();
	}
}
