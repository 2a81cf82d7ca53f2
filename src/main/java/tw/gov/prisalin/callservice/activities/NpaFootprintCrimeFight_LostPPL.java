/*
 * Menu for missing-person lookups. Two buttons open LostManSearchActivity with LostManSearchType
 * set to "ID" or "PIC", and a third opens FindMissMainActivity. Each handler reports an analytics
 * event before starting the next screen with no transition animation. The lifecycle methods toggle
 * the inside background and call System.gc(), and onDestroy also calls PBS_SQLite.closeDB().
 */
package tw.gov.prisalin.callservice.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.rendanix.pbs.PBS_SQLite;
import com.dravaza.findmissman.FindMissMainActivity;

import tw.gov.prisalin.callservice.R;

public class NpaFootprintCrimeFight_LostPPL extends BaseActivity {

	static ProgressDialog proDialog;

	private AlertDialog 
		dialogDial110, dialogDial113, dialogDial165;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.footprint_crimefighting_lostppl);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}

		_initControls();
	}

	private void _initControls() {
		setBarTitle(R.string.strLost_People);
		setLeftButton(R.string.back_last_page, NpaCallActivity.class);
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
		// Runs when this menu is destroyed, not in onStop, so it is not called merely because a
		// search screen opened from here covers this menu.
		PBS_SQLite.closeDB();
		System.gc();
		this.finish();
	}

	public void onGoBack(View v) {
		this.finish();
	}

	public void onCallLost_People(View v) {

		sendEventToGoogleAnalytics("失蹤人口", "身分證號姓名查詢");
		
		// The static fromActivity is set before the start. The "ID" extra is the only difference
		// from onCallLost_People_ByPic, which passes "PIC".
		LostManSearchActivity.fromActivity = this;
		Intent intent = new Intent(this, LostManSearchActivity.class);
		intent.putExtra("LostManSearchType", "ID");
		this.startActivity(intent);
		overridePendingTransition(0, 0);
	}

	public void onCallLost_People_ByPic(View v) {

		sendEventToGoogleAnalytics("失蹤人口", "相片比對");
		LostManSearchActivity.fromActivity = this;
		Intent intent = new Intent(this, LostManSearchActivity.class);
		intent.putExtra("LostManSearchType", "PIC");
		this.startActivity(intent);
		overridePendingTransition(0, 0);

	}
	
	public void onCallMiss_Man(View v) {

		sendEventToGoogleAnalytics("失蹤人口", "失蹤失智協尋");
		// Unlike the other two handlers, this one sets no fromActivity and passes no extras.
		Intent intent = new Intent(this, FindMissMainActivity.class);
		this.startActivity(intent);
		overridePendingTransition(0, 0);

	}	
	
}
