package tw.gov.prisalin.callservice.sip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

public class WakeLockService extends Service {
		/** Wake lock level that turns the screen off when the proximity sensor is covered **/
		private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

		/** Proximity wake lock used to turn off the screen during calls **/
		private PowerManager.WakeLock proximityWakeLock;

	    private final IBinder mBinder = new LocalBinder();

	    /**
	     * Class for clients to access.  Because we know this service always
	     * runs in the same process as its clients, we don't need to deal with
	     * IPC.
	     */
	    public class LocalBinder extends Binder {
	        /**
	         * Hands out the service instance itself, which only works for clients in the same
	         * process.
	         */
	        WakeLockService getService() {
	            return WakeLockService.this;
	        }
	    }

	    /**
	     * Code to execute when the service is first created.
	     */
	    @Override
	    public void onCreate() {
	        super.onCreate();

	        // Get the PowerManager & WakeLock references for toggleProximityWakeLock().
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        proximityWakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "");
	        // Not reference counted, so a single release drops the lock however often acquire ran.
	        proximityWakeLock.setReferenceCounted(false);

	        // The lock is taken as soon as the service is created, before any client binds.
	        doStartService();
	    }
	    
	    @Override
	    public IBinder onBind(Intent intent) {
	        return mBinder;
	    }

	    /**
	     * Releases the proximity wake lock when the service is destroyed.
	     */
	    private void doStopService() {
	        toggleProximityWakeLock(false);
	    }

	    /**
	     * Service method called when the service is being destroyed (we have
	     * been asked to shut down).
	     */
	    @Override
	    public void onDestroy() {
	        // Released before super.onDestroy so the screen-off lock does not outlive the service.
	        doStopService();
	        super.onDestroy();
	    }

	    /**
	     * Acquires the proximity wake lock when the service is created.
	     */
	    private void doStartService() {
	        toggleProximityWakeLock(true);
	    }

	    /**
	     * Acquires or releases the proximity wake lock, so that the screen turns
	     * off while the proximity sensor is covered.
	     */
	    public void toggleProximityWakeLock(boolean useProximity) {
	        // The isHeld checks make repeated calls with the same argument do nothing.
	        if (useProximity) {
	            if (!proximityWakeLock.isHeld()) {
	                proximityWakeLock.acquire();
	            }
	        } else {
	            if (proximityWakeLock.isHeld()) {
	                proximityWakeLock.release();
	            }
	        }
	    }

}
