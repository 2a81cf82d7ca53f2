package tw.gov.prisalin.callservice.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.brideria.radiostreams.core.radio.MMSRadio;
import com.brideria.radiostreams.core.radio.Radio;

import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class RadioService extends Service {

	private Handler handler = new Handler();
	private String url = null;
	private Radio radio;

	/**
	 * Reposts itself every second until onDestroy removes it. removeCallbacks clears every pending
	 * post of this Runnable, including ones added by repeated starts.
	 */
	private Runnable showTime = new Runnable() {
		@Override
		public void run() {
			Date datetime = new Date();
			Log.i("time:", datetime.toString());
			Log.i("url:", url);
			handler.postDelayed(this, 1000);//每一秒執行一次
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Bundle bundle = intent.getExtras();

		if (bundle == null) {
			Log.i("Service", "null");
		} else {
			Log.i("Service", "not null");

			url = (String) bundle.get("url");

			// If the URI or stream setup throws, radio keeps its previous value (null on the first
			// start) and the timer is still started.
			try {
				radio = new MMSRadio(new URI(url));
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			handler.postDelayed(showTime, 1000);
		}

		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(showTime);//停止計時器
		super.onDestroy();
	}

}
