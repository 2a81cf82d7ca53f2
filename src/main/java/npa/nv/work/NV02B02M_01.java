/*
 * Lets the user pick up to six destination places, each with a free-text description, for the
 * record whose key is globalVariable.paraNewNvSeqNo. Each time the screen is built, setNvPlace
 * loads the active place labels into nvPlaceAry and getSpinner wraps that array for every spinner.
 * setGoPlace then preselects the places already stored in NVDT_O_GOPLACE_UNSEND. The OK menu item
 * requires the first spinner to be set, after which doSave replaces the stored rows inside one
 * transaction and copies the first place into NVDT_O_APL_BASIC_UNSEND. Labels use the form
 * name(city-town) both when listed and when parsed back.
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import npa.nv.data.NvInmtPlaceData;
import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * 查詢 選擇 前往地點
 */
public class NV02B02M_01 extends AppCompatActivity {

    Button btnSearchPlace;
    EditText desc1, desc2, desc3, desc4, desc5, desc6; // 前往地點說明
    /**
     * spinnerN pairs with descN; slot 1 is treated as the main place when saving.
     */
    Spinner spinner1, spinner2, spinner3, spinner4, spinner5, spinner6 ; // 前往地點選單, 資料來自 nvPlaceAry
    View v;
    /**
     * Slot 0 holds "" and stands for no selection; places are stored from index 1.
     */
    private String[] nvPlaceAry ;

    private ContentValues content;

    //region 全域變數
    private MyApplication globalVariable;
    //endregion

