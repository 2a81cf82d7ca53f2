/*
 * Shows one search result in detail. loadData reads phone, date, no, id and itemImage from the
 * launching Intent's extras and fills the text views. When itemImage is Y, a worker thread checks
 * connectivity and asks PBS_UtilityLib for a bitmap sized to the screen. It then posts MSG_SUCCESS
 * or MSG_FAILURE to mHandler, which runs on the main thread and shows either the bitmap or a toast
 * with the default image. Any other flag shows the default image at once. A progress dialog covers
 * the load and is dismissed through mHandler after every outcome, and onDestroy recycles the
 * bitmaps held in fields.
 */
package com.rendanix.pbs;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tw.gov.prisalin.callservice.R;

public class PBS_SearchDtl extends Activity implements Runnable {

    /**
     * what codes shared by the worker thread and mHandler; obj carries a Bitmap on success and a
     * message string on failure.
     */
    private static final int MSG_SUCCESS = 0;// 获取图片成功的标识
    private static final int MSG_FAILURE = 1;// 获取图片失败的标识

    TextView txtDesc;
    TextView txtDT;
    TextView txtNo;
    TextView txtSubTitle;
    String phone;
    String date;
    String no;
    String id;
    /**
     * Only the exact string Y starts a download; a null value would throw at the equals call.
     */
    String gotimg;
    /**
     * Written by the worker thread and read by mHandler and onDestroy; it is also the object sent
     * with the success message.
     */
    Bitmap original;
    Bitmap cancelBitmap = null; //讀取img

    Bitmap resized;

    ImageButton butCancel;
    ImageView imageView1;
    ProgressBar progressbar1;
    LinearLayout linearLayout1;
    LinearLayout linearLayout2;
    LinearLayout linearLayout3;
    RelativeLayout header;

    Bundle bundle;
    Intent myIntent;
    /**
     * 網路是否連線
     **/
    boolean exists = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //扺銷title bar
        setContentView(R.layout.pbs_searchdtl);

        // Must follow setContentView, since it looks up views by id, and precede the click
        // listener, because it assigns butCancel.
        loadData();

        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myIntent = new Intent(v.getContext(), PBS_SearchResult.class);
                // Finishing returns to the activity that launched this screen.
                PBS_SearchDtl.this.finish();
            }
        });
    }

    /**
     * 取得查詢結果的明細資料
     */
    private void loadData() {
        txtDesc = (TextView)findViewById(R.id.txtDesc);
        txtDT = (TextView)findViewById(R.id.txtDT);
        txtNo = (TextView)findViewById(R.id.txtNo);
        txtSubTitle = (TextView)findViewById(R.id.txtSubTitle);
        butCancel = (ImageButton)findViewById(R.id.butCancel);
        imageView1 = (ImageView)findViewById(R.id.imageView1); //影像處理
        progressbar1 = (ProgressBar)findViewById(R.id.progressBar1); //影像處理

        linearLayout1=(LinearLayout) findViewById(R.id.linearLayout1);
        linearLayout2=(LinearLayout) findViewById(R.id.linearLayout2);
        linearLayout3=(LinearLayout) findViewById(R.id.linearLayout3);

        header=(RelativeLayout) findViewById(R.id.header);
        // Kept in a field so that onDestroy can recycle it.
        cancelBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_cancel_icon); //讀取img
        butCancel.setBackgroundDrawable(new BitmapDrawable(cancelBitmap));

        myIntent = new Intent();
        myIntent = getIntent();
        // getExtras returns null if the launcher set no extras, which would throw on the next
        // line; PBS_SearchAdapter puts all five keys.
        bundle = myIntent.getExtras();
        phone = bundle.getString("phone");
        date = bundle.getString("date");
        no = bundle.getString("no");
        id = bundle.getString("id");
        gotimg = bundle.getString("itemImage");

        if(gotimg.equals("Y")){
            // Cancelable and indeterminate; it is dismissed through mHandler because the dialog
            // must be touched on the main thread.
            final ProgressDialog proDialog = ProgressDialog.show(this, "請稍候", "資料處理中...", true,true); //建立一個ProgressDialog
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConnectivityManager connectionManager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE);
                        exists = PBS_UtilityLib.checkConnection(connectionManager); //是否有網路
                        Display display = getWindowManager().getDefaultDisplay();
                        // getWidth and getHeight give the current display size in pixels, so the
                        // limits passed below depend on orientation.
                        int phone_width = display.getWidth(); //手機螢幕寬度
                        int phone_height = display.getHeight(); //手機螢幕高度
                        //判斷網路是否有開啟
                        if(exists){
                            original = PBS_UtilityLib.getResizedBitmap(id, "articlefound", phone_width, phone_height);
                            if(original != null){
                                // obtainMessage binds the message to mHandler, so sendToTarget
                                // delivers it on the main thread, where imageView1 may be changed.
                                Message msg = mHandler.obtainMessage(MSG_SUCCESS, original); //將圖片交給imageview1顯示
                                msg.sendToTarget(); //讓Message對象自己發送
                            }
                            else {
                                mHandler.obtainMessage(MSG_FAILURE, "照片處理失敗!!").sendToTarget(); //photo處理失敗
                            }
                        }
                        else{
                            mHandler.obtainMessage(MSG_FAILURE, "無法連線!!").sendToTarget(); //無法連線
                        }
                    }
                    catch (Exception e) {
                        mHandler.obtainMessage(MSG_FAILURE, "照片處理失敗!!").sendToTarget(); //photo處理失敗
                        e.printStackTrace();
                    }
                    finally {
                        // Queued after the result message on the same handler, so the dialog
                        // closes only after the image or toast has been handled.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (proDialog.isShowing()) {
                                        proDialog.dismiss();
                                    }
                                } catch (IllegalArgumentException e) {
                                    // The activity window is already gone.
                                }
                            }
                        });
                    }
                }
            }).start();
        }
        else{
            imageView1.setImageResource(R.drawable.pbs_default); //default img
        }

        // Text is set at once on the main thread; the image arrives later through mHandler.
        txtDesc.setText(phone);
        txtDT.setText(date);
        txtNo.setText(no);
    }

    protected static final int REFRESH_DATA = 1;

    //圖片處理結果
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other what values are ignored.
            switch (msg.what) {
                case MSG_SUCCESS: // photo process success
                    imageView1.setImageBitmap((Bitmap) msg.obj); //set image bit map
                    if (!original.isRecycled()) {
                        original.isRecycled();
                    }
                    break;
                case MSG_FAILURE:
                    // The text comes from the worker and tells a missing connection apart from a
                    // processing failure.
                    Toast.makeText(PBS_SearchDtl.this, (String)msg.obj, Toast.LENGTH_LONG).show(); //提示錯誤資訊
                    imageView1.setImageResource(R.drawable.pbs_default); //default img
                    break;
            }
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
    protected void onDestroy() {
        super.onDestroy();
        this.finish();

        //回收圖片與清除回收
        if (original != null && !original.isRecycled()) {
            original.recycle();
        }

        if (cancelBitmap != null && !cancelBitmap.isRecycled()) {
            cancelBitmap.recycle();
            cancelBitmap = null;
        }

        if (resized != null && !resized.isRecycled()) {
            resized.recycle();
            resized = null;
        }

        // Drops the button's reference to the drawable that wraps cancelBitmap, which was recycled
        // just above.
        butCancel.setBackgroundDrawable(null); //clear image use
        System.gc();
    }

    @Override
    public void run() {
    }

    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false, so the fragment manager attaches the returned view to the
            // container.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

}
