/*
 * Shows one applicant's case, read from the local table NVDT_O_APL_BASIC by the sequence number
 * held in the shared MyApplication object, and lets the user cancel that case. onCreate calls
 * setView first, which binds every text field and attaches the cancel listener, and only then
 * calls getAplData to fill the fields, because getAplData writes into those fields. Cancelling
 * goes through a confirm dialog and then doCancel, which exchanges a request with the server
 * through files. Only when the returned flag is "1" are both local tables set to status "3" and
 * the button disabled. The menu items and the back key never cancel anything.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import npa.nv.util.NvDBUtil;
import npa.nv.util.NvFileUtil;
import npa.nv.util.UtilityLib;

import org.json.JSONObject;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * 查詢申辦案件基本介面
 */
public class NV03C01M_01 extends AppCompatActivity {
    private static final String TAG = "NV";
    private static final boolean D = false;

    EditText nvAplName, nvAplBirthday, nvAplIdn, nvAPlTel, nvAplEmail,
            nvAplAddress, nvAplContName, nvAplContTel1, nvAplContTel2, nvAplRsn, nvSDate, nvEDate,nvRoute,nvPlan,nvAplMemo;
    Button btnCancelCase;
    private View v;
    private MyApplication globalVariable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nv03c01m_01_fragment);
        globalVariable = (MyApplication)getApplicationContext();

        findViewById(R.layout.nv03c01m_01_fragment);

        setView();

        // A sequence number of "0" skips the lookup, so the form stays blank and the cancel button
        // stays clickable.
        if (!globalVariable.paraNewNvSeqNo.equals("0")) {
            getAplData(globalVariable.paraNewNvSeqNo);
        }
    }
    private  void setView(){
        //申請人基本資料
        nvAplName = (EditText) findViewById(R.id.nvAplName);
        nvAplBirthday = (EditText) findViewById(R.id.nvAplBirthday);
        nvAplIdn = (EditText) findViewById(R.id.nvAplIdn);
        nvAPlTel = (EditText) findViewById(R.id.nvAPlTel);
        nvAplEmail = (EditText) findViewById(R.id.nvAplEmail);
        nvAplAddress = (EditText) findViewById(R.id.nvAplAddress);
        nvAplContName = (EditText) findViewById(R.id.nvAplContName);
        nvAplContTel1 = (EditText) findViewById(R.id.nvAplContTel1);
        nvAplContTel2 = (EditText) findViewById(R.id.nvAplContTel2);
        nvAplRsn = (EditText) findViewById(R.id.nvAplRsn);
        nvSDate = (EditText) findViewById(R.id.nvSDate);
        nvEDate = (EditText) findViewById(R.id.nvEDate);
        nvRoute = (EditText) findViewById(R.id.nvRoute);
        nvPlan = (EditText) findViewById(R.id.nvPlan);
        nvAplMemo = (EditText) findViewById(R.id.nvAplMemo);
        btnCancelCase = (Button) findViewById(R.id.btnCancelCase);
        // The listener is attached before any data is loaded, so the button works even if
        // getAplData finds no row.
        btn_cancelCase_lstr(btnCancelCase);
    }
    //取消案件
    private void btn_cancelCase_lstr(Button btn) {
        // Both builders are created once per screen and reused on every click, so each click sets
        // the title, message and buttons again before create() is called.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    builder.setTitle("取消申辦");
                    builder.setMessage("確定取消此申辦案件?");

                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //取消申辦
                            if(doCancel().equals("1")) {
                                // Both tables are keyed by the same sequence number, so one
                                // where-argument array serves both updates. Code "3" is the value
                                // getAplData later checks to disable the button when the case is
                                // reopened.
                                String wArg[] = new String[]{globalVariable.paraNewNvSeqNo}; //seqno
                                ContentValues cv = new ContentValues();
                                cv.put("NV_APL_STAT_CD", "3");
                                cv.put("NV_APL_STAT_NM", "已取消");
                                //更新案件基本資料檔
                                NvDBUtil.updateTable("NVDT_O_APL_BASIC", cv, "NV_SEQ_NO=?", wArg);
                                //更新申請人清單檔
                                NvDBUtil.updateTable("NVDT_O_APL_BASIC_LIST", cv, "NV_SEQ_NO=?", wArg);
                                builder2.setTitle("取消案件");
                                builder2.setMessage("案件已取消");
                                builder2.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Disabling clicks here stops a second cancel request for
                                        // a case that is already cancelled.
                                        btnCancelCase.setClickable(false);

                                    }
                                });
                                AlertDialog alert2 = builder2.create();
                                alert2.show();
                            }
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        } });


                    AlertDialog alert = builder.create();
                    alert.show();
            }
        });
    }

    /**
     * Sends three name/value pairs (ID number, URL-encoded name, sequence number) through
     * NvFileUtil.nvCancelJson. If that call returns true, it reads the "R-cancelApl" reply from
     * the NvUnzipFiles folder and returns the reply's "flag" value. The result is "" when the call
     * returns false, when the reply is empty, or when any exception occurs, including a reply
     * without a "flag" key, since getString throws in that case.
     */
    private String doCancel() {
        String[][] NvParam = new String[3][2];
        String NvFlag ="";
        NvParam[0][0] = "nvAplIdn";
        NvParam[0][1] = nvAplIdn.getText().toString();
        NvParam[1][0] = "nvAplNm";
        NvParam[1][1] = UtilityLib.encodeURI(nvAplName.getText().toString());
        NvParam[2][0] = "nvSeqNo";
        NvParam[2][1] = globalVariable.paraNewNvSeqNo;

        try {
            if (NvFileUtil.nvCancelJson("cancelAplFile", NvParam, "NV03C01M_cancelApl")) {
                String NvJson = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-cancelApl");
                NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "cancelApl");
                if (!NvJson.equals("") && !NvJson.equals("")) {
                    JSONObject objz = new JSONObject(NvJson);
                    NvFlag = objz.getString("flag");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NvFlag;
    }
    /**
     * Fills the form from the first matching row, reading columns by position, so the indexes
     * depend on the table's column order. For example, if column 6 holds "1", the birthday in
     * column 7 goes through getDateE2C; any other value shows the stored text unchanged.
     */
    private void getAplData(String seqno) {
        Cursor dataCur = null;
        try {
            dataCur = NvDBUtil.getCursor("select * from NVDT_O_APL_BASIC where NV_SEQ_NO =" + seqno);
            if (dataCur.getCount() > 0) {
                    // A fresh cursor sits before the first row, so one moveToNext lands on row 0;
                    // any further rows are ignored.
                    dataCur.moveToNext();
                    //申辦人出生日期
                    String nvBirthType =  UtilityLib.getString((dataCur.getString(6)));
                    String nvBirthday  = UtilityLib.getString((dataCur.getString(7)));
                    if (nvBirthType.equals("1")) {
                        nvAplBirthday.setText(UtilityLib.getDateE2C(nvBirthday));
                    } else {
                        nvAplBirthday.setText(nvBirthday);
                    }
                nvAplName.setText(UtilityLib.getString((dataCur.getString(4))));
                nvAplIdn.setText(UtilityLib.getString((dataCur.getString(9))));
                nvAPlTel.setText(UtilityLib.getString((dataCur.getString(10))));
                nvAplEmail.setText(UtilityLib.getString((dataCur.getString(11))));
                nvAplAddress.setText(UtilityLib.getString((dataCur.getString(12))));
                nvAplContName.setText(UtilityLib.getString((dataCur.getString(13))));
                nvAplContTel1.setText(UtilityLib.getString((dataCur.getString(14))));
                nvAplContTel2.setText(UtilityLib.getString((dataCur.getString(15))));
                nvAplRsn.setText(UtilityLib.getString((dataCur.getString(17))));
                // The start and end dates in columns 30 and 31 always go through getDateE2C,
                // unlike the birthday, which is converted only when its type is "1".
                nvSDate.setText(UtilityLib.getDateE2C(UtilityLib.getString((dataCur.getString(30)))));
                nvEDate.setText(UtilityLib.getDateE2C(UtilityLib.getString((dataCur.getString(31)))));
                nvRoute.setText(UtilityLib.getString((dataCur.getString(32))));
                nvPlan.setText(UtilityLib.getString((dataCur.getString(33))));
                nvAplMemo.setText(UtilityLib.getString((dataCur.getString(35))));
                //如果申辦單狀態為3已取消時..
                if (UtilityLib.getString((dataCur.getString(38))).equals("3")){
                    btnCancelCase.setClickable(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released even when a column read throws.
            if (dataCur != null) {
                dataCur.close();
            }
        }
    }



    /**
     * Binds a button to finish(), which returns to the previous screen.
     */
    private void btn_goBack_lstr(Button btn){

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    //進下一頁(NV02B02M_01)
    private void btn_goNext_lstr(Button btn){

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Opens NV02B02M_01 on top of this screen; this screen stays on the back
                    // stack.
                    Intent intent2 = new Intent(v.getContext(), NV02B02M_01.class);
                    startActivity(intent2);
            }
        });

    }

    // 下拉式選單排版
    private ArrayAdapter<String> getSpinner(View v, String[] strs) {
        // The closed spinner shows its item in grey and the open list shows items in blue; both
        // use the platform's simple dropdown row, whose root is a TextView, which is why the cast
        // works.
        return new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, strs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(getResources().getColorStateList(R.color.grey));
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setTextColor(getResources().getColorStateList(R.color.blue));
                return view;
            }
        };
    }

    // 登山事由選項
    private String[] getReasons() {
        // Position 0 is a prompt entry, so a real choice always has an index of 1 or more.
        String[] strs = {"請選擇事由....", "登山健行", "學術研究"};
        return strs;
    }

    // 登山路線選項
    private String[] getRoutes() {
        String[] strs = {"請選擇路線圖....", "xxxx全景圖", "YYYY全景圖"};
        return strs;
    }


    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().show();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mtn_case_dtl_01, menu);
        return true;
    }


    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both action_ok and action_no just close the screen; neither one saves or cancels
        // anything.
        if (id == R.id.action_ok) {
            finish();
        }
        if (id == R.id.action_no) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key leaves the screen open and only shows
        // a dialog pointing to the top button.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(NV03C01M_01.this);
        UtilityLib.alertTool(alertDialog, "離開", "請使用上方回上一頁按鈕。", "確定", "");
    }



}
