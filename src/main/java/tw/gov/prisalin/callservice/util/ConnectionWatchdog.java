/*
 * A background thread that waits ten seconds and then disconnects the given connection every 200
 * ms for as long as the owning Get's connection flag stays true.
 */
package tw.gov.prisalin.callservice.util;

import java.net.HttpURLConnection;

/**
 * Disconnects the connection after ten seconds while the owner is still connecting.
 */
class ConnectionWatchdog extends Thread {
    final Get owner;
    private final HttpURLConnection urlConnection;

    ConnectionWatchdog(Get get, HttpURLConnection urlConnection) {
        super();
        owner = get;
        this.urlConnection = urlConnection;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(10000);
            // The volatile flag is re-read on each pass; if Get has already cleared it by the
            // ten-second mark, nothing is disconnected.
            while (owner.connection) {
                urlConnection.disconnect();
                Thread.sleep(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
