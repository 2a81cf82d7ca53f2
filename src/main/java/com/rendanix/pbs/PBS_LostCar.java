/*
 * Runs a lost-car report form. Entries can be kept as a local draft row in the SQLite table
 * LOST_CAR, restored when the screen opens, or posted as JSON on a worker thread. onCreate
 * inflates the form, then calls loadData to bind and clear the views and fill the spinners, then
 * loadExistData to restore the first stored draft. Saving passes through a consent dialog to
 * doSave. Uploading runs checkData, then doUpload, then sendPostRunnable, which reports back
 * through mHandler. editId is the shared link to the draft: empty means no row is stored, and a
 * value is the _ID used by update and delete.
 */
package com.rendanix.pbs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.dravaza.util.TripleDesEncryptDecrypt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

/**
 * @projectName PBS
 * @packageName com.rendanix.pbs
 */
public class PBS_LostCar extends BaseActivity {


    /**
     * Shown by doUpload before the worker thread starts, and dismissed in sendPostRunnable's
     * finally block, so it closes on every path through run().
     */
    ProgressDialog proDialog;

    /**
     * Message codes read by mHandler: a success clears the form and forgets the draft id, while a
     * failure only shows the message.
     */
    private static final int MSG_SUCCESS = 0;// 獲取目標成功的標識
    private static final int MSG_FAILURE = 1;// 獲取目標失敗的標識
    /**
     * Holds the inflated pbs_lostcar form, so every findViewById in loadData depends on the
     * inflate in onCreate having run first.
     */
    private ScrollView mScrollView;

    /**
     * Button images are decoded in loadData and set as backgrounds, and onDestroy recycles each
     * one that is non-null and not yet recycled.
     */
    Bitmap bgBitmap, saveBitmap, uploadBitmap, cancleBitmap, homeBitmap;
    Uri uri;

    LinearLayout LinearLayout1;
    TextView txtSno, txtCity, txtCarType, txtRptNm, txtRptTel, txtLostArea, txtRptDel;
    TextView txtOwnerNm, txtOwnerTel, txtAddress, txtColor, txtYear, txtGas, txtCarNumber, txtCarBrand;
    /**
     * editId holds the _ID of the stored draft row as text, and an empty value makes doSave insert
     * rather than update.
     */
    EditText editId, editSno, editRptNm, editRptTel, editLostArea, editRptDel;
    EditText editOwnerNm, editOwnerTel, editAddress, editColor, editYear, editGas, editCarNumber, editCarBrand;
    Spinner spnCarType, spnCity;
    Button butSave, butUpload, butCancel;


