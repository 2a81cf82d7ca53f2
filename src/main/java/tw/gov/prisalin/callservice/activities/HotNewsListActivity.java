/*
 * Shows the latest pushed news list. onCreate clears the launcher badge and builds the title bar,
 * then calls _initControls, which starts updateNewsList. Its AsyncTask fetches the news JSON and
 * downloads a 300x200 thumbnail for each image URL, from a primary host or a backup host, then
 * fills the ListView on the UI thread. The background thread hands its result to onPostExecute
 * through WSconnFlag, and publishes thumbnails in the static bitmapImg array. onDestroy and the
 * loader share aryBitmapImg and the destroyed flag under one lock, so images decoded after the
 * screen is gone are recycled rather than kept.
 */
package tw.gov.prisalin.callservice.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.prisalin.towing.ToWebService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.modules.NewsListViewAdapter;
import tw.gov.prisalin.callservice.util.Util;

public class HotNewsListActivity extends BaseActivity {

	/**
	 * Set in onCreate and returned by getInstance; it holds the most recently created list screen.
	 */
	private static Activity instance;
	ListView list;
	// 0: 正常, 1: 連線異常, 2: 連線逾時
	private String WSconnFlag = "0";
	/**
	 * Stays null while loading and is filled only after every image URL has been tried; if the
	 * screen was destroyed first, it is left null.
	 */
	public static Bitmap[] bitmapImg;
	/**
	 * Holds thumbnails as they are made, and also serves as the lock shared with onDestroy.
	 */
	private ArrayList<Bitmap> aryBitmapImg = new ArrayList<Bitmap>();
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reported before super.onCreate, with the news title string passed as both arguments.
		sendEventToGoogleAnalytics(getResources().getString(R.string.title_hotnews), getResources().getString(R.string.title_hotnews));

		super.onCreate(savedInstanceState);

		Log.d("dbg","onCreate＃＃＃＃＃");
		
		// requestWindowFeature has to run before setContentView, while setFeatureInt for the title
		// layout can only run after it.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.hotnews_list);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		}

		// 移除App 的未讀件數
		ShortcutBadger.removeCount(this);
		// Keeps the app's own counter in step with the badge that was just cleared.
		MyApplication.badgeCount = 0;

		// Also starts the news download, so the progress dialog appears during onCreate.
		_initControls();

