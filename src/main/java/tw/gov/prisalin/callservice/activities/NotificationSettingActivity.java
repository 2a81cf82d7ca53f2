/*
 * Lets the user switch push notifications and their sound on or off. Each choice is stored as "ON"
 * or "OFF" in the preferences file named NpaCallActivity, under the GCMRemoteNotificaitonSwitch
 * and GCMRemoteNotificaitonSound keys. onCreate loads both values into the check boxes before
 * attaching the change listeners, so setting the initial state writes nothing back. First-run mode
 * comes from MyApplication.getInputShowOnce; it decides the title bar buttons in _initControls and
 * which of onClickClaim and onEditPhone acts.
 */
package tw.gov.prisalin.callservice.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NotificationSettingActivity extends BaseActivity {
	// Debugging
	private static final String TAG = "NotificationSettingActivity";
	/**
	 * Gates only the lifecycle log lines; the preference logs in onCreate and the logs in the
	 * listeners run regardless.
	 */
	private static final boolean D = true;

	/**
	 * Negation of MyApplication.getInputShowOnce(), computed in onCreate before _initControls
	 * reads it.
	 */
	private boolean isFirst = false;
	private CheckBox settingSwitch = null;// 開關
	private CheckBox settingSound = null;// 鈴聲
	SharedPreferences prefs;
	/**
	 * Both listeners share this one editor and call commit after each change, so every toggle is
	 * written synchronously.
	 */
	SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView; the custom title layout is applied
		// further down, after the content exists.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.notification_setting);

		 prefs = this.getSharedPreferences("NpaCallActivity" , Context.MODE_PRIVATE);
		 Log.d(TAG, "dbg GCMRemoteNotificaitonSwitch:" + prefs.getString("GCMRemoteNotificaitonSwitch", ""));
		 Log.d(TAG, "dbg GCMRemoteNotificaitonSound:" + prefs.getString("GCMRemoteNotificaitonSound", ""));
		 editor=prefs.edit();
		 
		settingSwitch = (CheckBox) findViewById(R.id.notificationSwitchCheckBox);
		// Only an exact "OFF" leaves the box unchecked; a missing key (read as "") or any other
		// value shows it as on.
		if(prefs.getString("GCMRemoteNotificaitonSwitch", "").equals("OFF")){
			settingSwitch.setChecked(false);
			settingSwitch.setTextColor(Color.parseColor("#111111"));
			settingSwitch.setText( " 目前" + "關閉中");
		}else{
			// 預設為開的
			settingSwitch.setChecked(true);
			settingSwitch.setTextColor(Color.parseColor("#111111"));
			settingSwitch.setText( " 目前" + "啟動中");
		}
		// Attached after setChecked, so loading the saved state does not trigger a write. The
		// listener reads settingSwitch.isChecked(), which equals its isChecked argument.
		settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (settingSwitch.isChecked()) {     
		            Log.d("dbg", "推播開");
		            settingSwitch.setTextColor(Color.parseColor("#111111"));
		            settingSwitch.setText( " 目前" + "啟動中");
		            editor.putString("GCMRemoteNotificaitonSwitch", "ON");
		            editor.commit();
		           
		        }
		        else
		        {
		            Log.d("dbg", "推播關");
		            settingSwitch.setTextColor(Color.parseColor("#111111"));
		            settingSwitch.setText( " 目前" + "關閉中");
		            editor.putString("GCMRemoteNotificaitonSwitch", "OFF");
		            editor.commit();
		        }

		    }
		});

		settingSound = (CheckBox) findViewById(R.id.notificationSoundCheckBox);
		// Same rule as the switch: only "OFF" shows the sound as off.
		if(prefs.getString("GCMRemoteNotificaitonSound", "").equals("OFF")){
			settingSound.setChecked(false);
			settingSound.setTextColor(Color.parseColor("#111111"));
			settingSound.setText( " 目前" + "關閉中");
		}else{
			// 預設為開的
			settingSound.setChecked(true);
			settingSound.setTextColor(Color.parseColor("#111111"));
			settingSound.setText( " 目前" + "啟動中");
		}
		settingSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (settingSound.isChecked()) {     
		            Log.d("dbg", "推播聲音開");
		            settingSound.setTextColor(Color.parseColor("#111111"));
		            settingSound.setText( " 目前" + "啟動中");
		            editor.putString("GCMRemoteNotificaitonSound", "ON");
		            editor.commit();
		           
		        }
		        else
		        {
		            Log.d("dbg", "推播聲音關");
		            settingSound.setTextColor(Color.parseColor("#111111"));
		            settingSound.setText( " 目前" + "關閉中");
		            editor.putString("GCMRemoteNotificaitonSound", "OFF");
		            editor.commit();
		        }

		    }
		});

		if (D)
			Log.d(TAG, "onCreate !");

		// Inflate the overlay resources on the newly-inflated custom titlebar
		// view.
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}

		// onClickClaim later passes true to setInputShowOnce.
		isFirst = !((MyApplication) this.getApplicationContext())
				.getInputShowOnce();

		_initControls();
		_initView();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void _initView() {

	}

	/**
	 * Used only in first-run mode, when a leftButton extra gives the label; a tap acts like Back.
	 */
	private View.OnClickListener _OnBtnLeftClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NotificationSettingActivity.this.onBackPressed();
		}
	};

	private void _initControls() {
		thisActivity = this;
		setBarTitle("推播設定");

		// Outside first run, the left button returns to NpaCallActivity labelled last_page. In
		// first run, both buttons get 0, and the intent extras may then replace the left button.
		if (isFirst == false) {
			setLeftButton(R.string.last_page, NpaCallActivity.class);
			setRightButton(0, NpaCallActivity.class);
		} else {
			setLeftButton(0, NpaCallActivity.class);
			setRightButton(0, NpaCallActivity.class);
			Intent intent = getIntent();

			String btnleftValue = intent.getStringExtra("leftButton");
			if (btnleftValue != null) {
				setLeftButton(btnleftValue, _OnBtnLeftClick);
			}

			// This local variable shadows the class name, which is why the class is written fully
			// qualified below. When both extras are present, this one is applied last and wins.
			String NotificationSettingActivity = intent
					.getStringExtra("NotificationSettingActivity");
			if (NotificationSettingActivity != null) {
				setLeftButton(NotificationSettingActivity,
						tw.gov.prisalin.callservice.activities.NotificationSettingActivity.class);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (D)
			Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (D)
			Log.d(TAG, "onResume: Activity comes to foreground and gets focus");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (D)
			Log.d(TAG,
					"onPause: Activity comes back to background and loses focus");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (D)
			Log.d(TAG, "onStop: Activity is no longer visible");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (D)
			Log.d(TAG, "onRestart: Activity comes to foreground again");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (D)
			Log.d(TAG,
					"onDestroy: Activity is destroyed and all states and data of the activity are invalid");
	}

	/**
	 * Acts only in first-run mode: it records through MyApplication that the input screen was
	 * shown, then closes this screen.
	 */
	public void onClickClaim(View v) {
		if (isFirst == true) {
			((MyApplication) this.getApplicationContext())
					.setInputShowOnce(true);
			this.finish();
		}
	}

	/**
	 * Acts only outside first run: it stores this activity in
	 * EditPhoneNumberActivity.fromActivity, then opens the phone editor.
	 */
	public void onEditPhone(View v) {
		if (isFirst == false) {
			EditPhoneNumberActivity.fromActivity = this;
			Intent intent = new Intent(this, EditPhoneNumberActivity.class);
			this.startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

}
