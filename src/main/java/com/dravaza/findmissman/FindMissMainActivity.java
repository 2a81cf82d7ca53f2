/*
 * Lets a user whose account is registered and opened photograph a face, crop it, pick sex and age
 * range, and submit it with the device position to a remote search, then polls for the outcome and
 * opens a result screen. onCreate builds the UI, checks the stored account and registers for GPS
 * updates. Tapping the image starts the camera; its result feeds a square crop, and the cropped
 * file becomes faceBm and photoArray. The search button checks the bitmap for a face, turns the
 * file into the PictureCode string, and ImageSendServer posts it with sex, age, nickname, phone
 * and coordinates. ImageSendServerAsyncTask then polls a second endpoint and either starts
 * FindMissResultActivity or returns an error text shown in a dialog.
 */
package com.dravaza.findmissman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dravaza.util.FaceDetectionUtils;
import com.dravaza.util.ImageUtils;
import com.dravaza.util.RequestUtils;
import com.dravaza.util.SdCardUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

public class FindMissMainActivity extends BaseActivity {
    private static String TAG = "FindMissMainActivity ";

    public static final int TAKE_PIC = 0;
    public static final int CROP_IMG = 1;


    private Button searchButton, logoutButton;
    private ImageView faceImage;

    /**
     * Camera output file in the external storage root. The capture intent writes here and the crop
     * intent reads from here, so both steps must use this same File.
     */
    private File photo = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");
    private Spinner sexSpinner, ageRangeSpinner;

    private String[] ageRange;
    /**
     * Filled in initialUI: each age-range label maps to its 1-based position as a string, so the
     * third label maps to "3".
     */
    private HashMap<String, String> map = new HashMap<String, String>();

    private Bitmap faceBm = null;
    /**
     * sex and age hold the codes sent with a search; photoArray is the path of the cropped image,
     * and PictureCode is the string built from that path when searching.
     */
    private String age, sex, photoArray, PictureCode,strPnrPhone,strNickname;
    private String gstrPassportID,SearchTime,ImageUrl,IsMiss,HashKey;
    /**
     * Static, so the value read in checkAccount is shared by every instance of this activity.
     */
    public static boolean gblnAccountopen;

    /**
     * Both request bodies are reused across searches; each put replaces the value under the same
     * key instead of adding a new one.
     */
    private JSONObject ImageSendPostData = new JSONObject();
    private JSONObject AskSendPostData = new JSONObject();
    /**
     * Shared by ImageSendServer, its cancel button, the background task and onPostExecute, which
     * all dismiss this same dialog.
     */
    ProgressDialog dialog;

    private JSONArray PoliceAddress;

    /**
     * Reset on each search click and set true by the poll loop when an answer with status S
     * arrives; the loop stops as soon as it is true.
     */
    private boolean haveResult = false;
    ImageSendServerAsyncTask ImageSendServerAsyncTask;

