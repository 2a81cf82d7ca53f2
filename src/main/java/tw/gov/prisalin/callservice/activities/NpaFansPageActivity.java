/*
 * Shows two fan-page entries. Each tap logs an analytics event and tries to open the page in an
 * installed app through an fb: URI. When startActivity throws because nothing handles that URI,
 * the web address is opened in a browser instead. The lifecycle methods pair setBackground(true)
 * on resume with setBackground(false) on stop and destroy.
 */
package tw.gov.prisalin.callservice.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import tw.gov.prisalin.callservice.R;

public class NpaFansPageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tb_facebook);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}
		_initControls();
	}

	private void _initControls() {
		setBarTitle(R.string.title_activity_npa_fanspage);
		setLeftButton(R.string.app_name, NpaCallActivity.class);
		// Passes 0 for the right button, with NpaCallActivity as its target.
		setRightButton(0, NpaCallActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	}

	public void onGoBack(View v) {
		this.finish();
	}

	public void onCallNPA4U(View v) {
		sendEventToGoogleAnalytics("臉書專區", "Example署長室");
		// 先嘗試以 Facebook App 開啟，失敗則改用瀏覽器
		try {
			// startActivity throws ActivityNotFoundException when no installed app handles the fb:
			// scheme, and the catch then sends a view request for the web address.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("fb://page/000000000000001"));
			startActivity(intent);
		} catch (Exception e) {

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/examplefanspage"));
			startActivity(intent);
		}
		// Zero for both animations suppresses the transition, whichever of the two routes opened.
		overridePendingTransition(0, 0);
	}

	public void onCallPolicetorch(View v) {
		sendEventToGoogleAnalytics("臉書專區", "警光新聞雲");
		// 先嘗試以 Facebook App 開啟，失敗則改用瀏覽器
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("fb://page/000000000000002"));
			startActivity(intent);
		} catch (Exception e) {

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/examplenewspage"));
			startActivity(intent);
		}
		overridePendingTransition(0, 0);
	}
}
