/*
 * Lists the unsent name-list entries tied to the basic record whose sequence number sits in the
 * shared application object, with a running count above the list. Each entry becomes a display
 * string handed to an adapter, and a parallel array keeps each entry's own sequence number in the
 * same order. Tapping an entry stores that number in the application object and opens the next
 * screen. Because onResume rebuilds the list and count, changes made there show on return. The
 * action_no item recounts adults and infants into the basic record before closing.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NV02B03M_02 extends AppCompatActivity {
    private static final String TAG = "NV";
    private static final boolean D = false;
    private MyApplication globalVariable;
    private ContentValues content;
    /**
     * Filled by getCompany in the same order as the display strings, so a list position maps
     * straight to an entry's sequence number.
     */
    String[] nvNameListSeqNo;

    /**
     * Hold the last totals computed by updateBasic.
     */
    private int adult = 0;
    private int infant = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nv02b03m_02_activity);
        globalVariable = (MyApplication) getApplicationContext();
        findViewById(R.layout.nv02b03m_02_activity);
        setView();
    }

    private void setView() {
        setNameListCount();
        ListView lv = (ListView) findViewById(R.id.nvUnSendList);
        // getCompany replaces nvNameListSeqNo on each call, so the click listener always indexes
        // the array built for the adapter it is attached to.
        lv.setAdapter(new NVQryresultListView(this, getCompany()));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String callFrom = "";
                // The position is valid here only because the adapter and this array come from the
                // same getCompany call.
                callFrom = nvNameListSeqNo[position];
                globalVariable.nV02B03M_SelectedNameListSeq = callFrom;
                Intent intent = new Intent(view.getContext(),
                        NV02B03M_03.class);
                startActivity(intent);
            }
        });
    }

    private String[] getCompany() {
        // The array size comes from a separate count query. If the table returns more rows than
        // that, the inc check skips the extras; if it returns fewer, the remaining slots stay
        // null.
        int unSendCount = UtilityLib.getNameListCount("NVDT_O_NAMELIST_UNSEND", globalVariable.paraNewNvSeqNo);
        String unSend[] = new String[unSendCount];
        nvNameListSeqNo = new String[unSendCount];
        try {
            Cursor cur = NvDBUtil.getCursor("select * from NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO=" + globalVariable.paraNewNvSeqNo);
            // Guards the loop, since on an empty cursor isLast never becomes true.
            if (cur.getCount() > 0) {
                int inc = 0;
                while (!cur.isLast()) {
                    // The cursor starts before the first row, so it moves before reading and stops
                    // once the last row has been read.
                    cur.moveToNext();
                    if (inc != unSendCount) {
                        nvNameListSeqNo[inc] = UtilityLib.getString(cur.getString(0));
                        // For example, a row with X in column 2 and Y in column 7 becomes
                        // "\n[X,Y]\n".
                        unSend[inc] = "\n";
                        unSend[inc] += "[";
                        unSend[inc] += UtilityLib.getString(cur.getString(2));
                        unSend[inc] += ",";
                        unSend[inc] += UtilityLib.getString(cur.getString(7));
                        unSend[inc] += "]\n";
                    }
                    inc++;
                }
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unSend;
    }

    private String showDetail(String paraSeqNo) {
        String detail = "";
        try {
            // Reads only the first matching row and returns an empty string if none match or a
            // query fails.
            Cursor cur = NvDBUtil.getCursor("select * from NVDT_O_NAMELIST_UNSEND where NV_SEQ_NO=" + paraSeqNo);
            if (cur.getCount() > 0) {
                cur.moveToNext();
                detail = "姓名 : " + UtilityLib.getString(cur.getString(2));
                detail += "\n";
                detail += "證號 : " + UtilityLib.getString(cur.getString(7));
                detail += "\n";
                // Column 3 equal to "1" shows as male; any other value, including empty, shows as
                // female.
                detail += "性別 : " + (UtilityLib.getString(cur.getString(3)).equals("1") ? "男" : "女");
                detail += "\n";
                detail += "電話 : " + UtilityLib.getString(cur.getString(8));
                detail += "\n";
                detail += "地址 : " + UtilityLib.getString(cur.getString(10));
                detail += "\n";
                detail += "聯絡人 : " + UtilityLib.getString(cur.getString(11));
                detail += "\n";
                detail += "聯絡人電話 : " + UtilityLib.getString(cur.getString(12));
                detail += "\n";
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detail;
    }

    private void deleteNameList(String paraSeqNo) {
        // Deleting first lets updateBasic count without the removed entry; setView then redraws
        // the list and the count.
        NvDBUtil.deleteTable("NVDT_O_NAMELIST_UNSEND", "NV_SEQ_NO=?", new String[]{paraSeqNo});
        updateBasic();
        setView();
    }

    private void updateBasic() {
        String seqNo = globalVariable.paraNewNvSeqNo;
        String whereArgs[] = {globalVariable.paraNewNvSeqNo};
        // Count the name list entries per NV_IS_ADULT value and store the totals on the basic record
        Cursor cur = NvDBUtil.getCursor("select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = " + seqNo + " and NV_IS_ADULT = '1'");
        // COUNT(*) always yields one row, so a single move reaches it.
        cur.moveToNext();
        adult = cur.getInt(0);
        cur.close();
        // Rows whose NV_IS_ADULT is neither '1' nor '0' fall into neither total.
        cur = NvDBUtil.getCursor("select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = " + seqNo + " and NV_IS_ADULT = '0'");
        cur.moveToNext();
        infant = cur.getInt(0);
        cur.close();
        content = new ContentValues();
        // The totals are written as strings into the basic record matching paraNewNvSeqNo.
        content.put("NV_ADULT_NUM", Integer.toString(adult));
        content.put("NV_INFANT_NUM", Integer.toString(infant));
        NvDBUtil.updateTable("NVDT_O_APL_BASIC_UNSEND", content, "NV_SEQ_NO=?", whereArgs);
    }

    private void setNameListCount() {
        TextView tv = (TextView) this.findViewById(R.id.nvNameListCount);
        // The shown count comes from its own query, not from the list's length.
        tv.setText("名冊輸入(目前輸入人數:" +
                UtilityLib.getString(UtilityLib.getNameListCount("NVDT_O_NAMELIST_UNSEND", globalVariable.paraNewNvSeqNo)) +
                "人)");
    }

    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mtn_case_add_03_com, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The totals are saved before finish, so the basic record matches the list when this
        // screen closes.
        if (id == R.id.action_no) {
            updateBasic();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so the list is built twice on first display.
        setView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // The back key only shows a hint; leaving goes through the action bar button.
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("離開");
        builder.setMessage("請使用上方回上一頁按鈕。");
        // The button has no action of its own beyond dismissing the dialog, so the screen stays
        // open.
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
