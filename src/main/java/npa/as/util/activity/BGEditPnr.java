/*
 * Edits one saved contact row in the local MyShareTable and drives location sharing with that
 * contact by email or SMS. It loads the row from the starting Intent's extras and caches it in
 * fields. A share or unshare request goes to the static handler as message 0, which shows a keyed
 * progress dialog and forwards the request to BGService.handler. Later messages 1–5 on the same
 * handler report failure, finish an email or SMS share, delete the row or show a notice. Each
 * share success marks the row pending and replaces its AlreadyShareTable entry; each delete
 * removes both.
 */
package npa.as.util.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import npa.as.util.BGService;
import npa.as.util.helper.BGEmailHelper;
import npa.as.util.progressdialog.BGCloseProgress;
import npa.as.util.progressdialog.BGShowProgress;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class BGEditPnr extends BGBaseActivity {
	/**
	 * Intent action string used to build an Intent in the SMS-success branch of the handler.
	 */
	public static String SMS_SEND = "npa.as.util.sendmsg";
	TextView txtEditStatus = null, txtNotice = null;
	EditText txtEditName = null, txtEditPhoneNum = null, txtEditEmail = null;
	Button btnEditPnr = null, btnEditDelete = null, btnEditSendEmail = null,
			btnEditSmsShare = null;
	
	/**
	 * Cached copies of the row as loaded from extras; name, phone and email are refreshed only
	 * after a successful save, so share requests and AlreadyShareTable writes use the last saved
	 * values, not unsaved text in the fields.
	 */
	String gstrName = "", gstrPhoneNum = "", gstrEmail = "", strStatus = "";;

	/**
	 * intID stays -1 when no "ID" extra arrives, and every database write below is skipped in that
	 * case; intEmail_Code is the request code onActivityResult compares against.
	 */
	int intID = -1 ,intEmail_Code = 888;
	
	/**
	 * Public and static so it can be reached through the class without a reference to this
	 * activity; it is replaced on each onCreate.
	 */
	public static Handler handler = null;
	Dialog dialog = null;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can
		// only be applied afterwards, hence the split around the content call.
		boolean blnTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.bgeditperson);
		if (blnTitleBar) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}

		txtEditStatus = (TextView) findViewById(R.id.txtEditStatus);
		txtEditName = (EditText) findViewById(R.id.txtEditName);
		txtEditPhoneNum = (EditText) findViewById(R.id.txtEditPhoneNum);
		txtEditEmail = (EditText) findViewById(R.id.txtEditEmail);
		txtNotice = (TextView) findViewById(R.id.txtNotice);

		btnEditPnr = (Button) findViewById(R.id.btnEditPnr);
		btnEditDelete = (Button) findViewById(R.id.btnEditDelete);
		btnEditSendEmail = (Button) findViewById(R.id.btnEditEmailShare);
		btnEditSmsShare = (Button) findViewById(R.id.btnEditSmsShare);
		// Every handleMessage body runs while holding this lock, so message handling does not
		// overlap.
		final Object lock = new Object();
		handler = new Handler() {
			public void handleMessage(Message msg) {
				try{
				synchronized (lock) {
					String key = "";
					BGShowProgress dialog = null;
					switch (msg.what) {
					case 0:
						if(bgbaseactivity!= null){
							// With no network a toast is shown and the method returns early, which
							// also skips the PASSPORT_ERROR check at the end.
							if(!BGService._checkNetwork(bgbaseactivity)){
								Toast.makeText(bgbaseactivity, "沒有網路。", Toast.LENGTH_LONG)
								.show();
								return;
							}
						}
						// The whole request string serves as the progress key, so a later message
						// 1 must carry the same string to be matched to this dialog.
						key  = String.valueOf(msg.obj);
						dialog = new BGShowProgress(bgbaseactivity, handler, "請稍候", key);
						handler.post(dialog);
						// If BGService has no handler yet, the progress dialog is still shown but
						// no request is forwarded.
						if (BGService.handler != null) {
							Message msgServer = new Message();
							msgServer.what = 0;
							msgServer.obj = key;
							BGService.handler.sendMessage(msgServer);
						}
						break;
					case 1:
						if (BGShowProgress.gprogressdialog != null
								&& BGShowProgress.gprogressdialog.isShowing()) {
						
							key = String.valueOf(msg.obj);
							if(BGShowProgress.gprogressdialog.getKey().equals(key))
							{
							BGService.LogE("arg", String.valueOf(msg.arg1));
							BGService.LogE("arg2", String.valueOf(msg.arg2));
							// Only arg1 == 1 is acted on: a failure notice is shown and the
							// matching progress dialog is closed; any other arg1 leaves the dialog
							// open.
							if(msg.arg1==1)
							{
								NoticeDialog(BGEditPnr.this, "傳送失敗,請檢查網路狀態或稍後再試");
								BGCloseProgress closeProgress = new BGCloseProgress(key);
								handler.post(closeProgress);
								
							}
							}
						}
						break;
					case 2:
						SendEmail(gstrEmail);
						break;
					case 3:
						String strResult;
						try {
							strResult = "您的朋友  " + BGService.gstrNickname + " 分享他的平安護照" +
									BGService.gstrPassportID + "可由查詢親友分頁新增好友。\n" + "人身安全定位APP" + "\n\n" + "從我的Android分享。";
							Intent SendIntent = new Intent(SMS_SEND);
							Toast.makeText(BGEditPnr.this, "分享成功。", Toast.LENGTH_SHORT).show();
							
							// When the row has an ID, it is marked pending with a fresh timestamp,
							// the status label is updated to match, the phone field is locked, and
							// its AlreadyShareTable entry is rewritten.
							if(intID!= -1)
							{
								File dbFlie;
								// Database file under the app's data directory; it is created
								// empty if missing, and CREATE TABLE IF NOT EXISTS makes the
								// UPDATE valid even on a fresh file.
								URI dbpath = URI.create("file:///data/data/"+ BGEditPnr.this.getPackageName()+ "/NPADB.sqlite");
								dbFlie = new File(dbpath);
								if (dbFlie.exists() == false) {
									try {
										dbFlie.createNewFile();
									} catch (IOException e) {
	
									}
								}
								SQLiteDatabase db =  SQLiteDatabase.openOrCreateDatabase(dbFlie,null);
								String strCreate = "CREATE TABLE IF NOT EXISTS MyShareTable (ID INTEGER PRIMARY KEY, Nickname VARCHAR, PhoneNum VARCHAR, Email VARCHAR , isShare VARCHAR, OPDATE VARCHAR)";
								db.execSQL(strCreate);
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String OPDATE = dateFormat.format(new Date());
								String strSqlCommand = "UPDATE MyShareTable SET isShare='待確認',OPDATE='" + OPDATE + "' WHERE ID=" + String.valueOf(intID);
								BGService.LogE("strSqlCommand", strSqlCommand);
								db.execSQL(strSqlCommand);
								if (db.isOpen())
									db.close();
								txtEditStatus.setText("狀態:待確認");
								txtEditPhoneNum.setEnabled(false);
								InertAlreadyData();
							}
						} catch (Exception e) {
							// Any exception in this branch, including from the database, ends in
							// this failure toast instead of the outer handler's generic one.
							Toast.makeText(BGEditPnr.this, "簡訊分享失敗。", Toast.LENGTH_SHORT).show();
						}
						break;
					case 4:
						RemoveData();
						break;
					case 5:
						NoticeDialog(BGEditPnr.this, String.valueOf(msg.obj));
						break;
					default:
						break;
					}
					
					// Runs after the switch for every message not returned from early, so a what
					// equal to BGService.PASSPORT_ERROR closes the activity unless it also matched
					// an earlier case that returned.
					if (msg.what == BGService.PASSPORT_ERROR) {
						finish();
					}
				}// synchronized
				}catch(Exception e){
					BGService.LogE("BGEditPnr", String.valueOf(e));
					Toast.makeText(BGEditPnr.this, "處理失敗,請稍後再試。", Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Each extra is optional; a missing key leaves the field default (empty string or -1) and
		// the matching view untouched.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("ID")) {
				intID = extras.getInt("ID");
			}
			if (extras.containsKey("Status")) {
				strStatus = extras.getString("Status");
				txtEditStatus.setText("狀態:"+strStatus);
			}
			if (extras.containsKey("Name")) {
				gstrName = extras.getString("Name");
				txtEditName.setText(gstrName);
			}

			if (extras.containsKey("PhoneNum")) {
				gstrPhoneNum = extras.getString("PhoneNum");
				txtEditPhoneNum.setText(gstrPhoneNum);
			}
			if (extras.containsKey("Email")) {
				gstrEmail = extras.getString("Email");
				txtEditEmail.setText(gstrEmail);
			}
		}

		BGService.LogE("EditPnr_ID", String.valueOf(intID));
		BGService.LogE("EditPnr_Status", strStatus);
		BGService.LogE("EditPnr_Name", gstrName);
		BGService.LogE("EditPnr_PhoneNum", gstrPhoneNum);
		BGService.LogE("EditPnr_Email", gstrEmail);

		btnEditSendEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Email sharing needs both a saved email and a saved phone; the toast mentions
				// only the phone.
				if (gstrEmail.equals("") || gstrPhoneNum.equals("")) {
					Toast.makeText(getBaseContext(), "電話號碼空白", Toast.LENGTH_SHORT)
							.show();
				} else {
					SendShare("E");
				}
			}

		});
		btnEditSmsShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// SMS sharing is gated by a confirmation dialog; the phone check runs only after
				// "發送" is pressed, and "取消" just closes the dialog.
				AlertDialog.Builder ad = new AlertDialog.Builder(
						BGEditPnr.this);
				ad.setTitle("提醒");
				ad.setMessage("簡訊通知分享須自行付費予電信業者!若要繼續請按發送。");
				ad.setPositiveButton("發送",
						new AlertDialog.OnClickListener()
						{

							public void onClick(DialogInterface dialog, int which)
							{
								if (gstrPhoneNum.equals("")) {
									Toast.makeText(getBaseContext(), "電話號碼空白", Toast.LENGTH_SHORT)
											.show();
								} else {
									SendShare("S");
								}
							}
						});
				ad.setNegativeButton("取消", null);
				ad.show();
			}

		});
		btnEditPnr.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String strName = txtEditName.getText().toString();
				String strPhoneNum = txtEditPhoneNum.getText().toString();
				String strEmail = txtEditEmail.getText().toString();
				boolean isEmail = BGEmailHelper.isEmail(strEmail);
				
				// A valid number must be exactly 10 characters starting with "09": "0912345678"
				// passes, while "912345678" and "09123456789" fail.
				if (strPhoneNum.startsWith("09")&& strPhoneNum.length() == 10) {
					if(isEmail == false)
					{
						Toast.makeText(BGEditPnr.this, "Email格式錯誤，請檢查。", Toast.LENGTH_SHORT).show();
						// A rejected email restores the last saved value in the field and leaves
						// the database unchanged.
						txtEditEmail.setText(gstrEmail);
						return;
					}
					if (intID != -1) {
						File dbFlie;
						URI dbpath = URI.create("file:///data/data/"+ getPackageName()+ "/NPADB.sqlite");
						dbFlie = new File(dbpath);
						if (dbFlie.exists() == false) {
							try {
								dbFlie.createNewFile();
							} catch (IOException e) {
	
							}
						}
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String OPDATE = dateFormat.format(new Date());
						
						SQLiteDatabase db =  SQLiteDatabase.openOrCreateDatabase(dbFlie,null);
						String strCreate = "CREATE TABLE IF NOT EXISTS MyShareTable (ID INTEGER PRIMARY KEY, Nickname VARCHAR, PhoneNum VARCHAR, Email VARCHAR , isShare VARCHAR, OPDATE VARCHAR)";
						db.execSQL(strCreate);
						// Bound parameters carry the user-typed values, and the ID is bound as
						// text.
						String strSqlCommand2 = "UPDATE MyShareTable SET Nickname=?,PhoneNum=?,Email=?,OPDATE=? WHERE ID=?";
						SQLiteStatement Stmt = db.compileStatement(strSqlCommand2);
						Stmt.bindString(1, strName);
						Stmt.bindString(2, strPhoneNum);
						Stmt.bindString(3, strEmail);
						Stmt.bindString(4, OPDATE);
						Stmt.bindString(5, String.valueOf(intID));
						Stmt.executeUpdateDelete();
						if (db.isOpen())
							db.close();
						// The email share button is shown only when the saved email is non-empty,
						// which matches the check made at startup.
						if (strEmail.length() > 0) {
							btnEditSendEmail.setVisibility(View.VISIBLE);
						} else {
							btnEditSendEmail.setVisibility(View.INVISIBLE);
						}
						gstrName = strName;
						gstrPhoneNum = strPhoneNum;
						gstrEmail = strEmail;
					}
					// Shown after any valid input, even when intID is -1 and nothing was written.
					Toast.makeText(BGEditPnr.this, "修改完成", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(BGEditPnr.this, "手機長度或格式輸入錯誤!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		btnEditDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String strStatus = txtEditStatus.getText().toString();
				// The status is read back from the label text, so a row that is pending or shared
				// gets an unshare request through the handler, while any other status deletes the
				// row locally and closes the screen.
				if (strStatus.equals("狀態:待確認")||strStatus.equals("狀態:已分享")) {
					RemoveShare();
				} else {
					RemoveData();
				}
			}
		});
		String strStatus = txtEditStatus.getText().toString();
		
		// The phone number can be edited only while the status label contains "未分享"; any other
		// status, or no status extra, locks it.
		if(strStatus.indexOf("未分享") == -1)
		{
			txtEditPhoneNum.setEnabled(false);
		}
		if(gstrEmail.equals("")){
			btnEditSendEmail.setVisibility(View.INVISIBLE);
		}
		
		//横幅页面的抬头
		_initControls();
	}
	
	/**
	 * Registers this activity with the base class and sets the bar's title and its left and right
	 * navigation targets.
	 */
	private void _initControls() {
        thisActivity = this;
        setBarTitle("分享設定");
		setLeftButton(R.string.bgapp_name, BGMain.class);
		setRightButton(0, NpaCallActivity.class);
    }

	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) 
	{
	    
	    // Only results carrying intEmail_Code produce a toast; other request codes and other
	    // result codes are ignored.
	    if (intEmail_Code == requestCode) 
	    {
	        if (resultCode == RESULT_OK) 
	        {
	            Toast.makeText(getBaseContext(), "OK", Toast.LENGTH_SHORT).show();
	        } 
	        else if (resultCode == RESULT_CANCELED) 
	        {
	            Toast.makeText(getBaseContext(), "Cancel", Toast.LENGTH_SHORT).show();
	        }
	    }

	}

	/**
	 * Handles message 2: it closes a progress dialog only when its key is exactly "ShareLocation",
	 * refuses an empty email, marks the row pending, opens an email chooser with a prefilled
	 * subject and body, and then finishes the activity.
	 */
	private void SendEmail(String strEmail) {
		BGCloseProgress close = null;
		if(BGShowProgress.gprogressdialog!= null && BGShowProgress.gprogressdialog.isShowing())
		{
			if(BGShowProgress.gprogressdialog.getKey().equals("ShareLocation"))
			{
				close = new BGCloseProgress("ShareLocation");
				handler.post(close);
			}
		}
		if (strEmail.equals("")) {
			Toast.makeText(this,  "您的Email為空白，輸入Email後請按\"修改\"", Toast.LENGTH_SHORT).show();
			return;
		}
		// Same pending update as the SMS branch of the handler: status label, locked phone field
		// and a refreshed AlreadyShareTable entry.
		if (intID != -1) {
			File dbFlie;
			URI dbpath = URI.create("file:///data/data/"+ getPackageName()+ "/NPADB.sqlite");
			dbFlie = new File(dbpath);
			if (dbFlie.exists() == false) {
				try {
					dbFlie.createNewFile();
				} catch (IOException e) {

				}
			}
			SQLiteDatabase db =  SQLiteDatabase.openOrCreateDatabase(dbFlie,null);
			String strCreate = "CREATE TABLE IF NOT EXISTS MyShareTable (ID INTEGER PRIMARY KEY, Nickname VARCHAR, PhoneNum VARCHAR, Email VARCHAR , isShare VARCHAR, OPDATE VARCHAR)";
			db.execSQL(strCreate);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String OPDATE = dateFormat.format(new Date());
			String strSqlCommand = "UPDATE MyShareTable SET isShare='待確認',OPDATE='" + OPDATE + "' WHERE ID=" + String.valueOf(intID);
			BGService.LogE("strSqlCommand", strSqlCommand);
			db.execSQL(strSqlCommand);
			if (db.isOpen())
				db.close();
			txtEditStatus.setText("狀態:待確認");
			txtEditPhoneNum.setEnabled(false);
			InertAlreadyData();
		}
		
		String[] sendEmail = new String[] { strEmail };
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, sendEmail);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "人身安全定位-分享通知");
		intent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				"您的朋友  " + BGService.gstrNickname + " 分享他的平安護照" +
				BGService.gstrPassportID + "可由查詢親友分頁新增好友。\n" + "人身安全定位APP" + "\n\n" + "從我的Android分享。");
		// The "message/rfc822" type limits the chooser to apps that handle email.
		intent.setType("message/rfc822");
		startActivity(intent);
		Toast.makeText(this, "請發送Email給親友", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Deletes the row and its AlreadyShareTable entry, keyed by the cached phone, then finishes
	 * even when intID is -1.
	 */
	private void RemoveData() {
		if (intID != -1) {
			File dbFlie;
			URI dbpath = URI.create("file:///data/data/" + getPackageName()
					+ "/NPADB.sqlite");
			dbFlie = new File(dbpath);
			if (dbFlie.exists() == false) {
				try {
					dbFlie.createNewFile();
				} catch (IOException e) {

				}
			}
			SQLiteDatabase db =  SQLiteDatabase.openOrCreateDatabase(dbFlie,null);
			String strCreate = "CREATE TABLE IF NOT EXISTS MyShareTable (ID INTEGER PRIMARY KEY, Nickname VARCHAR, PhoneNum VARCHAR, Email VARCHAR , isShare VARCHAR, OPDATE VARCHAR)";
			db.execSQL(strCreate);
			String strSqlCommand = "DELETE FROM MyShareTable WHERE ID="+ String.valueOf(intID);
			db.execSQL(strSqlCommand);
			if (db.isOpen())
				db.close();
			
			RemoveAlreadyData();
		}
		finish();
	}
	/**
	 * Deletes every AlreadyShareTable row whose phone equals the cached gstrPhoneNum; it does
	 * nothing when intID is -1.
	 */
	private void RemoveAlreadyData() {
		if (intID != -1) {
			File dbFlie;
			URI dbpath = URI.create("file:///data/data/" + getPackageName()
					+ "/NPADB.sqlite");
			dbFlie = new File(dbpath);
			if (dbFlie.exists() == false) {
				try {
					dbFlie.createNewFile();
				} catch (IOException e) {

				}
			}
			SQLiteDatabase db =  SQLiteDatabase.openOrCreateDatabase(dbFlie,null);
			String strCreate = "CREATE TABLE IF NOT EXISTS AlreadyShareTable (ID INTEGER PRIMARY KEY, PhoneNum VARCHAR, Email VARCHAR)";
			db.execSQL(strCreate);
			String strSqlCommand = "DELETE FROM AlreadyShareTable WHERE PhoneNum=?";
			db.execSQL(strSqlCommand, new Object[] { gstrPhoneNum });
			if (db.isOpen())
				db.close();
			
		}
		
	}
	
	/**
	 * Deletes existing rows for the cached phone before inserting, so this method leaves exactly
	 * one row for that phone. It does not check intID itself, but the delete step is skipped when
	 * intID is -1.
	 */
	private void InertAlreadyData() {
		RemoveAlreadyData();
		File dbFlie;
		URI dbpath = URI.create("file:///data/data/" + getPackageName()
				+ "/NPADB.sqlite");
		dbFlie = new File(dbpath);
		if (dbFlie.exists() == false) {
			try {
				dbFlie.createNewFile();
			} catch (IOException e) {

			}
		}
		SQLiteDatabase db =  SQLiteDatabase.openOrCreateDatabase(dbFlie,null);
		String strCreate = "CREATE TABLE IF NOT EXISTS AlreadyShareTable (ID INTEGER PRIMARY KEY, PhoneNum VARCHAR, Email VARCHAR)";
		db.execSQL(strCreate);
		String strSqlCommand = "INSERT INTO AlreadyShareTable (PhoneNum, Email) Values " +
		"(?,?)";
		db.execSQL(strSqlCommand, new Object[] { gstrPhoneNum, gstrEmail });
		if (db.isOpen())
			db.close();
	
	}
	/**
	 * Closes an open progress dialog only when its key is one of the two request names, replaces
	 * any notice still showing, then shows the message in a custom dialog whose button dismisses
	 * it.
	 */
	private void NoticeDialog(Context context, String strMessage){
		BGCloseProgress close = null;
		if(BGShowProgress.gprogressdialog!= null &&BGShowProgress.gprogressdialog.isShowing())
		{
			String strKey = BGShowProgress.gprogressdialog.getKey();
			if(strKey.equals("ShareLocation")|| strKey.equals("RemoveShareLocation"))
			{
				close = new BGCloseProgress(strKey);
				handler.post(close);
			}
		}
		if(dialog!= null && dialog.isShowing())
			dialog.dismiss();
		
		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(R.layout.bgdialog_layout);
		TextView txtdialog_message = (TextView)dialog.findViewById(R.id.txtdialog_message);
		txtdialog_message.setText(strMessage);
		Button btndialog_enter = (Button)dialog.findViewById(R.id.btndialog_enter);
		dialog.show();
		
		// The listener checks the field, not a local variable, so it dismisses whichever notice is
		// current.
		btndialog_enter.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        if (dialog != null && dialog.isShowing())
		            dialog.dismiss();

		    }

		});
	}
	
	/**
	 * Builds a caret-separated key=value request; for example Method "S" ends the string with
	 * "^ShareMethod=S". Posting it as message 0 starts the progress dialog and forwards the
	 * request to the service.
	 */
	private void SendShare(String Method)
	{
		String msg = "Act=ShareLocation^PassportID="+BGService.gstrPassportID+"^PnrPhone="+BGService.gstrPnrPhone+"^FriendPhone="+
		gstrPhoneNum+"^ShareMethod="+Method;
		handler.sendMessage(handler.obtainMessage(0, msg));
	}
	/**
	 * Same request format as SendShare with Act=RemoveShareLocation and no ShareMethod field.
	 */
	private void RemoveShare()
	{
		String msg = "Act=RemoveShareLocation^PassportID="+BGService.gstrPassportID+"^PnrPhone="+BGService.gstrPnrPhone+"^FriendPhone="+
		gstrPhoneNum;
		handler.sendMessage(handler.obtainMessage(0, msg));
	}
	
	@Override
	protected void onDestroy() {
		// Requests a garbage collection before the normal teardown.
		System.gc();
		super.onDestroy();
	}
}
