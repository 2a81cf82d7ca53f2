/*
 * Sends HTTP POST (JSON body) and GET requests and returns the response body as one string.
 * Failures are caught and turned into fixed message strings, so callers get text in every case and
 * must compare against those messages to spot errors. POST uses 30-second timeouts and GET uses
 * 25-second timeouts. Both read the body through convertInputStreamToString, which joins lines
 * without their line breaks.
 */
package com.dravaza.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class RequestUtils {
	private static String TAG = "RequestUtils ";

	/**
	 * Every exception thrown inside the try is caught and returned as a message, including one
	 * from a null dataJSON or a non-2xx status that makes getInputStream throw.
	 */
	public static String POST(String url, JSONObject dataJSON) throws Exception {

		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url)
					.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);// 可读出
			urlConnection.setDoOutput(true); // 可写入
			urlConnection.connect();

			OutputStreamWriter writer = new OutputStreamWriter(urlConnection
					.getOutputStream());
			try {
				writer.write(dataJSON.toString());
			} finally {
				// Closing the writer flushes the JSON body before the response is read.
				writer.close();
			}

			InputStream in1 = new BufferedInputStream(urlConnection
					.getInputStream());
			try {
				return convertInputStreamToString(in1);
			} finally {
				in1.close();
			}
		} catch (SocketTimeoutException e) {

			// This catch has to come before the generic one, since SocketTimeoutException is an
			// IOException and would otherwise be caught as a connection failure.
			return "伺服器逾時";
		} catch (Exception e) {
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));

			return "伺服器目前無法連線";
		} finally {
			// Runs after every return in the try and catches, so the connection is always
			// released.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	public static String GET(String url) {
		String result = "";

		try {
			URL _url = new URL(url);

			HttpURLConnection urlConnection = (HttpURLConnection) _url
					.openConnection();
			urlConnection.setConnectTimeout(25000);
			urlConnection.setReadTimeout(25000);
			InputStream in = new BufferedInputStream(urlConnection
					.getInputStream());
			result = convertInputStreamToString(in);
			// Logs the body in 1000-character slices: with 2500 characters, i runs 0–2 and logs
			// [0,1000), [1000,2000) and [2000,2500); with exactly 2000 the last slice is empty.
			for (int i = 0; i <= result.length() / 1000; i++) {
				Log.e(TAG, result.substring(1000 * i, (1000 * (i + 1)) > result
						.length() ? result.length() : (1000 * (i + 1))));
			}

		} catch (SocketTimeoutException e) {

			return "伺服器逾時";
		}catch(Exception e){
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
			return "伺服器目前無法連線,請確認網路狀態";
		}
		return result;
	}

	/**
	 * readLine drops line terminators, so "a\nb" comes back as "ab". The stream is closed here, so
	 * the callers' own close calls are a second close.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;
	}

}
