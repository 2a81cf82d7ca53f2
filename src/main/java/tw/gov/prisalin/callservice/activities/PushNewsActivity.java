/*
 * Shows a pushed news page in a WebView, taking the URL from the launching Intent's "PUSH_URL"
 * extra, and clears the launcher badge count on creation. onCreate sets up the title bar and
 * buttons, then _initControls shows a progress dialog, adds the WebView, loads the URL, and
 * installs a client that tracks each page load. When _checkNetwork finds no usable connection, a
 * no-connection alert is shown instead of loading. Each page start launches a 10-second timer
 * thread that raises a "system busy" alert if that load is still the latest and unfinished.
 * onResume rewinds the WebView history to its first page, and onDestroy tears the WebView down.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import me.leolin.shortcutbadger.ShortcutBadger;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class PushNewsActivity extends BaseActivity {
	private final static boolean D 		 = false;
	private static final String BLANK_url= "file:///android_asset/blankpage.html";
	private static final String TAG		 = "PushNewsActivity";
	private ProgressDialog  m_dialog;
	private AlertDialog dialogNetwork;
	private WebView		m_wv;
	private static Context mContext;

	private static String pushNewsUrl	 = "";

	/**
	 * Right button: records an analytics event, then opens NotificationSettingActivity, handing it
	 * this activity through its static fromActivity field and suppressing the transition
	 * animation.
	 */
	private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendEventToGoogleAnalytics("推播訊息","推播設定");
			NotificationSettingActivity.fromActivity = PushNewsActivity.this;
			Intent intent = new Intent(PushNewsActivity.this,NotificationSettingActivity.class);
			intent.putExtra("NotificationSettingActivity", "推播設定");
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	};
	private View.OnClickListener _OnBtnLeftClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Steps back through the WebView's own history first; only when no earlier page exists
			// does it leave for NpaCallActivity, where FLAG_ACTIVITY_CLEAR_TOP reuses an existing
			// instance in the task and finishes the activities above it.
			if(m_wv.canGoBack())
				m_wv.goBack();
			else {
				PushNewsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NpaCallActivity.fromActivity = PushNewsActivity.this;
						Intent intent = new Intent(PushNewsActivity.this, NpaCallActivity.class);				
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				});
			}
		}
	};

	private void _initControls()
	{
		// 設定 Context
		thisActivity = this;
		
		// init. dialog object
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_dialog = new ProgressDialog(thisActivity);
				m_dialog.setMessage("載入中請稍後...");
				// Cancelable, so the user can dismiss the loading dialog with the back key before
				// the page finishes.
				m_dialog.setCancelable(true);
				m_dialog.show();
			}
		});
		
		Log.d("cch", "#############");
			
		final RelativeLayout layout = (RelativeLayout)findViewById(R.id.base_web_view_container);

		// The WebView is built in code rather than inflated, and fills base_web_view_container.
		m_wv = new WebView(this);
		m_wv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		layout.addView(m_wv);
		
		m_wv.setScrollBarStyle(0); // View.SCROLLBARS_INSIDE_OVERLAY = 0;

		// Null when the extra is absent; the value is passed to _loadUrl unchanged.
		pushNewsUrl = getIntent().getStringExtra("PUSH_URL");

		_loadUrl(pushNewsUrl);
		
		// The timeout flag is shared by every page load. Each timer only raises the warning
		// if its own load is still the latest one.
		m_wv.setWebViewClient(new WebViewClient() {
			// timeout stays true from a page start until onPageFinished, while loadId grows by one
			// per start.
			volatile boolean timeout;
			volatile int loadId;
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces a failed page with the bundled blank page; that load fires
				// onPageStarted again and starts a fresh timer.
				view.loadUrl(BLANK_url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				PushNewsActivity.this.startProgressBar();
				timeout = true;
				final int myLoad = ++loadId;
				// Show a "system busy" dialog if the page hasn't finished loading after 10 seconds
				new Thread(new Runnable() {

					@Override
					public void run() {
						Looper.prepare();
						try {
							// After 10 seconds the progress dialog is cancelled whether or not the
							// page has finished.
							Thread.sleep(1000 * 10);
							m_dialog.cancel();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(timeout) {
							Log.d("timeout", "true");
						} else {
							Log.d("timeout", "false");
						}
						
						// Example: page A starts with id 1, then a redirect starts page B with id
						// 2 within 10 seconds; A's timer sees 1 ≠ 2 and stays silent, so only B's
						// timer can show the alert.
						if(timeout && myLoad == loadId) {
							_createDialog();
						}
					}
				}).start();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				m_dialog.cancel();
				timeout = false;
				// Clears the cache, including disk files, after every finished page.
				view.clearCache(true);
				PushNewsActivity.this.stopProgressBar();
			}
		});
		
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Static reference to the latest instance; onDestroy clears it only when it still points
		// at that instance, so a newer instance's reference survives.
		mContext = this;
		
		// Resets both the launcher badge and the app-wide counter.
		ShortcutBadger.removeCount(this);
		MyApplication.badgeCount = 0;
		
		// The custom title must be requested before setContentView and is applied only if the
		// request was granted.
		final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.pushnewsactivity);
        if (customTitle)
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        
        this.setBarTitle(R.string.title_pushnews);
        
        setLeftButton(R.string.last_page,_OnBtnLeftClick);
        setRightButton(0, NpaCallActivity.class);
        setRightButton("推播設定", _OnBtnRightClick);
        setRightButtonText("推播設定");
        

		_initControls();
		
		new Mythread().start();
		
    }
    
	@Override
	protected void onDestroy()
	{
		this.finish();
		
		// The WebView is detached from its parent before destroy(), then nulled so the null checks
		// in onResume and _loadUrl skip it.
		if(m_wv != null)
		{
			m_wv.removeAllViews();
			m_wv.setTag(null);
			m_wv.clearCache(true);
			m_wv.clearHistory();
			((RelativeLayout)m_wv.getParent()).removeView(m_wv);
			m_wv.destroy();
			m_wv = null;
		}
		
		if(mContext == this)
			mContext = null;
		
		System.gc();
		
		Log.d("cch","PushNewsActivity onDestroy");
		
		super.onDestroy();
	}

    @Override
    protected void onStart() {
    	super.onStart();
    }
    
	public class Mythread extends Thread
	{
		public void run(){
			super.run();	
		}
	}

	private void _loadUrl(String strUrl) {
		// Loads only when the active network is connected and available; otherwise the WebView
		// stays empty and an alert is shown.
		if(_checkNetwork()) {
			// 取得新聞訊息資料
			if(m_wv != null)
				m_wv.loadUrl(strUrl);
		} else {
			_createUnconnectingWebDialog();
		}
	}
	
	private void _createDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Uses this instance of the activity.
				dialogNetwork = new AlertDialog.Builder(PushNewsActivity.this)
	                .setTitle("")
	                .setMessage("系統忙碌中，請稍後再試")
	                .setIcon(android.R.drawable.ic_dialog_info)
	                .setPositiveButton("確認", _OnDialogNetworkClick)
	                .create();
				// Not cancelable, so the confirm button is the only way to close the alert.
				dialogNetwork.setCancelable(false);
				try{
					// Showing a dialog for a finishing activity is skipped, and any exception from
					// show() is swallowed.
					if(!isFinishing() && !dialogNetwork.isShowing())
						dialogNetwork.show();
				}catch(Exception e){}
			}
		});
	}
	
	private void _createUnconnectingWebDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Closes the loading dialog before the no-connection alert appears.
				m_dialog.cancel();
				AlertDialog dialog;
				dialog = new AlertDialog.Builder(PushNewsActivity.this)
                .setTitle("")
                .setMessage("請確認網路連線狀態")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("確認", _OnDialogNetworkClick)
                .create();
				dialog.setCancelable(false);
				try{if(!isFinishing())dialog.show();}catch(Exception e){}
			}
		});
	}
	
	/**
	 * Shared by both alerts; the empty body means a press only dismisses the dialog.
	 */
	private android.content.DialogInterface.OnClickListener _OnDialogNetworkClick = new android.content.DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	
	private boolean _checkNetwork() {
		ConnectivityManager ConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which the check below treats as offline.
		NetworkInfo aNet = ConnMgr.getActiveNetworkInfo();
		if ((aNet != null) && (aNet.isConnected()) && (aNet.isAvailable()))
			return true;
		else
			return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rewinds to the first history entry, so returning to this screen shows the pushed page
		// again.
		if(m_wv != null)
			while(m_wv.canGoBack())
				m_wv.goBack(); 
	}
}
