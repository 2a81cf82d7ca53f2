/*
 * Runs the screen where the user types the activation code received for a new account, or asks for
 * it to be sent again. Both buttons build a '^'-separated key=value request and post it as what 0
 * to the static handler. Case 0 checks the network, shows a progress dialog and forwards the text
 * to BGService.handler. Other code reaches this screen through the same handler: what 1 closes the
 * matching progress dialog and reports a failed send, what 4 closes the screen, and what 5 shows a
 * notice.
 */
package npa.as.util.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import npa.as.util.BGService;
import npa.as.util.obj.BGEditInputEvent;
import npa.as.util.progressdialog.BGCloseProgress;
import npa.as.util.progressdialog.BGShowProgress;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class BGOpenCode extends BGBaseActivity {
	
	Button btnopencodeenter = null;
	Button btnopencodeback = null;
	Button btnopencoderesend = null;
	
	EditText editopencode = null;
	
	Dialog dialog = null ;
	
	/**
	 * Static so other components can post to this screen; each new instance replaces it in
	 * onCreate, and onDestroy clears it only while it still points at that instance's handler.
	 */
	public static Handler handler = null;
	
	/**
	 * Remembers the Handler this instance created, so onDestroy can tell whether another instance
	 * has since replaced the static field.
	 */
	private Handler ownHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean requestFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
    	this.setContentView(R.layout.bgopencode);
    	
    	if (requestFeature)	{
    		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.maintitlebar);
		};
    	    	
    	btnopencoderesend = (Button)findViewById(R.id.btnopencoderesend);
    	
    	btnopencodeenter = (Button)findViewById(R.id.btnopencodeenter);
    	btnopencodeback = (Button)findViewById(R.id.btnopencodeback);
    	
    	editopencode = (EditText)findViewById(R.id.editopencode);
    	
    	editopencode.addTextChangedListener(new BGEditInputEvent(this, editopencode));
    	
    	btnopencoderesend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The phone number is taken from BGService rather than from the screen, and
				// ReSendType=NewUser marks the request as a resend for account opening.
				String strMSG = "Act=ReSendOpenCode^PnrPhone="+BGService.gstrPnrPhone+"^ReSendType=NewUser";
				
				handler.sendMessage(handler.obtainMessage(0, strMSG));
				
			}
		});  	
    	    	
    	btnopencodeenter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String strErrMessage = "";
				String strOpenCode = editopencode.getText().toString();
				
				// An empty code shows a toast and returns, so no request is sent.
				if (strOpenCode.length() == 0)	strErrMessage = "請輸入驗證碼";				
				
				if (!strErrMessage.equals(""))	{
					Toast.makeText(BGOpenCode.this, strErrMessage, Toast.LENGTH_SHORT).show();	
					return;
				};
				
				String strMSG = "Act=OpenNewAccount^PassportID="+BGService.gstrPassportID+"^PnrPhone="+BGService.gstrPnrPhone+"^OpenCode="+strOpenCode;
				
				handler.sendMessage(handler.obtainMessage(0, strMSG));
				
			}
		});    	
    	
    	btnopencodeback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BGOpenCode.this.finish();
			}
		});
    	
    	  	
    	Object obj = new Object();    	
    	    	
    	handler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					synchronized (obj) 
					{					
						switch(msg.what)
						{
							case 0:
								// With no base activity the network check is skipped and the
								// request goes ahead.
								if (bgbaseactivity != null)	{
									if (!BGService._checkNetwork(bgbaseactivity))	{
										Toast.makeText(bgbaseactivity,"沒有網路。",Toast.LENGTH_LONG).show();
										return;
									};
								};								
								
								String strText = String.valueOf(msg.obj);
								
								// The progress dialog gets the request text as its last argument;
								// case 1 closes it only when its getKey() equals msg.obj, so a
								// reply must carry that same text.
								BGShowProgress setMR = new BGShowProgress(bgbaseactivity,handler,"請稍候",strText);
								handler.post(setMR);
								
								// The request goes to BGService as what 0 with the same text; if
								// BGService.handler is null the progress dialog still shows but
								// nothing is sent.
								if (BGService.handler != null)
								{
									Message msgs = new Message();
									msgs.what = 0;
									msgs.obj = strText;
									BGService.handler.sendMessage(msgs);
								}
								
								break;							
							
							case 1:
								//傳回開通帳號收訊狀態
								if (BGShowProgress.gprogressdialog==null || !(BGShowProgress.gprogressdialog.isShowing())) return;
								
								String strWhichProgressdialog = String.valueOf(msg.obj);

								if (BGShowProgress.gprogressdialog.getKey().equals(strWhichProgressdialog) ) {
							
									BGCloseProgress cpgd = new BGCloseProgress(strWhichProgressdialog);
									handler.post(cpgd);
																
									// arg1 == 1 marks a failed send and adds a notice; any other
									// value only closes the dialog.
									if (msg.arg1 == 1)	{
										//傳送失敗
										NoticeDialog(BGOpenCode.this, "傳送失敗,請檢查網路狀態或稍後再試");
									}
								}
								
							break;	
							
							case 4:	//結束此頁面
								BGOpenCode.this.finish();
							break;
							
							case 5:	//方便提示							
								NoticeDialog(BGOpenCode.this, String.valueOf(msg.obj));
							break;							
						};
					}
				}
				catch(Exception ee){ Log.e("BGOpenCode", "handleMessage failed", ee); }
			}
		};
    	
				
		ownHandler = handler;
		this._initControls();
	}
	
	private void _initControls() {
        thisActivity = this;

        this.setBarTitle("開通帳號");
        this.setLeftButton(R.string.bgapp_name, BGMain.class);
        this.setRightButton(0, NpaCallActivity.class);
    }
	
	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (ownHandler != null) {
			// Dropping queued messages and posted runnables stops them from running against this
			// activity after it is destroyed.
			ownHandler.removeCallbacksAndMessages(null);
			if (handler == ownHandler) handler = null;
			ownHandler = null;
		}
		super.onDestroy();
		
		btnopencoderesend = null;
		btnopencodeenter = null;
    	btnopencodeback = null;
		
		System.gc();
	}

	@Override
	public void finish() {
		super.finish();
		
		// Called after super.finish() so that closing this screen plays no transition animation.
		overridePendingTransition(0,0);
	}

	private void NoticeDialog(Context ctx,String strMSG)
    {
    	// Only one notice is tracked in dialog; the earlier one is dismissed first so onDestroy
    	// can close whichever is current.
    	if (dialog != null && dialog.isShowing()) {
    		dialog.dismiss();
    	};
    	
        dialog = new Dialog(ctx, R.style.MyDialog);
        dialog.setContentView(R.layout.bgdialog_layout);
        TextView txtdialog_message = (TextView) dialog.findViewById(R.id.txtdialog_message);
        txtdialog_message.setText(strMSG);
        Button btndialog_enter = (Button) dialog.findViewById(R.id.btndialog_enter);
        dialog.show();
        btndialog_enter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

}
