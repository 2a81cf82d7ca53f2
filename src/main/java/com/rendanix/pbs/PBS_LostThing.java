/*
 * Collects a lost-item report (owner name and phone, sex, city, loss place, date and time, two
 * item categories, IMEI, description, foreigner flag) and either keeps it as a local draft or
 * posts it to a server. onCreate binds the views and fills the spinners from code tables through
 * loadData, then reloads any stored draft from LOST_THING through loadExistData. Save writes the
 * form into LOST_THING after the user accepts a notice. Upload validates the form, builds a Gson
 * JSON payload and posts it on a worker thread, which reports back through mHandler. The hidden
 * editId field is the shared state: blank means no draft row exists, and any other value makes
 * saves update that row and makes deletes remove it.
 */
package com.rendanix.pbs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dravaza.util.TripleDesEncryptDecrypt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

/**
 * Description: 輸入
 */
public class PBS_LostThing extends BaseActivity {
    private static final int MSG_SUCCESS = 0;// 获取目标成功
    private static final int MSG_FAILURE = 1;// 获取目标失败
    TextView txtLostArea;
    TextView txtIMEI, txtDesc;
    TextView txtOwnerNm, txtOwnerTel, txtForeigner, txtSex, txtLostDt, txtLostTm, txtLostNm1, txtLostNm2, txtCity,
            txtMsglost;
    /**
     * editId holds the _ID of the stored draft row, or is blank when there is none; doSave,
     * doDelete and the upload thread all branch on it.
     */
    EditText editOwnerNm, editOwnerTel, editLostDt, editLostTm, editLostArea, editDesc, editId, editIMEI;
    CheckBox chkForeigner;
    LinearLayout LinearLayout1;
    Spinner spnCity, spnSex, spnLostNm1, spnLostNm2;
    /**
     * Shown by doUpload and dismissed in the finally block of sendPostRunnable.run, so it closes
     * on every upload outcome.
     */
    ProgressDialog proDialog;
    Intent myIntent;
    Button butSave, butUpload, butCancel;
    private ScrollView mScrollView;
    /**
     * Decoded in onCreate and loadData and recycled in onDestroy; each loadData call decodes the
     * three button bitmaps again and reassigns these fields.
     */
    Bitmap saveBitmap, cancleBitmap, uploadBitmap = null, bgBitmap;
    Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, and its result tells whether the
        // custom title is available, so the title layout is set only when it returned true.
        boolean showCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.pbs_lostthing_main);
        if (showCustomTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }

        mScrollView = findViewById(R.id.scrollableContents);
        bgBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_bg_input);
        mScrollView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
        // The form layout is inflated into the scroll view here, so loadData has to run after this
        // line for its findViewById calls to find the form's views.
        getLayoutInflater().inflate(R.layout.pbs_lostthing, mScrollView);

        // initialization
        loadData();

        // initialization of titlebar
        initControls();

        // Runs after loadData because it selects spinner items in the adapters that loadData
        // attached, and it fills the fields that loadData has just blanked.
        loadExistData();

        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Save does not write right away; it opens the notice dialog, and doSave runs only
                // when the user taps the agree button.
                dialogInformmationSecurityMsg().show();
            }
        });

        butUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closekeyboard();
                // checkData returns every validation message joined by newlines, so an empty
                // result means all checks passed.
                String message = checkData();
                if (message.trim().length() == 0) {
                    doUpload();
                } else {
                    Toast.makeText(PBS_LostThing.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });

        // 放棄
        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closekeyboard();
                AlertDialog.Builder builder = new AlertDialog.Builder(PBS_LostThing.this);
                builder.setTitle(R.string.pbs_lostOther).setMessage("是否要放棄輸入內容?");
                // The clear-screen choice reruns loadData, which blanks the inputs and resets the
                // spinners but leaves editId alone, so a later save still updates the same draft
                // row.
                builder.setNeutralButton("清除畫面", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadData();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
                builder.setPositiveButton("放棄並離開", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Leaving discards the stored draft as well; doDelete returns an empty
                        // string when editId is blank, and then no toast is shown.
                        String ret = doDelete();
                        if (ret.trim().length() != 0) {
                            Toast.makeText(PBS_LostThing.this, ret, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Applies one size, taken from PBS_UtilityLib.screenText when called from loadData, to the
     * labels, the input fields and the checkbox; editId and the spinners are not resized.
     */
    private void setTextSize(int textSize) {
        txtMsglost.setTextSize(textSize);
        txtCity.setTextSize(textSize);
        txtOwnerNm.setTextSize(textSize);
        txtOwnerTel.setTextSize(textSize);
        txtForeigner.setTextSize(textSize);
        txtSex.setTextSize(textSize);
        txtLostArea.setTextSize(textSize);
        txtLostDt.setTextSize(textSize);
        txtLostTm.setTextSize(textSize);
        txtLostNm1.setTextSize(textSize);
        txtLostNm2.setTextSize(textSize);
        txtIMEI.setTextSize(textSize);
        txtDesc.setTextSize(textSize);

        txtOwnerNm.setTextSize(textSize);
        txtOwnerTel.setTextSize(textSize);
        txtForeigner.setTextSize(textSize);
        txtSex.setTextSize(textSize);
        txtLostArea.setTextSize(textSize);
        txtLostDt.setTextSize(textSize);
        txtLostTm.setTextSize(textSize);
        txtLostNm1.setTextSize(textSize);
        txtLostNm2.setTextSize(textSize);
        txtIMEI.setTextSize(textSize);
        txtDesc.setTextSize(textSize);

        editOwnerNm.setTextSize(textSize);
        editOwnerTel.setTextSize(textSize);
        editLostDt.setTextSize(textSize);
        editLostTm.setTextSize(textSize);

        editLostArea.setTextSize(textSize);
        editDesc.setTextSize(textSize);
        editIMEI.setTextSize(textSize);

        chkForeigner.setTextSize(textSize);

    }

    /**
     * Looks up every view, styles the buttons, blanks the inputs and rebuilds the spinner
     * adapters. It runs at creation, from the clear-screen choice and after a successful upload,
     * so it also serves as the form reset.
     */
    private void loadData() {

        LinearLayout1 = findViewById(R.id.LinearLayout1);
        txtCity = findViewById(R.id.txtCity);
        txtOwnerNm = findViewById(R.id.txtOwnerNm);
        txtOwnerTel = findViewById(R.id.txtOwnerTel);
        txtForeigner = findViewById(R.id.txtForeigner);
        txtSex = findViewById(R.id.txtSex);
        txtLostArea = findViewById(R.id.txtLostArea);
        txtLostDt = findViewById(R.id.txtLostDt);
        txtLostTm = findViewById(R.id.txtLostTm);
        txtLostNm1 = findViewById(R.id.txtLostNm1);
        txtLostNm2 = findViewById(R.id.txtLostNm2);
        txtIMEI = findViewById(R.id.txtIMEI);
        txtDesc = findViewById(R.id.txtDesc);
        txtMsglost = findViewById(R.id.txtMsglost);
        txtOwnerNm = findViewById(R.id.txtOwnerNm);
        txtOwnerTel = findViewById(R.id.txtOwnerTel);
        txtForeigner = findViewById(R.id.txtForeigner);
        txtSex = findViewById(R.id.txtSex);
        txtLostArea = findViewById(R.id.txtLostArea);
        txtLostDt = findViewById(R.id.txtLostDt);
        txtLostTm = findViewById(R.id.txtLostTm);
        txtLostNm1 = findViewById(R.id.txtLostNm1);
        txtLostNm2 = findViewById(R.id.txtLostNm2);
        txtIMEI = findViewById(R.id.txtIMEI);
        txtDesc = findViewById(R.id.txtDesc);
        spnCity = findViewById(R.id.spnCity);
        spnSex = findViewById(R.id.spnSex);
        spnLostNm1 = findViewById(R.id.spnLostNm1);
        spnLostNm2 = findViewById(R.id.spnLostNm2);
        butSave = findViewById(R.id.butSave);
        butUpload = findViewById(R.id.butUpload);
        butCancel = findViewById(R.id.butCancel);

        editId = findViewById(R.id.editId);
        editOwnerNm = findViewById(R.id.editOwnerNm);
        editOwnerTel = findViewById(R.id.editOwnerTel);
        editLostDt = findViewById(R.id.editLostDt);
        editLostTm = findViewById(R.id.editLostTm);
        editLostArea = findViewById(R.id.editLostArea);
        editDesc = findViewById(R.id.editDesc);
        editIMEI = findViewById(R.id.editIMEI);
        chkForeigner = findViewById(R.id.chkForeigner);

        setTextSize(PBS_UtilityLib.screenText);

        saveBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_save_btn);
        uploadBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_upload_btn);
        cancleBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_cancel_btn);
        butSave.setBackgroundDrawable(new BitmapDrawable(saveBitmap));
        butUpload.setBackgroundDrawable(new BitmapDrawable(uploadBitmap));
        butCancel.setBackgroundDrawable(new BitmapDrawable(cancleBitmap));

        editOwnerNm.setText("");
        editOwnerTel.setText("");
        editLostDt.setText("");
        editLostTm.setText("");
        editLostArea.setText("");
        editDesc.setText("");
        editIMEI.setText("");
        chkForeigner.setChecked(false);

        // The spinners are filled only when the local database exists. Each item is a code and a
        // name joined by ".", and loadExistData and getContentValues depend on that form.
        if (PBS_SQLite.checkDataBase()) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    PBS_UtilityLib.loadCdData("lostType", ""));
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnLostNm1.setAdapter(dataAdapter);
            spnLostNm2.setAdapter(dataAdapter);

            ArrayAdapter<String> dataCity = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    PBS_UtilityLib.loadCdData("cityList", ""));
            dataCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCity.setAdapter(dataCity);

            // The extra clause is appended to the code-table query so that only the F and M codes
            // appear.
            ArrayAdapter<String> dataSex = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    PBS_UtilityLib.loadCdData("sex", " AND CD IN ('F','M') "));
            dataSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSex.setAdapter(dataSex);
        }

        // The container takes the initial focus so that no input field holds it when the form
        // appears.
        LinearLayout1.setFocusable(true);
        LinearLayout1.requestFocus();
        LinearLayout1.setFocusableInTouchMode(true);
    }

    /**
     * Reads only the first row of LOST_THING, so the table holds at most one draft for this form.
     * Text fields pass through cryptoDecrypt, and the date also passes through getDateE2C. Each
     * spinner is restored by joining its stored code and name with "."; for example LOST_CD1 "3"
     * and LOST_NM1 "Name" give "3.Name", which getIndex then looks up.
     */
    private void loadExistData() {
        String sqlString = "select * from LOST_THING ";
        Cursor cursor = PBS_SQLite.getUserData(sqlString);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    editId.setText(cursor.getString(cursor.getColumnIndex("_ID")));

                    editOwnerNm.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cursor.getString(cursor.getColumnIndex("OWNER_NM"))));
                    editOwnerTel.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cursor.getString(cursor.getColumnIndex("OWNER_TEL"))));
                    editLostDt.setText(PBS_UtilityLib.getDateE2C(TripleDesEncryptDecrypt.cryptoDecrypt(cursor.getString(cursor.getColumnIndex("LOST_DT")))));
                    editLostTm.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cursor.getString(cursor.getColumnIndex("LOST_TM"))));
                    editLostArea.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cursor.getString(cursor.getColumnIndex("LOST_AREA"))));
                    editDesc.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cursor.getString(cursor.getColumnIndex("DESC"))));
                    editIMEI.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cursor.getString(cursor.getColumnIndex("IMEI"))));

                    String tmpStr =
                            cursor.getString(cursor.getColumnIndex("LOST_CD1")) + "." + cursor.getString(cursor.getColumnIndex(
                                    "LOST_NM1"));
                    spnLostNm1.setSelection(getIndex(spnLostNm1, tmpStr));
                    tmpStr = cursor.getString(cursor.getColumnIndex("LOST_CD2")) + "." + cursor.getString(cursor.getColumnIndex(
                            "LOST_NM2"));
                    spnLostNm2.setSelection(getIndex(spnLostNm2, tmpStr));
                    tmpStr = cursor.getString(cursor.getColumnIndex("SEX_CD")) + "." + cursor.getString(cursor.getColumnIndex(
                            "SEX_NM"));
                    spnSex.setSelection(getIndex(spnSex, tmpStr));
                    tmpStr = cursor.getString(cursor.getColumnIndex("CITY_CD")) + "." + cursor.getString(cursor.getColumnIndex(
                            "CITY_NM"));
                    spnCity.setSelection(getIndex(spnCity, tmpStr));
                    // getContentValues stores "1" for a checked box and "0" otherwise.
                    if (cursor.getString(cursor.getColumnIndex("IS_FOREIGNER")).equals("1")) {
                        chkForeigner.setChecked(true);
                    } else {
                        chkForeigner.setChecked(false);
                    }

                }
            }
            cursor.close();
        }
    }

    /**
     * Scans every item and compares it with equals. It returns the last matching position, or 0
     * when nothing matches, so an unknown stored value selects the first item.
     */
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
     * Each PBS_UtilityLib check returns an empty string when the field passes and a message
     * otherwise. The messages are collected instead of stopping at the first one, so the user sees
     * every problem at once. The boolean marks a field as required, and the trailing numbers are
     * limits handed to the utility.
     */
    private String checkData() {
        String ret = "";

        String str = PBS_UtilityLib.checkCombo(spnCity.getSelectedItem().toString(), true, "發生縣市");
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.checkLength(editOwnerNm.getText().toString(), true, "申請人姓名", 15);
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.checkInteger(editOwnerTel.getText().toString(), true, "電　　話", 20, 4);
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.checkCombo(spnSex.getSelectedItem().toString(), false, "性　　別");
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.checkLength(editLostArea.getText().toString(), true, "遺失地點", 120);
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.isCDate(editLostDt.getText().toString(), true, "遺失日期", 7);
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.checkInteger(editLostTm.getText().toString(), false, "遺失時間", 4, 3);
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.checkCombo(spnLostNm1.getSelectedItem().toString(), true, "遺失物品1");
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.checkCombo(spnLostNm2.getSelectedItem().toString(), false, "遺失物品2");
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }
        // IMEI
        str = PBS_UtilityLib.checkInteger(editIMEI.getText().toString(), false, "IMEI", 15, 1);
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        str = PBS_UtilityLib.checkLength(editDesc.getText().toString(), true, "物品描述", 120);
        if (str.trim().length() > 0) {
            ret += str + "\n";
        }

        return ret;
    }

    /**
     * Builds the LOST_THING row from the form, and both saving and uploading use it. A spinner
     * item such as "05.Name" becomes "05@Name" and is split into code "05" and name "Name".
     * Defaults are put first (empty names, item codes "0"), so a spinner with nothing chosen keeps
     * them. Because every "." is replaced, a name that contains a further "." is cut at that
     * point.
     */
    public ContentValues getContentValues() {

        ContentValues cv = new ContentValues();

        String city = spnCity.getSelectedItem().toString();
        city = city.replace(".", "@");

        String sex = spnSex.getSelectedItem().toString();
        sex = sex.replace(".", "@");

        String lostNm1 = spnLostNm1.getSelectedItem().toString();
        lostNm1 = lostNm1.replace(".", "@");

        String lostNm2 = spnLostNm2.getSelectedItem().toString();
        lostNm2 = lostNm2.replace(".", "@");

        cv.put("CITY_NM", "");
        cv.put("CITY_CD", "");
        cv.put("SEX_NM", "");
        cv.put("SEX_CD", "");
        cv.put("LOST_NM1", "");
        cv.put("LOST_CD1", "0");
        cv.put("LOST_NM2", "");
        cv.put("LOST_CD2", "0");

        // An empty string or a single full-width space counts as no choice, and the defaults above
        // stay in place.
        if (city.equals("") == false && city.equals("　") == false) {
            cv.put("CITY_NM", city.split("@")[1]);
            cv.put("CITY_CD", city.split("@")[0]);
        }

        if (sex.equals("") == false && sex.equals("　") == false) {
            cv.put("SEX_NM", sex.split("@")[1]);
            cv.put("SEX_CD", sex.split("@")[0]);
        }

        if (lostNm1.equals("") == false && lostNm1.equals("　") == false) {
            cv.put("LOST_NM1", lostNm1.split("@")[1]);
            cv.put("LOST_CD1", lostNm1.split("@")[0]);
        }

        if (lostNm2.equals("") == false && lostNm2.equals("　") == false) {
            cv.put("LOST_NM2", lostNm2.split("@")[1]);
            cv.put("LOST_CD2", lostNm2.split("@")[0]);
        }

        // Free-text values pass through cryptoEncrypt before storage, and the date is first
        // converted with getDateC2E; doUpload and loadExistData reverse this with cryptoDecrypt.
        cv.put("OWNER_NM", TripleDesEncryptDecrypt.cryptoEncrypt(editOwnerNm.getText().toString()));
        cv.put("OWNER_TEL", TripleDesEncryptDecrypt.cryptoEncrypt(editOwnerTel.getText().toString()));
        cv.put("LOST_DT", TripleDesEncryptDecrypt.cryptoEncrypt(PBS_UtilityLib.getDateC2E(editLostDt.getText().toString())));
        cv.put("LOST_TM", TripleDesEncryptDecrypt.cryptoEncrypt(editLostTm.getText().toString()));
        cv.put("LOST_AREA", TripleDesEncryptDecrypt.cryptoEncrypt(editLostArea.getText().toString()));
        cv.put("DESC", TripleDesEncryptDecrypt.cryptoEncrypt(editDesc.getText().toString()));
        cv.put("IMEI", TripleDesEncryptDecrypt.cryptoEncrypt(editIMEI.getText().toString()));
        // TABLE_TYPE is fixed here and is also sent in the upload payload.
        cv.put("STATUS", "1");
        cv.put("TABLE_TYPE", "lostarticle");
        cv.put("UPD_DT", PBS_UtilityLib.getCurrEDate());
        cv.put("UPD_TM", PBS_UtilityLib.getCurrTime());

        if (chkForeigner.isChecked() == true) {
            cv.put("IS_FOREIGNER", "1");
        } else {
            cv.put("IS_FOREIGNER", "0");
        }

        // 抓取派出所名稱
        String sqlString = "SELECT STATION_CD,STATION_NM FROM stationMap where CD = '" + city.split("@")[0] + "'";
        Cursor cursor = PBS_SQLite.getData(sqlString);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    cv.put("STATION_NM", cursor.getString(cursor.getColumnIndex("STATION_NM")));
                    cv.put("STATION_CD", cursor.getString(cursor.getColumnIndex("STATION_CD")));
                }
            }
            cursor.close();
        }

        return cv;
    }

    /**
     * Inserts a new row when editId is blank and otherwise updates the row with that _ID. It is
     * called from the notice dialog on the UI thread and from the upload thread after a failed
     * post, so editId is written through runOnUiThread.
     */
    public String doSave() {
        String ret = "";
        if (PBS_SQLite.checkDataBase()) {
            SQLiteDatabase db = PBS_SQLite.writeableDB();
            long count = 0;
            String id = editId.getText().toString().trim();
            if (id.trim().equals("")) {
                // The caller owns the compiled statement and closes it right after the insert.
                SQLiteStatement statement = preventSqlInjectionContenttoInsertSql(getContentValues(), "LOST_THING", db);
                count = statement.executeInsert();
                statement.close();
            } else {
                count = db.update("LOST_THING", getContentValues(), "_ID=?", new String[]{id});
            }

            // executeInsert returns -1 on failure and update returns the number of affected rows,
            // so any count of 0 or below is reported as a failure.
            if (count <= 0) {
                ret = "儲存失敗!!";
            } else {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        // editId is set to "1" so that later saves take the update branch and
                        // doDelete has an id to use.
                        editId.setText("1");
                    }
                });

                // COUNT_THING is set to '1' to record that a draft exists; doDelete sets it back
                // to '0'.
                db.execSQL("update DATA_STATUS set COUNT_THING='1' where _ID=0");
                ret = "儲存成功!!";
            }
        } else {
            ret = "資料庫不存在";
        }
        return ret;
    }

    /**
     * Turns the ContentValues into an INSERT with one "?" per key and binds every value as a
     * string. For example, keys OWNER_NM and IMEI give "INSERT INTO LOST_THING (OWNER_NM,IMEI)
     * VALUES (?,?)", with values bound at positions 1 and 2. The bind order follows the same
     * iteration that produced the column order.
     */
    private SQLiteStatement preventSqlInjectionContenttoInsertSql(ContentValues contentValues,
                                                                  String tableName,
                                                                  SQLiteDatabase db) {
        Iterator iter = contentValues.valueSet().iterator();
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<String, Object> obj = (Map.Entry<String, Object>) iter.next();
            String key = obj.getKey().toString();
            Object value = obj.getValue();
            keys.add(key);
            values.add(value.toString());
        }
        String insertSql = "INSERT INTO " + tableName + " (";
        for (int i = 0; i < keys.size(); i++) {
            if (keys.size() - 1 == i) {
                insertSql = insertSql + keys.get(i) + ")";
            } else {
                insertSql = insertSql + keys.get(i) + ",";
            }
        }
        insertSql = insertSql + " VALUES (";
        for (int i = 0; i < values.size(); i++) {
            if (keys.size() - 1 == i) {
                insertSql = insertSql + "?)";
            } else {
                insertSql = insertSql + "?,";
            }
        }
        SQLiteStatement statement = db.compileStatement(insertSql);
        for (int j = 0; j < values.size(); j++) {
            // SQLite parameter positions start at 1, hence j + 1.
            statement.bindString(j + 1, values.get(j).toString());
        }
        return statement;
    }

    /**
     * Builds the upload payload from the same ContentValues that saving uses, decrypting the text
     * fields back to plain values. The date is reformatted with dashes, for example "12345678"
     * becomes "1234-56-78". The time gets a colon, for example "1430" becomes "14:30", and a blank
     * time stays blank. A device identifier is also sent. The post itself runs on a new thread.
     */
    public void doUpload() {

        ContentValues tmpCV = getContentValues();

        String lostdate = TripleDesEncryptDecrypt.cryptoDecrypt((tmpCV.get("LOST_DT")).toString());
        String losttime = TripleDesEncryptDecrypt.cryptoDecrypt((tmpCV.get("LOST_TM")).toString());
        // The substrings need the decrypted date to have at least six characters; the upload
        // button runs doUpload only after checkData has accepted the required date.
        lostdate = lostdate.substring(0, 4) + "-" + lostdate.substring(4, 6) + "-" + lostdate.substring(6);


        if (!losttime.equals("")) {
            losttime = losttime.substring(0, 2) + ":" + losttime.substring(2);
        }
        String ANDROID_ID = "";

        // Above API 28 only Settings.Secure.ANDROID_ID is read, and an exception there leaves the
        // id empty. On older versions TelephonyManager.getDeviceId is tried first, with ANDROID_ID
        // as the fallback when it returns null.
        if (Build.VERSION.SDK_INT > 28) {
            try {
                ANDROID_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {

            }
        } else {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getDeviceId() != null) {
                ANDROID_ID = tm.getDeviceId();
            } else {
                ANDROID_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }


        // Item and sex fields come from the code/name split in getContentValues; STATION_CD can be
        // null when no station matched the city.
        PBS_LostThingData data = new PBS_LostThingData(tmpCV.get("LOST_CD1").toString(),
                tmpCV.get("LOST_CD2").toString(),
                TripleDesEncryptDecrypt.cryptoDecrypt((tmpCV.get("OWNER_NM")).toString()),
                TripleDesEncryptDecrypt.cryptoDecrypt((tmpCV.get("OWNER_TEL")).toString()),
                TripleDesEncryptDecrypt.cryptoDecrypt((tmpCV.get("LOST_AREA")).toString()),
                lostdate, losttime,
                tmpCV.get("SEX_NM").toString(),
                TripleDesEncryptDecrypt.cryptoDecrypt((tmpCV.get("DESC")).toString()),
                TripleDesEncryptDecrypt.cryptoDecrypt((tmpCV.get("IMEI")).toString()),
                tmpCV.get("TABLE_TYPE").toString(),
                tmpCV.getAsString("STATION_CD"),
                tmpCV.get("IS_FOREIGNER").toString(),
                ANDROID_ID);

        Gson gson = new Gson();
        String json = gson.toJson(data);
        // The dialog is indeterminate and cannot be cancelled, so the form stays blocked until the
        // worker thread dismisses it.
        proDialog = ProgressDialog.show(PBS_LostThing.this, "請稍候", "資料處理中...", true, false);
        try {
            // The catch covers only failures to create or start the thread; errors inside the post
            // are handled in sendPostRunnable.run.
            Thread myThread = new Thread(new sendPostRunnable(json));
            myThread.start();
        } catch (Exception e) {
            mHandler.obtainMessage(MSG_FAILURE, "查詢失敗!!").sendToTarget();
            e.printStackTrace();
        }
    }

    /**
     * Posts the JSON to the "lostArticle" target through sendPostDataToInternet off the UI thread.
     * A response that starts with "200" counts as success, and anything else leads to a local
     * save. Every outcome is passed to mHandler as a message string.
     */
    class sendPostRunnable implements Runnable {
        String json;

        public sendPostRunnable(String str) {
            json = str;
        }

        @Override
        public void run() {
            Resources res = getResources();
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // 發送請求
                String strResult = PBS_UtilityLib.sendPostDataToInternet(json, "lostArticle",
                        connectivityManager);

                /**
                 * 判断是否成功，200响应OK
                 */
                if (strResult != null && strResult.startsWith("200")){
                    // After a successful post the stored draft is deleted so that no local copy is
                    // left; when editId is blank there is nothing to delete.
                    if(!editId.getText().toString().trim().equals("")){
                        doDelete();
                    }
                    mHandler.obtainMessage(MSG_SUCCESS, res.getString(R.string.pbs_UploadSuccess)).sendToTarget();
                }else {
                    // On any response other than 200 the form is first saved as a draft. The
                    // message is then chosen by the first keyword found, checked in the order
                    // null, "disConnected", "Timeout", "fail", with the server error as the
                    // fallback.
                    doSave();
                    if (strResult == null) {
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();
                    } else if (strResult.indexOf("disConnected") != -1) {
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorConnect)).sendToTarget();
                    } else if (strResult.indexOf("Timeout") != -1) {
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
                    } else if (strResult.indexOf("fail") != -1) {
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_UploadFail)).sendToTarget();
                    } else {
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();
                    }
                }
            } catch (Exception e) {
                // Exceptions are classified only by whether their text contains "Timeout"; this
                // path does not call doSave.
                if (e.toString().contains("Timeout")) {
                    mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_UploadFail)).sendToTarget();
                }
                e.printStackTrace();
            } finally {
                proDialog.dismiss();
            }
        }
    }

    /**
     * A Handler made with the no-argument constructor is bound to the looper of the thread that
     * builds the activity, so handleMessage runs there and can touch views. On success loadData
     * resets the form and editId is blanked, so the next save inserts a new row. A non-string obj
     * gives a null message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String str;

            if (msg.obj instanceof String) {
                str = (String) msg.obj;
            } else {
                str = null;
            }

            switch (msg.what) {
                case MSG_SUCCESS:
                    loadData();
                    editId.setText("");
                    dialogMsg(str).show();
                    break;
                case MSG_FAILURE:
                    dialogMsg(str).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns an empty string when editId is blank, and in that case it does nothing. Otherwise it
     * deletes that row and resets COUNT_THING to '0'. executeUpdateDelete returns the affected row
     * count, so only -1 counts as a failure and 0 takes the success branch. editId itself is not
     * cleared here.
     */
    public String doDelete() {
        String ret = "";

        String id = editId.getText().toString();
        if (id.trim().equals("") == false) {
            if (PBS_SQLite.checkDataBase()) {
                SQLiteDatabase db = PBS_SQLite.writeableDB();
                SQLiteStatement stmt = db.compileStatement("DELETE FROM LOST_THING WHERE _ID=?");
                stmt.bindString(1, id);
                long count = stmt.executeUpdateDelete();
                stmt.close();
                if (count == -1) {
                    ret = "刪除失敗!!";
                } else {
                    db.execSQL("update DATA_STATUS set COUNT_THING='0' where _ID=0");
                    ret = "刪除成功!!";
                }
            } else {
                ret = "資料庫不存在";
            }
        }
        return ret;
    }

    private void initControls() {
        // thisActivity and the bar setters come from BaseActivity; both side buttons target
        // PBS_Main.
        thisActivity = this;
        setBarTitle(R.string.pbs_lostOther);
        setLeftButton(R.string.pbs_app_name, PBS_Main.class);
        setRightButton(0, PBS_Main.class);
    }

    public void closekeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard only when some view in the window has focus, because the window token
        // is taken from that view.
        if (getWindow().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * A dialog that cannot be cancelled and is closed only with its button. The second setIcon
     * replaces the first, so the alert icon is shown.
     */
    public Dialog dialogMsg(String msg) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
        builder.setCancelable(false);
        builder.setTitle(R.string.pbs_lostOther).setIcon(android.R.drawable.ic_dialog_info);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Shows the information notice before saving. Agree runs doSave and shows its result with "!!"
     * appended, and disagree closes the dialog without saving.
     */
    public Dialog dialogInformmationSecurityMsg() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
        builder.setCancelable(false);
        builder.setMessage(R.string.pbs_lostOtherInformationSecurity);
        builder.setPositiveButton(R.string.pbs_agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                closekeyboard();
                String ret = doSave();
                ret += "!!";
                if (ret.trim().length() != 0) {
                    dialogMsg(ret).show();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.pbs_disagree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // System.gc is only a request to the runtime.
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
        // Release bitmaps and backgrounds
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
        // Clears the view backgrounds, which were built from the bitmaps recycled above.
        mScrollView.setBackgroundDrawable(null);
        butSave.setBackgroundDrawable(null);
        butUpload.setBackgroundDrawable(null);
        butCancel.setBackgroundDrawable(null);
        finish();
        System.gc();
    }
}
