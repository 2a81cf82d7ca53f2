/*
 * Collects a missing-person report in a scrolling form, keeps one draft row of it in the local
 * SQLite table LOST_PEOPLE, and posts it as JSON to a remote service. onCreate inflates the form,
 * binds and clears the widgets in loadData, then refills them from any saved row in loadExistData.
 * Save asks for consent and then writes the fields, encrypted, through getContentValues and
 * doSave. Upload validates with checkData, builds a payload in doUpload and sends it on a worker
 * thread. That thread deletes the local row on success or saves it on a server error, and reports
 * back through mHandler, which updates the screen on the main thread.
 */
package com.rendanix.pbs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.util.Iterator;
import java.util.Map;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

public class PBS_LostPeople extends BaseActivity {
    Intent myIntent;
    ProgressDialog proDialog;

    Uri uri;
    LinearLayout LinearLayout1;
    TextView txtSno, txtCity, txtLostNm, txtBirDt, txtAge, txtSex, txtLostDt, txtLostTm, txtLostArea, txtLostMark, txtOthMemo, txtRptNm, textRptTel, txtReasonNm;
    /**
     * editId holds the _ID of the saved LOST_PEOPLE row; an empty value means nothing is stored
     * yet, which makes doSave insert instead of update and makes doDelete do nothing.
     */
    EditText editId, editSno, editLostNm, editBirDt, editAge, editLostDt, editLostTm, editLostArea, editLostMark, editOthMemo, editRptNm, editRptTel;
    Spinner spnCity, spnSex, spnReasonNm;
    Button butSave, butUpload, butCancel;
    /**
     * Button images loaded in loadData and recycled in onDestroy; bgBitmap is only ever checked
     * and released there, never assigned.
     */
    Bitmap bgBitmap, saveBitmap, uploadBitmap, cancleBitmap, homeBitmap = null;
    /**
     * Message codes that sendPostRunnable posts to mHandler; msg.obj carries the text for the
     * result dialog.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    private ScrollView mScrollView;

    /**
     * Created on the main thread, so handleMessage runs there and may touch views, even though the
     * messages are posted by the upload thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String strMsg = null;
            if (msg.obj instanceof String) {
                strMsg = (String) msg.obj;
            }
            switch (msg.what) {
                // After a successful upload the form is reset by loadData; editId is cleared here
                // as well because loadData leaves it alone, so the next save inserts a fresh row.
                case MSG_SUCCESS:
                    loadData();
                    editId.setText("");
                    dialogMsg(strMsg).show();
                    break;
                case MSG_FAILURE:
                    dialogMsg(strMsg).show();
                    break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, otherwise Android throws; the
        // custom title is applied only if the feature was granted.
        super.onCreate(savedInstanceState);
        boolean customTitleSupported  = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.pbs_lostpeople_main);
        if(customTitleSupported)
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);

        // The form layout is inflated into the scroll view before loadData runs, because loadData
        // finds every field by id and those ids exist only in the inflated layout.
        mScrollView = (ScrollView) findViewById(R.id.scrollableContents);
//使用ScrollView元件，需要先來這裡轉換實體
        getLayoutInflater().inflate(R.layout.pbs_lostpeople, mScrollView);
//這一行為將this_page實體加到ScrollView元件裡面

             loadData();

        initControls();
        // loadExistData must follow loadData: loadData gives the spinners their adapters and
        // clears the fields, and only then can the stored values and spinner positions be
        // restored.
        loadExistData();

        butSave.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Saving always goes through the consent dialog, which calls doSave only when the
                // user agrees.
                dialogInformmationSecurityMsg().show();
            }
        });

        butUpload.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                closekeyboard();
                // checkData returns the combined error text, so a blank result means every check
                // passed; otherwise all the messages are shown together in one toast.
                String str = checkData();
                if (str.trim().length() == 0) {
                    doUpload();
                } else {
                    Toast.makeText(PBS_LostPeople.this, str,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        butCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                closekeyboard();
                AlertDialog.Builder builder = new AlertDialog.Builder(PBS_LostPeople.this);
                builder.setTitle(R.string.pbs_lostPeo)
                .setMessage("是否要放棄輸入內容?");
    builder.setNeutralButton("清除畫面", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing the screen reloads blank fields but keeps editId,
                                    // so a later save updates the existing row instead of adding a
                                    // second one.
                                    loadData();

                    }
                }
            );
    builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
            );
    builder.setPositiveButton("放棄並離開",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Leaving deletes the stored draft first; doDelete returns an empty string
                    // when there was no saved row, so the toast appears only when a delete was
                    // attempted.
                    String str = doDelete();
                    if (str.trim().length() != 0) {
                    Toast.makeText(PBS_LostPeople.this, str,
                        Toast.LENGTH_LONG).show();
                    }
                        finish();
                    }
                }
            );
    AlertDialog alert = builder.create();
    alert.show();
            }
        });
    }

    /**
     * thisActivity and the bar helpers belong to BaseActivity; both title-bar buttons lead to
     * PBS_Main, and the right one is given no label.
     */
    private void initControls() {
        thisActivity = this;
        //設定標題
        setBarTitle(R.string.pbs_lostPeo);
        //設定 左功能鍵 label & linkto
        setLeftButton(R.string.last_page, PBS_Main.class);
        setRightButton(0, PBS_Main.class);
    }

