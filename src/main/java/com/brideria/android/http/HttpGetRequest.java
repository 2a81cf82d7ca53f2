/*
 * Performs one HTTP GET on an AsyncTask worker thread and streams the result to an
 * HttpRequestCallback: the response first, then the body chunk by chunk, or an error instead.
 * onFinishLoading follows on the UI thread after every run, including failed ones, so it marks
 * completion rather than success.
 */
package com.brideria.android.http;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpGetRequest extends AsyncTask<URL, Void, Void> {
	
	/**
	 * Connection timeout in milliseconds, 30 000 by default; it bounds only establishing the
	 * connection, not the wait for body data.
	 */
	private int httpTimeout = 30*1000;
	private String httpUserAgent;
	private HttpRequestCallback callback;
	
	public HttpGetRequest(HttpRequestCallback callback) {
		this.callback = callback;
	}
	
	public int getHttpTimeout() {
		return httpTimeout;
	}
	
	public void setHttpTimeout(int timeout) {
		this.httpTimeout = timeout;
	}
	
	public String getHttpUserAgent() {
		return httpUserAgent;
	}
	
	public void setHttpUserAgent(String userAgent) {
		this.httpUserAgent = userAgent;
	}

	@Override
	protected Void doInBackground(URL... params) {
		
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, httpTimeout);
		HttpClient httpClient  = new DefaultHttpClient(httpParams);
		
		try {
			// Only the first URL is fetched; any further arguments to execute are ignored.
			HttpGet request = new HttpGet(params[0].toURI());
			request.addHeader("Cache-Control", "no-cache");
			
			if (httpUserAgent != null) {
				request.addHeader("User-Agent", httpUserAgent);
			}
			
			HttpResponse response = httpClient.execute(request);
			callback.onReceiveResponse(response);
			
			InputStream inputStream = response.getEntity().getContent();
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			
			// The same buffer is reused for every chunk, so the callback must copy or consume the
			// first length bytes before returning.
			while ((bytesRead = inputStream.read(buffer)) != -1){
				callback.onReceiveData(buffer, bytesRead);
			}
			inputStream.close();
			
		} catch (URISyntaxException e) {
			callback.onFailWithError(e);
		} catch (ClientProtocolException e) {
			callback.onFailWithError(e);
		} catch (IOException e) {
			callback.onFailWithError(e);
		} finally {
			// Runs on success and failure alike, releasing the client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		
		return null;
		
	}
	
    @Override
    protected void onPostExecute(Void result) {
    	callback.onFinishLoading();
    }

}