		this.instance = this;
		// The code calls equals directly on FROM_ACTIVITY, so the extra is expected to be present;
		// "PUSH" marks a launch from a notification, and onKeyDown reads the extra again.
		String tmpFromAcivity = getIntent().getStringExtra("FROM_ACTIVITY");
		if (tmpFromAcivity.equals("PUSH")) {
			String pageURL = getIntent().getStringExtra("PAGE_URL");
			
			try {
				// PAGE_URL arrives URL-encoded; if decoding throws, the raw value is kept and
				// still used.
				pageURL = URLDecoder.decode(pageURL, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			// The page opens in PushNewsActivity on top of this list, so going back from it lands
			// on the news list.
			if (pageURL != null && !pageURL.equals("")) {
				Intent intent = new Intent(instance, PushNewsActivity.class);
				intent.putExtra("PUSH_URL", pageURL);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pops this screen when it was opened from MAIN; from any other origin, such as a
		// push, the task is cleared and NpaCallActivity restarts as its only screen, with no
		// animation.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			String tmpFromAcivity = getIntent().getStringExtra("FROM_ACTIVITY");
			if (tmpFromAcivity.equals("MAIN")) {
				super.onBackPressed();
			} else {
				Intent intent = new Intent(this, NpaCallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);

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
		this.finish();

		// Recycles and nulls each published thumbnail, but the static array itself stays
		// allocated.
		if (bitmapImg != null && bitmapImg.length > 0) {
			for (int i = 0; i < bitmapImg.length; i++) {
				if (bitmapImg[i] != null && !bitmapImg[i].isRecycled()) {
					bitmapImg[i].recycle();
					bitmapImg[i] = null;
				}
			}
		}

		// destroyed is set inside the same lock the loader holds while adding. A thumbnail
		// therefore either joins the list before this loop recycles it, or is recycled by the
		// loader itself.
		synchronized (aryBitmapImg) {
			destroyed = true;
			if (aryBitmapImg != null && aryBitmapImg.size() > 0) {
				for (int i = 0; i < aryBitmapImg.size(); i++) {
					if (aryBitmapImg.get(i) != null && !aryBitmapImg.get(i).isRecycled()) {
						aryBitmapImg.get(i).recycle();
					}
				}
			}
		}
		System.gc();
	}

	public static Activity getInstance() {
		return instance;
	}

	/**
	 * Opens a fresh stream, separate from the probe connection, and closes it even when decoding
	 * throws; decodeStream returns null for data it cannot decode.
	 */
	private static Bitmap decodeFromUrl(String imgUrl) throws IOException {
		InputStream in = new URL(imgUrl).openStream();
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	private View.OnClickListener _OnBtnRightClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sendEventToGoogleAnalytics("推播訊息", "推播設定");
			// Stores this activity in the settings screen's static fromActivity before starting
			// that screen.
			NotificationSettingActivity.fromActivity = (Activity) HotNewsListActivity.this;
			Intent intent = new Intent(HotNewsListActivity.this,
					NotificationSettingActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	};

	private void _initControls() {
		setBarTitle(R.string.title_hotnews);
		setLeftButton(R.string.app_name, NpaCallActivity.class);
		setRightButton("推播設定", _OnBtnRightClick);
		setRightButtonText("推播設定");

		updateNewsList();
	}

	private void updateNewsList(){
		// The indeterminate dialog is cancelled at the end of onPostExecute whether loading worked
		// or not; the builder is filled there only on failure.
		final ProgressDialog mypDialog = ProgressDialog.show(this,
				"讀取最新消息", "請稍後...", true);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		new AsyncTask<Void, Void, Void>() {

			NewsListViewAdapter newsAdapter;
			List<String> ListNews = new ArrayList<String>();
			String json = "";

			@Override
			protected Void doInBackground(Void... params) {
				// 這裡放要背景執行的程式

				try {

					// A SocketTimeoutException from this call sets flag 2 and any other exception
					// sets flag 1. The image loop catches its own IOExceptions, so image timeouts
					// never change the flag.
					json = ToWebService
							.getNewsJSON("https://news.example/towingservice/psnews.svc/json");
					WSconnFlag = "0";

					List<String> NewsImgUrlList = Util
							.getNewsImgUrlfromJSON(json);
					// Cleared so that readers see no stale array while new thumbnails load.
					bitmapImg = null;
					for (String NewsImgUrl : NewsImgUrlList) {
						String imgUrl = "https://news.example/psnews/Image/"
								+ NewsImgUrl + "_1.jpg";
						

						Bitmap bitmap = null;
						try {
							// Each image is first probed with a 1 second connect timeout, and only
							// a 200 leads to a real download. Otherwise the backup host is probed
							// the same way, and a second non-200 falls back to the bundled
							// tb_notice drawable.
							HttpsURLConnection urlc = (HttpsURLConnection) (new URL(imgUrl).openConnection());
							int responseCode;
							try {
								urlc.setConnectTimeout(1000); // timeout 1 second
								urlc.connect();
								responseCode = urlc.getResponseCode();
							} finally {
								urlc.disconnect();
							}
							
							//連線沒問題從網路取圖
							if (responseCode == 200){
								try {
									// A failed download or decode is only logged and leaves bitmap
									// null.
									bitmap = decodeFromUrl(imgUrl);
								} catch (Exception e) {
									e.printStackTrace();
								}	
								
							}else{
								// 改從另一主機取圖
								imgUrl = "https://news-backup.example/psnews/Image/"
										+ NewsImgUrl + "_1.jpg";
								
								HttpsURLConnection urlc1 = (HttpsURLConnection) (new URL(imgUrl).openConnection());
								int responseCode1;
								try {
									urlc1.setConnectTimeout(1000); // timeout 1 second
									urlc1.connect();
									responseCode1 = urlc1.getResponseCode();
								} finally {
									urlc1.disconnect();
								}
								//連線沒問題從網路取圖
								if (responseCode1 != 200){
									bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.tb_notice);
								}else{
								
									try {
										bitmap = decodeFromUrl(imgUrl);
									} catch (Exception e) {
										e.printStackTrace();
									}	
								}

							}
							
							// Centre-crops to a 3:2 shape and scales to 300x200; for example, a
							// 1200x600 image is cut to its middle 900x600 and then shrunk.
							Bitmap bitmapthumb = ThumbnailUtils.extractThumbnail(bitmap, 300, 200);
							synchronized (aryBitmapImg) {
								if (destroyed) {
									if (bitmapthumb != null) {
										bitmapthumb.recycle();
									}
								} else {
									aryBitmapImg.add(bitmapthumb);
								}
							}
						} catch (IOException e) {
							// An IOException while probing skips this image entirely, so the array
							// can end up shorter than the URL list.
							e.printStackTrace();
						}
					}

					synchronized (aryBitmapImg) {
						if (!destroyed) {
							bitmapImg = new Bitmap[aryBitmapImg.size()];
							aryBitmapImg.toArray(bitmapImg);
						}
					}

				} catch (SocketTimeoutException ste) {
					ste.printStackTrace();
					WSconnFlag = "2";
					System.out.println("最新推播訊息webservice timeout");
				} catch (Exception e) {
					// 連線異常
					e.printStackTrace();
					WSconnFlag = "1";
					System.out.println("最新推播訊息webservice exception");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// 這裡可以更新畫面,主要讓背景執行的程式執行完後主動更新畫面
				boolean WSfailAlert = false;
				// A successful call with a non-empty body is parsed into rows. An empty result
				// shows the "no messages" dialog, and a parse exception shows the dialog with no
				// title set. Flag 0 with an empty body falls to the last else.
				if (WSconnFlag.equals("0") && json.length() > 0) {
					try {
						ListNews = Util.getNewsListfromJSON(json);
						if (ListNews.isEmpty()) {
							builder.setTitle("目前沒有推播訊息");
							WSfailAlert = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						WSfailAlert = true;
					}
				} else if (WSconnFlag.equals("2")) {
					builder.setTitle("無法連線推播訊息查詢主機 \n目前網路品質不佳，無法連線");
					WSfailAlert = true;
				} else if (WSconnFlag.equals("1")) {
					builder.setTitle("無法連線推播訊息查詢主機\n主機暫時維護中，無法連線");
					WSfailAlert = true;
				} else {
					builder.setTitle("推播訊息資料更新失敗，請稍後再試");
					WSfailAlert = true;
				}

				if (WSfailAlert) {
					// 設定按鈕文字及點擊事件
					builder.setPositiveButton(R.string.goGPSsetting,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					// 產生Dialog
					builder.create().show();
				}

				// The adapter is set even after a failure, using the empty ListNews, so a failed
				// load shows an empty list.
				try {
					Resources res = getResources();
					list = (ListView) findViewById(R.id.hotnewsList);
					newsAdapter = new NewsListViewAdapter(HotNewsListActivity.this,
							ListNews, res);
					list.setAdapter(newsAdapter);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mypDialog.cancel();

			}

		}.execute();
	}
}
