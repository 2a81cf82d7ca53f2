/*
 * Sends one HTTP or HTTPS request described by an HttpReq and reports the outcome in an HttpResp,
 * with the body text only on success. doPost first validates the request and calls _checkNetwork.
 * It then builds the connection from the request's URL, headers, method, timeouts and input/output
 * flags, writes the entity bytes, and reads the reply only when the server answers 200. Exceptions
 * are caught inside doPost and turned into one of the M_HTTPCLIENT_* status codes rather than
 * thrown to the caller.
 */
package tw.gov.prisalin.callservice.modules;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.modules.entities.HttpReq;
import tw.gov.prisalin.callservice.modules.entities.HttpResp;

public class HttpClient {
	private static final String TAG = "HttpClient";	
	private static final boolean D = false;	
	
	/**
	 * Status codes are offsets from 100, so they run from 101 (no network) to 106 (non-200 reply);
	 * callers compare a response's status against these constants.
	 */
	public static final int M_HTTPCLIENT_BASE = 100;
	public static final int M_HTTPCLIENT_NONETWORK = M_HTTPCLIENT_BASE + 1;
	public static final int M_HTTPCLIENT_INVALIDDATA = M_HTTPCLIENT_BASE + 2;
	public static final int M_HTTPCLIENT_CONNECTFAIL = M_HTTPCLIENT_BASE + 3;
	public static final int M_HTTPCLIENT_SSLEXCEPTION = M_HTTPCLIENT_BASE + 4;
	public static final int M_HTTPCLIENT_OK = M_HTTPCLIENT_BASE + 5;
	public static final int M_HTTPCLIENT_TRANSFORMERR = M_HTTPCLIENT_BASE + 6;
	
	/**
	 * Returns true only when an application context exists and the active network reports both
	 * connected and available; a null context or no active network gives false.
	 */
	private boolean _checkNetwork() {
		if (MyApplication.getAppContext() == null) {
			return false;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		if (networkInfo.isConnected() && networkInfo.isAvailable()) {
			return true;
		}
		return false;
	}
	
	public HttpResp doPost(HttpReq req) {
		HttpResp resp = new HttpResp();
		
		// A null request is rejected before any network check.
		if (req == null) {
			resp.setStatus(M_HTTPCLIENT_INVALIDDATA);
			return resp;
		}
		
		try {
			// The network check runs before the URL is examined, so a request with a null URL made
			// while offline reports NONETWORK, not INVALIDDATA.
			if (_checkNetwork() == false) {
				resp.setStatus(M_HTTPCLIENT_NONETWORK);
				return resp;
			}
			
			if (req.getUrl() == null) {
				resp.setStatus(M_HTTPCLIENT_INVALIDDATA);
				return resp;
			}
			
			URL endpoint = new URL(req.getUrl());
			
			// The entity text is encoded with the platform default charset, and Content-Length
			// below uses this byte count, not the character count. A null entity throws here and
			// ends as CONNECTFAIL in the outer catch.
			byte [] bytes = req.getEntityData().getBytes();		
	
			HttpURLConnection httpsConnection = null;

			// The HTTPS branch only changes the cast; both kinds of connection are used through
			// the HttpURLConnection API afterwards.
			if (endpoint.getProtocol().toLowerCase().equals("https")) {
				httpsConnection = (HttpsURLConnection) endpoint.openConnection();
			} else {
				httpsConnection = (HttpURLConnection) endpoint.openConnection();
			}
			
			Map<String, String> properties = req.getProperties();
			Set<String> keys = properties.keySet();
			
			// Null or empty header names are skipped; the properties map itself must not be null.
			for (String key : keys) {
				if (key == null || key.equals("")) {
					continue;
				}
				
				httpsConnection.addRequestProperty(key, properties.get(key));
			}
			
			httpsConnection.addRequestProperty("Content-Length", String.valueOf(bytes.length));
			// Without a method in the request, the connection keeps its default method.
			if (req.getRequestMethod() != null) {
				httpsConnection.setRequestMethod(req.getRequestMethod());
			}
	
			httpsConnection.setAllowUserInteraction(req.getAllowUserInteraction());
			httpsConnection.setConnectTimeout(req.getConnectTimeout());
			httpsConnection.setReadTimeout(req.getReadTimeout());
			httpsConnection.setDoInput(req.getDoInput());
			httpsConnection.setDoOutput(req.getDoOutput());
			
			//write request
			OutputStream out = httpsConnection.getOutputStream();
			// Write errors are swallowed here, so the code still asks for the response code
			// afterwards.
			try {
				out.write(bytes);
				out.flush();
			} catch (Exception e) {
			} finally {
				if (out != null) {
					out.close();
				}
			}
			
			// Only 200 counts as success; any other status, including other 2xx codes, gives
			// TRANSFORMERR.
			if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = httpsConnection.getInputStream();
				try {
					BufferedReader bufferedIn = new BufferedReader(new InputStreamReader(in));
					String line = null;
					String value = "";
					// readLine drops line terminators, so "a\nb" is stored as "ab".
					while ((line = bufferedIn.readLine()) != null) {
						value += line;
					}
					bufferedIn.close();
					in.close();
					
					resp.setRespContent(value);
					resp.setStatus(M_HTTPCLIENT_OK);
				} catch (Exception e) {
					resp.setStatus(M_HTTPCLIENT_CONNECTFAIL);
				}finally {
					if (in != null) {
						in.close();
					}
				}
			} else {
				resp.setStatus(M_HTTPCLIENT_TRANSFORMERR);
			}		
			
			// disconnect is reached only on paths that did not throw.
			httpsConnection.disconnect();
			
			return resp;
		} catch (Exception e) {
			resp.setStatus(M_HTTPCLIENT_CONNECTFAIL);
			return resp;
		} 
	}
}
