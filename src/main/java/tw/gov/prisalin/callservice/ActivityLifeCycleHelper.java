/*
 * Tracks whether any of the app's activities is visible by counting activities started but not yet
 * stopped, across the whole application. init registers one shared instance with the Application,
 * and later calls return that same instance. When the count rises from zero, the optional
 * foreground listener fires. When it falls back to zero on Android 10 and later, with automatic
 * reporting on and background location not granted, the helper sends a final location report to
 * BGService's handler and turns reporting off in preferences. It also clears BGService.taxiID a
 * second later and posts a notification that opens the app's settings page.
 */
package tw.gov.prisalin.callservice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;

import npa.as.util.BGService;
import npa.as.util.obj.BGReportObj;

public class ActivityLifeCycleHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * Stays null until init runs and is never reset, so a second init call returns the first
     * instance without registering again.
     */
    private static ActivityLifeCycleHelper instance;

    private OnEnterForegroundListener onEnterForegroundListener;

    /**
     * 0 means no activity of the app is started, i.e. the app is in the background.
     */
    private int numStarted = 0;

    public ActivityLifeCycleHelper() {
    }

    public static ActivityLifeCycleHelper init(Application app) {
        if (instance == null) {
            instance = new ActivityLifeCycleHelper();

            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void setOnEnterForegroundListener(OnEnterForegroundListener onEnterForegroundListener) {
        this.onEnterForegroundListener = onEnterForegroundListener;
    }

    @Override
    public void onActivityCreated(Activity activity,Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The check comes before the increment, so only the step from 0 to 1 notifies. Switching
        // between two activities starts the new one before stopping the old, so the count stays at
        // 1 or above and nothing fires.
        if (numStarted == 0) {
            if (onEnterForegroundListener != null) onEnterForegroundListener.onEnterForeground();
        }
        numStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrementing first means the block below runs exactly when the last started activity
        // stops.
        numStarted--;
        if (numStarted == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                if (BGService.gblnAutoReport) {
                    // Reporting is ended here only when background location is missing; with it
                    // granted, reporting is left running.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // A null location skips the final report, but the shutdown steps below
                        // still run.
                        Location location = BGService.getLocation(activity);

                        if (location != null) {
                            // The report carries the current time plus the key and activity
                            // information held in BGService's static fields.
                            BGReportObj bgObj = new BGReportObj(BGService.gstrReportKey, location, new Date(), "E", BGService.gstrActvityInformation);
                            if (BGService.handler != null){
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = bgObj;
                                BGService.handler.sendMessage(msg);
                            }
                        }



                        //回報結束一併關閉服務
                        BGService.gblnAutoReport = false;
                        // commit writes synchronously, so the stored AutoReport value matches the
                        // static flag before the notification is built.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("AutoReport", BGService.gblnAutoReport);
                        editor.commit();

                        // new Handler() binds to the current thread's looper, which is the main
                        // thread for lifecycle callbacks. taxiID is cleared one second later
                        // rather than immediately.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BGService.taxiID = "";
                            }
                        }, 1000);

                        // Tapping the notification opens this app's details page in system
                        // settings, where its permissions can be changed.
                        Intent appInfo = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        appInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The request code and the notification id are both 999, so a later
                        // notification replaces the previous one. FLAG_IMMUTABLE is required for
                        // pending intents on Android 12 and later.
                        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 999, appInfo, PendingIntent.FLAG_IMMUTABLE);
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        String NOTIFICATION_CHANNEL_ID = "MYCHANNEL";
                        // The API 29 check above also covers NotificationChannel's API 26
                        // requirement.
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "守護安全通知", NotificationManager.IMPORTANCE_HIGH);

                        Notification notification = new NotificationCompat.Builder(activity, NOTIFICATION_CHANNEL_ID)
                                .setContentText("")
                                .setContentTitle("守護安全定位已結束")
                                .setContentIntent(pendingIntent)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText("因應Google政策規範，由於您的「位置」權限並非選擇「一律允許」，App將無法取得位置資訊並將結束定位功能。如欲在背景可持續使用，請於應用程式「位置」權限選擇「一律允許」，並請重新開啟定位功能以能回報位置資訊。"))
                                .setAutoCancel(false)
                                .setSmallIcon(R.drawable.icon_main)
                                .build();

                        if (notificationManager != null) {
                            // Registering a channel id that already exists does not create a
                            // duplicate, so the channel is created before every post.
                            notificationManager.createNotificationChannel(notificationChannel);
                            notificationManager.notify(999, notification);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Set through setOnEnterForegroundListener and called on each change from no started
     * activities to one.
     */
    public interface OnEnterForegroundListener {
        void onEnterForeground();
    }
}