    private static final boolean D = false;
    private static final String TAG = "NV";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nv02b02m_01_fragment);

        globalVariable = (MyApplication) getApplicationContext();

        v = findViewById(R.layout.nv02b02m_01_fragment );
        setView(v);
        // Must run after setView, because it looks up labels through the adapters that setView
        // attaches.
        setGoPlace("");

    } //onCreate


    private void setView( View v ) {
        setNvPlace ( ) ; // 先建立地點清單, 供各選單使用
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

        // Clearing here means a reload shows only the saved descriptions, and slots without a
        // saved row stay blank.
        desc1.setText("");
        desc2.setText("");
        desc3.setText("");
        desc4.setText("");
        desc5.setText("");
        desc6.setText("");

        btnSearchPlace = (Button) findViewById(R.id.btnSearchPlace);
        // Each spinner gets its own adapter, but all six share the same nvPlaceAry contents.
        spinner1.setAdapter(getSpinner( v));
        spinner2.setAdapter(getSpinner( v));
        spinner3.setAdapter(getSpinner( v));
        spinner4.setAdapter(getSpinner( v));
        spinner5.setAdapter(getSpinner( v));
        spinner6.setAdapter(getSpinner( v));

        btn_goSearchPlace_lstr(btnSearchPlace);

    }

    private void btn_goSearchPlace_lstr(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No result is read back; on return, onResume rebuilds the form from the tables,
                // so unsaved edits on this screen are reset.
                Intent intent = new Intent(v.getContext(), NV02B02M_02.class);
                startActivity(intent);
            }
        });
    } ;

    private void  setGoPlace ( String type ) {

        try {

            // Builds the same name(city-town) label as setNvPlace, so getPosition can match it
            // against the list entries.
            String selSQL = "select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' , NV_DESC from NVDT_O_GOPLACE_UNSEND"
                    + " where NV_BASIC_SEQ_NO ='"+ globalVariable.paraNewNvSeqNo+"'" ;

            Cursor rs = NvDBUtil.getCursor(selSQL);
            // This is the row count, not a column count; only the first six rows map to slots, so
            // two saved rows fill spinner1 and spinner2 and the rest stay at the blank entry.
            int numCols = rs.getCount();

            for (int j =0; j<numCols; j++ ) {
                rs.moveToNext();

                if (j == 0) {
                    // getPosition gives 0 for the blank entry and -1 when the label is not in the
                    // list, for example a place now flagged as deleted; only a real match above 0
                    // enables the description field.
                    int spinnerPosition = ((ArrayAdapter<String>) spinner1.getAdapter()).getPosition(rs.getString(0));
                    spinner1.setSelection(spinnerPosition);
                    desc1.setText(UtilityLib.getString(rs.getString(1)));
                    if (spinnerPosition > 0) {
                            desc1.setEnabled(true);
                    }

                }
                if (j == 1) {
                    int spinnerPosition = ((ArrayAdapter<String>) spinner2.getAdapter()).getPosition(rs.getString(0));
                    spinner2.setSelection(spinnerPosition);
                    desc2.setText(UtilityLib.getString(rs.getString(1)));
                    if (spinnerPosition > 0) {
                        desc2.setEnabled(true);
                    }
                }

                if (j == 2) {
                    int spinnerPosition = ((ArrayAdapter<String>) spinner3.getAdapter()).getPosition(rs.getString(0));
                    spinner3.setSelection(spinnerPosition);
                    desc3.setText(UtilityLib.getString(rs.getString(1)));
                    if (spinnerPosition > 0) {
                        desc3.setEnabled(true);
                    }
                }
                if (j == 3) {
                    int spinnerPosition = ((ArrayAdapter<String>) spinner4.getAdapter()).getPosition(rs.getString(0));
                    spinner4.setSelection(spinnerPosition);
                    desc4.setText(UtilityLib.getString(rs.getString(1)));
                    if (spinnerPosition > 0) {
                        desc4.setEnabled(true);
                    }
                }

                if (j == 4) {
                    int spinnerPosition = ((ArrayAdapter<String>) spinner5.getAdapter()).getPosition(rs.getString(0));
                    spinner5.setSelection(spinnerPosition);
                    desc5.setText(UtilityLib.getString(rs.getString(1)));
                    if (spinnerPosition > 0) {
                        desc5.setEnabled(true);
                    }
                }
                if (j == 5) {
                    int spinnerPosition = ((ArrayAdapter<String>) spinner6.getAdapter()).getPosition(rs.getString(0));
                    spinner6.setSelection(spinnerPosition);
                    desc6.setText(UtilityLib.getString(rs.getString(1)));
                    if (spinnerPosition > 0) {
                        desc6.setEnabled(true);
                    }
                }

            }
            rs.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setNvPlace ( ) {
        // The extra slot is for the blank entry. This relies on getNvInmtPlaceCount equalling the
        // number of rows the query below returns; if fewer rows come back, the trailing slots stay
        // null.
        this.nvPlaceAry = new String[UtilityLib.getNvInmtPlaceCount() +1];
        nvPlaceAry[0] = "";

        try{

            String selSQL = "select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' from NVDT_INMT_PLACE "
                    + " where NV_DELETE_FLAG <> '1'";
            Cursor rs = NvDBUtil.getCursor(selSQL);
            int numCols = 0;
            // The cursor starts before the first row, so each pass moves and then reads, and the
            // loop stops once the last row has been read; three rows fill indices 1 to 3. The
            // getCount guard matters because on an empty cursor isLast stays false.
            while(rs.getCount() > 0 && !rs.isLast()){
                rs.moveToNext();
                  nvPlaceAry[++numCols] = rs.getString(0) ;      //預設值 nvPlaceAry[0] = "", 地點自索引 1 起存放
            }
            rs.close();

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    private ArrayAdapter<String> getSpinner(View v){

        // Closed spinners show black 20sp text, while dropdown rows show blue text.
        ArrayAdapter<String> aa
                = new ArrayAdapter<String>( this, R.layout.support_simple_spinner_dropdown_item  ,nvPlaceAry ){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =super.getView(position, convertView, parent);
                ((TextView)v).setTextColor( getResources().getColorStateList(R.color.black));
                ((TextView)v).setTextSize(20);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTextColor( getResources().getColorStateList(R.color.blue));
                return v;
            }

        };
        return aa;
    }


    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so on first display the views are built and filled
        // twice; each pass re-queries the database and resets the fields.
        setView(v);
        setGoPlace("R");
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the action_ok and action_no items handled below.
        getMenuInflater().inflate(R.menu.mtn_case_add_02_01, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        AlertDialog.Builder myDialog = new AlertDialog.Builder(this);

        if (id == R.id.action_ok) {
            // Only the first slot is required. Later slots may be blank or have gaps, for example
            // 1 and 3, because doEachSave skips blank selections.
            if ( spinner1.getSelectedItemPosition()==0){

                UtilityLib.alertTool (myDialog, "前往地點", "請選擇最少一筆前往地點", "確定", "");
            } else {
                 doSave();
            }

        }
        if (id == R.id.action_no) {
            finish();
        }

        // The super call still runs after the OK or Cancel item has been handled.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is blocked; the dialog's button only dismisses it, and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        // Override back button
        AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
        myDialog.setTitle("離開");
        myDialog.setMessage("請使用上方回上一頁按鈕。");
        myDialog.setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                });
        myDialog.create().show();
    }

    private void doSave(){

        AlertDialog.Builder myDialog = new AlertDialog.Builder(this);

        String newSeqNo = UtilityLib.getCurrEDate()+"00001" ;
        String lastModDate = UtilityLib.getCurrEDate();
        String lastModTime = UtilityLib.getCurrTime6();

        String strWhere = "NV_BASIC_SEQ_NO=?" ;
        String[] whereClause = {  globalVariable.paraNewNvSeqNo  }
                ;
        // The delete, the inserts and the update to the basic record commit together. If
        // doEachSave throws, setTransactionSuccessful is skipped and endTransaction rolls
        // everything back, so the earlier rows remain and the screen stays open.
        NvDBUtil.db.beginTransaction();
        try {
            // Deleting first makes a save replace the stored set instead of appending to it, so
            // slots cleared in the form leave no row.
            NvDBUtil.deleteTable("NVDT_O_GOPLACE_UNSEND", strWhere,  whereClause);
            doEachSave(spinner1, desc1 ) ;
            doEachSave(spinner2, desc2 ) ;
            doEachSave(spinner3, desc3 ) ;
            doEachSave(spinner4, desc4 ) ;
            doEachSave(spinner5, desc5 ) ;
            doEachSave(spinner6, desc6 ) ;
            NvDBUtil.db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            e.printStackTrace();
            UtilityLib.alertTool(myDialog, "存檔失敗", "前往地點儲存失敗，請重新操作。", "確定", "");
            return;
        } finally {
            NvDBUtil.db.endTransaction();
        }

        // Reached only after the commit succeeds.
        finish();

    }


    /**
     * 依選擇的前往地點組出資料，
     * 第一筆前往地點同時更新為主要前往地點
     */
    private void doEachSave (Spinner spinner, EditText text ) {
        try {

            // >> 前往地點
            String selectedItem = UtilityLib.getString(spinner.getSelectedItem());

            // The blank entry means the slot is unused, and nothing is written for it.
            if ( !selectedItem.equals("") ){
                // Parses the label back into its parts: "Station(City-Town)" becomes
                // "Station-City-Town-", and split drops the trailing empty piece, giving Station,
                // City and Town. A place name containing '-' or parentheses would shift these
                // parts.
                String  temp = selectedItem.replaceAll("\\(", "\\-").replaceAll("\\)", "\\-");
                String[] tmp = temp.split("-");

                // 依 地點名稱、縣市、鄉鎮 取得地點資料
                NvInmtPlaceData.init("NVDT_INMT_PLACE", tmp[0], tmp[1], tmp[2] );
                // init fills static fields on NvInmtPlaceData, which are read right away before
                // the next slot overwrites them.
                content = new ContentValues();
                content.put("NV_BASIC_SEQ_NO", globalVariable.paraNewNvSeqNo );
                content.put("NV_PLACE_CD", NvInmtPlaceData.nvPlaceCd);
                content.put("NV_PLACE_NM", NvInmtPlaceData.nvPlaceNm);
                content.put("NV_CITY_CD", NvInmtPlaceData.nvCityCd);
                content.put("NV_CITY_NM", NvInmtPlaceData.nvCityNm);
                content.put("NV_TOWN_CD",  NvInmtPlaceData.nvTownCd);
                content.put("NV_TOWN_NM",  NvInmtPlaceData.nvTownNm);
                content.put("NV_CL_TYPE",  NvInmtPlaceData.nvClType);
                content.put("NV_AC_UNIT_CD",  NvInmtPlaceData.nvAcUnitCd);
                content.put("NV_AC_UNIT_NM",  NvInmtPlaceData.nvAcUnitNm);
                content.put("NV_AC_UNIT_TEL",  NvInmtPlaceData.nvAcUnitTel);
                content.put("NV_AC_B_UNIT_CD",  NvInmtPlaceData.nvAcBUnitCd);
                content.put("NV_AC_B_UNIT_NM",  NvInmtPlaceData.nvAcBUnitNm);
                // The paired description is stored even when it is empty.
                content.put("NV_DESC", text.getText().toString());
                NvDBUtil.db.insert("NVDT_O_GOPLACE_UNSEND", null, content);

                String strWhere;
                String[] whereArgs;

                // Only the nvPlace1 slot updates the basic record. Because doSave requires
                // spinner1 and saves it first, the main place is always the first selection.
                if (spinner.getId() == R.id.nvPlace1 ) {

                    //FUNC: update basic
                    strWhere = "NV_SEQ_NO=?" ;
                    whereArgs = new String[] { globalVariable.paraNewNvSeqNo};
                    // Rebuilds the same name(city-town) label format that the spinner list uses.
                    String nvMPlaceNm = NvInmtPlaceData.nvPlaceNm + "(" + NvInmtPlaceData.nvCityNm +"-"+ NvInmtPlaceData.nvTownNm+")";
                    content = new ContentValues();

                    content.put("NV_M_PLACE_CD", NvInmtPlaceData.nvPlaceCd);
                    content.put("NV_M_PLACE_NM", nvMPlaceNm);  // 主要前往 地點
                    content.put("NV_M_CITY_CD", NvInmtPlaceData.nvCityCd);
                    content.put("NV_M_CITY_NM", NvInmtPlaceData.nvCityNm);
                    content.put("NV_M_TOWN_CD",  NvInmtPlaceData.nvTownCd);
                    content.put("NV_M_TOWN_NM",  NvInmtPlaceData.nvTownNm);
                    content.put("NV_M_CL_TYPE",  NvInmtPlaceData.nvClType);
                    content.put("NV_AC_UNIT_CD",  NvInmtPlaceData.nvAcUnitCd);
                    content.put("NV_AC_UNIT_NM",  NvInmtPlaceData.nvAcUnitNm);
                    content.put("NV_AC_UNIT_TEL",  NvInmtPlaceData.nvAcUnitTel);

                    // The basic table is keyed by NV_SEQ_NO, while the place rows use
                    // NV_BASIC_SEQ_NO with the same value.
                    NvDBUtil.updateTable("NVDT_O_APL_BASIC_UNSEND", content, strWhere, whereArgs);


                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing as RuntimeException lets doSave's catch see it and roll back. Checked
            // errors and parsing errors, such as a label that splits into fewer than three parts,
            // take this path too.
            throw new RuntimeException(e);
        }
    }

}
