/*
 * Shows the case whose sequence number is held in the application object's paraNewNvSeqNo. On
 * creation it empties four local tables, downloads the case as JSON files, and loads the basic,
 * audit, itinerary and companion records into those tables. It then reads the audit name, permit
 * number and status code back from the tables to decide whether the fourth button may be used. The
 * order matters: the tables are cleared, then filled, then queried. Three buttons open detail
 * screens, and the fourth shows a dialog titled with the audit name. The menu back item resets the
 * sequence number to "0" and closes the screen, while the hardware back key only shows a notice.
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
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;

import npa.nv.util.NvDBUtil;
import npa.nv.util.NvFileUtil;
import npa.nv.util.UtilityLib;

import org.json.JSONObject;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * The same permit-button check runs in onCreate with setEnabled and again in onResume with
 * setClickable, both reading the tables that getAplData filled.
 */
public class NV03B01Q_01 extends AppCompatActivity {
    private static final String TAG = "NV";
    private static final boolean D = false;

    Button add01; // 基本資料
    Button add02; // 入山行程表
    Button add03; // 共行者名單
    Button add04; // 許可文號

    /**
     * Assigned in insertData from nvMPlaceNm of every basic record, so after a load it holds the
     * value from the last basic record iterated.
     */
    private String thisCaseMPlaceNm;
    /**
     * Two slots: [0] is the audit name and [1] is the permit number. getAudit leaves both as ""
     * when there is no audit row, and the permit dialog reads [0] at click time.
     */
    private String[] thisCaseAudit;


