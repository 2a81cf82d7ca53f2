/*
 * Wraps one Toast so it can be posted to a thread with a Looper, such as the main thread, where
 * run() shows it.
 */
package npa.as.util;

import android.content.Context;
import android.widget.Toast;

/*
 * @ClassName: BGToastShow.java  
 * @Description:Toast thread.
*/

public class BGToastShow implements Runnable {
	Context context = null;
	String strMsg = null;
	int intDuartion = 0;
	
	public BGToastShow(Context context,String strMsg,int intDuartion){
		this.context = context;
		this.strMsg = strMsg;
		this.intDuartion = intDuartion;
	};
	
	@Override
	public void run() {
		Toast.makeText(context,strMsg,intDuartion).show();
	}
	
}
