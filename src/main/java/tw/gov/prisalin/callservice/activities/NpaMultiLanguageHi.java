package tw.gov.prisalin.callservice.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import tw.gov.prisalin.callservice.R;

/**
 * Lists links to greeting pages in several languages, each opened in an external viewer.
 */
public class NpaMultiLanguageHi extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, and the title layout is applied only if the feature was
		// granted.
		boolean isCustomTitle  = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.footprint_service_multilanguagehi);
		
        if (isCustomTitle) {
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        
        _initControls();
	}
	
	private void _initControls() {
        //set bar title
        setBarTitle(R.string.title_footprint_service_multilanguagehi);
        //set left button
        setLeftButton(R.string.back_last_page, NpaCallActivity.class);
        //set right button
        setRightButton(0, NpaCallActivity.class);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
        setBackground(true, R.drawable.app_inside_bg);
	}

	@Override
	protected void onStop() {
		super.onStop();
		setBackground(false, R.drawable.app_inside_bg);
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setBackground(false, R.drawable.app_inside_bg);
		System.gc();
		finish();
	}
	
	public void onCall_Japan(View view) {
		sendEventToGoogleAnalytics("多國日常問候語", "日本");
		// When no app can open the page URL, the exception is caught and the site home is tried.
		// If that second attempt also fails, the tap is ignored.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri	
					.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=80049&ctNode=12893&mp=1")));

		} catch (Exception eee) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.prisalin.gov.tw")));
			} catch (Exception e) {
				// No app can open web links; stay on this screen.
			}
		}
		// Passing 0 for both animations switches off the transition.
		overridePendingTransition(0, 0);
	}
	
	public void onCall_Korea(View view) {
		sendEventToGoogleAnalytics("多國日常問候語", "韓國");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=80955&ctNode=12893&mp=1")));

		} catch (Exception eee) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.prisalin.gov.tw")));
			} catch (Exception e) {
				// No app can open web links; stay on this screen.
			}
		}
		overridePendingTransition(0, 0);
	}
	
	public void onCall_Indonesia(View view) {
		sendEventToGoogleAnalytics("多國日常問候語", "印尼");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=80044&ctNode=12893&mp=1")));

		} catch (Exception eee) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.prisalin.gov.tw")));
			} catch (Exception e) {
				// No app can open web links; stay on this screen.
			}
		}
		overridePendingTransition(0, 0);
	}
	
	public void onCall_Thailand(View view) {
		sendEventToGoogleAnalytics("多國日常問候語", "泰國");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=80045&ctNode=12893&mp=1")));

		} catch (Exception eee) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.prisalin.gov.tw")));
			} catch (Exception e) {
				// No app can open web links; stay on this screen.
			}
		}
		overridePendingTransition(0, 0);
	}
	
	public void onCall_Philippines(View view) {
		sendEventToGoogleAnalytics("多國日常問候語", "菲律賓");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=80048&ctNode=12893&mp=1")));

		} catch (Exception eee) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.prisalin.gov.tw")));
			} catch (Exception e) {
				// No app can open web links; stay on this screen.
			}
		}
		overridePendingTransition(0, 0);
	}
	
	public void onCall_Vietnam(View view) {
		sendEventToGoogleAnalytics("多國日常問候語", "越南");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.prisalin.gov.tw/NPAGip/wSite/ct?xItem=80047&ctNode=12893&mp=1")));

		} catch (Exception eee) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.prisalin.gov.tw")));
			} catch (Exception e) {
				// No app can open web links; stay on this screen.
			}
		}
		overridePendingTransition(0, 0);
	}
	
}
