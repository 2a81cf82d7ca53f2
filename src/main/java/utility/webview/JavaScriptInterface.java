/*
 * Receives file downloads from a WebView and turns them into local files the user can open. A page
 * script built by getBase64StringFromBlobUrl fetches a blob URL, reads it as a base64 data URL and
 * hands it to getBase64FromBlobData through the JavaScript object named Android. The data URL's
 * type picks the file extension. The payload is decoded and written to a downloads folder under
 * the app's external data path, then exposed through a FileProvider URI. That URI drives both a
 * completion notification and a viewer activity that is started at once.
 */
package utility.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import tw.gov.prisalin.callservice.R;

/**
 * Holds the Context used for the FileProvider URI, the notification service and starting the
 * viewer; it must be registered on the WebView under the name Android, since the generated script
 * calls Android.getBase64FromBlobData.
 */
public class JavaScriptInterface {

    private Context context;


    public JavaScriptInterface(Context c) {
        context = c;
    }


    /**
     * Called from page script on the WebView's JavaScript bridge thread, not the main thread; any
     * IOException from writing the file is not caught here.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        convertBase64StringToPdfAndStoreIt(base64Data);
    }


    /**
     * Builds a javascript: URL for WebView.loadUrl. For a URL starting with blob, the script
     * fetches the blob with XMLHttpRequest, converts it to a data URL with FileReader and passes
     * the whole string, prefix included, to getBase64FromBlobData. The blob URL is pasted inside
     * single quotes, so it must not contain one. Any other URL yields a script that only logs to
     * the console.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {

        if (blobUrl.startsWith("blob")) {
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.setRequestHeader('Content-type','application/vnd.ms-excel');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) { " +
                    "   if (this.status == 200) { " +
                    "       var blobPdf = this.response; " +
                    "       var reader = new FileReader();" +
                    "       reader.readAsDataURL(blobPdf); " +
                    "       reader.onloadend = function() { " +
                    "           base64data = reader.result; " +
                    "           Android.getBase64FromBlobData(base64data); " +
                    "       }" +
                    "   }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }


    /**
     * Chooses an extension from the data URL prefix, strips that prefix, then decodes and writes
     * the rest. An image type other than png, jpeg or gif leaves the file null, so nothing is
     * written, notified or opened.
     */
    private void convertBase64StringToPdfAndStoreIt(String base64PDf) throws IOException {
        final int notificationId = 1;
        Date currentTime = new Date();
        // The timestamp is formatted in the device locale and goes into the name, e.g. 165_<date
        // time>_.pdf, so two downloads with the same formatted time share one name.
        String nowTime = DateFormat.getDateTimeInstance().format(currentTime);
        // This and the next File name the same folder: the Downloads directory name appended to a
        // fixed path under the external storage root. It is created if missing before any file is
        // written.
        File dwldsPath = new File(Environment.getExternalStorageDirectory()+"/Android/data/tw.gov.prisalin.callservice/files/storage/emulated/0/", Environment.DIRECTORY_DOWNLOADS);

        File dwldsPath2 = new File(Environment.getExternalStorageDirectory()+"/Android/data/tw.gov.prisalin.callservice/files/storage/emulated/0/", Environment.DIRECTORY_DOWNLOADS);
        if(!dwldsPath2.exists()) dwldsPath2.mkdirs();
        File result3;
        // The checks run in order and the first match wins: JSON and ms-excel payloads both become
        // .xls, the three image subtypes keep their own extensions, and everything else falls to
        // .pdf.
        if (base64PDf.contains("data:application/json;base64,")) {
            base64PDf = base64PDf.replaceFirst("^data:application/json;base64,", "");
            result3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/165_"+nowTime+"_.xls");
        }else if (base64PDf.contains("data:image/")) {
            if (base64PDf.contains("data:image/png")) {
                base64PDf = base64PDf.replaceFirst("^data:image/png;base64,", "");
            result3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/165_"+nowTime+"_.png");
            }else if (base64PDf.contains("data:image/jpeg")) {
                base64PDf = base64PDf.replaceFirst("^data:image/jpeg;base64,", "");
            result3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/165_"+nowTime+"_.jpg");
            }else if (base64PDf.contains("data:image/gif")) {
                base64PDf = base64PDf.replaceFirst("^data:image/gif;base64,", "");
            result3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/165_"+nowTime+"_.gif");
            }else{
                result3=null;
            }
        }else if (base64PDf.contains("data:application/vnd.ms-excel;base64,")) {
            base64PDf = base64PDf.replaceFirst("^data:application/vnd.ms-excel;base64,", "");
            result3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/165_"+nowTime+"_.xls");
        }else{
            // Any other payload is treated as PDF; a leading data URL prefix of any type is
            // stripped before decoding.
            base64PDf = base64PDf.replaceFirst("^data:[^,]*;base64,", "");
            result3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/165_"+nowTime+"_.pdf");
        }

        File result2=null;

        // Only the file name is taken over; the file itself goes into the app's download folder
        if(result3!=null) result2 = new File(dwldsPath, result3.getName());

        if (result2!=null) {
            // Base64.decode throws IllegalArgumentException on malformed input, which is not
            // caught here.
            byte[] pdfAsBytes = Base64.decode(base64PDf, Base64.DEFAULT);
            FileOutputStream os;
            // Opened with append false, so an existing file of the same name is replaced; closing
            // in finally releases the stream even if the write fails.
            os = new FileOutputStream(result2, false);
            try {
                os.write(pdfAsBytes);
                os.flush();
            } finally {
                os.close();
            }
        }

        if(result2 != null && result2.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // getUriForFile throws IllegalArgumentException unless a FileProvider is declared with
            // this authority and its paths cover the download folder.
            Uri photoURI = FileProvider.getUriForFile(context, "tw.gov.prisalin.callservice.fileProvider", result2);
            // The extension comes from the URI's last segment, e.g. a name ending in _.png gives
            // png and then image/png, or null when the extension is unknown.
            String extension = MimeTypeMap.getFileExtensionFromUrl(photoURI.toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            intent.setDataAndType(photoURI, mimetype);

            // The read grant lets the opening app read the content URI; because the PendingIntent
            // is immutable, its data and grant are fixed when the notification is built.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "MYCHANNEL";
            String contentTitle = "檔案下載完成";
            String contentText = "點擊開啟檔案";
            // On API 26 and later a notification needs a channel; creating a channel whose id
            // already exists adds nothing new, so this can run on every download. Low importance
            // posts without sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "name", importance);
                Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setContentText(contentText)
                        .setContentTitle(contentTitle)
                        .setContentIntent(pendingIntent)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_main)
                        .build();

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                    // The fixed id 1 means each completed download replaces the previous
                    // notification.
                    notificationManager.notify(notificationId, notification);
                }

            }else {
                // Below API 26 the notification has no tap action, and a delayed Handler post
                // cancels it after one second.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(android.R.drawable.sym_action_chat)
                        .setContentTitle("MY TITLE")
                        .setContentText("MY TEXT CONTENT");
                if (notificationManager != null) {
                    notificationManager.notify(notificationId, builder.build());
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notificationManager.cancel(notificationId);
                        }
                    }, 1000);
                }
            }

            // Besides the notification, the file is opened at once. Here the MIME type comes from
            // the URI's ending, not from MimeTypeMap, e.g. a name ending in _.xls gets
            // application/vnd.ms-excel.
            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            String url = photoURI.toString();

            url = url.toLowerCase();
            if (url.endsWith("mpg") || url.endsWith("mp4")) {
                mediaIntent.setDataAndType(photoURI, "video/*");
            } else if (url.endsWith("mp3")) {
                mediaIntent.setDataAndType(photoURI, "audio/*");
            } else if (url.endsWith("bmp") || url.endsWith("gif")
                    || url.endsWith("jpg") || url.endsWith("png")) {
                mediaIntent.setDataAndType(photoURI, "image/*");
            } else if (url.endsWith("txt") || url.endsWith("html")) {
                mediaIntent.setDataAndType(photoURI, "text/*");
            } else if (url.endsWith("apk")) {
                mediaIntent.setDataAndType(photoURI, "application/vnd.android.package-archive");
            } else if (url.endsWith("pdf")) {
                mediaIntent.setDataAndType(photoURI, "application/pdf");
            } else if (url.endsWith("xls")) {
                mediaIntent.setDataAndType(photoURI, "application/vnd.ms-excel");
            } else {
                mediaIntent.setDataAndType(photoURI, "application/*");
            }
            mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NO_HISTORY keeps the viewer off the back stack once the user leaves it.
            mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(mediaIntent);
        }
    }
}
