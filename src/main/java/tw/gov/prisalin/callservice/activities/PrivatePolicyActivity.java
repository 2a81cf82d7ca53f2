/*
 * Shows the privacy policy in a WebView that is built in code, added to the layout, and never
 * cached. isFirst is true while MyApplication's show-once flag is still false. In that state the
 * title buttons differ, onClickClaim records the flag and closes the screen, and onEditPhone does
 * nothing. A load error opens TowingFragment_00 and closes this screen. onDestroy detaches and
 * destroys the WebView.
 */
package tw.gov.prisalin.callservice.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.prisalin.towing.TowingFragment_00;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class PrivatePolicyActivity extends BaseActivity {

    private final static String TAG = "101Report_Condition";
    private static final boolean D = false;

    private WebView wv;
    private String policyUrl = "https://ps.prisalin.gov.tw/policy/policy.html";
    private boolean isFirst = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**使用自訂標題列*/
        boolean useTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        /**設定應用程式所要使用的視窗*/
        setContentView(R.layout.private_policy);
        if (useTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.maintitlebar);
        }
        // isFirst must be computed before _initControls, because the title-button setup branches
        // on it.
        isFirst = !((MyApplication)getApplicationContext()).getInputShowOnce();
        _initControls();
        _initView();
    }

    private void _initView() {
        LinearLayout linearLayout = (LinearLayout) this
                .findViewById(R.id.linearLayout);
        wv = new WebView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wv.setLayoutParams(layoutParams);
        linearLayout.addView(wv);

        // 訪問網站
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);

        // set initial scale factor for 60%

        int initialScale = (int) (wv.getScale() * 60);
        wv.setInitialScale(initialScale);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        // Replaces the default user agent, so the server receives the plain string "Android".
        wv.getSettings().setUserAgentString("Android");
        // LOAD_NO_CACHE makes every load fetch from the network and not from the WebView cache.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // progress view
        final Activity activity = this;
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress from 0 to 100 is scaled to Activity's 0 to 10000 range; for
                // example, 30 becomes 3000.
                activity.setProgress(progress * 100);
            }
        });

        // loading
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                if (url.startsWith("tel:")) {
                    if (ContextCompat.checkSelfPermission(PrivatePolicyActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(PrivatePolicyActivity.this);
                        dialog.setTitle("請開啟撥打權限");
                        dialog.setPositiveButton("確認", null);
                        dialog.show();
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(url));
                        startActivityForResult(intent, 0);
                    }
                } else {
                    // Other links load in this same WebView without a network check; returning
                    // true stops the WebView's default handling.
                    wv.loadUrl(url);
                }

                return true;
            }

            // override onReceivedError
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Starts TowingFragment_00 from the application context, then closes this screen
                // through thisActivity, which _initControls set.
                startActivity(new Intent(getApplicationContext(), TowingFragment_00.class));
                thisActivity.finish();
            }
        });
        wv.setVisibility(View.VISIBLE);
        wv.loadUrl(policyUrl);
    }

    private void _initControls() {
        thisActivity = this;
        setBarTitle("隱私權政策");
        // When this is not the first showing, the left button reads as "last page". On the first
        // showing both buttons get resource id 0, and a "leftButton" string extra, if present,
        // replaces the left button with that text and a back-press action.
        if (!isFirst) {
            setLeftButton(R.string.last_page, NpaCallActivity.class);
            setRightButton(0, NpaCallActivity.class);
        } else {
            setLeftButton(0, NpaCallActivity.class);
            setRightButton(0, NpaCallActivity.class);

            String leftButton = getIntent().getStringExtra("leftButton");
            if (leftButton != null) {
                setLeftButton(leftButton, _OnBtnLeftClick);
            }
        }
    }

    private View.OnClickListener _OnBtnLeftClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        PrivatePolicyActivity.this.finish();
        if (wv != null) {
            // The WebView is cleared first, then detached from its LinearLayout parent (the one
            // _initView added it to), then destroyed. Setting wv to null stops a second pass from
            // repeating this.
            wv.removeAllViews();
            wv.setTag(null);
            wv.clearCache(true);
            wv.clearHistory();
            LinearLayout linearLayout = ((LinearLayout) wv.getParent());
            linearLayout.removeView(wv);
            wv.destroy();
            wv = null;
        }
        System.gc();
        super.onDestroy();
    }

    public void onClickClaim(View view) {
        // Only on the first showing: recording the show-once flag in MyApplication makes isFirst
        // false next time, and the screen then closes; otherwise the click does nothing.
        if(isFirst) {
            ((MyApplication)getApplicationContext()).setInputShowOnce(true);
            finish();
        }

    }

    public void onEditPhone(View view) {
        // Phone editing opens only when this is not the first showing, with the same fromActivity
        // and no-animation launch as the settings screen uses.
        if(!isFirst) {
            EditPhoneNumberActivity.fromActivity = PrivatePolicyActivity.this;
            Intent intent = new Intent(this, EditPhoneNumberActivity.class);
            startActivity(intent);
            overridePendingTransition(0,0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
