/*
 * Provides an Android screen where an applicant enters personal and trip details for a
 * mountain-entry application, then saves them as a local unsent record. onCreate binds the widgets
 * and fills the spinners. The reason and two-level route lists come from local tables; the
 * calendar and nationality lists are fixed. When the shared paraNewNvSeqNo on the application
 * object is not "0", onCreate loads that row from NVDT_O_APL_BASIC_UNSEND and decrypts it into the
 * form. The OK menu item runs doValidate, which collects every error into one dialog, and then
 * doSave. doSave encrypts most personal fields with TripleDesEncryptDecrypt and either inserts a
 * new row or updates the row matching NV_SEQ_NO.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravaza.util.TripleDesEncryptDecrypt;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;
import npa.nv.util.ValidUtil;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NV02B01M_01 extends AppCompatActivity {
//「入山申請-輸入基本資料」
    /**
    入山申請-輸入基本資料
    getActionBar() 頂部～名稱選單顯示控制

    */
    private MyApplication globalVariable;

    private View v;//物件
    private static final boolean D = false;
    private static final String TAG = "NV";
    /**
     * Rebuilt from scratch on every doSave and then read by insert or update, so those two must
     * only run after doSave has filled it.
     */
    private ContentValues content;

    /**
     * These EditTexts and the spinners below are bound once in setView. Every other method reads
     * or writes them, so setView has to run before anything else touches them.
     */
    EditText nvAplName , nvAplBirthday, nvAplIdn, nvAPlTel , nvAplEmail  ;
    EditText nvAplAddress,nvAplContName , nvAplContTel1 ,nvAplContTel2, nvSDate, nvEDate ;
    EditText  nvRoute , nvPlan , nvAplMemo;
    /**
     * The spinner positions carry meaning. nvAplBefRoc uses 0 for 民國 and 1 for 西元. nvAplIsNative
     * uses 0 for 國人 and 1 for 外國人. doValidate, doSave and getUnSendData all compare against these
     * positions.
     */
    Spinner nvAplRsn , nvRoute1, nvRoute2, nvAplBefRoc, nvAplIsNative;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nv02b01m_01_fragment);
        globalVariable = (MyApplication) getApplicationContext();
        v = findViewById(R.layout.nv02b01m_01_fragment);
        // setView must come first because it sets the spinner adapters. getUnSendData needs them
        // to look up the stored reason's position and to call setSelection.
        setView();
        // A value of "0" means a new application. Any other value is the NV_SEQ_NO of an unsent
        // row to edit, and that row is copied into the form.
        if(!globalVariable.paraNewNvSeqNo.equals("0")){

            getUnSendData(globalVariable.paraNewNvSeqNo);
        }
    }

    private void setView() {
        nvAplName = (EditText) findViewById(R.id.nvAplName ) ;
        nvAplBirthday = (EditText) findViewById(R.id.nvAplBirthday ) ;
        nvAplIdn = (EditText) findViewById(R.id.nvAplIdn ) ;
        nvAPlTel = (EditText) findViewById(R.id.nvAPlTel ) ;
        nvAplEmail = (EditText) findViewById(R.id.nvAplEmail ) ;
        nvAplAddress = (EditText) findViewById(R.id.nvAplAddress ) ;
        nvAplContName = (EditText) findViewById(R.id.nvAplContName ) ;
        nvAplContTel1 = (EditText) findViewById(R.id.nvAplContTel1 ) ;
        nvAplContTel2 = (EditText) findViewById(R.id.nvAplContTel2 ) ;
        nvAplRsn = (Spinner) findViewById(R.id.nvAplRsn ) ;
        nvSDate = (EditText) findViewById(R.id.nvSDate ) ;
        nvEDate = (EditText) findViewById(R.id.nvEDate ) ;
        nvRoute1 = (Spinner) findViewById(R.id.nvRoute1 ) ;
        nvRoute2 = (Spinner) findViewById(R.id.nvRoute2 ) ;
        nvRoute = (EditText) findViewById(R.id.nvRoute ) ;
        nvPlan = (EditText) findViewById(R.id.nvPlan ) ;
        nvAplMemo = (EditText) findViewById(R.id.nvAplMemo ) ;
        nvAplBefRoc = (Spinner) findViewById(R.id.nvAplBefRoc ) ;
        nvAplIsNative = (Spinner) findViewById(R.id.nvAplIsNative ) ;
        /** 載入登山目的選單 */
        if(getReasons().length>0) {
            // Unlike the route lists, the reason list gets no 請選擇... placeholder, so the first
            // reason returned by the table is preselected.
            nvAplRsn.setAdapter(getSpinner(getReasons()));
        }
        /** 載入路線選單一 */
        if(getRoutes1().length>0)
            nvRoute1.setAdapter(getSpinner(getRoutes1()));
        // The order of these fixed lists matters: position 0 is saved as code "1" and position 1
        // as code "2".
        String[] arrayBefRoc = getBefRoc();
        if(arrayBefRoc.length>0)
            nvAplBefRoc.setAdapter(getSpinner(arrayBefRoc));
        String[] arrayIsNative = getIsNative();
        if(arrayIsNative.length>0)
            nvAplIsNative.setAdapter(getSpinner(arrayIsNative));




        nvAplBefRoc.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 (民國) shows a seven-digit example and 西元 shows an eight-digit one.
                // These match the YYYMMDD and YYYYMMDD formats that doValidate reports.
                if (i == 0) {
                    nvAplBirthday.setHint("例:0720430");
                } else {
                    nvAplBirthday.setHint("例:19830430");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        /** 路徑選單監聽 */
        nvRoute1.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // 依據選到的一級路線選單，查詢填充其下方的次級路線選單
                nvRoute2.setAdapter(getSpinner(getRoutes2(nvRoute1.getSelectedItem().toString())));
                // Position 0 is the 請選擇... placeholder, so the route text is left as it was.
                if(position == 0 ){
                }else{
                    // 填充到路線文字....半成品
                    nvRoute.setText(nvRoute1.getSelectedItem().toString());

                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        /** 路徑選單第二層監聽 */
        nvRoute2.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){


            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i==0)
                {

                }else
                {
                    // For example, choosing first-level A and then second-level B sets the text to
                    // "A-B". Choosing the placeholder keeps the first-level-only text set by
                    // nvRoute1's listener.
                    nvRoute.setText(nvRoute1.getSelectedItem().toString()+"-"+nvRoute2.getSelectedItem().toString());

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
    /** 轉換資料為 Spinner 的 Adapter */
    private ArrayAdapter<String> getSpinner(String[] items) {
        // Each adapter is a new anonymous ArrayAdapter. The closed spinner shows steelblue text at
        // size 20, while dropdown rows only get the colour.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // 設定文字顏色與大小
                View v = super.getView(position, convertView, parent);
                // The cast relies on the support dropdown layout's root being a TextView, which an
                // ArrayAdapter built from a single layout resource requires anyway.
                TextView tv = (TextView) v;
                tv.setTextColor(getResources().getColorStateList(R.color.steelblue));
                tv.setTextSize(20);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTextColor(getResources().getColorStateList(R.color.steelblue));
                return v;
            }
        };


        return adapter;
    }
    private String[] getBefRoc(){
        // Index 0 is the 民國 calendar and index 1 the 西元 calendar. doSave stores them as "1" and
        // "2".
        String[] array = new String[]{"民國", "西元"} ;
        return array;
    }
    private String[] getIsNative(){
        String[] array = new String[]{"國人", "外國人"} ;
        return array;
    }
    /**
     * Returns the names of reasons whose NV_DELETE_FLAG is not '1', one entry per row in cursor
     * order. If the query throws, the stack trace is printed and null is returned.
     */
    private String[] getReasons() {
        Cursor c; String reasonType[] = null ;
        try{
            String sql = "";
            sql = " select NV_INMT_RSN_NM from NVDT_INMT_RSN " +
                    " where NV_DELETE_FLAG <> '1' " ;

            c = NvDBUtil.getCursor(sql);
            int cnt = c.getCount() ;
            // The array is sized exactly to the row count. With zero rows it is empty, and setView
            // then leaves nvAplRsn without an adapter.
            reasonType = new String[cnt];
            if (cnt>0){
                for(int b=0; b<cnt; b++){
                    c.moveToNext();
                    reasonType[b] = c.getString(0);
                }
            }
            c.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return reasonType;
    }
    /** 一級路線 */
    private String[] getRoutes1() {
        // Loads the level-1 routes that are not flagged deleted, with a placeholder in front.
        Cursor c; String routes[] = null ;
        try{
            String sql = "";
            sql = " select NV_CLIMBBOOK_NM from NVDT_CLIMB_PATH" +
                    " where NV_LEVEL = 1 and NV_DELETE_FLAG <> 1 " ;
            c = NvDBUtil.getCursor(sql);
            int cnt = c.getCount() ;
            // One extra slot holds the placeholder. For example, three rows give length 4: index 0
            // is "請選擇..." and the rows sit at 1 to 3, so the listeners treat position 0 as no
            // choice.
            routes = new String[cnt+1];
            routes[0] = "請選擇..." ;
            if (cnt>0){
                for(int b=0; b<cnt; b++){
                    c.moveToNext();
                    routes[b+1] = c.getString(0);
                }
            }
            c.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return routes;
    }
    /** 次級路線 */
    private String[] getRoutes2(String route1Nm) {
        // Loads the level-2 routes whose parent code belongs to the level-1 route named route1Nm.
        // The same placeholder-first layout is used as in getRoutes1.
        Cursor c; String routes[] = null ;
        try{
            String sql = "";
            // 名稱中的單引號需跳脫
            sql = " select NV_CLIMBBOOK_NM from NVDT_CLIMB_PATH" +
                    " where NV_LEVEL = 2 and NV_DELETE_FLAG <> 1 and NV_FATHER_CD = " +
                    " (SELECT NV_CLIMBBOOK_CD from NVDT_CLIMB_PATH where NV_CLIMBBOOK_NM = '" + String.valueOf(route1Nm).replace("'", "''") + "' )";
            // As a worked case, a name such as Mt'A is written into the SQL literal as 'Mt''A'.
            // Doubling the quote keeps the string literal closed in the right place.
            c = NvDBUtil.getCursor(sql);
            int cnt = c.getCount() ;
            routes = new String[cnt+1];
            routes[0] = "請選擇..." ;
            if (cnt>0){
                for(int b=0; b<cnt; b++){
                    c.moveToNext();
                    routes[b+1] = c.getString(0);
                }
            }
            c.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return routes;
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

   /** 包裝右上的選單 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mtn_case_add_01, menu);
        return true;
    }
    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }
    /** 右上選項選單的功能 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The OK item saves only when doValidate returns true. The cancel item opens the doFinish
        // confirmation. Both cases still fall through to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_ok) {
             if (doValidate()) {
                doSave();
            }
        }
        if (id == R.id.action_no) {
           doFinish();
        }
        return super.onOptionsItemSelected(item);
    }
    /** 鍵盤動作的監聽  現在這裡只是返回上一頁而已。*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    /** 返回鍵：提示改用上方的回上一頁按鈕 */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key does not close the screen. It only
        // passes the builder, title, message and button text to UtilityLib.alertTool.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        UtilityLib.alertTool(builder,"離開","請使用上方回上一頁按鈕。","確定","");
    }
    /** 返回上一頁並放棄所編輯的資料*/
    private void doFinish()  {
        // finish runs only when 是 is pressed. 否 does nothing, so the edits stay on screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("取消");
        builder.setMessage("是否確定放棄所編輯/修改的資料？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }






    private boolean doValidate(){
        // valid stays true until the first error. The first message is added without a newline and
        // later ones are prefixed with "\n", so valid also means the message is still empty. For
        // example, an empty name and an empty phone give "請輸入姓名\n請輸入電話" in one dialog.
        boolean valid=true ;
        AlertDialog.Builder builder =  new AlertDialog.Builder(NV02B01M_01.this);
        /** 驗證姓名 */
        String nvAplNameCheck = UtilityLib.getString( nvAplName.getText() );
        String errorMessage = "" ;
        if( nvAplNameCheck.equals("") ){
            errorMessage =errorMessage + "請輸入姓名" ;
            valid=false;
        }
        /** 驗證生日 */
        String nvAplBirthdayCheck = UtilityLib.getString( nvAplBirthday.getText() );
        if( nvAplBirthdayCheck.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入生日" ;
                valid=false;
            }else {
                errorMessage=errorMessage+"\n"+"請輸入生日" ;
            }

        }else
        {
            if(valid)
            {
                // With 民國 selected, the input goes through getDateC2E before isValidEDate. With 西元
                // it is checked exactly as typed.
                if(nvAplBefRoc.getSelectedItemPosition()==0)
                {

                    if(!ValidUtil.isValidEDate(UtilityLib.getDateC2E(UtilityLib.getString( nvAplBirthday.getText() ))) ){
                        errorMessage =errorMessage + "生日格式錯誤(YYYMMDD)" ;
                        valid=false;
                    }

                }else
                {
                    if(!ValidUtil.isValidEDate(UtilityLib.getString( nvAplBirthday.getText() )) ){
                        errorMessage =errorMessage + "生日格式錯誤(YYYYMMDD)" ;
                        valid=false;
                    }
                }

            }else
            {
                // An earlier check has already failed here, so a bad birthday only appends its
                // message; valid is already false.
                if(nvAplBefRoc.getSelectedItemPosition()==0)
                {
                    if(!ValidUtil.isValidEDate(UtilityLib.getDateC2E(UtilityLib.getString( nvAplBirthday.getText() ))) ){
                        errorMessage=errorMessage+"\n"+"生日格式錯誤(YYYMMDD)" ;
                    }
                }else
                {
                    if(!ValidUtil.isValidEDate(UtilityLib.getString( nvAplBirthday.getText()  ))) {
                          errorMessage=errorMessage+"\n"+"生日格式錯誤(YYYYMMDD)" ;
                    }
                    }
            }
        }
        /** 驗證身分證 */
        String nvAplIdnCheck =  UtilityLib.getString( nvAplIdn.getText() );
        // 國人時才驗證身分證格式
        if( nvAplIdnCheck.equals("") ) {
            if (valid) {
                errorMessage = errorMessage + "請輸入身分證/護照(居留證)";
                valid = false;
            } else {
                errorMessage = errorMessage + "\n" + "請輸入身分證/護照(居留證)";
            }
        }
        else
        {
            // The ID format is checked only for nationality position 0 (國人). Any non-empty value
            // passes for 外國人.
            if(nvAplIsNative.getSelectedItemPosition() == 0) {
                boolean result = ValidUtil.CheckIdn(nvAplIdn.getText().toString());

                if(valid)
                {
                    if (!result) {
                        errorMessage = errorMessage + "身分證 格式錯誤";
                        valid = false;
                    }
                }else
                {
                    if (!result) {
                        errorMessage = errorMessage + "\n" + "身分證 格式錯誤";
                    }
                }
            }
        }
        /** 驗證電話 */
        String nvAPlTelCheck = UtilityLib.getString( nvAPlTel.getText() );
        if( nvAPlTelCheck.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入電話" ;
                valid=false;
            }else {
                errorMessage=errorMessage+"\n"+"請輸入電話" ;
            }

        }
        /** 驗證住址 */
        String nvAplAddressCheck = UtilityLib.getString( nvAplAddress.getText() );
        if( nvAplAddressCheck.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入住址" ;
                valid=false;
            }else
            {
                errorMessage = errorMessage + "\n" + "請輸入住址";
            }
        }
        /** 驗證email */
        String nvAplEmailCheck = UtilityLib.getString( nvAplEmail.getText() );
        if( nvAplEmailCheck.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入email" ;
                valid=false;
            }else {
                errorMessage = errorMessage + "\n" + "請輸入email";
            }

        }
        /** 驗證緊急聯絡人姓名 */
        String nvAplContNameCheck = UtilityLib.getString( nvAplContName.getText() );
        if( nvAplContNameCheck.equals("") ){
            if(valid){
                errorMessage =errorMessage + "請輸入聯絡人姓名" ;
                valid=false;
            }else
            {
                errorMessage = errorMessage + "\n" + "請輸入聯絡人姓名";
            }

        }
        /** 驗證緊急聯絡人電話1 */
        String nvAplContTel1Check = UtilityLib.getString( nvAplContTel1.getText() );
        if( nvAplContTel1Check.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入聯絡人電話一 " ;
                valid=false;
            }else {
                errorMessage = errorMessage + "\n" + "請輸入聯絡人電話一 ";
            }
        }
        /** 驗證緊急聯絡人電話2 */
        String nvAplContTel2Check = UtilityLib.getString( nvAplContTel2.getText() );
        if( nvAplContTel2Check.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入聯絡人電話二 ";
                valid=false;
            }else {
                errorMessage = errorMessage + "\n" + "請輸入聯絡人電話二 ";
            }
        }
        /** 驗證目的/事由 */
        String nvRsnCheck = UtilityLib.getString( nvAplRsn.getSelectedItem() );
        // The reason comes from the spinner's selected item rather than from text typed by the
        // user.
        if( nvRsnCheck.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請選擇入山事由" ;
                valid=false;
            }else {
                errorMessage = errorMessage + "\n" + "請選擇入山事由" ;
            }
        }
        /** 驗證停留得起始日期 */
        String nvSDateCheck = UtilityLib.getString( nvSDate.getText() );
        if( nvSDateCheck.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入停留期間(起)" ;
                valid=false;
            }else {
                errorMessage = errorMessage + "\n" + "請輸入停留期間(起)";
            }
        }else
        {
            // Both stay dates always go through getDateC2E, whichever calendar the birthday
            // spinner shows, so the messages ask for YYYMMDD.
            if(valid)
            {
                if(!ValidUtil.isValidEDate(UtilityLib.getDateC2E(UtilityLib.getString( nvSDate.getText() ))) ){
                    errorMessage =errorMessage + "停留期間(起)格式錯誤(YYYMMDD)" ;
                    valid=false;
                }
            }else
            {
                if(!ValidUtil.isValidEDate(UtilityLib.getDateC2E(UtilityLib.getString( nvSDate.getText()  ))) ){
                    errorMessage=errorMessage+"\n"+"停留期間(起)格式錯誤(YYYMMDD)" ;
                }
            }
        }

        /** 驗證停留得結束日期 */
        String nvEDateCheck = UtilityLib.getString( nvEDate.getText() );
        if( nvEDateCheck.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入停留期間(訖)" ;
                valid=false;
            }else {
                errorMessage = errorMessage + "\n" + "請輸入停留期間(訖)";
            }

        }
        else
        {
            if(valid)
            {
                if(!ValidUtil.isValidEDate(UtilityLib.getDateC2E(UtilityLib.getString( nvEDate.getText() ))) ){
                    errorMessage =errorMessage + "停留期間(訖)格式錯誤(YYYMMDD)" ;
                    valid=false;
                }
            }else
            {
                if(!ValidUtil.isValidEDate(UtilityLib.getDateC2E(UtilityLib.getString( nvEDate.getText()  ))) ){
                    errorMessage=errorMessage+"\n"+"停留期間(訖)格式錯誤(YYYMMDD)" ;
                }
            }
        }
        /** 驗證路線 */
        String nvRouteCheck = UtilityLib.getString( nvRoute.getText() );
        if( nvRouteCheck.equals("") ){
            if(valid)
            {
                errorMessage =errorMessage + "請輸入登山路線圖" ;
                valid=false;
            }else {
                errorMessage = errorMessage + "\n" + "請輸入登山路線圖";
            }

        }
        /** 驗證登山計畫 */
        String nvPlanCheck = UtilityLib.getString( nvPlan.getText() );
        if( nvPlanCheck.equals("") ){

            if(valid)
            {
                errorMessage =errorMessage + "請輸入登山計畫書" ;

            }else {
                errorMessage = errorMessage + "\n" + "請輸入登山計畫書";
            }
            // Clearing valid after both branches has the same effect as the other checks, because
            // an empty plan always fails validation.
            valid=false;
        }

        // The dialog appears only when something failed. The return value alone decides whether
        // onOptionsItemSelected goes on to doSave.
        if( !valid ) {
            UtilityLib.alertTool(builder, "請輸入正確內容", errorMessage, "確定", "");
        }
        return valid ;
    }
    private void doSave(){
        AlertDialog.Builder builder =  new AlertDialog.Builder(NV02B01M_01.this);
        String date = UtilityLib.getCurrEDate();
        // The case number is the string from getCurrEDate followed by the fixed suffix 00001.
        String caseNo = date+"00001";
        // The date and time are read once and reused for NV_APL_DATE, NV_APL_TIME and the combined
        // NV_ADD_DTTM and NV_UPD_DTTM, so all four agree.
        String currDate = UtilityLib.getCurrEDate();
        String currTime = UtilityLib.getCurrTime6();
        String rsnNm = UtilityLib.getString(nvAplRsn.getSelectedItem()); // 事由名稱
        // Becomes "0" when the name is not found in NVDT_INMT_RSN.
        String rsnCd = getRsnCdByName(rsnNm); // 事由 CD
        /** 組合表單資料 */

        content = new ContentValues();
        content.put("NV_CASE_NO",   caseNo);
        content.put("NV_APL_DATE",  currDate);
        content.put("NV_APL_TIME",  currTime);
        // Eleven fields go through cryptoEncrypt: name, birthday, ID, phone, email, address,
        // contact name, both contact phones, route and plan. getUnSendData decrypts exactly those.
        // Reason, dates, memo and codes are stored as plain text.
        content.put("NV_APL_NAME",  ( TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString( nvAplName.getText() )) ) );
        // The gender column is always written as "1"; the form has no gender input.
        content.put("NV_APL_GENDER","1");
        String birthDay =  UtilityLib.getString(nvAplBirthday.getText());

        // For 民國 the birthday is converted with getDateC2E and the calendar code is "1". For 西元 it
        // is stored as typed with code "2". getUnSendData reverses this mapping.
        if(nvAplBefRoc.getSelectedItemPosition()==0)
        {
            birthDay =UtilityLib.getDateC2E(birthDay) ;//轉換西元。
            content.put("NV_APL_BEF_ROC","1") ;

        }else
        {
            content.put("NV_APL_BEF_ROC","2") ;
        }
        content.put("NV_APL_BIRTHDAY", (TripleDesEncryptDecrypt.cryptoEncrypt(birthDay)));
        String IsNative =  "1";
        // Nationality position 1 is stored as "2" and any other position as "1".
        if(nvAplIsNative.getSelectedItemPosition()==1)
        {
            IsNative ="2";
        }
        content.put("NV_APL_IS_NATIVE",IsNative);
        // The ID is upper-cased before encryption, so the same ID typed in lower or upper case is
        // stored identically.
        content.put("NV_APL_IDN", (TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvAplIdn.getText()).toUpperCase() )));

        content.put("NV_APL_TEL", (TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvAPlTel.getText()) )));
        content.put("NV_APL_EMAIL",(TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvAplEmail.getText()))));
        content.put("NV_ADDRESS",(TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvAplAddress.getText()))));
        content.put("NV_CONT_NAME",(TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvAplContName.getText()))));
        content.put("NV_CONT_TEL_1",(TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvAplContTel1.getText()))));
        content.put("NV_CONT_TEL_2", (TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvAplContTel2.getText()))));
        content.put("NV_INMT_RSN_CD",rsnCd);//事由代碼
        content.put("NV_INMT_RSN_NM",rsnNm);//事由名稱
        /** 新增模式時清空欄位 */
        if(globalVariable.paraNewNvSeqNo.equals("0"))
        {

            // These place and unit keys are added only for a new record. When editing they are
            // absent from content, so the values handed to updateTable leave them out.
            content.put("NV_M_PLACE_CD","");
            content.put("NV_M_PLACE_NM","");
            content.put("NV_M_CITY_CD","");
            content.put("NV_M_CITY_NM","");
            content.put("NV_M_TOWN_CD","");
            content.put("NV_M_TOWN_NM","");
            content.put("NV_M_CL_TYPE","");
            content.put("NV_AC_UNIT_CD","");
            content.put("NV_AC_UNIT_NM","");
            content.put("NV_AC_B_UNIT_CD","");
            content.put("NV_AC_B_UNIT_NM","");
            content.put("NV_AC_UNIT_TEL","");

        }
        // Stay dates are converted with getDateC2E and stored without encryption.
        content.put("NV_SDATE", UtilityLib.getDateC2E(UtilityLib.getString(nvSDate.getText())));
        content.put("NV_EDATE", UtilityLib.getDateC2E(UtilityLib.getString(nvEDate.getText())));
        content.put("NV_ROUTE", (TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvRoute.getText()))));
        content.put("NV_PLAN", (TripleDesEncryptDecrypt.cryptoEncrypt(UtilityLib.getString(nvPlan.getText()))));

        content.put("NV_ATTACH", "");
        content.put("NV_MEMO",UtilityLib.getString(nvAplMemo.getText()));
        content.put("NV_APL_TYPE_CD","");
        content.put("NV_APL_TYPE_NM","");
        content.put("NV_APL_STAT_CD","");
        content.put("NV_APL_STAT_NM","");
        content.put("NV_ADULT_NUM","0");
        content.put("NV_INFANT_NUM","0");
        content.put("NV_NCARD","");

        String currDTTM = currDate+currTime;
        content.put("NV_ADD_DTTM",currDTTM);//未發送資料新增時間
        content.put("NV_UPD_DTTM",currDTTM);//未發送資料更新時間
        // "0" inserts a new row; otherwise the row with the current NV_SEQ_NO is overwritten with
        // content.
        if ((globalVariable.paraNewNvSeqNo).equals("0")) // 編輯還為新增
        {
            insert();//案件編號要回填。
        }else
        {
            update(globalVariable.paraNewNvSeqNo);

        }
        dbtest();

        // This check reads paraNewNvSeqNo after insert has reassigned it. Whether a newly inserted
        // record closes the screen therefore depends on what getMaxColumnVal returned. An edited
        // record always closes it.
        if(!globalVariable.paraNewNvSeqNo.equals("0"))
        {
            finish();
        }

    }
    private void insert() {
        // Writes content as a new row of the unsent table. doSave must have built content first.
        NvDBUtil.db.insert("NVDT_O_APL_BASIC_UNSEND", null, content);
        // The highest NV_SEQ_NO is taken as the new row's number and stored in the shared
        // application object. Later saves from this screen then update that row instead of
        // inserting another.
        globalVariable.paraNewNvSeqNo  = UtilityLib.getMaxColumnVal("NVDT_O_APL_BASIC_UNSEND","NV_SEQ_NO");
    }
    private void update(String seqNo) {
        // The sequence number is passed as a bound argument for the NV_SEQ_NO=? placeholder.
        String[] values = {seqNo};
        NvDBUtil.updateTable("NVDT_O_APL_BASIC_UNSEND", content,"NV_SEQ_NO=?" ,values) ;
    }
    private void getUnSendData(String seqNo)
    {
        String nvBefRoc = "";
        try {
            // Columns are read by position from select *, so the indexes follow the table's column
            // order. Index 4 is the name, 6 the calendar code, 7 the birthday, 8 nationality, 9 to
            // 15 the ID through contact phone 2, 17 the reason name, 30 and 31 the dates, 32 the
            // route, 33 the plan and 35 the memo. Adding or reordering columns shifts all of
            // these.
            String sql = "select * from NVDT_O_APL_BASIC_UNSEND where NV_SEQ_NO =" + seqNo;
            Cursor c;
            c = NvDBUtil.getCursor(sql);
            // With no matching row the form stays blank. Any exception is printed, and fields
            // already set keep their values.
            if (c.getCount() > 0)
            {
                c.moveToNext();
                       nvBefRoc = UtilityLib.getString(c.getString(6));
                    String NvBirthday = UtilityLib.getString(c.getString(7));
                    String nvIsNative = UtilityLib.getString(c.getString(8));
                    // The birthday is decrypted before calendar handling. Code "1" shows it
                    // through getDateE2C with 民國 selected; any other code shows it unchanged with
                    // 西元 selected.
                    NvBirthday=TripleDesEncryptDecrypt.cryptoDecrypt(NvBirthday);
                   if(nvBefRoc.equals("1"))
                   {
                       nvAplBirthday.setText(UtilityLib.getDateE2C(NvBirthday));
                       nvAplBefRoc.setSelection(0);

                   }else
                   {
                       nvAplBirthday.setText(NvBirthday);
                       nvAplBefRoc.setSelection(1);
                   }
                   if(nvIsNative.equals("1"))
                   {
                       nvAplIsNative.setSelection(0);
                   }else
                   {
                       nvAplIsNative.setSelection(1);
                   }
                    nvAplName.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(4))));
                    nvAplIdn.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(9))));
                    nvAPlTel.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(10))));
                    nvAplEmail.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(11))));
                    nvAplAddress.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(12))));
                    nvAplContName.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(13))));
                    nvAplContTel1.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(14))));
                    nvAplContTel2.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(15))));
                    int selectindex = 0;
                    // Finds the stored reason name in nvAplRsn's adapter list so the spinner shows
                    // the saved reason.
                    selectindex =  ((ArrayAdapter) nvAplRsn.getAdapter()).getPosition(c.getString(17));
                    nvAplRsn.setSelection(selectindex);




                    // Dates were saved through getDateC2E, so they are shown again through
                    // getDateE2C.
                    nvSDate.setText(UtilityLib.getDateE2C(UtilityLib.getString(c.getString(30))));
                    nvEDate.setText(UtilityLib.getDateE2C(UtilityLib.getString(c.getString(31))));
                    nvRoute.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(32))));
                    nvPlan.setText(TripleDesEncryptDecrypt.cryptoDecrypt(UtilityLib.getString(c.getString(33))));
                    nvAplMemo.setText(UtilityLib.getString(c.getString(35)));
            }
            c.close();

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private void dbtest() {

        String sql = "" ;
        sql = " select * from NVDT_O_APL_BASIC_UNSEND order by NV_SEQ_NO desc limit 2" ;
        Cursor c = NvDBUtil.getCursor(sql);
        String str = "" ;
        if ( c.getCount()>0 ){
            while( !c.isLast() ){
                c.moveToNext();
                int cnt = c.getColumnCount() ;
                str = "" ;
                for(int b=0; b<cnt; b++){
                    str = str + UtilityLib.getString(c.getString(b)) + "||";
                }
            }
        }
        c.close();
    }

    /**
     * Looks up the reason code by exact name, doubling single quotes inside the literal. Returns
     * "0" when no row matches or the query throws.
     */
    public  String getRsnCdByName( String rsnNm ) {
        String sql = "" ;
        String rsnCd="0" ;
        try{
            // 名稱中的單引號需跳脫
            sql = " select NV_INMT_RSN_CD " +
                  " from NVDT_INMT_RSN" +
                  " where NV_INMT_RSN_NM = '"+String.valueOf(rsnNm).replace("'", "''")+"'" ;
            Cursor c = NvDBUtil.getCursor(sql);
            if (c.getCount()>0){
                // Only the first matching row is read, so duplicate names yield the code of
                // whichever row the cursor returns first.
                c.moveToNext();
                rsnCd = UtilityLib.getString(c.getString(0)) ;
                c.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
       return rsnCd ;
    }
}// End Class
