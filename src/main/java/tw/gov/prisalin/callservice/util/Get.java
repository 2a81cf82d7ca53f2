/*
 * Performs a blocking HTTP GET and returns the response body as one string, or a failure string
 * whose shape depends on the return type given at construction. GET casts the connection to HTTPS,
 * while GET_Result accepts plain HTTP. Both set ten-second connect and read timeouts, join the
 * body's lines, and log the body in 1000-character pieces. Both also clear the volatile connection
 * flag when finished, and the watchdog threads poll that flag. On any exception the result is a
 * JSON object with Status or Result set to F when the type is "JSON", and otherwise text starting
 * with "F,".
 */
package tw.gov.prisalin.callservice.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Get {

    /**
     * Starts true and is set false in the finally block of either request method. Nothing in this
     * class sets it back to true.
     */
    volatile boolean connection = true;
    private String TAG = "";
    private String ReturnType;

    public Get(String Tag, String ReturnType) {
        super();
        TAG = Tag;
        this.ReturnType = ReturnType;
    }

    public String GET(String url) {
        String result = "";
        InputStream inputStream = null;
        try {
            System.out.println("URL = " + url);
            URL u = new URL(url);
            // For an http URL this cast throws ClassCastException, which the catch below turns
            // into a failure result.
            HttpsURLConnection urlConnection = (HttpsURLConnection) u.openConnection();

            urlConnection.setConnectTimeout(0);
            urlConnection.setReadTimeout(0);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            result = convertInputStreamToString(inputStream);
            // log the response in chunks of 1000 characters
            for (int i = 0; i <= result.length() / 1000; i++) {

                // For a 2500-character body, i runs from 0 to 2 and logs the ranges 0-1000,
                // 1000-2000 and 2000-2500. An exactly 2000-character body also gets a third, empty
                // piece.
                if ((i + 1) * 1000 > result.length()) {
                    Log.e(TAG, result.substring(i * 1000, result.length()));
                } else {
                    Log.e(TAG, result.substring(i * 1000, (i + 1) * 1000));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, String.valueOf(e.getMessage()));

            if (ReturnType.equals("JSON")) {
                // Double quotes are stripped from the exception text so they cannot end the
                // hand-built JSON string early.
                result = "{ \"Status\" : \"F\", \"Message\" : \""
                        + e.toString().replaceAll("\"", "") + "\"}";
            } else {
                result = "F," + e.toString();
            }

        } finally {
            connection = false;
        }
        return result;
    }

    public String GET_Result(String url) {
        String result = "";
        InputStream inputStream = null;
        try {
            System.out.println("URL = " + url);
            URL u = new URL(url);
            // Unlike GET, this cast accepts both http and https URLs, since HttpsURLConnection
            // extends HttpURLConnection.
            HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();

            urlConnection.setConnectTimeout(0);

            urlConnection.setReadTimeout(0);

            urlConnection.setConnectTimeout(10000);

            urlConnection.setReadTimeout(10000);
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            result = convertInputStreamToString(inputStream);
            // log the response in chunks of 1000 characters
            for (int i = 0; i <= result.length() / 1000; i++) {

                if ((i + 1) * 1000 > result.length()) {
                    Log.e(TAG, result.substring(i * 1000, result.length()));
                } else {
                    Log.e(TAG, result.substring(i * 1000, (i + 1) * 1000));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
            if (ReturnType.equals("JSON")) {
                // Same failure shape as GET, except that the key is Result instead of Status.
                result = "{ \"Result\" : \"F\", \"Message\" : \""
                        + e.toString().replaceAll("\"", "") + "\"}";
            } else {
                result = "F," + e.toString();
            }
        } finally {
            connection = false;
        }
        return result;
    }

    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String Line = "";
        String result = "";
        try {
            // readLine drops line terminators, so a multi-line body comes back with its lines
            // joined with nothing between them.
            while ((Line = bufferedReader.readLine()) != null)
                result += Line;
        } finally {
            // The stream is closed even when reading fails, and the IOException still propagates
            // to the caller's catch.
            inputStream.close();
        }
        return result;
    }

}
