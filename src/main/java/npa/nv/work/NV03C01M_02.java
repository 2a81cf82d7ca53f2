/*
 * Shows up to six destination places of the case identified by paraNewNvSeqNo, each as a spinner
 * with a description field. setView first calls setNvPlace to build nvPlaceAry from
 * NVDT_INMT_PLACE, and the six adapters are then made over that array, so setNvPlace has to run
 * before any setAdapter call. setGoPlace then reads the case's NVDT_O_GOPLACE rows in order and
 * gives row i to spinner i+1, choosing the entry whose label text is equal to the row's label.
 * Both queries build the label the same way, as place(city-town), which is what makes those text
 * matches work.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * 查詢申辦案件第2頁,(前往地點資訊)
 */
public class NV03C01M_02 extends AppCompatActivity {
    private static final String TAG = "NV";
    private static final boolean D = false;

    Spinner spinner1, spinner2, spinner3, spinner4, spinner5, spinner6;
    EditText desc1, desc2, desc3, desc4, desc5, desc6;
    private ContentValues content;
    /**
     * Slot 0 holds an empty string that serves as the blank choice; slots 1 onward hold place
     * labels in query order.
     */
    private String[] nvPlaceAry;
    private MyApplication globalVariable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nv03c02q_01_fragment);
        globalVariable = (MyApplication) getApplicationContext();
        setView(findViewById(R.layout.nv03c02q_01_fragment));

        setGoPlace(); //讀取NVDT_O_GOPLACE顯示前往地點資訊

    }

    private void setView(View v) {
        //取得我方指定登山地點
        setNvPlace();
        spinner1 = (Spinner) findViewById(R.id.nvPlace1);
        spinner2 = (Spinner) findViewById(R.id.nvPlace2);
        spinner3 = (Spinner) findViewById(R.id.nvPlace3);
        spinner4 = (Spinner) findViewById(R.id.nvPlace4);
        spinner5 = (Spinner) findViewById(R.id.nvPlace5);
        spinner6 = (Spinner) findViewById(R.id.nvPlace6);

        desc1 = (EditText) findViewById(R.id.desc1);
        desc2 = (EditText) findViewById(R.id.desc2);
        desc3 = (EditText) findViewById(R.id.desc3);
        desc4 = (EditText) findViewById(R.id.desc4);
        desc5 = (EditText) findViewById(R.id.desc5);
        desc6 = (EditText) findViewById(R.id.desc6);

        // All six adapters wrap the same nvPlaceAry, so they all list the same places in the same
        // order.
        spinner1.setAdapter(getSpinner(v));
        spinner2.setAdapter(getSpinner(v));
        spinner3.setAdapter(getSpinner(v));
        spinner4.setAdapter(getSpinner(v));
        spinner5.setAdapter(getSpinner(v));
        spinner6.setAdapter(getSpinner(v));
    }

    //從申請書帶出前往地點資料
    private void setGoPlace() {
        try {
            // The concatenation matches setNvPlace exactly; for example, place A, city B and town
            // C give "A(B-C)" in both queries, so getPosition finds it by equal text.
            final Cursor gCur = NvDBUtil.getCursor("select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' , NV_DESC from NVDT_O_GOPLACE " +
                    "where NV_BASIC_SEQ_NO ='" + globalVariable.paraNewNvSeqNo + "'" );
            int cnt=gCur.getCount();
            // Row 0 goes to spinner1 and desc1, row 1 to spinner2 and desc2, and so on up to row
            // 5. Rows after the sixth are still stepped over but are not shown.
            for (int i=0;i<cnt ;i++) {
                gCur.moveToNext();
                if (i==0){
                    int spinnerPosition = ((ArrayAdapter) spinner1.getAdapter()).getPosition(gCur.getString(0));
                    spinner1.setSelection(spinnerPosition);
                    desc1.setText(UtilityLib.getString((gCur.getString(1))));
                }
                if (i==1){
                    int spinnerPosition = ((ArrayAdapter) spinner2.getAdapter()).getPosition(gCur.getString(0));
                    spinner2.setSelection(spinnerPosition);
                    desc2.setText(UtilityLib.getString((gCur.getString(1))));
                }
                if (i==2){
                    int spinnerPosition = ((ArrayAdapter) spinner3.getAdapter()).getPosition(gCur.getString(0));
                    spinner3.setSelection(spinnerPosition);
                    desc3.setText(UtilityLib.getString((gCur.getString(1))));
                }
                if (i==3){
                    int spinnerPosition = ((ArrayAdapter) spinner4.getAdapter()).getPosition(gCur.getString(0));
                    spinner4.setSelection(spinnerPosition);
                    desc4.setText(UtilityLib.getString((gCur.getString(1))));
                }
                if (i==4){
                    int spinnerPosition = ((ArrayAdapter) spinner5.getAdapter()).getPosition(gCur.getString(0));
                    spinner5.setSelection(spinnerPosition);
                    desc5.setText(UtilityLib.getString((gCur.getString(1))));
                }
                if (i==5){
                    int spinnerPosition = ((ArrayAdapter) spinner6.getAdapter()).getPosition(gCur.getString(0));
                    spinner6.setSelection(spinnerPosition);
                    desc6.setText(UtilityLib.getString((gCur.getString(1))));
                }
            }

            gCur.close();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the spinner choices. The array gets one slot per place counted by
     * UtilityLib.getNvInmtPlaceCount plus the leading blank; with a count of 3 it has length 4,
     * and ++i fills slots 1, 2 and 3.
     */
    private void  setNvPlace() {
        int inmtCnt =UtilityLib.getNvInmtPlaceCount();
        nvPlaceAry = new String[inmtCnt+1] ;
        nvPlaceAry[0] = "" ;
        try {
            int i=0;
            // Rows flagged NV_DELETE_FLAG = '1' are left out, so deleted places never appear as
            // choices.
            final Cursor dbCur = NvDBUtil.getCursor("select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' from NVDT_INMT_PLACE where NV_DELETE_FLAG <> '1'");
            try {
                // Each pass moves forward one row and stores it, and the loop stops once the
                // cursor is on the last row.
                while (!dbCur.isLast()) {
                    dbCur.moveToNext();
                    nvPlaceAry[++i] = dbCur.getString(0);
                }
            } finally {
                // The inner finally closes the cursor even when a read or an array store throws;
                // the outer catch then only logs the error.
                dbCur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //進下一頁
    private void btn_goNext_lstr(Button btn){

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Opens NV03C01M_03, the next page of the same case.
                    Intent intent3 = new Intent(v.getContext(), NV03C01M_03.class);

                    startActivity(intent3);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mtn_case_dtl_02, menu);
     return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu actions only close this page; the selections here are never written back.
        if (id == R.id.action_ok) {
            finish();
        }
        if (id == R.id.action_no) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //返回上一頁
    private void btn_goBack_lstr(Button btn){

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    // 下拉式選單排版
    private ArrayAdapter<String> getSpinner(View v) {

        // The closed spinner shows its text in black and the open list in blue; the cast to
        // TextView relies on the platform's simple dropdown row layout.
        return new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, nvPlaceAry) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(getResources().getColorStateList(R.color.black));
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
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key keeps this page open and only shows a
        // dialog pointing to the top button.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(NV03C01M_02.this);
        UtilityLib.alertTool(alertDialog, "離開", "請使用上方回上一頁按鈕。", "確定", "");
    }

}
