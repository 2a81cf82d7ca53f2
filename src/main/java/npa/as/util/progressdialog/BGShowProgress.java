/*
 * Runnable that replaces any current progress dialog and timeout with new ones for a command.
 * Holding the dialogobj lock, it stops the old BGSendTimeout, cancels the old dialog, builds a
 * dialog keyed by BGService.getActKey(strCommand) that touches and keys cannot close, shows it,
 * and starts a new timeout with the same key. BGCloseProgress takes the same lock and clears these
 * static fields when its key matches.
 */
package npa.as.util.progressdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import npa.as.util.BGSendTimeout;
import npa.as.util.BGService;

public class BGShowProgress implements Runnable
{
	String							strMsg;
	String							strCommand;
	Context							context;
	Handler							handler;
	/**
	 * Lock shared with BGCloseProgress; it guards the two static fields below.
	 */
	public static Object					dialogobj = new Object();
	public static BGCustomProgressDialog	gprogressdialog = null;
	public static BGSendTimeout				gsendtimeout = null;

	public BGShowProgress(Context context, Handler handler, String sMsg, String strCommand)
	{
		this.context = context;
		this.handler = handler;
		this.strMsg = sMsg;
		this.strCommand = strCommand;
	}

	@Override
	public void run()
	{
		synchronized (dialogobj)
		{
			try
			{
			    if (null != gsendtimeout)
			    {
    		        // The old timeout is stopped with its own key, not with the key of the new
    		        // command.
    		        String strTmp = gsendtimeout.getAct();
    		        gsendtimeout.SetStop(strTmp);
    		        gsendtimeout = null;
			    }
			}
			catch (Exception e)
			{
			}
			// Each cleanup step has its own try block, so a failure in one step still lets the
			// later steps run.
			try
			{
			    if (null != gprogressdialog)
			    {
	                gprogressdialog.cancel();
	                gprogressdialog = null;
			    }
			}
			catch (Exception e1)
			{
			}
		    
			try
			{
	            String	actionkey = BGService.getActKey(strCommand);
	    		gprogressdialog = new BGCustomProgressDialog(context, handler, strMsg, actionkey);
	    		gprogressdialog.setTitle("處理中");
	    		gprogressdialog.setMessage(strMsg);
				// 設定ProgressDialog 點選螢幕不取消
	            gprogressdialog.setCanceledOnTouchOutside(false);
				// 禁止按下back鍵
	            gprogressdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						// Returning true consumes every key event, back included, so no key can
						// close the dialog.
						return true;
					}
					});
				gprogressdialog.show();
				
				// 啟動計時器
	            gsendtimeout = new BGSendTimeout(actionkey);
	            gsendtimeout.start();
			}
			catch (Exception e2)
			{
			}
		}
	}

}
