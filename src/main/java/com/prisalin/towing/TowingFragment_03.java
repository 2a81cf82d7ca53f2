/*
 * Hosts a WebView that shows a bundled taxi-information HTML page, but only when the network check
 * on the inflated layout passes; otherwise the WebView is still added but hidden. The view is
 * built on each onCreateView call. It gets a client that turns tel: links into phone-call intents,
 * keeps every other link inside the same WebView, and covers each page load with a blocking
 * spinner dialog.
 */
package com.prisalin.towing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import tw.gov.prisalin.callservice.R;

public class TowingFragment_03 extends Fragment {
	private View v;
	private WebView wv;

	private static final String TAXI_URL = "file:///android_asset/callTaxi.html";

	public TowingFragment_03() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.towing_03_taxi, container, false);
		boolean NETST = UtilityLib.checkNetWork(v);
		
		RelativeLayout mContainer = (RelativeLayout) v
				.findViewById(R.id.base_web_view_container);
		// Created in code with the application context and inserted into the layout's container to
		// fill it, so the layout itself only supplies the holder.
		wv = new WebView(getActivity().getApplicationContext());
		RelativeLayout.LayoutParams mWebParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		wv.setLayoutParams(mWebParams);
		mContainer.addView(wv);
		if (NETST)
		{
			
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			// set scroll bar style
			wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			// force to scale down the wide content
			int scaleTo = (int) (wv.getScale() * 60);
			// setInitialScale takes a percentage, so a current scale of 1.0 gives 60 and the page
			// starts at 60 percent.
			wv.setInitialScale(scaleTo);
			// disable horizontal scrolling
			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings()
					.setUserAgentString(
							"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.36 (KHTML, like Gecko) Chrome/13.0.766.0 Safari/534.36");
			wv.setWebViewClient(new WebViewClient() {
				
				// One dialog per client, reused for every load: it is shown in onPageStarted and
				// cancelled in onPageFinished, and since the user cannot cancel it, it stays up
				// until a page finishes.
				final ProgressDialog mypDialog = new ProgressDialog(v.getContext());
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("tel:")) { 
		                Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse(url)); 
		                TowingFragment_03.this.startActivity(intent);  
		            }
					else if (url != null) {
						wv.loadUrl(url);
					}
					// Returning true tells the WebView the client handled the URL, so navigation
					// only happens through the branches above.
					return true;
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon){
		    	    mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	    mypDialog.setTitle("計程車資訊載入中");
		    	    mypDialog.setMessage("請稍後...");
		    	    mypDialog.setIndeterminate(false);
		    	    mypDialog.setCancelable(false);
		    	    mypDialog.show();
		    	}

				@Override
		    	public void onPageFinished(WebView view, String url)
		    	{
		    		mypDialog.cancel();
		    	}				
	       });

			wv.setVisibility(View.VISIBLE);
			wv.loadUrl(TAXI_URL);
		}
		else{
			wv.setVisibility(View.GONE);
		}

		return v;
	}
}
