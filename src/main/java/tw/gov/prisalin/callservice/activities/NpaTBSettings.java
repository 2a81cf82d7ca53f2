/*
 * Runs the usage-guide settings screen: it sets up the custom title bar, and each click handler
 * logs an analytics event before opening a help, policy, phone, notification or test screen. While
 * the screen is resumed, an AsyncTask calls System.gc() in a loop on a background thread for as
 * long as the volatile doSystemGc flag stays true. onPause, onStop and onDestroy clear that flag,
 * which ends the loop; the task then logs native and Java heap figures. onResume must set the flag
 * before it starts the task, or the loop exits on its first check.
 */
package tw.gov.prisalin.callservice.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.text.DecimalFormat;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.sip.MapActivity;

public class NpaTBSettings extends BaseActivity {

    /**
     * Written by the lifecycle callbacks on the UI thread and read by the background loop;
     * volatile makes the loop see the false written in onPause and stop.
     */
    private volatile boolean doSystemGc = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, and its result decides whether
        // the custom title layout can be applied afterwards.
        boolean useTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.tb_setting);
        if (useTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        // controls init
        _initControls();
    }

    /*
     * Initializes the controls for this activity.
     */
    private void _initControls() {
        setBarTitle(R.string.title_tb_setting);
        // Both title buttons lead back to NpaCallActivity; the right one is given resource id 0
        // instead of a string resource.
        setLeftButton(R.string.app_name,
                NpaCallActivity.class);
        setRightButton(0, NpaCallActivity.class);
    } // private void _initControls()

    @Override
    protected void onStart() {
        super.onStart();
        System.gc();
    }


    @Override
    protected void onResume() {
        super.onResume();
        setBackground(true, R.drawable.app_inside_bg);
        // The flag is set first because the loop in systemGCtask checks it before its first pass;
        // if it were still false the task would skip straight to logHeap.
        setDoSystemGc(true);
        systemGCtask();
    }

    @Override
    protected void onStop() {
        setDoSystemGc(false);
        super.onStop();
        setBackground(false, R.drawable.app_inside_bg);
        System.gc();
    }

    @Override
    protected void onDestroy() {
        setDoSystemGc(false);
        super.onDestroy();
        setBackground(false, R.drawable.app_inside_bg);
        System.gc();
        finish();
    }

    @Override
    protected void onPause() {
        // Clearing the flag here ends the loop started in onResume; onStop and onDestroy clear it
        // again, which has no further effect once it is false.
        setDoSystemGc(false);
        super.onPause();
    }



    // ///////////////////////////////////////////////////
    // //////////// Event handling block begin ///////////
    // ///////////////////////////////////////////////////
    /*
     * Navigation handlers for the settings menu.
     */

    public void onDialServiceNotice(View view) {
        sendEventToGoogleAnalytics("使用攻略", "報案定位須知");
        // Before the intent starts, the target screen's static fromActivity field is given this
        // activity. overridePendingTransition(0,0) then turns off the switch animation; the next
        // handlers follow the same steps.
        ConditionActivity.fromActivity = NpaTBSettings.this;
        Intent intent = new Intent(this, ConditionActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    public void onPrivatePolicy(View view) {
        sendEventToGoogleAnalytics("使用攻略", "隱私權政策");
        PrivatePolicyActivity.fromActivity = NpaTBSettings.this;
        Intent intent = new Intent(this, PrivatePolicyActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    public void onEditPhone(View view) {
        sendEventToGoogleAnalytics("使用攻略", "報案資訊設定");
        EditPhoneNumberActivity.fromActivity = NpaTBSettings.this;
        Intent intent = new Intent(this, EditPhoneNumberActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    public void onNotificationSetting(View view) {
        sendEventToGoogleAnalytics("使用攻略", "推播設定");
        NotificationSettingActivity.fromActivity = NpaTBSettings.this;
        Intent intent = new Intent(this, NotificationSettingActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    public void onBtnTestmodeClicked(View view){
        sendEventToGoogleAnalytics("使用攻略", "視訊報案測試");

        // test for map
        Intent intent = new Intent(this, MapActivity.class);
        // The "testmode" extra is set to true, and this handler neither sets fromActivity nor
        // overrides the transition, so the default animation plays.
        intent.putExtra("testmode", true);
        startActivity(intent);
    }

    public void onReportManual(View view){
        sendEventToGoogleAnalytics("使用攻略", "報案操作說明");
        // test for flow guide
        Intent intent = new Intent(this, SipCallUserGuideActivity.class);
        intent.putExtra("testmode", true);
        startActivity(intent);
    }

    // Keeps calling System.gc() in the background while the activity is in the foreground
    private void systemGCtask(){
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... params) {

                // Has no sleep between passes. Each pass reads the flag through getDoSystemGc, so
                // it sees the volatile field's current value.
                while (getDoSystemGc()) {
                    System.gc();
                }
                System.out.println("system.gc done...");
                // Runs once, on the background thread, after the flag has been cleared.
                logHeap();
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
            }

        };
        asyncTask.execute();

    }
    private void setDoSystemGc(boolean doSystemGc){
        this.doSystemGc = doSystemGc;
    }
    private boolean getDoSystemGc(){
        return this.doSystemGc;
    }

    public void logHeap() {
        // Byte counts divided by 1048576 (1024 × 1024) give megabytes as decimals; for example,
        // 5242880 allocated bytes log as "5.00".
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1048576));
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        Log.d("tag", "debug. =================================");
        Log.d("tag", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        // These Runtime values are divided as longs before being wrapped in Double, so they are
        // whole megabytes and print ".00"; for example, 1572864 bytes (1.5 MB) logs as "1.00".
        Log.d("tag", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
    }
}
