/*
 * Collects one person's details for the name list of the application record whose sequence number
 * is held in globalVariable.paraNewNvSeqNo. On confirm it validates the form, rejects an ID
 * already on that list, and inserts a row into NVDT_O_NAMELIST_UNSEND. It then recounts adults and
 * infants and writes those totals back to the NVDT_O_APL_BASIC_UNSEND row. The shared content
 * field carries the row from doSave to insert, so insert must run before updateBasic replaces it.
 * A counter label is refreshed on create, on resume and after each save, and the back key is
 * replaced by a notice dialog.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravaza.util.TripleDesEncryptDecrypt;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;
import npa.nv.util.ValidUtil;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NV02B03M_01 extends AppCompatActivity {
    private static final String TAG = "NV";
    private static final boolean D = false;

    EditText nvAddress, nvContName, nvContTel, nvMemo, nvName, nvIdn, nvTel,nvEmail, nvBirthday;
    Spinner nvBefRoc, nvIsNative;
    RadioButton rdoMale, rdoFemale;
    Button btnNameList;
    /**
     * Taken from the static NvDBUtil.db in onCreate, and used only by insert; the other queries go
     * through NvDBUtil directly.
     */
    private SQLiteDatabase db;
    /**
     * Shared buffer: doSave fills it with the name-list row and insert writes whatever it holds,
     * while updateBasic reuses it for the count update, so the insert has to come first.
     */
    private ContentValues content;
    private View view;
    /**
     * Start at 0, are loaded from the stored record by setBasciAdultCount, and are recomputed from
     * the list rows by updateBasic.
     */
    private int adult = 0, infant = 0;
    private MyApplication globalVariable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nv02b03m_01_fragment);
        findViewById(R.layout.nv02b03m_01_fragment);
        globalVariable = (MyApplication)getApplicationContext();
        db = NvDBUtil.db;
        setView();
    }

    private void setView() {
        nvName = (EditText) findViewById(R.id.nvName);
        rdoMale = (RadioButton) findViewById(R.id.rdoMale);
        rdoFemale = (RadioButton) findViewById(R.id.rdoFemale);
        nvBirthday = (EditText) findViewById(R.id.nvBirthday);
        btnNameList=(Button)findViewById(R.id.btnGoNameList);
        nvIdn = (EditText) findViewById(R.id.nvIdn);
        nvTel = (EditText) findViewById(R.id.nvTel);
        nvEmail = (EditText)findViewById(R.id.nvEmail);
        nvAddress = (EditText) findViewById(R.id.nvAddress);
        nvContName = (EditText) findViewById(R.id.nvContName);
        nvContTel = (EditText) findViewById(R.id.nvContTel);
        nvMemo = (EditText) findViewById(R.id.nvMemo);
        nvBefRoc = (Spinner) findViewById(R.id.nvBefRoc);
        nvIsNative = (Spinner) findViewById(R.id.nvIsNative);


        // Spinner position 0 means ROC calendar (民國) and national (國人), position 1 means AD (西元)
        // and foreigner (外國人); doValidate and doSave branch on these positions.
        nvBefRoc.setAdapter(getSpinner(getBefRoc()));
        nvIsNative.setAdapter(getSpinner(getIsNative()));


        btn_goNameList_lstr(btnNameList);

        // Birthday hint follows the selected calendar (ROC / AD)
        nvBefRoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                // Both hints show the same date: ROC year 072 plus 1911 gives 1983, the year in
                // the AD hint.
                if(position==0){
                    nvBirthday.setHint("例:0720430");
                }else{
                    nvBirthday.setHint("例:19830430");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {  }
        });
        setNameListCount();
        setBasciAdultCount();
    }

    private ArrayAdapter<String> getSpinner(String[] str){
        // Collapsed items get steelblue 20-size text, while dropdown rows get only the colour and
        // keep their default size.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NV02B03M_01.this,R.layout.support_simple_spinner_dropdown_item, str) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cast the spinner collapsed item (non-popup item) as a text view
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // Set the text color of spinner item
                tv.setTextColor(NV02B03M_01.this.getResources().getColorStateList(R.color.steelblue));
                tv.setTextSize(20);
                // Return the modified view
                return tv;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                // Cast the drop down items (popup items) as text view
                TextView tv = (TextView) super.getDropDownView(position,convertView,parent);
                // Set the text color of drop down items
                tv.setTextColor(NV02B03M_01.this.getResources().getColorStateList(R.color.steelblue));
                return tv;
            }
        };
        return  adapter;
    }

    /**
     * Reads the stored adult and infant totals, with ifnull turning NULL into 0; if no row
     * matches, getString throws, the exception is caught and both counts keep their previous
     * values.
     */
    private void setBasciAdultCount(){
        Cursor c = null;
        try{
            c = NvDBUtil.getCursor("select ifnull(NV_ADULT_NUM,0), ifnull(NV_INFANT_NUM,0) from NVDT_O_APL_BASIC_UNSEND where NV_SEQ_NO = "+globalVariable.paraNewNvSeqNo);
            c.moveToNext();
            adult = Integer.parseInt(c.getString(0));
            infant = Integer.parseInt(c.getString(1));
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if (c != null) c.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on every return to this screen, so the label follows list changes made
        // elsewhere.
        setNameListCount();
    }

    /**
     * 名冊輸入
     *
     * @param btn
     */
    private void btn_goNameList_lstr(Button btn) {
        // One builder is shared by all clicks; title, message and button are set again before each
        // dialog is created.
        final AlertDialog.Builder alter = new AlertDialog.Builder(this);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list screen only when at least one row exists for this sequence
                // number; otherwise it shows a "nothing added yet" notice.
                if (UtilityLib.getNameListCount("NVDT_O_NAMELIST_UNSEND", globalVariable.paraNewNvSeqNo) > 0) {
                    Intent i = new Intent(v.getContext(),NV02B03M_02.class);
                    startActivity(i);
                } else {
                    alter.setTitle("尚未新增");
                    alter.setMessage("尚未新增入山人員。");
                    alter.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog al = alter.create();
                    al.show();
                }
            }
        });
    }

    private String[] getBefRoc() {
        return new String[] { "民國", "西元" };
    }

    private String[] getIsNative() {
        return new String[] { "國人", "外國人" };
    }

    /**
     * Collects every problem into one message instead of stopping at the first one. hasMessage
     * turns false once any text is added and then makes each later message start on a new line.
     * result becomes true only when the address is filled and no earlier check failed. Example:
     * empty name and empty phone give "請輸入姓名\n請輸入電話", result stays false and the alert shows both
     * lines.
     */
    private boolean doValidate() {
        boolean result = false;
        boolean hasMessage = true;
        String message = "";
        AlertDialog.Builder alter = new AlertDialog.Builder(this);

        if (UtilityLib.getString(nvName.getText()).equals("")) {
            message += "請輸入姓名";
            hasMessage = false;
        }

        // Runs even when the name is empty; if the contact lookup fails, the contact name stays
        // empty, so an empty name also trips this check.
        if(!comparNameNCont(UtilityLib.getString(nvName.getText()))){
            if (!hasMessage) message += "\n";
            message += "名冊不可與申請人之緊急連絡人相同";
            hasMessage = false;
        }


        if (UtilityLib.getString(nvBirthday.getText()).equals("")) {
            if (!hasMessage) message += "\n";
            message += "請輸入生日";
            hasMessage = false;
        } else {
            // An ROC birthday is first converted to AD with getDateC2E, so the same AD validator
            // checks both formats.
            if(nvBefRoc.getSelectedItemPosition() == 0){
                if (!ValidUtil.isValidEDate(UtilityLib.getDateC2E(UtilityLib.getString(nvBirthday.getText())))) {
                    if (!hasMessage) message += "\n";
                    message += "生日格式錯誤(YYYMMDD)";
                    hasMessage = false;
                }
            } else {
                if (!ValidUtil.isValidEDate(UtilityLib.getString(nvBirthday.getText()))) {
                    if (!hasMessage) message += "\n";
                    message += "生日格式錯誤(YYYYMMDD)";
                    hasMessage = false;
                }
            }
        }

        if (UtilityLib.getString(nvIdn.getText()).equals("")) {
            if (!hasMessage) message += "\n";
            message += "請輸入身分證/護照(居留證)";
            hasMessage = false;
        } else {
            // Only for nationals is the ID checked by CheckIdn and against the gender; a foreign
            // ID only has to be non-empty.
            if (nvIsNative.getSelectedItemPosition() == 0){
                boolean isIdentify = ValidUtil.CheckIdn(nvIdn.getText().toString());
                if (!isIdentify) {
                    if (!hasMessage) message += "\n";
                    message += "身分證 格式錯誤";
                    hasMessage = false;
                } else {
                    try {
                        // The second ID character is compared with the radio buttons: "1"
                        // conflicts with female and "2" with male, and any other value adds no
                        // error; a too-short ID throws inside the try and is only logged.
                        String GenderCode = nvIdn.getText().toString().substring(1, 2);
                        if (rdoFemale.isChecked()) {
                            if (GenderCode.equals("1")) {
                                if (!hasMessage) message += "\n";
                                message += "性別錯誤";
                                hasMessage = false;
                            }
                        }

                        if (rdoMale.isChecked()) {
                            if (GenderCode.equals("2")) {
                                if (!hasMessage) message += "\n";
                                message += "性別錯誤";
                                hasMessage = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        if(UtilityLib.getString(nvTel.getText()).equals("")){
            if (!hasMessage) message += "\n";
            message += "請輸入電話";
            hasMessage = false;
        }
        // A missing address never clears hasMessage, but it leaves result false, which is enough
        // to block saving.
        if(UtilityLib.getString(nvAddress.getText()).equals("")){
            if (!hasMessage) message += "\n";
            message += "請輸入住址";
        } else {
            result = hasMessage;
        }
        if (!result) {
            UtilityLib.alertTool(alter, "請輸入正確內容", message, "確定", "");
        }
        return result;

    }

    /**
     * Returns false when the trimmed entered name equals the decrypted, trimmed emergency-contact
     * name of the basic record, and true otherwise.
     */
    private boolean comparNameNCont(String nvName){
        boolean result = true;
        String nvContName = "";
        Cursor c = null;
        try{
            c = NvDBUtil.getCursor("select NV_CONT_NAME from NVDT_O_APL_BASIC_UNSEND where NV_SEQ_NO = " + globalVariable.paraNewNvSeqNo);
            c.moveToNext();
            nvContName = TripleDesEncryptDecrypt.cryptoDecrypt(c.getString(0)).trim();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if (c != null) c.close();
        }
        if (nvContName.equals(nvName.trim())) {
            result = false;
        }
        return result;

    }

    /**
     * Expects doValidate to have passed. Codes stored: gender "2" if female is checked, else "1";
     * calendar "1" for ROC, "2" for AD; nationality "2" for position 1, else "1".
     */
    private void doSave() {
        final AlertDialog.Builder alterError = new AlertDialog.Builder(this);
        String nvSeqNo = globalVariable.paraNewNvSeqNo;//取得名冊SEQ_NO
        String date = UtilityLib.getCurrEDate();
        String time = UtilityLib.getCurrTime6();

        String gender = "", befRoc = "", isNative = "";
        if(rdoFemale.isChecked()){
            gender = "2";
        } else {
            gender = "1";
        }



        String BD = UtilityLib.getString(nvBirthday.getText());
        // The birthday is always stored in AD form, e.g. ROC 0720430 is saved as the converted AD
        // date, and befRoc records what the user typed.
        if(nvBefRoc.getSelectedItemPosition() == 0){
            BD = UtilityLib.getDateC2E(BD);
            befRoc = "1";
        } else {
            befRoc = "2";
        }

        if(nvIsNative.getSelectedItemPosition() == 1){
            isNative = "2";
        } else {
            isNative = "1";
        }


        long id = 0;
        //未成年判斷呼叫UtilityLib.checkAdult()
        String IsAdult = UtilityLib.checkAdult(BD);
        // The ID is uppercased both for the duplicate check and for storage, so case differences
        // cannot slip past the check.
        if(!checkIdNoExist(UtilityLib.getString(nvIdn.getText()).toUpperCase(), nvSeqNo)){
            content = new ContentValues();
            content.put("NV_BASIC_SEQ_NO", nvSeqNo);
            content.put("NV_NAME", UtilityLib.getString(nvName.getText()));
            content.put("NV_GENDER", gender);
            content.put("NV_BEF_ROC", befRoc);
            content.put("NV_BIRTHDAY", BD);
            content.put("NV_IS_NATIVE", isNative);
            content.put("NV_IDN", UtilityLib.getString(nvIdn.getText()).toUpperCase());
            content.put("NV_TEL", UtilityLib.getString(nvTel.getText()));
            content.put("NV_EMAIL", UtilityLib.getString(nvEmail.getText()));
            content.put("NV_ADDRESS", UtilityLib.getString(nvAddress.getText()));
            content.put("NV_CONT_NAME", UtilityLib.getString(nvContName.getText()));
            content.put("NV_CONT_TEL", UtilityLib.getString(nvContTel.getText()));
            content.put("NV_MEMO", UtilityLib.getString(nvMemo.getText()));
            content.put("NV_NL_INPUT_TP", "1");//名冊輸入方式
            content.put("NV_IS_ADULT", IsAdult);
            content.put("NV_ADD_DTTM", date + time);
            content.put("NV_UPD_DTTM", date + time);
            // With a sequence number of "0" nothing is inserted, yet id stays 0 and the fields are
            // still cleared. SQLiteDatabase.insert returns -1 on failure, which keeps the entered
            // data on screen.
            if(!globalVariable.paraNewNvSeqNo.equals("0")){
                id = insert();
                updateBasic();
            }
            if (id > -1) {
                cleanColumn();
            }
        } else {
            UtilityLib.alertTool(alterError, "證號重複", "輸入之名冊身分證/護照(居留證)號碼重複！", "確認", "");
        }
    }

    /** 檢查身分證重複 */
    private boolean checkIdNoExist(String idNo, String nvSeqNo) {
        boolean result = false;
        try {
            int num = 0;
            Cursor c = NvDBUtil.db.rawQuery("select count(*) from NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = ? and NV_IDN = ?", new String[]{nvSeqNo , idNo});
            c.moveToNext();
            num = Integer.parseInt(UtilityLib.getString(c.getString(0)));
            if (num > 0) {
                result = true;
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Recounts adult ('1') and infant ('0') rows for this sequence number and writes both totals
     * as strings to the basic record. This replaces the shared content field.
     */
    private void updateBasic(){
        String nvSeqNo = globalVariable.paraNewNvSeqNo;
        String where = "NV_SEQ_NO=?";
        String []whereArgs = new String[]{globalVariable.paraNewNvSeqNo};
        Cursor c;

        c = NvDBUtil.getCursor("select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = "+nvSeqNo+" and NV_IS_ADULT = '1'");
        c.moveToNext();
        adult = c.getInt(0);
        c.close();
        c = NvDBUtil.getCursor("select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = "+nvSeqNo+" and NV_IS_ADULT = '0'");
        c.moveToNext();
        infant = c.getInt(0);
        c.close();

        content=new ContentValues();
        content.put("NV_ADULT_NUM", Integer.toString(adult));
        content.put("NV_INFANT_NUM", Integer.toString(infant));
        NvDBUtil.updateTable("NVDT_O_APL_BASIC_UNSEND", content, where, whereArgs);

    }

    /**
     * Walks every list row for this sequence number, building a local string of each column value
     * followed by "||" for one row at a time.
     */
    private void dbtest() {
        Cursor c = NvDBUtil.getCursor(
                "select * from NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO="
                        + "'" + globalVariable.paraNewNvSeqNo + "'");
        if(c.getCount()>0){
            // Stepping with isLast before moveToNext stops right after the final row is read.
            while(!c.isLast()){
                c.moveToNext();
                String records="";
                for(int i=0;i<c.getColumnCount();i++){
                    records=records+UtilityLib.getString(c.getString(i))+"||";
                }
            }
        }
        c.close();
    }

    private long insert() {
        // Inserts the row prepared in content and returns the new row id, or -1 on failure.
        long result = db.insert("NVDT_O_NAMELIST_UNSEND", null, content);
        return result;
    }

    /**
     * Looks the views up again, clears every text field and resets the gender to male so the next
     * person can be entered. Both spinners keep their selection. It ends by refreshing the
     * counter.
     */
    private void cleanColumn() {
        EditText nvName = (EditText) findViewById(R.id.nvName);
        RadioButton rdoMale = (RadioButton) findViewById(R.id.rdoMale);
        RadioButton rdoFemale = (RadioButton) findViewById(R.id.rdoFemale);
        EditText nvBirthday = (EditText) findViewById(R.id.nvBirthday);
        EditText nvIdn = (EditText) findViewById(R.id.nvIdn);
        EditText nvTel = (EditText) findViewById(R.id.nvTel);
        EditText nvEmail = (EditText)findViewById(R.id.nvEmail);
        EditText nvAddress = (EditText) findViewById(R.id.nvAddress);
        EditText nvContName = (EditText) findViewById(R.id.nvContName);
        EditText nvContTel = (EditText) findViewById(R.id.nvContTel);
        EditText nvMemo = (EditText) findViewById(R.id.nvMemo);
        nvName.setText("");
        rdoMale.setChecked(true);
        rdoFemale.setChecked(false);
        nvBirthday.setText("");
        nvIdn.setText("");
        nvTel.setText("");
        nvAddress.setText("");
        nvContName.setText("");
        nvContTel.setText("");
        nvMemo.setText("");
        nvEmail.setText("");

        this.setNameListCount();
    }

    /**
     * Shows the current number of list rows for this sequence number in the title label.
     */
    private void setNameListCount(){
        TextView txtNameListTitleCount=(TextView)findViewById(R.id.nvNameListCount);
        txtNameListTitleCount.setText("名冊輸入(目前輸入人數:"+ UtilityLib.getString(Integer.valueOf(UtilityLib.getNameListCount("NVDT_O_NAMELIST_UNSEND", globalVariable.paraNewNvSeqNo))) +"人)");
    }

    private void setupActionBar() {
        // Works through the framework action bar from getActionBar, not the support library one.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mtn_case_add_03, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuID = item.getItemId();
        // Runs on every menu selection before the item is checked, so the stored totals are
        // recomputed even on cancel; a successful save recounts again after its insert.
        updateBasic();
		/*===========================================================
		確定
		=============================================================*/
        if (menuID == R.id.action_ok) {
            // Saving happens only when validation passes; otherwise doValidate has already shown
            // its alert.
            if(doValidate()){
                doSave();
            }
        }

		/*===========================================================
		取消
		=============================================================*/
        if (menuID == R.id.action_no) {
            // Cancel closes this screen; rows already inserted stay in the table.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes every key straight to the default handling, so the back key still reaches
        // onBackPressed.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alter = new AlertDialog.Builder(this);
        alter.setTitle("離開");
        alter.setMessage("請使用上方回上一頁按鈕。");
        alter.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        AlertDialog al = alter.create();
        al.show();
    }
}
