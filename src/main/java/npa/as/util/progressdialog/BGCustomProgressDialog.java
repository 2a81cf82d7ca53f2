/*
 * ProgressDialog that also carries a Handler, a message and a command key, so code holding the
 * shared dialog can read its key or reach its handler.
 */
package npa.as.util.progressdialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class BGCustomProgressDialog extends ProgressDialog
{
	Context		context;
	Handler		handler;
	String		strMsg;
	String		strCommandKey;

	public BGCustomProgressDialog(Context context, Handler handler, String strMsg, String strCommandKey)
	{
		super(context);
		this.context = context;
		this.handler = handler;
		this.strMsg = strMsg;
		this.strCommandKey = strCommandKey;
	}

	public Handler getHandler()
	{
		return handler;
	}

	/**
	 * BGCloseProgress compares this key with its own before it cancels the dialog.
	 */
	public String getKey()
	{
		return strCommandKey;
	}
}
