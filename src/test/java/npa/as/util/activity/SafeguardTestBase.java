package npa.as.util.activity;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import npa.as.util.BGService;
import npa.as.util.progressdialog.BGShowProgress;
import tw.gov.prisalin.callservice.R;
import utility.initialpage.InitialStartRegister;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs BGService as the host would and lets its exchanges with the local stand-in finish; reads
 * back what the stand-in received (its records).
 */
abstract class SafeguardTestBase {

    ServiceController<BGService> service;
    Application app;

    @Before
    public void startTheService() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // screens of earlier tests are gone
        BGMain.handler = null;
        BGAbility.handler = null;
        InitialStartRegister.handler = null;
        BGShowProgress.gprogressdialog = null;
        BGService.taxiID = "";
        service = Robolectric.buildService(BGService.class).create();
    }

    @After
    public void stopTheService() {
        service.destroy();
    }

    static String newPhone() {
        return String.format("09%08d", new Random().nextInt(100_000_000));
    }

    void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Lets the service's requests to the stand-in and the replies to the screens arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the stand-in received for a method ("SMS", "ReportLocation", "TaxiScanInfomation") from a phone. */
    static List<JSONObject> records(String method, String phone) throws Exception {
        URL url = new URL("https://safeguard.service.example/__stub/records?MethodNM=" + method);
        JSONArray all = new JSONArray(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (phone.equals(all.getJSONObject(i).optString("PnrPhone"))) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    /** The last SMS the stand-in sent to a phone. */
    static JSONObject lastSms(String phone) throws Exception {
        List<JSONObject> sms = records("SMS", phone);
        return sms.get(sms.size() - 1);
    }

    /** A command as the screens send it to the service. */
    void send(String command) throws InterruptedException {
        BGService.handler.sendMessage(BGService.handler.obtainMessage(0, command));
        settle();
    }

    /** A registered and opened account, as BGRegistr and BGOpenCode leave it. */
    void openAccount(String phone) throws Exception {
        send("Act=Register^DeviceID=^PnrPhone=" + phone + "^PnrPassword=12345678^Gender=女");
        send("Act=OpenNewAccount^PassportID=" + BGService.gstrPassportID + "^PnrPhone=" + phone + "^OpenCode="
                + lastSms(phone).getString("OpenCode"));
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtdialog_message)).getText().toString();
    }
}
