package com.dravaza.findmissman;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import npa.as.util.BGService;
import npa.as.util.activity.BGAbility;
import npa.as.util.activity.BGMain;
import npa.as.util.progressdialog.BGShowProgress;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.PoliceSearchActivity;
import tw.gov.prisalin.callservice.services.NpaLocateService;
import utility.initialpage.InitialStartRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 失蹤失智協尋: a photo from the camera and crop apps, its query to the local stand-in, the result.
 * Photos beside this test, from Debian's python3-skimage data: face.jpg, part of its astronaut
 * picture (public domain, NASA); coffee.jpg, its coffee cup (CC0).
 */
@RunWith(RobolectricTestRunner.class)
public class FindMissTest {

    private Application app;

    @Before
    public void placeTheDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE);
        // near Taipei City Hall
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0375);
        here.setLongitude(121.5637);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // screens of earlier tests are gone
        BGMain.handler = null;
        BGAbility.handler = null;
        InitialStartRegister.handler = null;
        BGShowProgress.gprogressdialog = null;
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static JSONArray records(String host, String method) throws Exception {
        try (InputStream in = new URL("https://" + host + "/__stub/records?MethodNM=" + method).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A 守護安全 account registered with BGService, and opened with the code the stand-in sent when open is set. */
    private void register(boolean open) throws Exception {
        ServiceController<BGService> service = Robolectric.buildService(BGService.class).create();
        String phone = String.format("09%08d", new Random().nextInt(100_000_000));
        BGService.handler.sendMessage(BGService.handler.obtainMessage(0, "Act=Register^DeviceID=^PnrPhone=" + phone + "^PnrPassword=12345678^Gender=女"));
        settle();
        JSONArray sms = records("safeguard.service.example", "SMS");
        for (int i = 0; open && i < sms.length(); i++) {
            if (phone.equals(sms.getJSONObject(i).optString("PnrPhone"))) {
                BGService.handler.sendMessage(BGService.handler.obtainMessage(0, "Act=OpenNewAccount^PassportID=" + BGService.gstrPassportID
                        + "^PnrPhone=" + phone + "^OpenCode=" + sms.getJSONObject(i).getString("OpenCode")));
                settle();
            }
        }
        service.destroy();
    }

    /** 治安 → 失蹤失智協尋. */
    private FindMissMainActivity open() {
        PoliceSearchActivity hub = Robolectric.buildActivity(PoliceSearchActivity.class).setup().get();
        hub.onCallMiss_Man(null);
        return Robolectric.buildActivity(FindMissMainActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps the picture: the camera app takes the photo, the crop app crops it as asked, both hand back RESULT_OK. */
    private void takePhoto(FindMissMainActivity main, String photo) throws Exception {
        main.findViewById(R.id.faceImage).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shot.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream(photo)) {
            Files.copy(in, shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap taken = BitmapFactory.decodeFile(crop.getData().getPath());
        int side = Math.min(taken.getWidth(), taken.getHeight());
        Bitmap square = Bitmap.createBitmap(taken, (taken.getWidth() - side) / 2, (taken.getHeight() - side) / 2, side, side);
        try (OutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
            Bitmap.createScaledBitmap(square, crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), true)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        shadowOf(main).clearNextStartedActivities();
    }

    /** Picks sex and age range, searches, and opens the result screen once the search task has ended (5 s after its last poll). */
    private FindMissResultActivity search(FindMissMainActivity main, int sex, int age) throws Exception {
        ((Spinner) main.findViewById(R.id.sexSpinner)).setSelection(sex);
        ((Spinner) main.findViewById(R.id.ageRangeSpinner)).setSelection(age);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.searchButton).performClick();
        for (int i = 0; i < 150 && main.ImageSendServerAsyncTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(FindMissResultActivity.class, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aPhotoWithAFaceReturnsTheNearestPoliceUnits() throws Exception {
        register(true);
        FindMissMainActivity main = open();
        takePhoto(main, "face.jpg");
        FindMissResultActivity result = search(main, 0, 0);

        JSONArray queries = records("query.example", "postImageQuery");
        JSONObject sent = queries.getJSONObject(queries.length() - 1);
        assertEquals("1", sent.getString("sex"));
        assertEquals("1", sent.getString("age"));
        assertEquals("25.0375", sent.getString("latitude"));
        assertEquals("121.5637", sent.getString("longitude"));

        assertEquals("比對後非失蹤人口", text(result, R.id.ResultWord));
        assertEquals(View.INVISIBLE, result.findViewById(R.id.onCall110View).getVisibility());
        assertEquals("臺北市政府警察局信義分局", text(result, R.id.PoliceName1));
        assertEquals("臺北市政府警察局大安分局", text(result, R.id.PoliceName2));
        result.findViewById(R.id.PolicePhone1).performClick();
        Intent call = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02-2727-9885", call.getDataString());
        result.findViewById(R.id.PoliceMap2).performClick();
        Intent map = shadowOf(result).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?q=25.0298,121.5295", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
    }

    @Test
    public void aPhotoWithoutAFaceIsRefusedBeforeAnyRequest() throws Exception {
        register(true);
        FindMissMainActivity main = open();
        main.findViewById(R.id.searchButton).performClick();
        assertEquals("請選擇相片!", message());

        takePhoto(main, "coffee.jpg");
        int sent = records("query.example", "postImageQuery").length();
        main.findViewById(R.id.searchButton).performClick();
        assertEquals("請確認照片有人像", message());
        settle();
        assertEquals(sent, records("query.example", "postImageQuery").length());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aMatchedQueryShowsTheMatchedPictureAndThe110Button() throws Exception {
        register(true);
        FindMissMainActivity main = open();
        takePhoto(main, "face.jpg");
        FindMissResultActivity result = search(main, 1, 3);
        settle();

        assertEquals("比對後疑似失蹤人口", text(result, R.id.ResultWord));
        assertEquals(View.GONE, result.findViewById(R.id.ImageDetail).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) result.findViewById(R.id.faceImage)).getDrawable()).getBitmap();
        assertEquals(535, shown.getWidth());
        assertEquals(View.VISIBLE, result.findViewById(R.id.onCall110View).getVisibility());

        // cancelled, 110 sends no GPS report
        result.findViewById(R.id.onCall110View).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(shadowOf(app).getNextStartedService());
        result.findViewById(R.id.onCall110View).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:110", shadowOf(result).getNextStartedActivity().getDataString());
        settle();
        // the GPS report before 110
        assertEquals(NpaLocateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theScreenNeedsAnOpenedSafeguardAccount() throws Exception {
        FindMissMainActivity main = open();
        assertEquals("請先至守護安全進行註冊並完成開通帳號才能使用應用程式功能", message());

        register(false);
        main = open();
        assertEquals("請先至守護安全開通帳號才能使用應用程式功能", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        FindMissMainActivity main = open();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertEquals("你確定要離開？", message());
    }

    @Test
    public void withOnePoliceUnitTheSecondSlotIsHidden() throws Exception {
        Intent one = new Intent(app, FindMissResultActivity.class).putExtra("IsMiss", "N").putExtra("ImageUrl", "")
                .putExtra("PoliceAddress", "[{\"UNIT\":\"臺北市政府警察局信義分局\",\"ADDRESS\":\"臺北市信義區信義路五段15號\","
                        + "\"LATITUDE\":\"25.0330\",\"LONGITUDE\":\"121.5654\",\"PHONE\":\"02-2727-9885\"}]");
        FindMissResultActivity result = Robolectric.buildActivity(FindMissResultActivity.class, one).setup().get();
        assertEquals("臺北市政府警察局信義分局", text(result, R.id.PoliceName1));
        assertEquals(View.GONE, result.findViewById(R.id.PoliceMap2).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.PolicePhone2).getVisibility());
    }
}
