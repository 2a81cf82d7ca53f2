package tw.gov.prisalin.callservice.activities;

import android.os.Bundle;
import android.view.Window;

import tw.gov.prisalin.callservice.R;

/**
 * 視訊報案操作說明: the steps of a video report, under the title bar.
 */
public class SipCallUserGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean useTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sip_call_user_guide);
		if (useTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		}
		setBarTitle("報案操作說明");
		setLeftButton(R.string.back_last_page, NpaCallActivity.class);
	}
}
