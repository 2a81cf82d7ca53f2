/*
 * A background thread that sleeps ten seconds, then keeps calling disconnect on the connection
 * every 200 ms while the owning Get still reports its connection flag as true.
 */
package tw.gov.prisalin.callservice.util;

import java.net.HttpURLConnection;

/**
 * Disconnects the connection after ten seconds while the owner is still connecting.
 */
class ConnectionWatchdogTwo extends Thread {
	 
    final Get owner;
    private final HttpURLConnection urlConnection;
 

    ConnectionWatchdogTwo(Get get, HttpURLConnection urlConnection) {
        super();
        owner = get;
        this.urlConnection = urlConnection;
    }

    @Override
    public void run() {
        try
        {

           Thread.sleep(10000);

           // Get clears the flag in the finally block of its request methods, so this loop ends
           // within about 200 ms of the request finishing.
           while (owner.connection){
              urlConnection.disconnect();
              Thread.sleep(200);
           }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }
}