    Cursor cursor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 自訂標題列
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.pbs_lostcar_main);

        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }

        mScrollView = (ScrollView) findViewById(R.id.scrollableContents);
        mScrollView.setBackgroundColor(Color.parseColor("#FDF9EE"));
        // Inflates the form layout as a child of the scroll view, inside the main layout set just
        // above.
        getLayoutInflater().inflate(R.layout.pbs_lostcar, mScrollView);

        // loadCdData() in loadData()
        loadData();
        initControls();
        loadExistData();

        // Saving goes through the information-security consent dialog, and only its agree button
        // calls doSave.
        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialogInformmationSecurityMsg().show();
            }
        });

        butUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closekeyboard();

                // checkData joins every failing field message with newlines, so an empty or blank
                // result means all checks passed.
                String msg = checkData();
                if (msg.trim().length() == 0) {
                    doUpload();
                } else {
                    Toast.makeText(PBS_LostCar.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        });

        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closekeyboard();

                // Cancel offers three choices. Leaving deletes any stored draft, shows a toast
                // only when doDelete returned text, and finishes. Clearing reruns loadData. The
                // third choice does nothing.
                AlertDialog.Builder TimeOut = new AlertDialog.Builder(PBS_LostCar.this);
                TimeOut.setTitle(R.string.pbs_lostCar).setMessage("是否要放棄輸入內容?");
                TimeOut.setPositiveButton("放棄並離開", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = doDelete();
                        if (msg.trim().length() != 0) {
                            Toast.makeText(PBS_LostCar.this, msg, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });
                TimeOut.setNeutralButton("清除畫面", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // loadData blanks the text fields and rebuilds the spinner adapters but
                        // leaves editId untouched, so a later save still updates the same stored
                        // row.
                        loadData();
                    }
                });

                TimeOut.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                TimeOut.setPositiveButton("放棄並離開", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = doDelete();
                        if (msg.trim().length() != 0) {
                            Toast.makeText(PBS_LostCar.this, msg, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });
                TimeOut.create().show();
            }
        });
    }


    /**
     * Sets thisActivity and configures the title bar through BaseActivity helpers, with both bar
     * buttons pointing to PBS_Main.
     */
    private void initControls() {
        thisActivity = this;
        setBarTitle(R.string.pbs_lostCar);

        setLeftButton(R.string.last_page, PBS_Main.class);
        setRightButton(0, PBS_Main.class);
    }

    /**
     * Binds every view and applies the text size. It sets the button images, clears the inputs
     * except editId, and fills both spinners from code data only when the database exists.
     */
    private void loadData() {
        LinearLayout1 = (LinearLayout) findViewById(R.id.LinearLayout1);
        txtSno = (TextView) findViewById(R.id.txtSno);
        txtCity = (TextView) findViewById(R.id.txtCity);
        txtCarType = (TextView) findViewById(R.id.txtCarType);
        txtRptNm = (TextView) findViewById(R.id.txtRptNm);
        txtRptTel = (TextView) findViewById(R.id.txtRptTel);
        txtLostArea = (TextView) findViewById(R.id.txtLostArea);
        txtRptDel = (TextView) findViewById(R.id.txtRptDel);
        txtOwnerNm = (TextView) findViewById(R.id.txtOwnerNm);
        txtOwnerTel = (TextView) findViewById(R.id.txtOwnerTel);
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtColor = (TextView) findViewById(R.id.txtColor);
        txtYear = (TextView) findViewById(R.id.txtYear);
        txtGas = (TextView) findViewById(R.id.txtGas);
        txtCarNumber = (TextView) findViewById(R.id.txtCarNumber);
        txtCarBrand = (TextView) findViewById(R.id.txtCarBrand);

        spnCarType = (Spinner) findViewById(R.id.spnCarType);
        spnCity = (Spinner) findViewById(R.id.spnCity);

        butSave = (Button) findViewById(R.id.butSave);
        butUpload = (Button) findViewById(R.id.butUpload);
        butCancel = (Button) findViewById(R.id.butCancel);

        editId = (EditText) findViewById(R.id.editId);
        editSno = (EditText) findViewById(R.id.editSno);
        editRptNm = (EditText) findViewById(R.id.editRptNm);
        editRptTel = (EditText) findViewById(R.id.editRptTel);

        editLostArea = (EditText) findViewById(R.id.editLostArea);
        editRptDel = (EditText) findViewById(R.id.editRptDel);
        editOwnerNm = (EditText) findViewById(R.id.editOwnerNm);
        editOwnerTel = (EditText) findViewById(R.id.editOwnerTel);
        editAddress = (EditText) findViewById(R.id.editAddress);
        editColor = (EditText) findViewById(R.id.editColor);
        editYear = (EditText) findViewById(R.id.editYear);
        editGas = (EditText) findViewById(R.id.editGas);
        editCarNumber = (EditText) findViewById(R.id.editCarNumber);
        editCarBrand = (EditText) findViewById(R.id.editCarBrand);

        // Uses the shared size in PBS_UtilityLib.screenText for every label and input.
        setTextSize(PBS_UtilityLib.screenText);

        saveBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_save_btn);
        uploadBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_upload_btn);
        cancleBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_cancel_btn);
        homeBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_home_btn);

        butSave.setBackgroundDrawable(new BitmapDrawable(saveBitmap));
        butUpload.setBackgroundDrawable(new BitmapDrawable(uploadBitmap));
        butCancel.setBackgroundDrawable(new BitmapDrawable(cancleBitmap));


        editSno.setText("");
        editRptNm.setText("");
        editRptTel.setText("");
        editLostArea.setText("");
        editRptDel.setText("");
        editOwnerNm.setText("");
        editOwnerTel.setText("");
        editAddress.setText("");
        editColor.setText("");
        editYear.setText("");
        editGas.setText("");
        editCarNumber.setText("");
        editCarBrand.setText("");


        // Spinner entries come from PBS_UtilityLib.loadCdData. Elsewhere they are treated as
        // "code.name" strings: getContentValues splits them on the dot, and loadExistData rebuilds
        // them the same way to find the matching position.
        if (PBS_SQLite.checkDataBase()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("carType", ""));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCarType.setAdapter(adapter);

            adapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("cityList", ""));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCity.setAdapter(adapter);
        }

        //設定EditText失去焦點 取消鍵盤
        LinearLayout1.setFocusable(true);
        LinearLayout1.requestFocus();
        LinearLayout1.setFocusableInTouchMode(true);
    }

    /**
     * Applies one size to every label and input except txtRptNm. On non-tablets txtRptNm is shrunk
     * by 3 when the display is at least 2744 pixels tall, for example 18 becomes 15 at a height of
     * 2800. On tablets txtRptNm is left at its layout size.
     */
    private void setTextSize(int textSize) {
        System.out.println("文字大小：" + textSize);

        int h;
        txtSno.setTextSize(textSize);
        txtCity.setTextSize(textSize);
        txtCarType.setTextSize(textSize);

        DisplayMetrics dm = new DisplayMetrics();
        h = dm.heightPixels;
        // The metrics object only holds real display values after getMetrics, and the height
        // comparison below reads those values.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (!isTablet()) { //非平板
            if (dm.heightPixels >= 2744) {
                txtRptNm.setTextSize(textSize - 3);
            } else {
                txtRptNm.setTextSize(textSize);
            }
        }

        txtRptTel.setTextSize(textSize);
        txtLostArea.setTextSize(textSize);
        txtRptDel.setTextSize(textSize);
        txtOwnerNm.setTextSize(textSize);
        txtOwnerTel.setTextSize(textSize);
        txtAddress.setTextSize(textSize);
        txtColor.setTextSize(textSize);
        txtYear.setTextSize(textSize);
        txtGas.setTextSize(textSize);
        txtCarNumber.setTextSize(textSize);
        txtCarBrand.setTextSize(textSize);

        editId.setTextSize(textSize);
        editSno.setTextSize(textSize);
        editRptNm.setTextSize(textSize);
        editRptTel.setTextSize(textSize);
        editLostArea.setTextSize(textSize);
        editRptDel.setTextSize(textSize);
        editOwnerNm.setTextSize(textSize);
        editOwnerTel.setTextSize(textSize);
        editAddress.setTextSize(textSize);
        editColor.setTextSize(textSize);
        editYear.setTextSize(textSize);
        editGas.setTextSize(textSize);
        editCarNumber.setTextSize(textSize);
        editCarBrand.setTextSize(textSize);
    }

    ////////////////////////////////////////////////////////
    // 判別是否為螢幕是否為平板,是平板回傳true, 否則false
    ///////////////////////////////////////////////////////
    public boolean isTablet() {
        // Works out the physical diagonal in inches from pixels divided by dpi on each axis. For
        // example, 1080/400 = 2.7 and 2340/400 = 5.85 give sqrt(7.29 + 34.22) ≈ 6.44, which counts
        // as a tablet. Any Throwable leaves the result false.
        boolean flag = false;
        try {
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            double x = displaymetrics.widthPixels / displaymetrics.xdpi;
            double y = displaymetrics.heightPixels / displaymetrics.ydpi;
            double screenDiagonal = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            if (screenDiagonal >= 6.0) {
                flag = true;
            }
        } catch (Throwable t) {

        }
        return flag;
    }

    /**
     * 載入之前暫存的資料
     */
    private void loadExistData() {
        // Reads every LOST_CAR row but restores only the first. The personal fields are decrypted
        // with TripleDesEncryptDecrypt, and the plain fields are copied as stored.
        Cursor c = PBS_SQLite.getUserData("select * from LOST_CAR ");

        if (c != null) {
            if (c.getCount() > 0 && c.moveToFirst()) {

                editId.setText(c.getString(c.getColumnIndex("_ID")));
                editSno.setText(TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(c.getColumnIndex("RPT_NO"))));
                editRptNm.setText(TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(c.getColumnIndex("RPT_NM"))));
                editRptTel.setText(TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(c.getColumnIndex("RPT_TEL"))));
                editLostArea.setText(TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(c.getColumnIndex("LOST_AREA"))));
                editRptDel.setText(TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(c.getColumnIndex("RPT_DTL"))));
                editOwnerNm.setText(TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(c.getColumnIndex("OWNER_NM"))));
                editOwnerTel.setText(TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(c.getColumnIndex("OWNER_TEL"))));
                editAddress.setText(TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(c.getColumnIndex("ADDRESS"))));
                editColor.setText(c.getString(c.getColumnIndex("COLOR")));
                // YEAR is stored in the form produced by getYearC2E in getContentValues, and
                // getYearE2C turns it back for display.
                editYear.setText(PBS_UtilityLib.getYearE2C(c.getString(c.getColumnIndex("YEAR"))));
                editGas.setText(c.getString(c.getColumnIndex("GAS")));
                editCarNumber.setText(c.getString(c.getColumnIndex("CAR_NUMBER")));
                editCarBrand.setText(c.getString(c.getColumnIndex("CAR_BRAND")));

                // Rebuilds the "code.name" string so getIndex can match it to a spinner item; for
                // example, CITY_CD "01" and CITY_NM "Alpha" give "01.Alpha".
                String city = c.getString(c.getColumnIndex("CITY_CD")) + "." + c.getString(c.getColumnIndex("CITY_NM"));
                spnCity.setSelection(getIndex(spnCity, city));

                String cartype = c.getString(c.getColumnIndex("CARTYPE_CD")) + "." + c.getString(c.getColumnIndex("CARTYPE_NM"));
                spnCarType.setSelection(getIndex(spnCarType, cartype));
            }
            c.close();
        }
    }

    //取得Spinner的索引
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(myString)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Runs one PBS_UtilityLib check per field, each returning a message or blank text, and adds
     * each non-blank message plus a newline to msg. The true flag is passed for report number,
     * city, car type, reporter name, phone, lost area and car brand.
     */
    private String checkData() {
        String str, msg = "";

        str = PBS_UtilityLib.checkInteger(editSno.getText().toString(), true, "報案單號", 15, 2);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkCombo(spnCity.getSelectedItem().toString(), true, "發生縣市");
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkCombo(spnCarType.getSelectedItem().toString(), true, "車　　種");
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkLength(editRptNm.getText().toString(), true, "報案人姓名", 15);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkInteger(editRptTel.getText().toString(), true, "電　　話", 20, 4);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkLength(editLostArea.getText().toString(), true, "發生地點", 120);
        if (str.trim().length() > 0) msg = msg + str + "\n";


        str = PBS_UtilityLib.checkLength(editRptDel.getText().toString(), false, "報案內容", 120);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkLength(editOwnerNm.getText().toString(), false, "車主姓名", 15);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkInteger(editOwnerTel.getText().toString(), false, "聯絡電話", 20, 4);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkLength(editAddress.getText().toString(), false, "地　　址", 120);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkLength(editColor.getText().toString(), false, "顏　　色", 10);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.isCDate(editYear.getText().toString(), false, "年　　份", 3);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkInteger(editGas.getText().toString(), false, "排氣量", 10, 1);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkLength(editCarNumber.getText().toString(), false, "牌照號碼", 10);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        str = PBS_UtilityLib.checkLength(editCarBrand.getText().toString(), true, "廠牌型號", 120);
        if (str.trim().length() > 0) msg = msg + str + "\n";

        return msg;
    }

    /**
     * Builds the row written by doSave and read by doUpload. Personal fields are encrypted, and
     * the spinner codes and names are split apart. A status, table type and timestamp are added,
     * along with a station looked up by the city code.
     */
    public ContentValues getContentValues() {
        ContentValues mContentValues = new ContentValues();

        // Each dot is replaced by "@" before splitting, so "01.Alpha" becomes "01@Alpha", giving
        // code "01" at index 0 and name "Alpha" at index 1.
        String city = spnCity.getSelectedItem().toString().replace(".", "@");
        String carType = spnCarType.getSelectedItem().toString().replace(".", "@");

        // The four spinner columns start empty, so a blank or full-width-space selection still
        // stores every key.
        mContentValues.put("CITY_NM", "");
        mContentValues.put("CITY_CD", "");
        mContentValues.put("CARTYPE_NM", "");
        mContentValues.put("CARTYPE_CD", "");

        if (!city.equals("") && !city.equals("　")) {
            mContentValues.put("CITY_NM", city.split("@")[1]);
            mContentValues.put("CITY_CD", city.split("@")[0]);
        }

        if (!carType.equals("") && !carType.equals("　")) {
            mContentValues.put("CARTYPE_NM", carType.split("@")[1]);
            mContentValues.put("CARTYPE_CD", carType.split("@")[0]);
        }

        // The report number is upper-cased before encryption, so the stored and uploaded value
        // differs from the typed one in letter case.
        mContentValues.put("RPT_NO", TripleDesEncryptDecrypt.cryptoEncrypt(editSno.getText().toString().toUpperCase()));
        mContentValues.put("RPT_NM", TripleDesEncryptDecrypt.cryptoEncrypt(editRptNm.getText().toString()));
        mContentValues.put("RPT_TEL", TripleDesEncryptDecrypt.cryptoEncrypt(editRptTel.getText().toString()));
        mContentValues.put("LOST_AREA", TripleDesEncryptDecrypt.cryptoEncrypt(editLostArea.getText().toString()));
        mContentValues.put("RPT_DTL", TripleDesEncryptDecrypt.cryptoEncrypt(editRptDel.getText().toString()));
        mContentValues.put("OWNER_NM", TripleDesEncryptDecrypt.cryptoEncrypt(editOwnerNm.getText().toString()));
        mContentValues.put("OWNER_TEL", TripleDesEncryptDecrypt.cryptoEncrypt(editOwnerTel.getText().toString()));
        mContentValues.put("ADDRESS", TripleDesEncryptDecrypt.cryptoEncrypt(editAddress.getText().toString()));
        mContentValues.put("COLOR", editColor.getText().toString());
        mContentValues.put("YEAR", PBS_UtilityLib.getYearC2E(editYear.getText().toString()));
        mContentValues.put("GAS", editGas.getText().toString());
        mContentValues.put("CAR_NUMBER", editCarNumber.getText().toString());
        mContentValues.put("CAR_BRAND", editCarBrand.getText().toString());


        mContentValues.put("STATUS", "1");
        mContentValues.put("TABLE_TYPE", "lostcar");
        mContentValues.put("UPD_DT", PBS_UtilityLib.getCurrEDate());
        mContentValues.put("UPD_TM", PBS_UtilityLib.getCurrTime());


        // Takes the station for the selected city code from stationMap. When no row is found,
        // STATION_NM and STATION_CD are absent, which doUpload handles with containsKey.
        Cursor stationCursor = PBS_SQLite.getData("SELECT STATION_CD,STATION_NM FROM stationMap where CD = '" + city.split("@")[0] + "'");

        if (stationCursor != null) {
            if (stationCursor.getCount() > 0 && stationCursor.moveToFirst()) {
                mContentValues.put("STATION_NM", stationCursor.getString(stationCursor.getColumnIndex("STATION_NM")));
                mContentValues.put("STATION_CD", stationCursor.getString(stationCursor.getColumnIndex("STATION_CD")));
            }

            stationCursor.close();
        }

        return mContentValues;
    }

    /**
     * Inserts a new row when editId is blank and otherwise updates the row with that _ID,
     * returning a status message for the caller to show. It runs both from the consent dialog and
     * from the upload worker thread after a failed post.
     */
    public String doSave() {
        String msg = "";

        if (PBS_SQLite.checkDataBase()) {
            SQLiteDatabase db = PBS_SQLite.writeableDB();
            long i = 0;

            // 儲存資料(轉為加密)
            String tRptNo = editId.getText().toString();
            if (tRptNo.trim().equals("")) {
                SQLiteStatement insertStmt = preventSqlInjectionContenttoInsertSql(getContentValues(), "LOST_CAR", db);
                i = insertStmt.executeInsert();
                insertStmt.close();
            } else {
                // db.update returns the number of changed rows, not a row id, so -1 is the only
                // result treated as failure on either path.
                i = db.update("LOST_CAR", getContentValues(), "_ID=?", new String[]{tRptNo});
            }

            if (i == -1)
                msg = "儲存失敗";
            else {
                // The success path sets editId through runOnUiThread because doSave can run on the
                // worker thread, and a view must be changed on the UI thread. The value is "1", so
                // the next save updates the row with _ID 1.
                runOnUiThread(new Runnable() {
                    public void run() {
                        editId.setText("1");
                    }
                });

                // Sets the DATA_STATUS car flag to '1' to mark that a draft exists, and doDelete
                // sets it back to '0'.
                db.execSQL("update DATA_STATUS set COUNT_CAR='1' where _ID=0");
                msg = "儲存成功";
            }
        } else {
            msg = "資料庫不存在";
        }
        return msg;
    }

    /**
     * Binds every value as a string by position, in the order valueSet() yields the entries, into
     * the column list made from the keys in that same order.
     */
    private SQLiteStatement preventSqlInjectionContenttoInsertSql(ContentValues contentValues, String tableName, SQLiteDatabase db) {
        Iterator<Map.Entry<String, Object>> it = contentValues.valueSet().iterator();

        ArrayList fields = new ArrayList();
        ArrayList ITEMS_v = new ArrayList();

        while (it.hasNext()) {
            Map.Entry me = it.next();
            String key = me.getKey().toString();
            Object value = me.getValue();

            fields.add(key);
            ITEMS_v.add(value.toString());
        }

        // 儲存資料
        SQLiteStatement insert = db.compileStatement("INSERT INTO " + tableName + " (" + TextUtils.join(",", fields) + ") VALUES (" + TextUtils.join(",", Collections.nCopies(fields.size(), "?")) + ")");

        for (int j = 0; j < ITEMS_v.size(); j++) {
            // Bind indexes start at 1, hence j + 1.
            insert.bindString(j + 1, ITEMS_v.get(j).toString());
        }
        return insert;
    }

    /**
     * 上傳資料
     */
    public void doUpload() {
        ContentValues mContentValues = getContentValues();

        // Without READ_PHONE_STATE it returns at once, with no message and no local save.
        if (ActivityCompat.checkSelfPermission(PBS_LostCar.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String uuid = "";
        // 針對 Android Q 取得設備代碼
        if (android.os.Build.VERSION.SDK_INT > 28) {
            try {
                uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
        } else {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            uuid = (tm.getDeviceId() != null) ?
                    tm.getDeviceId() :
                    Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        PBS_LostCarData mLostCarData =
                new PBS_LostCarData(TripleDesEncryptDecrypt.cryptoDecrypt(mContentValues.get("RPT_NO").toString()),
                        mContentValues.get("CARTYPE_NM").toString(),
                        TripleDesEncryptDecrypt.cryptoDecrypt(mContentValues.get("RPT_NM").toString()),
                        TripleDesEncryptDecrypt.cryptoDecrypt(mContentValues.get("RPT_TEL").toString()),
                        TripleDesEncryptDecrypt.cryptoDecrypt(mContentValues.get("LOST_AREA").toString()),
                        TripleDesEncryptDecrypt.cryptoDecrypt(mContentValues.get("RPT_DTL").toString()),
                        TripleDesEncryptDecrypt.cryptoDecrypt(mContentValues.get("OWNER_NM").toString()),
                        TripleDesEncryptDecrypt.cryptoDecrypt(mContentValues.get("OWNER_TEL").toString()),
                        TripleDesEncryptDecrypt.cryptoDecrypt(mContentValues.get("ADDRESS").toString()),
                        mContentValues.get("COLOR").toString(),
                        mContentValues.get("YEAR").toString(),
                        mContentValues.get("GAS").toString(),
                        mContentValues.get("CAR_NUMBER").toString(),
                        mContentValues.get("CAR_BRAND").toString(),
                        1,
                        mContentValues.get("TABLE_TYPE").toString(),
                        mContentValues.containsKey("STATION_CD") ? mContentValues.get("STATION_CD").toString() : "",
                        uuid);

        Gson gson = new Gson();
        String json = gson.toJson(mLostCarData);

        proDialog = ProgressDialog.show(this, "請稍候", "資料處理中...", true, false);
        try {
            new Thread(new sendPostRunnable(json)).start();

        } catch (Exception e) {
            // Only a failure to create or start the thread lands here. Errors during the post are
            // handled inside sendPostRunnable.
            mHandler.obtainMessage(MSG_FAILURE, "查詢失敗!!").sendToTarget();
            e.printStackTrace();
        }
    }

    /**
     * Does nothing and returns "" when no draft id is set, so the leave path then shows no toast.
     * Otherwise it deletes that row and clears the DATA_STATUS car flag. editId itself is cleared
     * only by mHandler after an upload succeeds.
     */
    public String doDelete() {
        String msg = "";
        String tId = editId.getText().toString();

        if (!tId.trim().equals("")) {
            if (PBS_SQLite.checkDataBase()) {
                SQLiteDatabase db = PBS_SQLite.writeableDB();
                SQLiteStatement deleteStmt =
                        db.compileStatement("DELETE FROM LOST_CAR WHERE _ID=?");
                deleteStmt.bindString(1, tId);
                // executeUpdateDelete returns the number of rows removed.
                long i = deleteStmt.executeUpdateDelete();
                deleteStmt.close();
                if (i == -1) {
                    msg = "刪除失敗!!";
                } else {
                    db.execSQL("update DATA_STATUS set COUNT_CAR='0' where _ID=0");
                    msg = "刪除成功!!";
                }
            } else {
                msg = "資料庫不存在";
            }
        }

        return msg;
    }

    /**
     * Runs on the thread whose looper it was created with; as an activity field, that is the UI
     * thread. This lets the worker hand results over for dialog display.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String retVal = null;
            if (msg.obj instanceof String) {
                retVal = (String) msg.obj;
            }

            switch (msg.what) {
                case MSG_SUCCESS:
                    // After a successful upload the form is blanked and editId emptied, so a later
                    // save inserts a new row instead of updating the deleted one.
                    loadData();
                    editId.setText("");
                    dialogMsg(retVal).show();
                    break;
                case MSG_FAILURE:
                    dialogMsg(retVal).show();
                    break;
            }
        }
    };

    /**
     * Posts the JSON from a worker thread. A response starting with "200" counts as success and
     * deletes any stored draft. Any other response first keeps the entry locally through doSave,
     * then picks a message from the response text.
     */
    class sendPostRunnable implements Runnable {
        String json;

        public sendPostRunnable(String json) {
            this.json = json;
        }

        @Override
        public void run() {
            final Resources res = getResources();// 取得Resources物件
            String retVal = null;

            try {
                ConnectivityManager mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Posts to the "lostCar" target through PBS_UtilityLib, which returns a status
                // string or null.
                retVal = PBS_UtilityLib.sendPostDataToInternet(json, "lostCar", mConnMgr);

                if (retVal != null && retVal.startsWith("200")) {

                    // The stored row is deleted only when a draft id is linked.
                    if (!editId.getText().toString().trim().equals(""))
                        doDelete();

                    mHandler.obtainMessage(MSG_SUCCESS, res.getString(R.string.pbs_UploadSuccess)).sendToTarget();
                } else {
                    // Saving before the message is chosen means a failed upload still leaves the
                    // entry as a draft, which loadExistData restores next time.
                    doSave();
                    if (retVal == null)
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();
                    else {
                        // Checked in order: "disConnected", then "Timeout", then "fail", with any
                        // other text reported as a server error. For example, "500 Timeout" gives
                        // the overtime message.
                        if (retVal.indexOf("disConnected") != -1)
                            mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorConnect)).sendToTarget();
                        else if (retVal.indexOf("Timeout") != -1)
                            mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
                        else if (retVal.indexOf("fail") != -1)
                            mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_UploadFail)).sendToTarget();
                        else
                            mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();
                    }
                }
            } catch (Exception e) {
                // This path sends a message without calling doSave, choosing the overtime message
                // when the exception text contains "Timeout" and the general upload failure
                // message otherwise.
                if (e.toString().contains("Timeout"))
                    mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
                else
                    mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_UploadFail)).sendToTarget();

                e.printStackTrace();
            } finally {
                // Runs on success, failure and exception alike, so the progress dialog from
                // doUpload never stays open.
                proDialog.dismiss();
            }
        }

    }

    /**
     * Builds a non-cancelable message dialog with the lost-car title and a single close button,
     * used for save and upload results.
     */
    public Dialog dialogMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Dialog));
        builder.setCancelable(false);  //點旁邊末消失
        builder.setTitle(R.string.pbs_lostCar)
                .setIcon(android.R.drawable.ic_dialog_info);
        builder.setIcon(android.R.drawable.ic_dialog_alert);//+圖示
        builder.setMessage(msg);

        builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Shows the information-security text before any save. Agreeing hides the keyboard, runs
     * doSave and shows its message with "!!" added; declining only closes the dialog.
     */
    public Dialog dialogInformmationSecurityMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Dialog));
        builder.setCancelable(false);  //點旁邊末消失
        builder.setMessage(R.string.pbs_lostCarInformationSecurity);

        builder.setPositiveButton(R.string.pbs_agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closekeyboard();

                String msg = doSave();

                msg = msg + "!!";
                if (msg.trim().length() != 0) {
                    dialogMsg(msg).show();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.pbs_disagree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Hides the soft keyboard only when the window has a focused view, since the window token
     * comes from that view.
     */
    public void closekeyboard() {
        InputMethodManager focusManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getWindow().getCurrentFocus() != null)
            focusManager.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                    .getWindowToken(), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests a garbage collection each time the screen returns to the foreground.
        System.gc();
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

        // 釋放圖片資源
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }

        if (saveBitmap != null && !saveBitmap.isRecycled()) {
            saveBitmap.recycle();
            saveBitmap = null;
        }

        if (uploadBitmap != null && !uploadBitmap.isRecycled()) {
            uploadBitmap.recycle();
            uploadBitmap = null;
        }

        if (cancleBitmap != null && !cancleBitmap.isRecycled()) {
            cancleBitmap.recycle();
            cancleBitmap = null;
        }

        if (homeBitmap != null && !homeBitmap.isRecycled()) {
            homeBitmap.recycle();
            homeBitmap = null;
        }

        mScrollView.setBackgroundDrawable(null);
        butSave.setBackgroundDrawable(null);
        butUpload.setBackgroundDrawable(null);
        butCancel.setBackgroundDrawable(null);
        finish();

        System.gc();//回收資源
    }
}