    /**
     * Shared application object. Its paraNewNvSeqNo picks the case to load, and "0" makes
     * getAplData skip the download entirely.
     */
    private MyApplication globalVariable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nv03b01q_01_fragment);

        // The cast only succeeds when the application class is MyApplication.
        globalVariable = (MyApplication) this.getApplicationContext();
        findViewById(R.layout.nv03b01q_01_fragment);

        // Must run before the permit check below, because that check dereferences add04, which
        // setView assigns.
        setView();

        // Runs before getAplData, so the audit and status queries below can only find rows
        // downloaded for this case; if the download fails, they find none.
        deleteAllAplTable();
        getAplData();
        thisCaseAudit = new String[2];
        // getAudit always returns a two-element array defaulting to empty strings, so indexes 0
        // and 1 exist even with no audit row or a failed query.
        thisCaseAudit = getAudit();

        // The permit button stays enabled only when the status code is not "3", the audit name is
        // non-empty, and the permit number is not blank. For example, status "1", audit name set
        // and permit "  " trims to "", so the button is disabled.
        if(!getIsCancel()){
            if(thisCaseAudit[0].equals("")) {
                add04.setEnabled(false);
            }
            else {
                if(thisCaseAudit[1].trim().equals(""))
                    add04.setEnabled(false);
            }
        }
        else add04.setEnabled(false);

    }

    /**
     * Binds the four buttons and attaches their click handlers. Listener 04 builds its dialog
     * builder here, once per activity.
     */
    private void setView(){
        add01 = (Button) findViewById(R.id.dtl_01); // 基本資料
        add02 = (Button) findViewById(R.id.dtl_02); // 入山行程表
        add03 = (Button) findViewById(R.id.dtl_03); // 共行者名單
        add04 = (Button) findViewById(R.id.dtl_04); // 許可文號


        add01.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_basic_click));
        add02.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_goplace_click));
        add03.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_namelist_click));
        add04.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_prmno_click));

        btn_goCaseDtl_01_lstr(add01);
        btn_goCaseDtl_02_lstr(add02);
        btn_goCaseDtl_03_lstr(add03);
        btn_goCaseDtl_04_lstr(add04);

    }



    /**
     * Passes an empty condition and no arguments for each of the four tables that getAplData
     * fills. The same four table names appear in insertData.
     */
    private void deleteAllAplTable()
    {
        NvDBUtil.deleteTable("NVDT_O_APL_BASIC", "", null);
        NvDBUtil.deleteTable("NVDT_O_GOPLACE", "", null);
        NvDBUtil.deleteTable("NVDT_O_NAMELIST", "", null);
        NvDBUtil.deleteTable("NVDT_O_AUDIT", "", null);
    }


    /**
     * Downloads the case, then reads each unzipped file, deletes it and inserts its JSON. The
     * audit, itinerary and companion files are only handled when the basic file's content is
     * non-empty.
     */
    private void getAplData(){
        if(!globalVariable.paraNewNvSeqNo.equals("0")){
            // One name/value pair: the parameter name "nvSeqNo" and the current case's sequence
            // number.
            String [][] para = new String[1][2];
            para[0][0] = "nvSeqNo";
            para[0][1] = globalVariable.paraNewNvSeqNo ;

            boolean downCheck = NvFileUtil.nvDownloadJson("useAppFile",para,"getAplData");
            String  getJSON = "";
            if(downCheck) { // 下載成功, 開始處理
                // The basic file is read and then deleted before its content is checked, so it is
                // removed even when empty.
                getJSON = NvFileUtil.readFilesFromFolder("NvUnzipFiles",  "R-NvdtOAplBasic");
                // 刪除檔案(即使檔案是空的也要刪)
                NvFileUtil.deleteFilesFromFolder("NvUnzipFiles","NvdtOAplBasic");

                // An empty basic file stops processing here, and the other three files are then
                // neither read nor deleted.
                if(!getJSON.equals("")){
                    insertData("NVDT_O_APL_BASIC", getJSON);

                    // The remaining files follow the same read, delete, then insert-if-non-empty
                    // pattern, in the order audit, itinerary, companions.
                    getJSON = NvFileUtil.readFilesFromFolder("NvUnzipFiles",  "R-NvdtOAudit");
                    // 刪除檔案(即使檔案是空的也要刪)
                    NvFileUtil.deleteFilesFromFolder("NvUnzipFiles","NvdtOAudit");
                    if(!getJSON.equals("")){
                        insertData("NVDT_O_AUDIT", getJSON);
                    }

                    getJSON = NvFileUtil.readFilesFromFolder("NvUnzipFiles",  "R-NvdtOGoplace");
                    // 刪除檔案(即使檔案是空的也要刪)
                    NvFileUtil.deleteFilesFromFolder("NvUnzipFiles","NvdtOGoplace");
                    if(!getJSON.equals("")){
                        insertData("NVDT_O_GOPLACE", getJSON);
                    }

                    getJSON = NvFileUtil.readFilesFromFolder("NvUnzipFiles",  "R-NvdtONamelist");
                    // 刪除檔案(即使檔案是空的也要刪)
                    NvFileUtil.deleteFilesFromFolder("NvUnzipFiles","NvdtONamelist");
                    if(!getJSON.equals("")){
                        insertData("NVDT_O_NAMELIST", getJSON);
                    }
                }
            }
        }
    }

    /**
     * Expects a JSON object whose keys other than "count" and "flag" each hold one record, and
     * maps record fields to columns according to tableName. A single ContentValues is reused for
     * every row, and each branch puts the same keys on every pass, so each row overwrites the
     * previous values. All deletes and inserts run inside one transaction.
     */
    private void insertData(String tableName, String getJSON) {
        ContentValues cv = new ContentValues();
        try {
            NvDBUtil.db.beginTransaction();
            // 解析Json
            JSONObject jsonObj = new JSONObject(getJSON);

            Iterator<?> keys = jsonObj.keys();
            // The table is emptied whenever the object has any key, including only "count" and
            // "flag". For example, {"count":"0","flag":"x"} clears the table and inserts nothing.
            if (keys.hasNext()) { // 清空重新塞
                NvDBUtil.deleteTable(tableName, "", null);
            }

            // The four table checks are independent ifs. A table name matching none still gets
            // cleared when keys exist, but no rows are inserted.
            if (tableName.equals("NVDT_O_APL_BASIC")) {

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if(key.equals("count") || key.equals("flag")){
                        continue;
                    }
                    else {
                        // In org.json, getString turns any non-null value into text, so a record
                        // given either as a nested object or as a JSON string parses here.
                        JSONObject jSon = new JSONObject(jsonObj.getString(key));
                        // The record's "id" becomes NV_SEQ_NO, the column getIsCancel matches
                        // against the case sequence number.
                        cv.put("NV_SEQ_NO", jSon.getString("id"));
                        cv.put("NV_CASE_NO", jSon.getString("nvCaseNo"));
                        cv.put("NV_APL_DATE", jSon.getString("nvAplDate"));
                        cv.put("NV_APL_TIME", jSon.getString("nvAplTime"));
                        cv.put("NV_APL_NAME", jSon.getString("nvAplName"));
                        // isNull is true for a missing key or JSON null, and either case stores
                        // "". The getString calls without such a check throw JSONException when
                        // the key is missing.
                        if (!jSon.isNull("nvAplGender"))
                            cv.put("NV_APL_GENDER", jSon.getString("nvAplGender"));
                        else
                            cv.put("NV_APL_GENDER", "");
                        cv.put("NV_APL_BEF_ROC", jSon.getString("nvAplBefRoc"));
                        cv.put("NV_APL_BIRTHDAY", jSon.getString("nvAplBirthday"));
                        cv.put("NV_APL_IS_NATIVE", jSon.getString("nvAplIsNative"));
                        cv.put("NV_APL_IDN", jSon.getString("nvAplIdn"));
                        cv.put("NV_APL_TEL", jSon.getString("nvAplTel"));
                        cv.put("NV_APL_EMAIL", jSon.getString("nvAplEmail"));
                        cv.put("NV_ADDRESS", jSon.getString("nvAddress"));
                        cv.put("NV_CONT_NAME", jSon.getString("nvContName"));
                        cv.put("NV_CONT_TEL_1", jSon.getString("nvContTel1"));
                        cv.put("NV_CONT_TEL_2", jSon.getString("nvContTel2"));
                        cv.put("NV_INMT_RSN_CD", jSon.getString("nvInmtRsnCd"));
                        cv.put("NV_INMT_RSN_NM", jSon.getString("nvInmtRsnNm"));
                        cv.put("NV_M_PLACE_CD", jSon.getString("nvMPlaceCd"));
                        cv.put("NV_M_PLACE_NM", jSon.getString("nvMPlaceNm"));
                        // Overwritten for each basic record, so the last record iterated wins.
                        thisCaseMPlaceNm =  jSon.getString("nvMPlaceNm");

                        cv.put("NV_M_CITY_CD", jSon.getString("nvMCityCd"));
                        cv.put("NV_M_CITY_NM", jSon.getString("nvMCityNm"));
                        cv.put("NV_M_TOWN_CD", jSon.getString("nvMTownCd"));
                        cv.put("NV_M_TOWN_NM", jSon.getString("nvMTownNm"));
                        cv.put("NV_M_CL_TYPE", jSon.getString("nvMClType"));

                        cv.put("NV_AC_UNIT_CD", jSon.getString("nvAcUnitCd"));
                        cv.put("NV_AC_UNIT_NM", jSon.getString("nvAcUnitNm"));
                        cv.put("NV_AC_B_UNIT_CD", jSon.getString("nvAcBUnitCd"));
                        cv.put("NV_AC_B_UNIT_NM", jSon.getString("nvAcBUnitNm"));
                        cv.put("NV_AC_UNIT_TEL", jSon.getString("nvAcUnitTel"));

                        cv.put("NV_SDATE", jSon.getString("nvSdate"));
                        cv.put("NV_EDATE", jSon.getString("nvEdate"));
                        cv.put("NV_ROUTE", jSon.getString("nvRoute"));
                        cv.put("NV_PLAN", jSon.getString("nvPlan"));
                        cv.put("NV_ATTACH", jSon.getString("nvAttach"));
                        cv.put("NV_MEMO", jSon.getString("nvMemo"));
                        cv.put("NV_APL_TYPE_CD", jSon.getString("nvAplTypeCd"));
                        cv.put("NV_APL_TYPE_NM", jSon.getString("nvAplTypeNm"));
                        cv.put("NV_APL_STAT_CD", jSon.getString("nvAplStatCd"));
                        cv.put("NV_APL_STAT_NM", jSon.getString("nvAplStatNm"));

                        cv.put("NV_ADULT_NUM", jSon.getString("nvAdultNum"));
                        cv.put("NV_INFANT_NUM", jSon.getString("nvInfantNum"));
                        // optString yields "" for a missing key instead of throwing, unlike the
                        // getString calls around it.
                        cv.put("NV_NCARD", jSon.optString("nvNcard"));

                        cv.put("NV_ADD_DTTM", jSon.getString("nvAddDttm"));
                        cv.put("NV_UPD_DTTM", jSon.getString("nvUpdDttm"));
                        NvDBUtil.db.insert(tableName, null, cv);
                    }
                }
            }
            // Itinerary rows carry NV_BASIC_SEQ_NO, which ties them to the case.
            if (tableName.equals("NVDT_O_GOPLACE")) { // 入山行程表
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if(key.equals("count") || key.equals("flag")){
                        continue;
                    }
                    else {
                        JSONObject jSon = new JSONObject(jsonObj.getString(key));

                        cv.put("NV_BASIC_SEQ_NO", jSon.getString("nvBasicSeqNo"));
                        cv.put("NV_PLACE_CD", jSon.getString("nvPlaceCd"));
                        cv.put("NV_PLACE_NM", jSon.getString("nvPlaceNm"));
                        cv.put("NV_CITY_CD", jSon.getString("nvCityCd"));
                        cv.put("NV_CITY_NM", jSon.getString("nvCityNm"));
                        cv.put("NV_TOWN_CD", jSon.getString("nvTownCd"));
                        cv.put("NV_TOWN_NM", jSon.getString("nvTownNm"));
                        cv.put("NV_CL_TYPE", jSon.getString("nvClType"));
                        cv.put("NV_AC_UNIT_CD", jSon.getString("nvAcUnitCd"));
                        cv.put("NV_AC_UNIT_NM", jSon.getString("nvAcUnitNm"));
                        cv.put("NV_AC_UNIT_TEL", jSon.getString("nvAcUnitTel"));
                        cv.put("NV_DESC", UtilityLib.getString(jSon.getString("nvDesc")));
                        NvDBUtil.db.insert(tableName, null, cv);
                    }
                }
            }
            // Companion rows. The gender column gets the same null handling as the applicant's
            // gender.
            if (tableName.equals("NVDT_O_NAMELIST")) {// 共行者名單

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if(key.equals("count") || key.equals("flag")){
                        continue;
                    }
                    else {
                        JSONObject jSon = new JSONObject(jsonObj.getString(key));
                        cv.put("NV_BASIC_SEQ_NO", jSon.getString("nvBasicSeqNo"));
                        cv.put("NV_NAME", jSon.getString("nvName"));
                        if (!jSon.isNull("nvGender"))
                            cv.put("NV_GENDER", jSon.getString("nvGender"));
                        else
                            cv.put("NV_GENDER", "");
                        cv.put("NV_BEF_ROC", jSon.getString("nvBefRoc"));
                        cv.put("NV_BIRTHDAY", jSon.getString("nvBirthday"));
                        cv.put("NV_IS_NATIVE", jSon.getString("nvIsNative"));
                        cv.put("NV_IDN", jSon.getString("nvIdn"));
                        cv.put("NV_TEL", jSon.getString("nvTel"));
                        cv.put("NV_EMAIL", jSon.getString("nvEmail"));
                        cv.put("NV_ADDRESS", jSon.getString("nvAddress"));
                        cv.put("NV_CONT_NAME", jSon.getString("nvContName"));
                        cv.put("NV_CONT_TEL", jSon.getString("nvContTel"));
                        cv.put("NV_MEMO", jSon.getString("nvMemo"));
                        cv.put("NV_NL_INPUT_TP", jSon.getString("nvNlInputTp"));
                        cv.put("NV_IS_ADULT", jSon.getString("nvIsAdult"));
                        cv.put("NV_ADD_DTTM", jSon.getString("nvAddDttm"));
                        cv.put("NV_UPD_DTTM", jSon.getString("nvUpdDttm"));
                        NvDBUtil.db.insert(tableName, null, cv);
                    }
                }

            }

            // Audit rows. getAudit later reads NV_AUDIT_NM and NV_INMT_PRMNO from them by
            // NV_BASIC_SEQ_NO.
            if (tableName.equals("NVDT_O_AUDIT")) {

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if(key.equals("count") || key.equals("flag")){
                        continue;
                    }
                    else {
                        JSONObject jSon = new JSONObject(jsonObj.getString(key));

                        cv.put("NV_BASIC_SEQ_NO", jSon.getString("nvBasicSeqNo"));
                        cv.put("NV_CT_UNIT_CD", jSon.getString("nvCtUnitCd"));
                        cv.put("NV_CT_UNIT_NM", jSon.getString("nvCtUnitNm"));
                        cv.put("NV_AUDIT_CD", jSon.getString("nvAuditCd"));
                        cv.put("NV_AUDIT_NM", jSon.getString("nvAuditNm"));
                        cv.put("NV_DOC_WD", jSon.getString("nvDocWd"));
                        cv.put("NV_INMT_PRMNO", jSon.getString("nvInmtPrmno"));
                        cv.put("NV_MEMO", jSon.getString("nvMemo"));
                        cv.put("NV_AUDIT_DATE", jSon.getString("nvAuditDate"));
                        cv.put("NV_AUDIT_TIME", jSon.getString("nvAuditTime"));
                        cv.put("NV_ADD_DTTM", jSon.getString("nvAddDttm"));
                        cv.put("NV_UPD_DTTM", jSon.getString("nvUpdDttm"));
                        cv.put("NV_ADD_ID", jSon.getString("nvAddId"));
                        cv.put("NV_ADD_NM", jSon.getString("nvAddNm"));
                        cv.put("NV_ADD_UNIT_CD", jSon.getString("nvAddUnitCd"));
                        cv.put("NV_ADD_UNIT_NM", jSon.getString("nvAddUnitNm"));
                        cv.put("NV_UPD_ID", jSon.getString("nvUpdId"));
                        cv.put("NV_UPD_NM", jSon.getString("nvUpdNm"));
                        cv.put("NV_UPD_UNIT_CD", jSon.getString("nvUpdUnitCd"));
                        cv.put("NV_UPD_UNIT_NM", jSon.getString("nvUpdUnitNm"));
                        NvDBUtil.db.insert(tableName, null, cv);
                    }
                }

            }
        } catch (Exception e) {
            // A parse failure or missing key ends processing here, and the remaining records of
            // that file are not inserted.
            e.printStackTrace();
        } finally {
            // Because this runs in finally, the transaction is marked successful even after an
            // exception, so the delete and any rows inserted before the failure are committed.
            NvDBUtil.db.setTransactionSuccessful();
            NvDBUtil.db.endTransaction();
        }
    }

    /**
     * Each of the first three handlers starts a fresh detail activity on every click, passing no
     * extras.
     */
    private void btn_goCaseDtl_01_lstr(Button ib) {
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fragment2 = new Intent(v.getContext(),
                        NV03C01M_01.class);
                startActivity(fragment2);
            }
        });
    }

    private void btn_goCaseDtl_02_lstr(Button ib) {
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fragment2 = new Intent(v.getContext(),
                        NV03C01M_02.class);
                startActivity(fragment2);
            }
        });
    }

    private void btn_goCaseDtl_03_lstr(Button ib) {

        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fragment2 = new Intent(v.getContext(),
                        NV03C01M_03.class);
                startActivity(fragment2);
            }
        });
    }

    private void btn_goCaseDtl_04_lstr(Button ib) {

        // Created once when the listener is attached and reused on each click. Title and message
        // are set again each time, so the title follows thisCaseAudit as refreshed by onResume.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                builder.setTitle(thisCaseAudit[0]);
                builder.setMessage("您申辦之案件已通過審核，請透過電腦覽器至警政署全球資訊網「入山案件申辦系統」之「進度查詢與取消作業」查詢列印。");
                // The handler body is empty, so pressing the button only closes the dialog, which
                // AlertDialog does by default.
                builder.setPositiveButton("確認",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Returns the audit name and permit number of the first audit row for the current case, or two
     * empty strings. ifnull turns NULL columns into "", so the equals and trim calls in the
     * callers get strings.
     */
    private String[]  getAudit() {

        String[]  result = {"",""};
        try {

            // The sequence number is concatenated into the SQL without quotes, so the comparison
            // is unquoted. A query error is caught below and leaves the defaults.
            String qry = "select ifnull(NV_AUDIT_NM,'') , ifnull(NV_INMT_PRMNO,'') from NVDT_O_AUDIT where NV_BASIC_SEQ_NO = " + globalVariable.paraNewNvSeqNo;
            Cursor c = NvDBUtil.getCursor(qry);

            // With several audit rows, only the first row in cursor order is used.
            if (c.getCount() > 0) {
                c.moveToNext();
                result[0] = c.getString(0);
                result[1] = c.getString(1);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * True only when the case's basic row has status code exactly "3". No row, a null code (the
     * NPE is caught) or a query error all give false.
     */
    private boolean getIsCancel() {

        boolean result = false;
        try {

            String qry = "select NV_APL_STAT_CD from NVDT_O_APL_BASIC where NV_SEQ_NO = " + globalVariable.paraNewNvSeqNo;
            Cursor c = NvDBUtil.getCursor(qry);

            if (c.getCount() > 0) {
                c.moveToNext();
                // For example, code "3" returns true and disables the permit button, while code
                // "30" returns false.
                if (c.getString(0).equals("3"))
                    result = true;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it present.
        getMenuInflater().inflate(R.menu.mtn_case_qry_flow, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // "0" is the value getAplData treats as no case to download.
        if (id == R.id.action_back) {
            globalVariable.paraNewNvSeqNo = "0";
            this.finish();
        }

        // Always delegates after handling, whether or not the back item matched.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();


        thisCaseAudit = new String[2];
        // Re-reads the tables on every resume, which includes the first start right after
        // onCreate.
        thisCaseAudit = getAudit();

        // Same decision as in onCreate, but it uses setClickable, and this method only ever sets
        // false; nothing here makes the button clickable again.
        if(!getIsCancel()){
            if(thisCaseAudit[0].equals(""))
                add04.setClickable(false);
            else {
                if(thisCaseAudit[1].trim().equals(""))
                    add04.setClickable(false);
            }
        }
        else add04.setClickable(false);

    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder aldbDialog = new AlertDialog.Builder(this);
        UtilityLib.alertTool(aldbDialog, "離開", "請使用上方回上一頁按鈕。", "確定", "");
    }
}
