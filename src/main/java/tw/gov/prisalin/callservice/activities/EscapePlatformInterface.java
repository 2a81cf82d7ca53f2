/*
 * Gives JavaScript in a WebView a urlRequest method. Each call reads the stored phone and FCM
 * token from the "report" preferences, adds the device's first non-loopback IPv4 address and two
 * colon-separated parts of the routes argument, and sends them as query parameters in an HTTP GET.
 * The request runs on a new background thread, and the response body is read into a string that is
 * not used further. getIpAddressString and toURLEncoded are static helpers.
 */
package tw.gov.prisalin.callservice.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.dravaza.util.TripleDesEncryptDecrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class EscapePlatformInterface {
	Context mContext;
	
	/** Instantiate the interface and set the context */
	EscapePlatformInterface(Context c) {
		this.mContext = c;
	}


    /**
     * routes must contain a colon. The text before the first colon becomes P4 and the text between
     * the first and second colons becomes P5, e.g. "A:B:C" gives A and B. Without a colon, split
     * returns one element and index [1] throws on the calling thread before any request starts.
     */
    @JavascriptInterface
    public void urlRequest (String routes){
        SharedPreferences sp = mContext.getSharedPreferences("report", mContext.MODE_PRIVATE);
        String phone = TripleDesEncryptDecrypt.cryptoDecrypt(sp.getString("my_phone",""));
        String fcm_token = sp.getString("fcm_token","");
        // Colons in the token are replaced with two dots before it is placed in the query string.
        if(fcm_token.length()!=0)
            fcm_token = fcm_token.replace(":","..");
        if(fcm_token.length()==0)
            fcm_token="";
        if(phone.length()==0)
            phone="";

        String ipadress = getIpAddressString();
        if(ipadress.length()==0)
            ipadress="";
            final String feedbackString ="https://ps.agency.example/GOProxy/default.aspx?GO=GO&MethodNM=SUSPECT&P1="+fcm_token+"&P2="+phone+"&P3="+ipadress+"&P4="+routes.split(":")[0]+"&P5="+routes.split(":")[1];
        new Thread(new Runnable()
        {
            public void run()
            {
                // Looper.prepare gives this worker thread a looper. Any exception from building or
                // executing the request is printed and otherwise ignored.
                Looper.prepare();
                try{
                    HttpClient httpclient = new DefaultHttpClient();

                    try {
                        HttpGet httpget = new HttpGet(feedbackString.trim());
                        HttpResponse response = null;
                        try {
                            response = httpclient.execute(httpget);
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                InputStream instream = entity.getContent();
                                String result= convertStreamToString(instream);
                                instream.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }catch(Exception e){
                    e.printStackTrace();

                }

            }
        }).start();

    }

    /**
     * Reads the stream line by line, appending a newline after every line including the last. The
     * stream is closed in finally even if reading fails, and an IOException returns whatever was
     * read so far.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");

            }
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return sb.toString();
    }
    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first IPv4
     * address that is not loopback. Returns an empty string when there is none or when listing the
     * interfaces fails.
     */
    public static String getIpAddressString() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Returns an empty string for null or empty input and when encoding fails. Otherwise it
     * returns the UTF-8 form-encoded text, e.g. "a b" becomes "a+b".
     */
    public static String toURLEncoded(String text) {
        if (text == null || text.equals("")) {
            return "";
        }

        try
        {
            String str = new String(text.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
