/*
 * Base screen for the app's activities: subclasses call the protected setters after their layout
 * is in place to fill a shared title bar (title text, a progress bar, a left button and two right
 * buttons) found by fixed view ids. The setters store navigation targets, an optional CallActivity
 * context and the button views in fields that the shared click listeners read when a button is
 * pressed, so the last setter called for a button decides what it does. On resume the activity
 * registers a receiver for an exit broadcast that finishes it, and onDestroy unregisters it. It
 * also resets the configuration on every resource lookup and drops touches delivered while another
 * window covers this one.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Debug;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.sip.CallActivity;

public class BaseActivity extends FragmentActivity {

	private ImageView ipoliceBgImgView = null;
	private BitmapDrawable ipoliceDrawImg = null;

	private Button m_BtnMainLeft = null;
	private Button m_BtnMainRight = null;
	private Button m_BtnMainRight2 = null;
	private TextView m_TextTitle = null;
	/**
	 * Navigation targets read by the click listeners when pressed; a Class-taking setter stores
	 * them, and they stay until another such setter replaces them.
	 */
	private Class<?> leftToActivity;
	private Class<?> rightToActivity;
	/**
	 * The right-button listener navigates only when this is non-null; this class only ever sets it
	 * to null, so a subclass has to assign it.
	 */
	protected Activity thisActivity;
	protected Activity preActivity;
	/**
	 * Static, so shared by all instances: when a listener opens its target, it finishes and clears
	 * whatever activity this holds, closing that screen along with the current one.
	 */
	public static Activity fromActivity;
	/**
	 * When non-null, the left listeners and the right listener hand the press to this object as a
	 * CallActivity instead of navigating; the Context-taking image setters set it, and the
	 * Class-taking image setters reset it to null.
	 */
	private Context context;

	private ProgressBar m_pb;

	/**
	 * Any status other than 1 hides the bar; INVISIBLE keeps its space in the layout.
	 */
	private void setProgressStatus(int status) {
		if (status == 1)
			m_pb.setVisibility(View.VISIBLE);
		else
			m_pb.setVisibility(View.INVISIBLE);
	}

	protected Button getRightBtn() {
		return m_BtnMainRight;
	}

	protected Button getLeftBtn() {
		return m_BtnMainLeft;
	}

	/**
	 * Looks the bar up on each call, so it follows whatever layout is current; a layout without
	 * R.id.pb makes this a no-op.
	 */
	protected void startProgressBar() {
		m_pb = (ProgressBar) findViewById(R.id.pb);
		if (m_pb == null)
			return;
		setProgressStatus(1);
	}

	protected void stopProgressBar() {
		m_pb = (ProgressBar) findViewById(R.id.pb);
		if (m_pb == null)
			return;
		setProgressStatus(0);
	}

	/**
	 * A null string leaves the current title as it is rather than clearing it.
	 */
	protected void setBarTitle(String str) {
		m_TextTitle = (TextView) findViewById(R.id.textMainTitle);

		if (str != null && m_TextTitle != null) {
			m_TextTitle.setText(str);
		}
	}

	protected void setBarTitleSize(float size) {
		m_TextTitle = (TextView) findViewById(R.id.textMainTitle);

		if (m_TextTitle != null) {
			m_TextTitle.setTextSize(size);
		}
	}

	/**
	 * Resource id 0 hides the title instead of loading text; any other id makes it visible again
	 * and forces single-line display.
	 */
	protected void setBarTitle(int nStrId) {
		m_TextTitle = (TextView) findViewById(R.id.textMainTitle);

		if (m_TextTitle != null) {
			if (nStrId == 0) {
				m_TextTitle.setVisibility(View.INVISIBLE);
				return;
			} else {
				m_TextTitle.setVisibility(View.VISIBLE);
			}
			m_TextTitle.setSingleLine(true);
			m_TextTitle.setText(getResources().getString(nStrId));

		}
	}

	/**
	 * The body is empty, so calling this changes nothing.
	 */
	protected void setBackground(boolean backgroundIsView, int resourceId) {
	}

	protected void setBarBackground(int resourceId) {
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_title_bar);
		relativeLayout.setBackgroundResource(resourceId);
	}

	/**
	 * Only GONE is passed through; INVISIBLE or any other value makes the bar visible.
	 */
	protected void setBarVisibility(int visibility) {
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_title_bar);
		if (visibility == View.GONE) {
			relativeLayout.setVisibility(View.GONE);
		}else{
			relativeLayout.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Changes text and visibility only; whatever click listener the button already has stays
	 * attached.
	 */
	protected void setLeftButtonText(String str) {
		m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);

		if (m_BtnMainLeft != null) {
			if (str == null) {
				m_BtnMainLeft.setVisibility(View.INVISIBLE);
				return;
			} else {
				m_BtnMainLeft.setVisibility(View.VISIBLE);
			}
			m_BtnMainLeft.setText(str);
		}

	}

	protected void setRightButtonText(String str) {
		m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);

		if (m_BtnMainRight != null) {
			if (str == null) {
				m_BtnMainRight.setVisibility(View.INVISIBLE);
				return;
			} else {
				m_BtnMainRight.setVisibility(View.VISIBLE);
			}
			m_BtnMainRight.setText(str);
		}

	}

	protected void setRightButton2Text(String str) {
		m_BtnMainRight2 = (Button) findViewById(R.id.btnMainRight2);

		if (m_BtnMainRight2 != null) {
			if (str == null) {
				m_BtnMainRight2.setVisibility(View.INVISIBLE);
				return;
			} else {
				m_BtnMainRight2.setVisibility(View.VISIBLE);
			}
			
			// Labels longer than four characters are cut to four, or to five when they contain
			// 國道10號; for example 國道10號線 (six characters) contains it and becomes 國道10號, while a
			// six-character label without it keeps its first four.
			if(str.length() >4){
				if(str.contains("國道10號")){
					str = str.substring(0, 5);
				}else{
					str = str.substring(0, 4);
				}
			}

			m_BtnMainRight2.setText(str);
		}

	}

	/**
	 * Resource id 0 becomes an empty string, which the String overload treats as a request to hide
	 * the button; the right-button int overloads below work the same way.
	 */
	protected void setLeftButton(int nStrId, OnClickListener l) {
		String str = nStrId == 0 ? "" : getResources().getString(nStrId);

		setLeftButton(str, l);
	}

	/**
	 * The button is shown only when the label is non-empty and a listener is given; otherwise it
	 * is hidden, and its old text and listener stay in place.
	 */
	protected void setLeftButton(String str, OnClickListener l) {
		m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);

		if (m_BtnMainLeft == null)
			return;

		if (str == null || str.equals("") || l == null) {
			m_BtnMainLeft.setVisibility(View.INVISIBLE);
			return;
		} else {
			m_BtnMainLeft.setVisibility(View.VISIBLE);
		}

		m_BtnMainLeft.setText(str);
		m_BtnMainLeft.setOnClickListener(l);
	}

	protected void setRightButton(int nStrId, OnClickListener l) {
		String str = nStrId == 0 ? "" : getResources().getString(nStrId);

		setRightButton(str, l);
	}

	protected void setRightButton2(int nStrId, OnClickListener l) {
		String str = nStrId == 0 ? "" : getResources().getString(nStrId);

		setRightButton2(str, l);
	}
	
    /**
     * GONE rather than INVISIBLE, so the button gives up its space in the title bar.
     */
    protected void setRightButtonHidden(Boolean isHidden) {
        m_BtnMainRight = (Button)findViewById(R.id.btnMainRight);
        if(isHidden) {
            m_BtnMainRight.setVisibility(View.GONE);
        }
        else {
            m_BtnMainRight.setVisibility(View.VISIBLE);
        }
    }

	protected void setRightButton(String str, OnClickListener l) {
		m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);

		if (m_BtnMainRight == null)
			return;

		if (str == null || str.equals("") || l == null) {
			m_BtnMainRight.setVisibility(View.INVISIBLE);
			return;
		} else {
			m_BtnMainRight.setVisibility(View.VISIBLE);
		}

		m_BtnMainRight.setText(str);
		m_BtnMainRight.setOnClickListener(l);
	}

	protected void setRightButton2(String str, OnClickListener l) {
		m_BtnMainRight2 = (Button) findViewById(R.id.btnMainRight2);

		if (m_BtnMainRight2 == null)
			return;

		if (str == null || str.equals("") || l == null) {
			m_BtnMainRight2.setVisibility(View.INVISIBLE);
			return;
		} else {
			m_BtnMainRight2.setVisibility(View.VISIBLE);
		}

		m_BtnMainRight2.setText(str);
		m_BtnMainRight2.setOnClickListener(l);
	}

	/**
	 * The drawable replaces the button background, and the width is set to 40 dp when narrow or 60
	 * dp otherwise, converted to pixels by getPixels.
	 */
	protected void setRightButton(int nImageId, OnClickListener l,
			boolean isNarrowButton) {
		m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);

		if (isNarrowButton) {
			m_BtnMainRight.getLayoutParams().width = getPixels(40);
		} else {
			m_BtnMainRight.getLayoutParams().width = getPixels(60);
		}

		if (m_BtnMainRight != null) {
			m_BtnMainRight.setVisibility(View.VISIBLE);
			m_BtnMainRight.setBackgroundResource(nImageId);
			m_BtnMainRight.setOnClickListener(l);
		}
	}

	protected void setRightButton2(int nImageId, OnClickListener l,
			boolean isNarrowButton) {
		m_BtnMainRight2 = (Button) findViewById(R.id.btnMainRight2);

		if (isNarrowButton) {
			m_BtnMainRight2.getLayoutParams().width = getPixels(40);
		} else {
			m_BtnMainRight2.getLayoutParams().width = getPixels(60);
		}

		if (m_BtnMainRight2 != null) {
			m_BtnMainRight2.setVisibility(View.VISIBLE);
			m_BtnMainRight2.setBackgroundResource(nImageId);
			m_BtnMainRight2.setOnClickListener(l);
		}
	}

	/**
	 * Width is 60 dp when narrow, 80 dp otherwise. Clearing context makes _OnBtnMainLeft navigate
	 * to leftToActivity instead of handing off to a CallActivity.
	 */
	protected void setLeftButton(int nImageId, Class<?> leftToActivity,
			boolean isNarrowButton) {
		m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);

		if (isNarrowButton) {
			m_BtnMainLeft.getLayoutParams().width = getPixels(60);
		} else {
			m_BtnMainLeft.getLayoutParams().width = getPixels(80);
		}

		context = null;

		if (m_BtnMainLeft != null) {
			m_BtnMainLeft.setVisibility(View.VISIBLE);
			this.leftToActivity = leftToActivity;
			m_BtnMainLeft.setBackgroundResource(nImageId);
			m_BtnMainLeft.setOnClickListener(_OnBtnMainLeft);
		}
	}

	/**
	 * The isNarrowButton flag is not read: the width is always 60 dp. Storing context makes the
	 * left listener call toTextRecordView on it.
	 */
	protected void setLeftButton(int nImageId, Context context,
			boolean isNarrowButton) {
		m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);

		m_BtnMainLeft.getLayoutParams().width = getPixels(60);

		if (m_BtnMainLeft != null) {
			m_BtnMainLeft.setVisibility(View.VISIBLE);
			this.context = context;
			m_BtnMainLeft.setBackgroundResource(nImageId);
			m_BtnMainLeft.setOnClickListener(_OnBtnMainLeft);
		}
	}

	protected void setLeftButton(int nStrId, Class<?> leftToActivity) {
		String str = nStrId == 0 ? "" : getResources().getString(nStrId);

		setLeftButton(str, leftToActivity);
	}

	/**
	 * Same as setLeftButton, but wires _OnBtnBackMainLeft, which also hands a result back to the
	 * caller on the back path.
	 */
	protected void setLeftMainButton(int nStrId, Class<?> leftToActivity) {
		String str = nStrId == 0 ? "" : getResources().getString(nStrId);

		setLeftMainButton(str, leftToActivity);
	}

	/**
	 * Wires _OnBtnMainLeft2, which casts this activity to RadioStreamsActivity, so any other
	 * subclass gets a ClassCastException on the first press.
	 */
	protected void setLeftButton2(int nStrId, Class<?> leftToActivity) {
		String str = nStrId == 0 ? "" : getResources().getString(nStrId);

		setLeftButton2(str, leftToActivity);
	}

	/**
	 * An empty label hides the button, but a null target still shows it; pressing it then does
	 * nothing unless FROM_ACTIVITY is missing or MAIN, which acts like Back.
	 */
	protected void setLeftButton(String str, Class<?> leftToActivity) {
		m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);

		if (m_BtnMainLeft == null)
			return;

		if (str == null || str.equals("")) {
			m_BtnMainLeft.setVisibility(View.INVISIBLE);
			return;
		} else {
			m_BtnMainLeft.setVisibility(View.VISIBLE);
		}

		this.leftToActivity = leftToActivity;
		m_BtnMainLeft.setText(str);
		m_BtnMainLeft.setOnClickListener(_OnBtnMainLeft);
	}

	protected void setLeftMainButton(String str, Class<?> leftToActivity) {
		m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);

		if (m_BtnMainLeft == null)
			return;

		if (str == null || str.equals("")) {
			m_BtnMainLeft.setVisibility(View.INVISIBLE);
			return;
		} else {
			m_BtnMainLeft.setVisibility(View.VISIBLE);
		}

		this.leftToActivity = leftToActivity;
		m_BtnMainLeft.setText(str);
		m_BtnMainLeft.setOnClickListener(_OnBtnBackMainLeft);
	}

	protected void setLeftButton2(String str, Class<?> leftToActivity) {
		m_BtnMainLeft = (Button) findViewById(R.id.btnMainLeft);

		if (m_BtnMainLeft == null)
			return;

		if (str == null || str.equals("")) {
			m_BtnMainLeft.setVisibility(View.INVISIBLE);
			return;
		} else {
			m_BtnMainLeft.setVisibility(View.VISIBLE);
		}

		this.leftToActivity = leftToActivity;
		m_BtnMainLeft.setText(str);
		m_BtnMainLeft.setOnClickListener(_OnBtnMainLeft2);
	}

	protected void setRightButton(int nStrId, Class<?> rightToActivity) {
		String str = nStrId == 0 ? "" : getResources().getString(nStrId);

		setRightButton(str, rightToActivity);
	}

	/**
	 * Fixed at 40 dp whatever isNarrowButton says. Because context is one field shared by all
	 * buttons, storing it also switches the left listener to handing off to the CallActivity.
	 */
	protected void setRightButton(int nImageId, Context context,
			boolean isNarrowButton) {
		m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);

		m_BtnMainRight.getLayoutParams().width = getPixels(40);

		if (m_BtnMainRight != null) {
			m_BtnMainRight.setVisibility(View.VISIBLE);
			this.context = context;
			m_BtnMainRight.setBackgroundResource(nImageId);
			m_BtnMainRight.setOnClickListener(_OnBtnMainRight);
		}
	}

	protected void setRightButton(String str, Class<?> rightToActivity) {
		m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);

		if (m_BtnMainRight == null)
			return;

		if (str == null || str.equals("")) {
			m_BtnMainRight.setVisibility(View.INVISIBLE);
			return;
		} else {
			m_BtnMainRight.setVisibility(View.VISIBLE);
		}

		this.rightToActivity = rightToActivity;
		m_BtnMainRight.setText(str);
		m_BtnMainRight.setOnClickListener(_OnBtnMainRight);
	}

	/**
	 * Configures btnMainRight, not btnMainRight2: 60 dp wide when narrow, otherwise width and
	 * height come from the sipcallguide dimensions, and context is cleared so the right listener
	 * navigates.
	 */
	protected void setRightButton2(int nImageId, Class<?> rightToActivity,
			boolean isNarrowButton) {
		m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);

		if (isNarrowButton) {
			m_BtnMainRight.getLayoutParams().width = getPixels(60);
		} else {
			m_BtnMainRight.getLayoutParams().width = getResources()
					.getDimensionPixelSize(R.dimen.sipcallguide_width);
			m_BtnMainRight.getLayoutParams().height = getResources()
					.getDimensionPixelSize(R.dimen.sipcallguide_height);
		}

		context = null;

		if (m_BtnMainRight != null) {
			m_BtnMainRight.setVisibility(View.VISIBLE);
			this.rightToActivity = rightToActivity;
			m_BtnMainRight.setBackgroundResource(nImageId);
			m_BtnMainRight.setOnClickListener(_OnBtnMainRight);
		}
	}

	/**
	 * button1 colours the first right button #00CACA and the second white; button2 swaps them; any
	 * other value changes nothing.
	 */
	protected void setButtonBackground(String type) {
		m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);
		m_BtnMainRight2 = (Button) findViewById(R.id.btnMainRight2);

		if (type.equals("button1")) {
			m_BtnMainRight.setTextColor(Color.parseColor("#00CACA"));
			m_BtnMainRight2.setTextColor(Color.parseColor("white"));
		} else if (type.equals("button2")) {
			m_BtnMainRight.setTextColor(Color.parseColor("white"));
			m_BtnMainRight2.setTextColor(Color.parseColor("#00CACA"));
		}
	}

	/**
	 * Restores the button1 colouring, but it reuses the m_BtnMainRight2 reference stored by an
	 * earlier setter instead of looking it up, so one of those must have run first.
	 */
	protected void setDefault() {
		m_BtnMainRight = (Button) findViewById(R.id.btnMainRight);

		m_BtnMainRight.setTextColor(Color.parseColor("#00CACA"));
		m_BtnMainRight2.setTextColor(Color.parseColor("white"));
	}

	/**
	 * Three outcomes: with a CallActivity context it hands off; when the screen was opened from
	 * MAIN or without a FROM_ACTIVITY extra it acts like Back and finishes; otherwise it starts
	 * leftToActivity in a fresh task and finishes both this activity and the static fromActivity.
	 */
	private OnClickListener _OnBtnMainLeft = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (context != null) {
				((CallActivity) context).toTextRecordView();
			} else {
				String fromActivity = getIntent().getStringExtra(
						"FROM_ACTIVITY");

				if (fromActivity == null || fromActivity.equals("MAIN")) {
					BaseActivity.super.onBackPressed();
					// Logs the native heap size, then finishes and asks the runtime to run
					// finalizers and collect garbage after leaving.
					Log.d("cch",
							"Debug.getNativeHeapAllocatedSize() = "
									+ Debug.getNativeHeapAllocatedSize());
					Log.d("cch", "2呼叫記憶體回收＃＃＃＃＃");
					finish();
					thisActivity = null;
					System.runFinalization();
					Runtime.getRuntime().gc();
					System.gc();
				} else if (leftToActivity == null) {
					return;
				} else {
					Intent nml = new Intent(BaseActivity.this, leftToActivity);
					nml.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// the task is cleared: its own left button has to open its target, not go back
					nml.putExtra("FROM_ACTIVITY", getClass().getSimpleName());

					startActivityForResult(nml, 0);

					if (BaseActivity.fromActivity != null) {
						BaseActivity.fromActivity.finish();
						BaseActivity.fromActivity = null;
					}
					finish();

					// Zero for both animations makes the switch to the new screen instant.
					overridePendingTransition(0, 0);
				}
			}

		}
	};

	/**
	 * Same branches as _OnBtnMainLeft, but the back path first sets RESULT_OK with BGAbility true,
	 * and the forward path adds no FROM_ACTIVITY extra to the new screen.
	 */
	private OnClickListener _OnBtnBackMainLeft = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (context != null) {
				((CallActivity) context).toTextRecordView();
			} else {
				Intent intent = getIntent();
				String fromActivity = intent.getStringExtra("FROM_ACTIVITY");

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				if (fromActivity == null || fromActivity.equals("MAIN")) {
					Intent intent2 = new Intent();
					intent2.putExtra("BGAbility", true);
					// The result has to be set before finish() for the caller's onActivityResult
					// to receive it.
					setResult(RESULT_OK, intent2);
					finish();

					BaseActivity.super.onBackPressed();
					Log.d("cch",
							"Debug.getNativeHeapAllocatedSize() = "
									+ Debug.getNativeHeapAllocatedSize());
					Log.d("cch", "2呼叫記憶體回收＃＃＃＃＃");

					finish();
					thisActivity = null;
					System.runFinalization();
					Runtime.getRuntime().gc();
					System.gc();
				} else if (leftToActivity == null) {
					return;
				} else {
					Intent nml = new Intent(BaseActivity.this, leftToActivity);
					nml.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TASK);

					startActivityForResult(nml, 0);

					if (BaseActivity.fromActivity != null) {
						BaseActivity.fromActivity.finish();
						BaseActivity.fromActivity = null;
					}
					finish();
					overridePendingTransition(0, 0);
				}
			}

		}
	};

	/**
	 * Any part of this app that broadcasts net.loonggg.exitapp closes each BaseActivity whose
	 * receiver is registered; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it.
	 */
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.loonggg.exitapp");
		registerReceiver(finishAppReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

	}

	/**
	 * Unregisters the exit receiver, then clears thisActivity and asks the runtime to finalize and
	 * collect.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishAppReceiver);
		finish();
		thisActivity = null;
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

	/**
	 * On the exit action the activity only finishes; its onDestroy then unregisters this receiver.
	 */
	protected BroadcastReceiver finishAppReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * When RadioStreamsActivity.playing is true it asks before leaving: Yes sets isForBaseActivity
	 * and pauses playback, then navigates; No navigates with playback left running; with nothing
	 * playing it navigates at once. Navigation follows _OnBtnMainLeft, minus the task-clearing
	 * flags and the FROM_ACTIVITY extra.
	 */
	private OnClickListener _OnBtnMainLeft2 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// This listener is only meant for RadioStreamsActivity
			RadioStreamsActivity radioActivity = (RadioStreamsActivity) BaseActivity.this;
			if (RadioStreamsActivity.playing) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BaseActivity.this);

				builder.setTitle("通知");
				builder.setMessage("請確認是否關閉廣播?");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((RadioStreamsActivity) BaseActivity.this).isForBaseActivity = true;
						((RadioStreamsActivity) BaseActivity.this)
								.pausePlaying();

						if (context != null) {
							((CallActivity) context).toTextRecordView();
						} else {
							String fromActivity = getIntent().getStringExtra(
									"FROM_ACTIVITY");

							if (fromActivity == null
									|| fromActivity.equals("MAIN")) {
								BaseActivity.super.onBackPressed();

							} else if (leftToActivity == null) {
								return;
							} else {
								Intent nml = new Intent(BaseActivity.this,
										leftToActivity);

								startActivityForResult(nml, 0);

								if (BaseActivity.fromActivity != null) {
									BaseActivity.fromActivity.finish();
									BaseActivity.fromActivity = null;
								}
								finish();
								overridePendingTransition(0, 0);
							}
						}
					}
				});

				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (context != null) {
							((CallActivity) context).toTextRecordView();
						} else {
							String fromActivity = getIntent().getStringExtra(
									"FROM_ACTIVITY");

							if (fromActivity == null
									|| fromActivity.equals("MAIN")) {
								BaseActivity.super.onBackPressed();

							} else if (leftToActivity == null) {
								return;
							} else {
								Intent nml = new Intent(BaseActivity.this,
										leftToActivity);

								startActivityForResult(nml, 0);

								if (BaseActivity.fromActivity != null) {
									BaseActivity.fromActivity.finish();
									BaseActivity.fromActivity = null;
								}
								finish();
								overridePendingTransition(0, 0);
							}
						}
					}
				});
				builder.show();

			} else {
				if (context != null) {
					((CallActivity) context).toTextRecordView();
				} else {
					String fromActivity = getIntent().getStringExtra(
							"FROM_ACTIVITY");

					if (fromActivity == null || fromActivity.equals("MAIN")) {
						BaseActivity.super.onBackPressed();

					} else if (leftToActivity == null) {
						return;
					} else {
						Intent nml = new Intent(BaseActivity.this,
								leftToActivity);

						startActivityForResult(nml, 0);

						if (BaseActivity.fromActivity != null) {
							BaseActivity.fromActivity.finish();
							BaseActivity.fromActivity = null;
						}
						finish();
						overridePendingTransition(0, 0);
					}
				}
			}

		}
	};

	/**
	 * With a CallActivity context it opens that screen's dialpad; otherwise it starts
	 * rightToActivity from thisActivity, and does nothing unless both are set.
	 */
	private OnClickListener _OnBtnMainRight = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (context != null) {
				((CallActivity) context).onBtnDialpadClicked();
			} else {
				if (thisActivity != null && rightToActivity != null) {
					Intent nml = new Intent(thisActivity, rightToActivity);

					startActivityForResult(nml, 0);
					thisActivity.overridePendingTransition(0, 0);

				}
			}
		}
	};

	/**
	 * Converts density-independent pixels with the current display metrics; for example 40 dp at
	 * density 2.0 gives 80 px, and the int cast drops any fraction.
	 */
	protected int getPixels(int dipValue) {
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, r.getDisplayMetrics());
		return px;
	}

	/**
	 * Any exception from building or sending the event is caught and logged, so it does not reach
	 * the calling screen.
	 */
	protected void sendEventToGoogleAnalytics(String category, String action) {
		try {
			GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0")
					.send(new HitBuilders.EventBuilder(category, action)
							.build());

		} catch (Exception e) {
			Log.e("cch_BaseActivity", "sendEvent", e);
		}

	}

	/**
	 * 重新设置字体大小
	 */
	@Override
	public Resources getResources() {
		// Applies a fresh default Configuration on each call, so the user's font scale is reset
		// before any string, dimension or getPixels conversion reads these resources.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	/**
	 * 防制螢幕遭惡意覆蓋
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// FLAG_WINDOW_IS_OBSCURED is set when another visible window covered this one as the touch
		// arrived; returning true consumes the event so no view in this activity receives it.
		if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
			Log.d("_BaseActivity",
					"Overlay attack detected.");
			Toast.makeText(this, "螢幕可能被覆蓋，請關閉浮動應用程式後再試一次。",
					Toast.LENGTH_LONG).show();
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

}
