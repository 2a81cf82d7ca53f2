/*
 * Handles Firebase Cloud Messaging callbacks. When a new token arrives, it enables auto-init,
 * subscribes to a fixed topic and saves the token in the "report" preferences. Each received
 * message is logged and turned into a local notification through GCMService, unless the user's
 * push switch is "OFF". Tapping the notification opens HotNewsListActivity with the message's
 * picture and page URL values and FROM_ACTIVITY set to PUSH. A sound setting of "OFF" selects the
 * silent variant.
 */
package tw.gov.prisalin.callservice.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.HotNewsListActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
        private static final String CHANNEL_DESC = "Firebase Cloud Messaging";
        private static final String CHANNEL_NAME = "FCM";
        /**
         * Data-payload key copied into the activity's extras under the same name.
         */
        public static final String FCM_PARAM = "picture";
        String TAG = MyFirebaseMessagingService.class.getSimpleName();
        @Override
        public void onNewToken(String s) {
            super.onNewToken(s);
            //注冊后回調此函數
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // Runs on every token change, so the device is subscribed to the topic again for each
            // new token.
            FirebaseMessaging.getInstance().subscribeToTopic("npanews");
            // The token is saved only when present, so a null never replaces a stored token.
            if(s != null){
                SharedPreferences.Editor editor = getSharedPreferences("report",MODE_PRIVATE).edit();
                editor.putString("fcm_token",s);
                editor.commit();
            }
        }
        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            super.onMessageReceived(remoteMessage);
            // Log data to Logcat
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }

            // Null for data-only messages; sendNotification then uses an empty body. Firebase
            // calls this method for notification messages only while the app is in the foreground,
            // so a message arriving in the background is shown by the system rather than by this
            // path.
            RemoteMessage.Notification notification =remoteMessage.getNotification(); //title. body. sound
            Map<String,String> data = remoteMessage.getData();

            Log.d("FROM",remoteMessage.getFrom());

            sendNotification(notification,data);
        }


        private void sendNotification(RemoteMessage.Notification notification,Map<String,String> data) {
            Bundle extras = new Bundle();
            // A message without this key stores null under it in the extras.
            extras.putString(FCM_PARAM,data.get(FCM_PARAM));
            // 推播設定 (NotificationSettingActivity): "OFF" turns pushes or their sound off
            SharedPreferences settings = getSharedPreferences("NpaCallActivity", MODE_PRIVATE);
            // The setting is read from the "NpaCallActivity" preference file; a missing key reads
            // as "", which is not "OFF", so notifications are shown by default.
            if ("OFF".equals(settings.getString("GCMRemoteNotificaitonSwitch", ""))) {
                return;
            }
            // A missing page URL is passed as "" so the activity always finds a string.
            extras.putString("PAGE_URL", data.get("PAGE_URL") == null ? "" : data.get("PAGE_URL"));
            Intent intent = new Intent(this, HotNewsListActivity.class).putExtras(extras).putExtra("FROM_ACTIVITY", "PUSH");
            // The id is read before GCMService increments the count, so consecutive notifications
            // get different ids. For example, a count of 4 gives id 4 and then raises the badge to
            // 5.
            int id = MyApplication.badgeCount;
            // Using the id as the request code keeps each notification's PendingIntent separate,
            // so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
            // FLAG_IMMUTABLE states the mutability that API 31 and later require.
            PendingIntent pending = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A null notification or body becomes "", so the length check in GCMService always
            // gets a string.
            String body = notification == null || notification.getBody() == null ? "" : notification.getBody();
            // A missing sound setting reads as "", so the sound variant is the default.
            if ("OFF".equals(settings.getString("GCMRemoteNotificaitonSound", ""))) {
                GCMService.sendLocalNotificationNoSound(this, id, R.drawable.icon_main, getString(R.string.app_name), body, "", true, pending);
            } else {
                GCMService.sendLocalNotification(this, id, R.drawable.icon_main, getString(R.string.app_name), body, "", true, pending);
            }
        }



}
