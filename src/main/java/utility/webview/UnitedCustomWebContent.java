package utility.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

/**
 * Shows one web page under the shared title bar. Extras: "url" (the page to load) and "title"
 * (the bar title). The left button steps back through the WebView history and leaves the screen on
 * the first page. Pages may hand blob: downloads to JavaScriptInterface, registered as "Android".
 */
public class UnitedCustomWebContent extends BaseActivity {
	private static final String TAG = "UnitedCustomWebContent";

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";

	private WebView m_wv;
	private String pageUrl = "";
	private AlertDialog dialogNetwork;

	private View.OnClickListener _OnBtnLeftClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 先回上一頁網頁，已在第一頁則離開
			if (m_wv != null && m_wv.canGoBack())
				m_wv.goBack();
			else
				finish();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView.
		final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.united_custom_web_content);
		if (customTitle)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);

		thisActivity = this;

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		setBarTitle(title != null ? title : "");
		setLeftButton(R.string.last_page, _OnBtnLeftClick);
		setRightButton("", (View.OnClickListener) null);

		pageUrl = getIntent().getStringExtra(EXTRA_URL);

		_initWebView();
		_loadUrl(pageUrl);
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	private void _initWebView() {
		m_wv = (WebView) findViewById(R.id.united_custom_webview);

		WebSettings settings = m_wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		m_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// 下載 blob 檔案 (JavaScriptInterface 以 "Android" 名稱呼叫)
		m_wv.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		m_wv.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				if (url != null && url.startsWith("blob")) {
					m_wv.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url));
				}
			}
		});

		m_wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				UnitedCustomWebContent.this.startProgressBar();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				UnitedCustomWebContent.this.stopProgressBar();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				UnitedCustomWebContent.this.stopProgressBar();
			}
		});
	}

	private void _loadUrl(String strUrl) {
		if (strUrl == null || strUrl.length() == 0)
			return;
		// 無網路時不載入，顯示連線提示
		if (_checkNetwork()) {
			if (m_wv != null)
				m_wv.loadUrl(strUrl);
		} else {
			_createUnconnectingWebDialog();
		}
	}

	private boolean _checkNetwork() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo aNet = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
		return (aNet != null) && aNet.isConnected() && aNet.isAvailable();
	}

	private void _createUnconnectingWebDialog() {
		dialogNetwork = new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage("網路連線異常，請確認網路連線後再試一次。")
				.setPositiveButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		dialogNetwork.show();
	}

	@Override
	public void onBackPressed() {
		if (m_wv != null && m_wv.canGoBack())
			m_wv.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (dialogNetwork != null && dialogNetwork.isShowing())
			dialogNetwork.dismiss();
		if (m_wv != null) {
			m_wv.stopLoading();
			m_wv.setWebViewClient(null);
			m_wv.setDownloadListener(null);
			m_wv.removeJavascriptInterface("Android");
			if (m_wv.getParent() instanceof android.view.ViewGroup)
				((android.view.ViewGroup) m_wv.getParent()).removeView(m_wv);
			m_wv.destroy();
			m_wv = null;
		}
		super.onDestroy();
	}
}
