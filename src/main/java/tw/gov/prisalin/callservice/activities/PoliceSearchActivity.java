/*
 * Runs the police search menu: it sets up the custom title bar, and each button handler logs an
 * analytics event as a category and action pair, then starts a search screen without a transition
 * animation. Most handlers first store this activity in the target's static fromActivity field.
 * The clue-upload handler instead tries to launch a separate installed app by package name. If
 * that fails it opens the store listing, first through a market: link and then through the web
 * store page.
 */
package tw.gov.prisalin.callservice.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.dravaza.findmissman.FindMissMainActivity;

import npa.as.util.activity.BGMain;

import tw.gov.prisalin.callservice.R;

/**
 * Police search menu from which the search activities launch.
 */
public class PoliceSearchActivity extends BaseActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean useTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // requestWindowFeature must come before setContentView, and its result decides whether the
        // custom title layout is applied.
        setContentView(R.layout.footprint_crimefighting);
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
        setBarTitle(R.string.title_footprint_crimefighting);
        setLeftButton(R.string.app_name, NpaCallActivity.class);
        setRightButton(0, NpaCallActivity.class);
    } // private void _initControls()

    @Override
    protected void onResume() {
        super.onResume();
        setBackground(true, R.drawable.app_inside_bg);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setBackground(false, R.drawable.app_inside_bg);
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setBackground(false, R.drawable.app_inside_bg);
        finish();
        Log.d("cch", "PoliceSearchActivity onDestroy");
        System.gc();
    }

    /** 返回鍵功能 */
    public void onGoBack(View view) {
        // Only closes this screen; the activity beneath it in the back stack shows again.
        finish();
    }


    public void onCallHandle_Case(View view) {

        // The first argument is the analytics category and the second the action; every handler in
        // this menu uses "治安" as the category except the stolen-vehicle and missing-person ones.
        sendEventToGoogleAnalytics("治安", "受理案件查詢");
        ReportSearchActivity.fromActivity = PoliceSearchActivity.this;
        Intent intent = new Intent(this, ReportSearchActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    public void onCallGuard_Safety(View view) {

        sendEventToGoogleAnalytics("治安", "守護安全");
        BGMain.fromActivity = PoliceSearchActivity.this;
        Intent intent = new Intent(this, BGMain.class);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    public void onCallWanted_Fugitive(View view) {

        sendEventToGoogleAnalytics("治安", "查捕逃犯");
        EscapeSearchActivity.fromActivity = PoliceSearchActivity.this;
        Intent intent = new Intent(this, EscapeSearchActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);

    }

    public void onCallLost_People(View view) {
        sendEventToGoogleAnalytics("治安", "失蹤人口");
        LostManSearchActivity.fromActivity = PoliceSearchActivity.this;
        Intent intent = new Intent(this, NpaFootprintCrimeFight_LostPPL.class);
        startActivity(intent);
        overridePendingTransition(0,0);

    }

    // Opens the clue platform app, falling back to its store page
    public void onCall_caseupload(View view) {
        sendEventToGoogleAnalytics("治安", "刑案線索平臺") ;

        // getLaunchIntentForPackage returns null when the package is not installed; the outer
        // catch takes whatever startActivity throws and falls back to the market: link.
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("tw.npa.gov.nm104_504android"));
        } catch (Exception launchError) {
            try {
                System.out.println("ex1");
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=tw.npa.gov.nm104_504android")));
            } catch (Exception storeError) {
                System.out.println("ex2");
                // Reached when no app handles the market: scheme; the same listing then opens as a
                // web page, and an exception from this last call is not caught here.
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=tw.npa.gov.nm104_504android")));
            }
        }
    }

    public void onCallLost_Car(View view) {
        // This handler uses the same string for both the category and the action.
        sendEventToGoogleAnalytics("失竊車輛", "失竊車輛");
        LostVehSearchActivity.fromActivity = PoliceSearchActivity.this;
        Intent intent = new Intent(this, LostVehSearchActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);

    }

    public void onCallMiss_Man(View view) {
        // The analytics category here comes from a string resource, not a literal, and no
        // fromActivity field is set before the launch.
        sendEventToGoogleAnalytics(getResources().getString(R.string.title_footprint_crimefighting), "失蹤失智協尋");
        Intent intent = new Intent(this, FindMissMainActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);

    }

}
