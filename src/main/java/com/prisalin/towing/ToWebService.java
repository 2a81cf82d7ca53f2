/*
 * Fetches text from HTTP(S) endpoints with 30-second connect and read timeouts. Three methods read
 * a whole response line by line into a String. Two of them append the given method name to a fixed
 * base address, and one takes a full URL. The other two return the raw response stream for the
 * caller to read and close. Exceptions raised while opening the connection reach the caller, but a
 * failure during reading is swallowed and produces the initial stringxml value.
 */
package com.prisalin.towing;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ToWebService {
	
	// Define the Soap Infomation
    private static String WSserverURL = "https://ps.service.example/TowingService/";
    private static String WSserverURL_OLD = "https://aq.service.example/TowingService/";
    private static final String URL = "http://10.0.1.12/TowingService/lastupdatedate.svc";
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ACTION = "http://tempuri.org/ILastUpdateDate/AppVerxmlData";
    
    /**
     * Builds the request URL by appending mWebServiceMethodName to WSserverURL, so the name must
     * carry any path or query string itself.
     */
    @SuppressWarnings("resource") 
	public static String invokeAppverWS(String mWebServiceMethodName) throws Exception {
    	
    	StringBuffer sb = new StringBuffer();
        String stringxml = "";
        BufferedReader br = null;
        InputStreamReader instream = null;
        
        URL myServiceURl = new URL(WSserverURL + mWebServiceMethodName);
  	 
  	 	HttpsURLConnection wsConn = (HttpsURLConnection) myServiceURl.openConnection();
 		wsConn.setConnectTimeout(30000);    		
 		wsConn.setReadTimeout(30000);
         
 		// getInputStream sends the request. It sits outside the try, so a timeout or an HTTP error
 		// status is thrown to the caller instead of being swallowed.
 		instream = new InputStreamReader(wsConn.getInputStream());
 		try{     							 
 			br = new BufferedReader(instream);
 			String line=null;
 			// Reading stops at end of stream or at a line that is exactly "null". Each kept line
 			// loses its &#xD; and &#xA; entities and gets "\n", so "a&#xA;b" becomes "ab\n".
 			while ((line = br.readLine()) != null && !"null".equals(line)) 
 				sb.append(line.replaceAll("&#xD;|&#xA;", "")+"\n");
 			
 			// Returning from inside the try still runs the finally block, so the reader is closed
 			// on both success and failure.
 			return sb.toString();
 		 } catch (Exception ex) { } finally { instream.close(); }
		
 		// Reached only when reading threw, so any partial output already in sb is dropped.
 		return stringxml;
    }
    
    /**
     * Works like invokeAppverWS, except the method name is appended to the WSserverURL_OLD base.
     */
    @SuppressWarnings("resource")
	public static String invokeAppverWS_OLD(String mWebServiceMethodName) throws Exception {
    	
    	StringBuffer sb = new StringBuffer();
        String stringxml = "";
        BufferedReader br = null;
        InputStreamReader instream = null;
        
        URL myServiceURl = new URL(WSserverURL_OLD + mWebServiceMethodName);
  	 
  	 	HttpsURLConnection wsConn = (HttpsURLConnection) myServiceURl.openConnection();
 		wsConn.setConnectTimeout(30000);    		
 		wsConn.setReadTimeout(30000);
         
 		instream = new InputStreamReader(wsConn.getInputStream());
 		try{     							 
 			br = new BufferedReader(instream);
 			String line=null;
 			while ((line = br.readLine()) != null && !"null".equals(line)) 
 				sb.append(line.replaceAll("&#xD;|&#xA;", "")+"\n");
 			
 			return sb.toString();
 		 } catch (Exception ex) { } finally { instream.close(); }
		
 		return stringxml;
    }
    
	/**
	 * Uses the same read loop, but mWebServiceMethodName here is a complete URL rather than a name
	 * appended to a base.
	 */
	public static String getNewsJSON(String mWebServiceMethodName) throws Exception {
    	
    	StringBuffer sb = new StringBuffer();
        String stringxml = "";
        BufferedReader br = null;
        InputStreamReader instream = null;
        
        URL myServiceURl = new URL(mWebServiceMethodName);
  	 
  	 	// The caller's URL must use https. An http URL makes this cast throw ClassCastException
  	 	// before anything is read.
  	 	HttpsURLConnection wsConn = (HttpsURLConnection) myServiceURl.openConnection();
 		wsConn.setConnectTimeout(30000);    		
 		wsConn.setReadTimeout(30000);
         
 		instream = new InputStreamReader(wsConn.getInputStream());
 		try{     							 
 			br = new BufferedReader(instream);
 			String line=null;
 			while ((line = br.readLine()) != null && !"null".equals(line)) 
 				sb.append(line.replaceAll("&#xD;|&#xA;", "")+"\n");
 			
 			return sb.toString();
 		 } catch (Exception ex) { } finally { instream.close(); }
		
 		return stringxml;
    }
	
	/**
	 * Returns the open response stream directly. The caller must close it, and the connection is
	 * not disconnected here.
	 */
	public static InputStream getHttpInputStream(String aUrl) throws Exception
    {
        URL myServiceURl = new URL(aUrl);
    HttpsURLConnection wsConn = (HttpsURLConnection) myServiceURl.openConnection();
        wsConn.setConnectTimeout(30000);
        wsConn.setReadTimeout(30000);
    return wsConn.getInputStream();
    }
	
	/**
	 * Casts to HttpURLConnection, which accepts both http and https URLs, so plain http works
	 * here, unlike in getHttpInputStream.
	 */
	public static InputStream getHttpInputStreamNoSSL(String aUrl) throws Exception
    {
        URL myServiceURl = new URL(aUrl);
        HttpURLConnection wsConn = (HttpURLConnection) myServiceURl.openConnection();
        wsConn.setConnectTimeout(30000);
        wsConn.setReadTimeout(30000);
        return wsConn.getInputStream();
    }
}
