/*
 * A helper that ties a TabHost's tab changes to fragment swaps in a container view. addTab
 * registers a TabInfo (tag, fragment class, arguments) and gives the TabHost empty placeholder
 * content, while onTabChanged removes the previous tab's fragment and adds a fresh instance of the
 * new one through mActivity's support FragmentManager. mLastTab holds the tab shown last so the
 * next switch knows what to remove. The tab tagged 呼叫計程車 shows no fragment: when online it starts
 * TowingCallTaxi and finishes the host activity, otherwise it jumps back to the previous tab.
 */
package com.prisalin.towing;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import tw.gov.prisalin.callservice.R;

public class TowingTabManager extends FragmentActivity implements
		TabHost.OnTabChangeListener {

	private final TabHost mTabHost;
	private final int mContainerId;
	/**
	 * Keyed by tab tag; a second addTab with the same tag replaces the earlier TabInfo.
	 */
	private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	/**
	 * Null until the first fragment tab is shown.
	 */
	TabInfo mLastTab;
	private final FragmentActivity mActivity;

	static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	/**
	 * The real content lives in the container, so each tab gets a zero-sized View only to satisfy
	 * TabHost.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TowingTabManager(FragmentActivity activity, TabHost tabHost,
			int containerId) {
		mActivity = activity;
		mTabHost = tabHost;
		mContainerId = containerId;
		mTabHost.setOnTabChangedListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mActivity));
		String tag = tabSpec.getTag();

		TabInfo info = new TabInfo(tag, clss, args);

		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state. If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
		if (info.fragment != null && !info.fragment.isDetached()) {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.detach(info.fragment);
			ft.commit();
		}

		mTabs.put(tag, info);
		mTabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tabId) {
		System.out.println("TabManager:" + tabId);
		TabInfo newTab = mTabs.get(tabId);

		if (tabId.equals("呼叫計程車")) {
			if (UtilityLib.checkNetWork(mActivity.getWindow().getDecorView())) {
				Intent mIntent = new Intent(mActivity.getBaseContext(),
						TowingCallTaxi.class);
				mActivity.startActivity(mIntent);
				mActivity.finish();
				mTabHost.setCurrentTab(0);

			} else {
				// The previous tab is restored by its index: 違規拖吊查詢 gives 0, 拖吊場資訊 gives 1, 領車注意事項
				// gives 3; any other tag leaves the current tab unchanged. setCurrentTab calls
				// onTabChanged again with mLastTab's tab, so mLastTab != newTab is false and no
				// transaction runs.
				String last = mLastTab.tag;
				if (last.equals("違規拖吊查詢")) {
					System.out.println("last tab:違規拖吊查詢");
					mTabHost.setCurrentTab(0);
				}
				if (last.equals("拖吊場資訊")) {
					System.out.println("last tab:拖吊場資訊");
					mTabHost.setCurrentTab(1);
				}

				if (last.equals("領車注意事項")) {
					System.out.println("last tab:領車注意事項");
					mTabHost.setCurrentTab(3);
				}

			}
		} else {

			if (mLastTab != newTab) {
				System.out.println("mLastTab != newTab");
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				if (mLastTab != null) {
					System.out.println("mLastTab != null");
					if (mLastTab.fragment != null) {
						System.out.println("mLastTab.fragment != null");
						ft.remove(mLastTab.fragment);
					}
				}

				if (newTab != null) {
					System.out.println("newTab != null");

					// A new instance is made on every switch, so a tab's fragment state is not
					// kept across switches.
					newTab.fragment = Fragment.instantiate(mActivity,
							newTab.clss.getName(), newTab.args);
					ft.add(mContainerId, newTab.fragment, newTab.tag);

					if (newTab.fragment == null) {
						System.out.println("newTab.fragment == null");
						ft.detach(mLastTab.fragment);

					} else {
						mActivity.getSupportFragmentManager().popBackStack();
						ft.replace(mContainerId, newTab.fragment);
						ft.attach(newTab.fragment);
					}

				}
				// mLastTab is updated before the commit so the next switch removes the fragment
				// added here.
				mLastTab = newTab;
				ft.commit();
				// Runs the commit at once, so the new fragment is in place before onTabChanged
				// returns.
				mActivity.getSupportFragmentManager().executePendingTransactions();
			}

		}
	}

	private void setupActionBar(String title) {
		final ActionBar actionBar = mActivity.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(mActivity
                .getResources().getDrawable(R.drawable.towing_actbar_bg));
		actionBar.setTitle(title);
		actionBar.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("key down...");
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