    /**
     * Re-run from onCreate, from the clear-screen button and after a successful upload, so on each
     * call it binds the views again, resets the text size and button images and refills the
     * spinners.
     */
    private void loadData() {
        /*建立元件連結*/

        LinearLayout1 = (LinearLayout)findViewById(R.id.LinearLayout1);
        txtSno = (TextView) findViewById(R.id.txtSno);
        txtCity = (TextView) findViewById(R.id.txtCity);
        txtLostNm = (TextView) findViewById(R.id.txtLostNm);
        txtBirDt = (TextView) findViewById(R.id.txtBirDt);
        txtAge = (TextView) findViewById(R.id.txtAge);
        txtSex = (TextView) findViewById(R.id.txtSex);
        txtLostDt = (TextView) findViewById(R.id.txtLostDt);
        txtLostTm = (TextView) findViewById(R.id.txtLostTm);
        txtLostArea = (TextView) findViewById(R.id.txtLostArea);
        txtLostMark = (TextView) findViewById(R.id.txtLostMark);
        txtOthMemo = (TextView) findViewById(R.id.txtOthMemo);
        txtReasonNm= (TextView) findViewById(R.id.txtReasonNm);
        txtRptNm = (TextView) findViewById(R.id.txtRptNm);
        textRptTel = (TextView) findViewById(R.id.textRptTel);

        spnCity = (Spinner) findViewById(R.id.spnCity);

        spnSex = (Spinner) findViewById(R.id.spnSex);
        spnReasonNm = (Spinner) findViewById(R.id.spnReasonNm);

        butSave = (Button) findViewById(R.id.butSave);
        butUpload = (Button) findViewById(R.id.butUpload);
        butCancel = (Button) findViewById(R.id.butCancel);

        editId = (EditText) findViewById(R.id.editId);
        editSno = (EditText) findViewById(R.id.editSno);
        editLostNm = (EditText) findViewById(R.id.editLostNm);
        editBirDt = (EditText) findViewById(R.id.editBirDt);
        editAge = (EditText) findViewById(R.id.editAge);
        editLostDt = (EditText) findViewById(R.id.editLostDt);
        editLostTm = (EditText) findViewById(R.id.editLostTm);
        editLostArea = (EditText) findViewById(R.id.editLostArea);
        editLostMark = (EditText) findViewById(R.id.editLostMark);
        editOthMemo = (EditText) findViewById(R.id.editOthMemo);
        editRptNm = (EditText) findViewById(R.id.editRptNm);
        editRptTel = (EditText) findViewById(R.id.editRptTel);

        /*建立元件連結*/

        /*調整元素字型大小*/
        setTextSize(PBS_UtilityLib.screenText);
        /*調整元素字型大小*/

        /*設定Code端按鈕要放上去的圖片*/

        saveBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_save_btn);
        uploadBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_upload_btn);
        cancleBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_cancel_btn);
        homeBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_home_btn);

        butSave.setBackgroundDrawable(new BitmapDrawable(saveBitmap));
        butUpload.setBackgroundDrawable(new BitmapDrawable(uploadBitmap));
        butCancel.setBackgroundDrawable(new BitmapDrawable(cancleBitmap));
        /*設定Code端按鈕要放上去的圖片*/

        editSno.setText("");
        // Every input except editId is emptied, so the identity of any saved row survives a reset.
        editLostNm.setText("");
        editBirDt.setText("");
        editAge.setText("");
        editLostDt.setText("");
        editLostTm.setText("");
        editLostArea.setText("");
        editLostMark.setText("");
        editOthMemo.setText("");
        editRptNm.setText("");
        editRptTel.setText("");

                // The spinners get their choice lists only when the database exists; if it does
                // not, they keep whatever adapter they had, and none on the first load.
                if (PBS_SQLite.checkDataBase()) {
                    ArrayAdapter<String> spnSexAdapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("sex", ""));
                    spnSexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnSex.setAdapter(spnSexAdapter);

                    ArrayAdapter<String> spnCityAdapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("cityList", ""));
                    spnCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnCity.setAdapter(spnCityAdapter);


                    String code = "cityList";
                    PBS_UtilityLib.loadCdData(code, "");

                    ArrayAdapter<String> spnReasonNmAdapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("lostReason", ""));
                    spnReasonNmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnReasonNm.setAdapter(spnReasonNmAdapter);
                }

            // Moving focus to the layout container keeps the first spinner or text field from
            // taking focus when the screen opens.
            LinearLayout layoutGroupA = (LinearLayout) findViewById(R.id.LinearLayout1);
            layoutGroupA.setFocusable(true);
            layoutGroupA.requestFocus();
            layoutGroupA.setFocusableInTouchMode(true);//避免spinner一開始就驅動

    }

    /**
     * Applies one size to every label and input. Two long labels, the missing person's name and
     * the applicant's name, get special handling: phones whose reported height is at least 2744 px
     * get fontsize - 3 (20 becomes 17), and on tablets those two labels are left as they are.
     */
    private void setTextSize(int fontsize) {
        txtSno.setTextSize((float) fontsize);
        txtCity.setTextSize((float) fontsize);
        DisplayMetrics Metrics = new DisplayMetrics();
        int i =Metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getMetrics(Metrics);

        // The height compared here is read only after getMetrics has filled Metrics on the line
        // above.
        if (!isTablet()){
    if(Metrics.heightPixels < 2744){
        txtLostNm.setTextSize((float) fontsize);
    }
    else{
        txtLostNm.setTextSize((float) fontsize-3);
    }}

        txtBirDt.setTextSize((float) fontsize);
        txtAge.setTextSize((float) fontsize);
        txtSex.setTextSize((float) fontsize);
        txtLostDt.setTextSize((float) fontsize);
        txtLostTm.setTextSize((float) fontsize);
        txtLostArea.setTextSize((float) fontsize);
        txtLostMark.setTextSize((float) fontsize);
        txtOthMemo.setTextSize((float) fontsize);
        txtReasonNm.setTextSize((float) fontsize);
        if (!isTablet()){
            if(Metrics.heightPixels < 2744){
                txtRptNm.setTextSize((float) fontsize);
            }
            else{
                txtRptNm.setTextSize((float) fontsize-3);
            }
        }
        textRptTel.setTextSize((float) fontsize);

        editId.setTextSize((float) fontsize);
        editSno.setTextSize((float) fontsize);
        editLostNm.setTextSize((float) fontsize);
        editBirDt.setTextSize((float) fontsize);
        editAge.setTextSize((float) fontsize);
        editLostDt.setTextSize((float) fontsize);
        editLostTm.setTextSize((float) fontsize);
        editLostArea.setTextSize((float) fontsize);
        editLostMark.setTextSize((float) fontsize);
        editOthMemo.setTextSize((float) fontsize);
        editRptNm.setTextSize((float) fontsize);
        editRptTel.setTextSize((float) fontsize);
    }

    /**
     * Works out the physical diagonal from pixel counts and dots per inch. For example, 1080 x
     * 1920 px at 420 dpi gives 2.57 in by 4.57 in, a diagonal of about 5.24 in, so the device
     * counts as a phone.
     */
    public boolean isTablet() {
        boolean xlarge = false;
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float wi = (float) metrics.widthPixels / metrics.xdpi;
            float hi = (float) metrics.heightPixels / metrics.ydpi;
            double screenInches = Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));

            // A diagonal of 6 inches or more counts as a tablet; any exception while reading the
            // metrics leaves the result false.
            if (screenInches >= 6.0) xlarge = true;
        } catch (Throwable t) {

        }
        return (xlarge);
    }//判斷平板or手機

    /**
     * Only the first row of LOST_PEOPLE is read, because the screen holds a single draft. Text
     * columns are decrypted, and the two dates pass through getDateE2C before display.
     */
    private void loadExistData() { //第一次載入，前次存入失蹤人口資料表

        Cursor cur = PBS_SQLite.getUserData("select * from LOST_PEOPLE ");

        if (cur != null) {
            if (cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    // _ID is stored in plain text and restored unchanged, because doSave and
                    // doDelete use it as the key.
                    editId.setText(cur.getString(cur.getColumnIndex("_ID")));
                    editSno.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("RPT_NO"))));
                    editLostNm.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("LOST_NM"))));
                    editBirDt.setText(PBS_UtilityLib.getDateE2C(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("BIR_DT")))));
                    editAge.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("AGE"))));
                    editLostDt.setText(PBS_UtilityLib.getDateE2C(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("LOST_DT")))));
                    editLostTm.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("LOST_TM"))));
                    editLostArea.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("LOST_AREA"))));
                    editLostMark.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("LOST_MARKS"))));
                    editOthMemo.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("OTH_MEMO"))));
                    editRptNm.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("RPT_NM"))));
                    editRptTel.setText(TripleDesEncryptDecrypt.cryptoDecrypt(cur.getString(cur.getColumnIndex("RPT_TEL"))));
                    // Spinner items have the form code.name, so the stored code and name columns
                    // are joined with a dot to find the matching entry again.
                    String city = cur.getString(cur.getColumnIndex("CITY_CD"))+ "."
                            + cur.getString(cur.getColumnIndex("CITY_NM"));
                    spnCity.setSelection(getIndex(spnCity, city));


                    String sex = cur.getString(cur.getColumnIndex("SEX_CD")) + "."
                            + cur.getString(cur.getColumnIndex("SEX_NM"));
                    spnSex.setSelection(getIndex(spnSex, sex));

                    String reasn = cur.getString(cur.getColumnIndex("REASON_CD")) + "."
                            + cur.getString(cur.getColumnIndex("REASON_NM"));
                    spnReasonNm.setSelection(getIndex(spnReasonNm, reasn));


                }
            }
            cur.close();
        }

    }

    /**
     * Compares each spinner item with the text. When several items match, the last one wins, and 0
     * (the first item) is returned when nothing matches.
     */
    private int getIndex(Spinner spinner, String myString)
    {
        int idx=0;
        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).equals(myString)){
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Runs every check and does not stop at the first failure; each non-blank message is appended
     * followed by a newline. The report number is upper-cased here just as getContentValues stores
     * it.
     */
    private String checkData() {
        String str = "";
        String msg = "";
        msg = PBS_UtilityLib.checkInteger(editSno.getText().toString().toUpperCase(),
                true, "報案單號", 15, 2);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }


        msg = PBS_UtilityLib.checkCombo(spnCity.getSelectedItem().toString(), true, "發生縣市");
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkLength(editLostNm.getText().toString(),
                true, "失蹤人姓名", 15);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.isCDate(editBirDt.getText().toString(), false, "出生日期",7);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkLength(editAge.getText().toString(), false, "年\u3000\u3000齡",3);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkCombo(spnSex.getSelectedItem().toString(), true, "性\u3000\u3000別");
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.isCDate(editLostDt.getText().toString(), false, "失蹤日期",7);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkInteger(editLostTm.getText().toString(), false,"失蹤時間" , 4, 3);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkLength(editLostArea.getText().toString(), true, "失蹤地點", 120);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkLength(editLostMark.getText().toString(), true, "主要特徵", 120);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkLength(editOthMemo.getText().toString(), false, "其它說明", 120);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkCombo(spnReasonNm.getSelectedItem().toString(), false, "分類編號");
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkLength(editRptNm.getText().toString(), true, "申請人姓名", 15);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }

        msg = PBS_UtilityLib.checkInteger(editRptTel.getText().toString(), true, "聯絡電話",20, 4);
        if (msg.trim().length() > 0) {
            str = str + msg + "\n";
        }


        // An empty string means the form is valid, which is the only case in which the upload
        // button proceeds.
        return str;
    }

    /**
     * Builds the full row for LOST_PEOPLE; it is used both to save locally and as the source of
     * the upload payload.
     */
    public ContentValues getContentValues() {
        ContentValues content = new ContentValues();
        // Each dot in the selected spinner text becomes @ so the text can be split into code and
        // name: 10.Name becomes 10@Name, giving code 10 and name Name.
        String cityNm = spnCity.getSelectedItem().toString().replace(".", "@");

        String sex = spnSex.getSelectedItem().toString().replace(".", "@");


        String reason = spnReasonNm.getSelectedItem().toString().replace(".", "@");


            // Defaults cover a blank or full-width-space selection. REASON_CD defaults to 0, so
            // doUpload can still parse it as an integer when no reason is chosen.
            content.put("CITY_NM", "");
            content.put("CITY_CD", "");

            content.put("SEX_NM", "");
            content.put("SEX_CD", "");

            content.put("REASON_NM", "");
            content.put("REASON_CD", "0");


            if (!cityNm.equals("") && !cityNm.equals("\u3000")) {
                content.put("CITY_NM", cityNm.split("@")[1]);
                content.put("CITY_CD", cityNm.split("@")[0]);
            }

            if (!sex.equals("")&& !sex.equals("\u3000")) {
                content.put("SEX_NM", sex.split("@")[1]);
                content.put("SEX_CD", sex.split("@")[0]);
            }


            if (!reason.equals("")&& !reason.equals("\u3000")) {
                content.put("REASON_NM", reason.split("@")[1]);
                content.put("REASON_CD", reason.split("@")[0]);
            }

                // All free-text fields are stored encrypted; dates go through getDateC2E before
                // encryption, the reverse of the conversion in loadExistData.
                content.put("RPT_NO", TripleDesEncryptDecrypt.cryptoEncrypt(editSno.getText().toString().toUpperCase()));
                content.put("LOST_NM", TripleDesEncryptDecrypt.cryptoEncrypt(editLostNm.getText().toString()));
                content.put("BIR_DT", TripleDesEncryptDecrypt.cryptoEncrypt(PBS_UtilityLib.getDateC2E(editBirDt.getText().toString())));
                content.put("AGE", TripleDesEncryptDecrypt.cryptoEncrypt(editAge.getText().toString()));

                content.put("LOST_DT", TripleDesEncryptDecrypt.cryptoEncrypt(PBS_UtilityLib.getDateC2E(editLostDt.getText().toString())));
                content.put("LOST_TM", TripleDesEncryptDecrypt.cryptoEncrypt(editLostTm.getText().toString()));
                content.put("LOST_AREA", TripleDesEncryptDecrypt.cryptoEncrypt(editLostArea.getText().toString()));
                content.put("LOST_MARKS", TripleDesEncryptDecrypt.cryptoEncrypt(editLostMark.getText().toString()));
                content.put("OTH_MEMO", TripleDesEncryptDecrypt.cryptoEncrypt(editOthMemo.getText().toString()));
                content.put("RPT_NM", TripleDesEncryptDecrypt.cryptoEncrypt(editRptNm.getText().toString()));
                content.put("RPT_TEL", TripleDesEncryptDecrypt.cryptoEncrypt(editRptTel.getText().toString()));

            // Fixed marker values and the time of the update are stored with every save.
            content.put("STATUS", "1");
            content.put("TABLE_TYPE", "lostperson");
            content.put("UPD_DT", PBS_UtilityLib.getCurrEDate());
            content.put("UPD_TM", PBS_UtilityLib.getCurrTime());

            // Looks up the station for the selected city code. When no row matches, STATION_NM and
            // STATION_CD are left out of the values entirely, which is why doUpload reads the code
            // with getAsString.
            Cursor curStationCd = PBS_SQLite.getData("SELECT STATION_CD,STATION_NM FROM stationMap where CD = '" + cityNm.split("@")[0] + "'");
            if (curStationCd != null) {
                if (curStationCd.getCount() > 0) {
                    if (curStationCd.moveToFirst()) {
                        content.put("STATION_NM", curStationCd.getString(curStationCd.getColumnIndex("STATION_NM")));
                        content.put("STATION_CD", curStationCd.getString(curStationCd.getColumnIndex("STATION_CD")));
                    }
                }
                curStationCd.close();
            }


        return content;
    }

    /**
     * Inserts when editId is blank and updates the row with that _ID otherwise, then returns a
     * message for display. It is called both from the consent dialog on the main thread and from
     * the upload thread.
     */
    public String doSave() {
        String str = "";

            if (PBS_SQLite.checkDataBase()) {
                SQLiteDatabase sqliteDB = PBS_SQLite.writeableDB();

                String _id = editId.getText().toString().trim();
                long result;
                if (_id.equals("")) {
                    SQLiteStatement insertStmt = preventSqlInjectionContenttoInsertSql(getContentValues(), "LOST_PEOPLE", sqliteDB);
                    result = insertStmt.executeInsert();
                    insertStmt.close();
                } else {
                    // update returns the number of rows changed, so an update that matches no row
                    // returns 0 and still counts as success below.
                    result = sqliteDB.update("LOST_PEOPLE", getContentValues(), "_ID=?", new String[]{_id});
                }


                // Only -1, the failure value of executeInsert, is treated as a failed save.
                if (result == -1) {
                    str = "儲存失敗!!";
                } else {
                    // The view is changed through runOnUiThread because doSave may run on the
                    // upload thread. Setting editId makes later saves and deletes act on the
                    // stored row.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            editId.setText("1");
                        }});
                    // Marks in the DATA_STATUS row with _ID 0 that a missing-person draft exists;
                    // doDelete sets the same column back to '0'.
                    sqliteDB.execSQL("update DATA_STATUS set COUNT_PEOPLE='1' where _ID=" + 0);
                    str = "儲存成功!!";
                }
            } else {
                str = "資料庫不存在";
            }
        return str;
    }

    private SQLiteStatement preventSqlInjectionContenttoInsertSql(ContentValues content, final String TABLE_NAME, SQLiteDatabase sqLiteDatabase)
    {
      /*對key和價值 SQLiteStatement語句*/
        Iterator<Map.Entry<String, Object>> iterator = content.valueSet().iterator();
        // Keys and values are gathered in the same iteration, so position i in both lists refers
        // to the same column.
        ArrayList<String> keyList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            keyList.add(key);
            valueList.add(value.toString());
        }
        // For keys A and B this builds INSERT INTO table (A,B) VALUES (?,?), so every value
        // reaches SQLite as a bound parameter.
        String sqlQueryInstruction = "INSERT INTO " + TABLE_NAME + " (";

        for (int i = 0; i < keyList.size(); i++) {
            if ((keyList.size() - 1) == i) {
                sqlQueryInstruction += keyList.get(i) + ")";

            } else {
                sqlQueryInstruction += keyList.get(i) + ",";
            }

        }
        sqlQueryInstruction += " VALUES (";
        for (int i = 0; i < valueList.size(); i++) {
            if ((keyList.size() - 1) == i) {
                sqlQueryInstruction += "?)";
            } else {
                sqlQueryInstruction += "?,";
            }
        }
        // Parameters are numbered from 1, so list index i binds to i + 1. Every value is bound as
        // a string, whatever its type in ContentValues.
        SQLiteStatement insertToTABLE = sqLiteDatabase.compileStatement(sqlQueryInstruction);
        for (int i = 0; i < valueList.size(); i++) {
            insertToTABLE.bindString(i + 1, valueList.get(i).toString());
        }
        return insertToTABLE;

    }

    /**
     * Assembles the upload payload and starts the background send. Without READ_PHONE_STATE it
     * returns before anything is shown or sent.
     */
    public void doUpload() {
        ContentValues content = getContentValues();
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String imei = "";

        // Above API 28 the ANDROID_ID setting is used as the device identifier. On older releases
        // the telephony device id is tried first, with ANDROID_ID as the fallback when it is null.
        if (Build.VERSION.SDK_INT > 28) {
            try {
                imei =  Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID) ;

            } catch (Exception e) {
                imei = "";
            }
        } else {
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            imei = TelephonyMgr.getDeviceId();
            if (imei == null) {
                imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }

        }
            // The encrypted values from getContentValues are decrypted again, so the JSON carries
            // plain text, with dates already in the getDateC2E form and the reason code as a
            // number.
            PBS_LostPeopleData lpData = new PBS_LostPeopleData(
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("RPT_NO").toString()),
                    content.get("SEX_CD").toString(),
                    Integer.parseInt(content.get("REASON_CD").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("LOST_NM").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("BIR_DT").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("AGE").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("LOST_DT").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("LOST_TM").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("LOST_AREA").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("LOST_MARKS").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("OTH_MEMO").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("RPT_NM").toString()),
                    TripleDesEncryptDecrypt.cryptoDecrypt(content.get("RPT_TEL").toString()),
                    1,
                    content.get("TABLE_TYPE").toString(),
                    content.getAsString("STATION_CD"),
                        imei);

            Gson gson = new Gson();
            String postData = gson.toJson(lpData);
            // The progress dialog cannot be cancelled; sendPostRunnable dismisses it in its
            // finally block, whatever the outcome.
            proDialog = ProgressDialog.show(this, "請稍候", "資料處理中...", true, false);
            try {
                // The network call runs on its own thread, and its result comes back only through
                // mHandler messages.
                Runnable myRun = new sendPostRunnable(postData);
                Thread t = new Thread(myRun);
                t.start();
            } catch (Exception e) {
                mHandler.obtainMessage(MSG_FAILURE, "查詢失敗!!").sendToTarget();
                e.printStackTrace();
            }

    }

    /**
     * Deletes the row whose _ID is in editId and returns a message. A blank editId returns an
     * empty string and leaves the database untouched.
     */
    public String doDelete() {
        String str = "";
        String _id = editId.getText().toString();
        if (!_id.trim().equals("")) {
            if (PBS_SQLite.checkDataBase()) {
                SQLiteDatabase sqliteDB = PBS_SQLite.writeableDB();
                SQLiteStatement sqlStmt = sqliteDB.compileStatement("DELETE FROM LOST_PEOPLE " +
                        "WHERE _ID=?");
                sqlStmt.bindString(1, _id);

                // executeUpdateDelete returns the number of rows affected, so deleting an id that
                // is already gone returns 0 and still reports success.
                long count = sqlStmt.executeUpdateDelete();
                sqlStmt.close();
                if (count == -1) {
                    str = "刪除失敗!!";
                } else {
                    // Clears the draft flag in DATA_STATUS that doSave sets to '1'.
                    sqliteDB.execSQL("update DATA_STATUS set COUNT_PEOPLE='0' where _ID=" + 0);

                    str = "刪除成功!!";
                }
            } else {
                str = "資料庫不存在";
            }
        }
        return str;
    }

    /**
     * Hides the soft keyboard only when the window has a focused view whose token can be passed.
     */
    public void closekeyboard() {//關閉軟鍵盤
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getWindow().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Builds a result dialog that can only be closed with its single button; the second setIcon
     * replaces the first icon.
     */
    public Dialog dialogMsg(String Msg) {
        AlertDialog.Builder msgDlg = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
        msgDlg.setCancelable(false);
        msgDlg.setTitle(R.string.pbs_lostPeo).setIcon(android.R.drawable.ic_dialog_info);
        msgDlg.setIcon(android.R.drawable.ic_dialog_alert);
        msgDlg.setMessage(Msg);
        msgDlg.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return msgDlg.create();
    }

    /**
     * Consent dialog shown before saving; agreeing runs doSave on the main thread and shows its
     * message, while disagreeing closes without saving.
     */
    public Dialog dialogInformmationSecurityMsg() {
        AlertDialog.Builder msgDlg = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
        msgDlg.setCancelable(false);
        msgDlg.setMessage(R.string.pbs_lostPeoInformationSecurity);
        msgDlg.setPositiveButton(R.string.pbs_agree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closekeyboard();

                // doSave always returns non-empty text, and "!!" is appended, so the result dialog
                // always appears.
                String str = doSave() + "!!";
                if (str.trim().length() != 0) {
                    dialogMsg(str).show();
                }
                dialog.dismiss();
            }
        });
        msgDlg.setNegativeButton(R.string.pbs_disagree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return msgDlg.create();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the runtime for a garbage collection each time the screen returns to the
        // foreground.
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

    /**
     * Recycles each button bitmap once, skipping any that are null or already recycled, and then
     * removes the view backgrounds that were built from them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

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

        System.gc();
    }

/*上傳服務*/
    class sendPostRunnable implements Runnable {
        /**
         * JSON produced by Gson in doUpload, sent unchanged.
         */
        String jsonContent;

        public sendPostRunnable(String strContent) {
            this.jsonContent = strContent;

        }

        /**
         * Runs on the worker thread started by doUpload, so it reports to the screen only by
         * posting to mHandler or by calling doSave, which itself switches to the UI thread for its
         * view update.
         */
        @Override
        public void run() {
            String strResult;

            Resources res = getResources();
            try {

                ConnectivityManager cm =
                        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

                // The response is read as text; a value starting with 200 counts as success, and
                // the other cases are told apart by the words the text contains.
                strResult = PBS_UtilityLib.sendPostDataToInternet(jsonContent, "lostPerson", cm);
                    if (strResult != null && strResult.startsWith("200")) {

                        // After a successful upload the local draft is no longer needed, so it is
                        // deleted when one was saved.
                        if (!editId.getText().toString().trim().equals("")) {//上傳成功後,刪除DB裡的資料
                            doDelete();
                        }
                        mHandler.obtainMessage(MSG_SUCCESS, res.getString(R.string.pbs_UploadSuccess))
                                .sendToTarget();
                    } else if (strResult == null) {
                        // Every unsuccessful reply keeps the form data by saving it locally. The
                        // checks run in order and the first match wins, so a reply containing both
                        // Timeout and fail shows the time-out message.
                        doSave();
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer))
                                .sendToTarget();
                    } else if (strResult.indexOf("disConnected") != -1) {//關閉連線
                        doSave();
                        mHandler.obtainMessage(MSG_FAILURE,res.getString(R.string.pbs_ErrorConnect))
                                .sendToTarget();
                    } else if (strResult.indexOf("Timeout") != -1) {
                        doSave();
                        mHandler.obtainMessage(MSG_FAILURE,
                                res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
                    } else if (strResult.indexOf("fail") != -1) {
                        doSave();
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_UploadFail))
                                .sendToTarget();
                    } else {
                        doSave();
                        mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer))
                                .sendToTarget();
                    }
            } catch (Exception e) {

                // When an exception is thrown nothing is saved locally; the message shown depends
                // only on whether the exception text mentions Timeout.
                if(e.toString().contains("Timeout"))
                    mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime))
                            .sendToTarget();
                else
                    mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_UploadFail))
                        .sendToTarget();

                e.printStackTrace();
            } finally {
                // Dismisses the progress dialog opened in doUpload on every path, including after
                // an exception.
                proDialog.dismiss();
            }
        }
    }
/*上傳服務*/

}
