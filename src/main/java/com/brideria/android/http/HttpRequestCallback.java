package com.brideria.android.http;

import org.apache.http.HttpResponse;

/**
 * Receives the progress of an HttpGetRequest. onReceiveResponse and onReceiveData run on the
 * background thread; onFinishLoading runs on the UI thread and is always called last, even after
 * onFailWithError.
 */
public interface HttpRequestCallback {

	/**
	 * Called once the response headers are in, before any body bytes.
	 */
	public void onReceiveResponse(HttpResponse response);

	/**
	 * Called for each chunk of the body. data is reused for the next chunk, so only its first
	 * length bytes are valid and the callee must copy what it keeps.
	 */
	public void onReceiveData(byte[] data, int length);

	/**
	 * Called on the UI thread when the request has ended, successfully or not.
	 */
	public void onFinishLoading();

	/**
	 * Called when the request fails (URISyntaxException, ClientProtocolException or IOException).
	 */
	public void onFailWithError(Throwable error);
}