    private LocationManager mlocManager;
    private MyLocationListener mlocListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Window features must be requested before setContentView adds any content, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_miss_main);

        initialUI();
        checkAccount();

        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();
        // Zero minimum time and distance ask for every GPS update. Searches do not read this
        // listener; they take the newest last known fix through getLocation.
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,(LocationListener) mlocListener);
    }


    private void initialUI(){
        faceImage = (ImageView) findViewById(R.id.faceImage);
        faceImage.setOnClickListener(onClickListener);

        searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(onClickListener);

        logoutButton = (Button) findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(onClickListener);
        logoutButton.setBackgroundColor(Color.BLACK);

        // The same array backs the age spinner's adapter, so every label the spinner can show has
        // an entry in map.
        ageRange = FindMissMainActivity.this.getResources().getStringArray(R.array.male_age_range_spinner_items);
        for(int i = 0; i < ageRange.length; ++i) {
            map.put(ageRange[i], Integer.toString(i + 1));
        }

        sexSpinner = (Spinner) findViewById(R.id.sexSpinner);
        ArrayAdapter<CharSequence> sexSpinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.sex_spinner_items_c, R.layout.custom_spinner_text);
        sexSpinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
        sexSpinner.setAdapter(sexSpinnerArrayAdapter);
        sexSpinner.setOnItemSelectedListener(onItemSelectedListener);

        ageRangeSpinner = (Spinner) findViewById(R.id.ageRangeSpinner);
        ArrayAdapter<CharSequence> ageRangeSpinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.male_age_range_spinner_items, R.layout.custom_spinner_text);
        ageRangeSpinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
        ageRangeSpinner.setAdapter(ageRangeSpinnerArrayAdapter);
        ageRangeSpinner.setOnItemSelectedListener(onItemSelectedListener);
    }

    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.sexSpinner:
                    Log.e(TAG, "Sex Spinner selected, id: " + id);
                    String selectedItem = parent.getSelectedItem().toString();
                    // "男" gives code "1" and "女" gives "2"; any other label leaves sex at its
                    // previous value.
                    if (selectedItem.equals("男")) {
                        sex = "1";
                    } else if (selectedItem.equals("女")) {
                        sex = "2";
                    }
                    break;
                case R.id.ageRangeSpinner:
                    Log.e(TAG, "Age Range Spinner selected, id: " + id);
                    selectedItem = parent.getSelectedItem().toString();
                    // Looks up the 1-based code built in initialUI.
                    age = map.get(selectedItem);
                    Log.e(TAG, "age = " + age);
                    break;
                default:
                    Log.e(TAG, "unknown operation");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            switch (parent.getId()) {
                case R.id.sexSpinner:
                    Log.e(TAG, "Sex Spinner on Nothing Selected");
                    break;
                case R.id.ageRangeSpinner:
                    Log.e(TAG, "Age Range Spinner on Nothing Selected");
                    break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.searchButton:
                    Log.i(TAG, "To click the query button");
                    // Cleared before each search so a result from an earlier search does not end
                    // the new poll loop at once.
                    haveResult = false;
                    // faceBm is only set after a crop finishes, so a search needs a cropped photo
                    // first, and then a positive face check on it.
                    if (faceBm == null) {
                        new AlertDialog.Builder(FindMissMainActivity.this).setTitle("錯誤").setMessage("請選擇相片!")
                                .setNeutralButton("確認", null).show();
                    } else if(FaceDetectionUtils.detected(faceBm, 3)){
                        PictureCode = ImageUtils.loadImage(photoArray);
                        System.out.println("PictureCodeLength:"+PictureCode.length());
                        Log.e(TAG, PictureCode);

                        ImageSendServer();
                    } else {
                        new AlertDialog.Builder(FindMissMainActivity.this).setTitle("錯誤").setMessage("請確認照片有人像")
                                .setNeutralButton("確認", null).show();
                    }
                    break;
                case R.id.faceImage:
                    Log.e(TAG, "To click the image");
                    // The camera writes the full-size image into photo rather than returning a
                    // thumbnail; onActivityResult then crops that file.
                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    startActivityForResult(i, TAKE_PIC);
                    break;
                case R.id.logoutButton:
                    new AlertDialog.Builder(FindMissMainActivity.this)
                            .setTitle("登出")
                            .setMessage("你確定要離開？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                    break;
                default:
                    Log.e(TAG, "unknown operation");
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and replaced by the same confirm dialog as the logout button;
        // only choosing the positive answer finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(FindMissMainActivity.this)
                    .setTitle("登出")
                    .setMessage("你確定要離開？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Provider on/off changes are shown as short toasts; the position used for queries comes from
     * getLocation, not from this listener.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            String mensaje = "My current location is: Latitud = " + loc.getLatitude() + "Longitud = " + loc.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /** 相機影像編輯後存檔為 new bitmap */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

        // Any result other than RESULT_OK is only logged, leaving faceBm and photoArray as they
        // were.
        switch (resultCode) {
            case RESULT_OK: // -1
                switch (requestCode) {
                    case TAKE_PIC:
                        Log.i(TAG, "take picture finish");
                        // Asks for a 1:1 crop scaled to 600 by 600 and saved as JPEG to the temp
                        // location from SdCardUtils, which the CROP_IMG branch reads back.
                        Intent cropIntent = new Intent("com.android.camera.action.CROP");
                        cropIntent.setDataAndType(Uri.fromFile(photo), "image/*");
                        cropIntent.putExtra("crop", "true");
                        cropIntent.putExtra("aspectX", 1);
                        cropIntent.putExtra("aspectY", 1);
                        cropIntent.putExtra("outputX", 600);
                        cropIntent.putExtra("outputY", 600);
                        cropIntent.putExtra("output", SdCardUtils.getTempUri());
                        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        startActivityForResult(cropIntent, CROP_IMG);
                        break;
                    case CROP_IMG:
                        Log.i(TAG, "crop picture finish");
                        // Reads the cropped file from the same temp location the crop intent wrote
                        // to; photoArray keeps its path for the later search.
                        faceBm = BitmapFactory.decodeFile(SdCardUtils.getTempFile().toString());
                        photoArray=SdCardUtils.getTempFile().toString();
                        faceImage.setImageBitmap(faceBm);
                        break;
                }
                break;
            default:
                Log.e(TAG, "Erorr resultCode: " + resultCode);
        }
    }

    private void checkAccount(){


        // Reads the default shared preferences; a missing PassportID reads as an empty string and
        // a missing Accountopen as false.
        SharedPreferences editor = PreferenceManager.getDefaultSharedPreferences(this);
        gstrPassportID = editor.getString("PassportID", "");
        gblnAccountopen = editor.getBoolean("Accountopen", false);

        // Nickname and phone are only loaded for an opened account; they are sent with every
        // search and poll request.
        if(!gstrPassportID.equals("") && gblnAccountopen) {


            strNickname= editor.getString("Nickname", "");

            strPnrPhone = editor.getString("PnrPhone", "");
            new AlertDialog.Builder(FindMissMainActivity.this)
                    .setTitle("失蹤失智協尋")
                    .setMessage("如發現有疑似失蹤人口，可報警請求警方協助查詢")
                    .setNeutralButton("確定", null).show();

        }else
        {

            String strmessage = "";

            // This branch runs only if the ID is empty or the account is not open, so one of the
            // two messages is always chosen, the empty ID taking precedence.
            if(gstrPassportID.equals(""))
                strmessage="請先至守護安全進行註冊並完成開通帳號才能使用應用程式功能";
            else if(gblnAccountopen==false)
                strmessage="請先至守護安全開通帳號才能使用應用程式功能";

            new AlertDialog.Builder(FindMissMainActivity.this)
                    .setTitle("警告")
                    .setMessage(strmessage)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the warning with its button ends the activity, so the search
                            // UI is not used without an account.
                            finish();
                        }
                    }).show();
        }
    }

    private boolean ImageSendServer(){


        // getLocation never returns null, so these calls need no check; with no known fix they
        // read the coordinates of a fresh Location.
        Location location =  getLocation(mlocManager);
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());



        try{
            dialog = new ProgressDialog(this);
            dialog.setMessage("查詢中請稍候");
            dialog.setCancelable(false);
            // Cancelling asks the running task to stop; the poll loop checks isCancelled between
            // requests.
            dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(ImageSendServerAsyncTask != null)
                                ImageSendServerAsyncTask.cancel(true);
                            dialog.dismiss();
                        }
                    });
            dialog.show();

            // Any exception while building the dialog or the body is swallowed, and the task below
            // still runs with whatever the body holds.
            ImageSendPostData.put("sex", sex);
            ImageSendPostData.put("age", age);
            ImageSendPostData.put("picture", PictureCode);
            ImageSendPostData.put("name", strNickname);
            ImageSendPostData.put("phone", strPnrPhone);
            ImageSendPostData.put("latitude", latitude);
            ImageSendPostData.put("longitude", longitude);





        } catch (Exception e) {
        }
        // A new task per search; the field keeps the latest one so the cancel button can reach it.
        ImageSendServerAsyncTask = new ImageSendServerAsyncTask(ImageSendPostData);
        ImageSendServerAsyncTask.execute("https://query.example/NM104-505APP/resources/QueryData/postImageQuery");
        return true;
    }

    public class ImageSendServerAsyncTask extends AsyncTask<String, Void, String> {

        private JSONObject PostData;

        public ImageSendServerAsyncTask(JSONObject PostData){
            this.PostData = PostData;
        }
        @Override
        protected String doInBackground(String... urls) {
            String return_msg = "";
            String responseBody = "";
            String msg = "";
            try {
                // Runs on the background thread; any failure of the first request returns the
                // connection error text, which onPostExecute shows.
                responseBody = RequestUtils.POST(urls[0], PostData);
            } catch (Exception e) {
                e.printStackTrace();
                return "連線失敗，請稍後再試。";
            }

            // A body with no "Status" text is shown raw as the error. A POST that throws returns
            // a connection error message instead.
            if(responseBody.contains("Status")) {
                try {
                    JSONObject responseObject = new JSONObject(responseBody);

                    String status = responseObject.getString("Status");

                    // Status S means the search was accepted; SearchTime and HashKey identify it
                    // in every poll request, and PoliceAddress is kept when present.
                    if(status.equals("S")){
                        SearchTime = responseObject.getString("SearchTime");
                        HashKey = responseObject.getString("HashKey");
                        if(responseObject.has("PoliceAddress")){
                            PoliceAddress = responseObject.getJSONArray("PoliceAddress");
                        }

                        // poll for the result, at most 6 times
                        int counter = 0;
                        // Counter trace: passes 1 to 6 each send one poll request and then wait 5
                        // seconds; on pass 7 the busy message is returned, so a search waits
                        // roughly 30 seconds at most.
                        while (!haveResult && !isCancelled()) {
                            counter++;
                            if(counter > 6 ){
                                msg = "伺服器忙碌中，請稍候再查尋!-"+SearchTime+"-"+strPnrPhone;
                                return_msg = "系統忙碌中，請稍後再試。";
                                dialog.dismiss();
                                break;
                            }else{
                                AskSendPostData.put("phone", strPnrPhone);
                                AskSendPostData.put("searchTime", SearchTime);
                                AskSendPostData.put("hashKey", HashKey);

                                String askResponseBody = RequestUtils.POST("https://query.example/NM104-505APP/resources/QueryData/postAskQuery", AskSendPostData);
                                Log.e(TAG, askResponseBody);
                                // An answer without "Status", or with a status other than S or F,
                                // just leads to another wait and poll.
                                if (askResponseBody.contains("Status")) {
                                    JSONObject askResponseObject = new JSONObject(askResponseBody);
                                    String askStatus = askResponseObject.getString("Status");
                                    if(askStatus.equals("S")){
                                        // Setting haveResult ends the loop after the wait below;
                                        // return_msg stays empty, so onPostExecute shows no error.
                                        haveResult = true;
                                        ImageUrl = askResponseObject.getString("ImageUrl");
                                        IsMiss = askResponseObject.getString("IsMiss");

                                        dialog.dismiss();
                                        Intent intent = new Intent(FindMissMainActivity.this,FindMissResultActivity.class);

                                        Bundle bundle = new Bundle();
                                        bundle.putString("IsMiss", IsMiss);
                                        bundle.putString("ImageUrl", ImageUrl);
                                        if(PoliceAddress != null){
                                            bundle.putString("PoliceAddress", PoliceAddress.toString());
                                        }
                                        intent.putExtras(bundle);
                                        // Passes IsMiss, ImageUrl and, if the first answer had it,
                                        // PoliceAddress as a JSON string to the result screen.
                                        startActivityForResult(intent, 0);
                                    }
                                    // Status F ends polling with the server's Message as the error
                                    // text.
                                    if(askStatus.equals("F")){
                                        return_msg = askResponseObject.getString("Message");
                                        dialog.dismiss();
                                        break;
                                    }
                                }
                                // This wait also runs after a successful answer, before the loop
                                // sees haveResult.
                                Thread.sleep(5000);
                            }
                        }
                    }else{
                        // Any first status other than S returns the server's Message without
                        // polling.
                        return_msg = responseObject.getString("Message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return_msg = responseBody;
                } catch (Exception e) {
                    e.printStackTrace();
                    return_msg = "連線失敗，請稍後再試。";
                }
            }else{
                return_msg = responseBody;
            }
            return return_msg;
        }

        @Override
        protected void onPostExecute(String return_msg) {
            try {
                // An empty text means the result screen was opened or nothing needs showing. A
                // cancelled task gets onCancelled instead of this method, so no dialog appears
                // after cancelling.
                if (!return_msg.equals("")) {
                    dialog.dismiss();
                    new AlertDialog.Builder(FindMissMainActivity.this).setTitle("錯誤").setMessage(return_msg)
                            .setNeutralButton("確認", null).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every provider's last known fix and keeps the one with the largest time, e.g. a GPS
     * fix at time 1000 and a network fix at 2000 give the network fix.
     */
    public static synchronized Location getLocation(LocationManager mlocManager) {
        Location target = null;
        // keep the most recent last known location of all providers
        for (String provider : mlocManager.getAllProviders()) {
            try {
                // A provider that throws, such as on a missing permission, is skipped and the scan
                // goes on.
                Location l = mlocManager.getLastKnownLocation(provider);
                if (l != null) {
                    if (target != null) {
                        Date lCalendar = new Date(l.getTime());
                        Date targetCalendar = new Date(target.getTime());
                        // A fix that is not newer than the current best is skipped, so on equal
                        // times the provider listed first wins.
                        if (lCalendar.getTime() <= targetCalendar.getTime()) {
                            continue;
                        }
                    }
                    target = l;
                }
            } catch (Exception e) {
            }
        }

        // With no fix from any provider a new Location is returned, so callers never get null.
        if (target == null)
        {
            target = new Location("null");
        }

        return target;
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        finish();
        // Stops the GPS updates registered in onCreate and frees the bitmap's pixels once the
        // activity is gone.
        if (mlocListener != null) {
            mlocManager.removeUpdates(mlocListener);
        }
        if(faceBm != null) {
            if(!faceBm.isRecycled()) {
                faceBm.recycle();
            }
        }
        System.gc();
    }
}
