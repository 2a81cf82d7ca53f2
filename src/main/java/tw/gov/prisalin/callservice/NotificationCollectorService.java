/*
 * Listens for posted notifications and ignores any whose package is not this app's or that carry
 * no Notification object. For the app's own notifications it reads the ticker text and the title
 * and text extras. Removals are ignored.
 */
package tw.gov.prisalin.callservice;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationCollectorService extends NotificationListenerService {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String packageName = sbn.getPackageName();

		if(!"tw.gov.prisalin.callservice".equals(packageName)) return;

		if (sbn.getNotification() == null) return;

		//text
		CharSequence notificationText = sbn.getNotification().tickerText;

		//title, content
		sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
		sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

}
