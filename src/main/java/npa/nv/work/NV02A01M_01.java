/*
 * Hub screen for one mountain-entry permit application: it opens the basic-data, go-place and
 * name-list screens and submits the finished case to the server. globalVariable.paraNewNvSeqNo is
 * the shared key of the case being edited, and "0" means none is saved yet. That key decides
 * whether the consent dialog is shown, which buttons are enabled and what the send button does.
 * Sending runs a fixed chain on the UI thread: check the network, load the case into
 * NvAplBasicData, refresh the reference tables, validate places, counts and dates, ask about full
 * places, then upload. A successful upload deletes the local unsent rows and resets the key to
 * "0".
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

import java.net.URLEncoder;
import java.util.Iterator;

import npa.nv.data.NvAplBasicData;
import npa.nv.util.NvDBUtil;
import npa.nv.util.NvFileUtil;
import npa.nv.util.NvJsonUtil;
import npa.nv.util.UtilityLib;
import npa.nv.util.ValidUtil;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NV02A01M_01 extends AppCompatActivity {
    View v;
    private final static boolean D = false;

    private final static String TAG = "NV";

    /**
     * Application object that carries paraNewNvSeqNo across activities; every check and delete in
     * this class reads the key from here at click time, not from a cached copy.
     */
    private MyApplication globalVariable;

    /**
     * Full-place flag from the last chkIsFull call ("1" means full). It is kept as a field because
     * sendAplData passes it into the basic-data JSON, so it must be assigned before sendAplData
     * runs.
     */
    private String chkIsFull = "0";


    /**
     * Sets the layout, shows the consent prompt for a case that has not been saved yet, and wires
     * the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nv02a01m01_fragment);
        v = findViewById(R.layout.nv02a01m01_fragment);
        globalVariable = (MyApplication) getApplicationContext();
        // The consent prompt appears only when no case is saved ("0"). Reopening an existing case
        // with a non-"0" key skips it.
        if(globalVariable.paraNewNvSeqNo.equals("0")){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("個人資料使用聲明");
            alertDialogBuilder
                    .setMessage("同意入山許可證申辦系統使用您的個人資料？")
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        // Agreeing only dismisses the dialog; the screen stays open for input.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes the screen before any case data is entered.
                            finish();
                        }
                    });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }

        // show() does not block, so the buttons are configured straight away while the consent
        // dialog is still open.
        setView();
    }

    /**
     * Runs from both onCreate and onResume, so button states and listeners are rebuilt each time
     * the screen comes back into view.
     */
    private void setView(){
        Button btnCaseAdd01 = (Button)findViewById(R.id.dtl_01);
        Button btnCaseAdd02 = (Button)findViewById(R.id.dtl_02);
        Button btnCaseAdd03 = (Button)findViewById(R.id.dtl_03);
        Button btnCaseAdd04 = (Button)findViewById(R.id.dtl_04);

        btnCaseAdd01.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_basic_click));
       btnCaseAdd02.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_goplace_click));
        btnCaseAdd03.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_namelist_click));
        btnCaseAdd04.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_send_click));

        // Without a saved case only the basic data button is usable
        if(globalVariable.paraNewNvSeqNo.equals("0")){
            btnCaseAdd02.setEnabled(false);
            btnCaseAdd03.setEnabled(false);
            btnCaseAdd04.setEnabled(false);
        } else {
            btnCaseAdd02.setEnabled(true);
            btnCaseAdd03.setEnabled(true);
            btnCaseAdd04.setEnabled(true);
        }

        // Each helper attaches one click listener. Buttons 2 to 4 also repeat the "0" check inside
        // the listener, so they stay guarded even if they are enabled.
        btn_goCaseAdd_01_lstr(btnCaseAdd01);
        btn_goCaseAdd_02_lstr(btnCaseAdd02);
        btn_goCaseAdd_03_lstr(btnCaseAdd03);

        btn_goCaseAdd_04_lstr(btnCaseAdd04);
    }


    /**
     * The basic-data button has no guard because that screen is where a case is first saved and
     * receives its key.
     */
    private void btn_goCaseAdd_01_lstr(Button btnCaseAdd){
        btnCaseAdd.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), NV02B01M_01.class);
                        startActivity(intent);

                    }
                }
        );
    }
    private void btn_goCaseAdd_02_lstr(Button btnCaseAdd){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        btnCaseAdd.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The key is read when the button is clicked, not when the listener is
                        // attached, so a case saved after setView ran is still seen.
                        if(!globalVariable.paraNewNvSeqNo.equals("0")) {
                            Intent intent = new Intent(v.getContext(), NV02B02M_01.class);
                            startActivity(intent);
                        } else {
                            UtilityLib.alertTool(alertDialogBuilder, "請先輸入案件基本資料", "請先輸入案件基本資料並儲存後，才可輸入前往地點資料。", "確定", "");
                        }
                    }
                }
        );
    }
    private void btn_goCaseAdd_03_lstr(Button btnCaseAdd){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        btnCaseAdd.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(!globalVariable.paraNewNvSeqNo.equals("0")) {
                            Intent intent = new Intent(v.getContext(), NV02B03M_01.class);
                            startActivity(intent);
                        } else {
                            UtilityLib.alertTool(alertDialogBuilder, "請先輸入案件基本資料", "請先輸入案件基本資料並儲存後，才可輸入入山名冊資料。", "確定", "");
                        }

                    }
                }
        );
    }
    /**
     * Send handler. It has three builders: the first for error alerts and the final "send?"
     * confirmation, the second for the full-place question, and the third for the success or
     * failure result. Builders are reused, so each later setPositiveButton replaces the earlier
     * one.
     */
    private void btn_goCaseAdd_04_lstr(Button btnCaseAdd){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
        final AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(this);

        btnCaseAdd.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Sending is refused when no case has been saved; that branch shows the
                        // message at the end of this method.
                        if(!globalVariable.paraNewNvSeqNo.equals("0")) {


                            // Without a connection, nothing is loaded or validated. The case stays
                            // in the unsent tables, which is what the dialog tells the user.
                            boolean success = ValidUtil.checkNetWork(v);

                            if(!success) {
                                UtilityLib.alertTool(alertDialogBuilder, "連線異常", "目前您的網路連線異常，請確認您的網路連線後再送件。\n本案件將暫存為未送出案件，日後您可於首頁按'未送出案件'按鈕查詢出本案件，繼續進行案件資料編輯或進行送出的動作。", "確認", "");
                            } else {

                                // Loads this case's saved basic data into NvAplBasicData's static
                                // fields. checkPlaceClose, setchkIsFullPara and
                                // setchkInTimeLimitPara all read those fields, so this call must
                                // come first.
                                NvAplBasicData.init("NVDT_O_APL_BASIC_UNSEND",globalVariable.paraNewNvSeqNo );

                                // Downloads the latest reference data and writes it into the local
                                // tables before any check runs.
                                prepareData();

                                boolean chkOk1 = false;

                                String errorMsg = "";
                                // checkPlaceClose shows its own dialog when it fails, which is why
                                // errorMsg is simply cleared in the else branch below.
                                chkOk1 = checkPlaceClose();
                                if (chkOk1) {
                                    chkOk1 = true;
                                } else {
                                    chkOk1 = false;
                                }

                                if(chkOk1) {
                                    // At least one saved go-place row is required. When this
                                    // fails, chkOk1 becomes false but the name-list check still
                                    // runs, so both problems can be reported together.
                                    int goPlaceCount = UtilityLib.getGoPlaceCount(globalVariable.paraNewNvSeqNo);

                                    if(goPlaceCount > 0) {
                                        chkOk1 = true;
                                    } else {
                                        chkOk1 = false;
                                        errorMsg = "請輸入至少一個前往地點並儲存後才可送件。";
                                    }

                                    int nameListCount = UtilityLib.getNameListCount("NVDT_O_NAMELIST_UNSEND", globalVariable.paraNewNvSeqNo);

                                    if(nameListCount <= 0) {
                                        // A newline is added only when an earlier check already
                                        // wrote a message. For example, with no places and no
                                        // names, the text becomes "place message\nname message".
                                        // With places present and no names, it is only the name
                                        // message.
                                        errorMsg = (chkOk1)?errorMsg:errorMsg+"\n";
                                        errorMsg += "請輸入至少一個入山名冊人員並儲存後才可送件。";
                                        chkOk1 = false;
                                    }

                                    if(!chkOk1) {
                                        UtilityLib.alertTool(alertDialogBuilder, "請輸入正確內容", errorMsg, "確定", "");
                                    }
                                } else {
                                    // The place-closure dialog has already been shown, so no
                                    // second alert is raised for this case.
                                    errorMsg = "";
                                }

                                if (chkOk1) {
                                    // Server check on the start date. "0" passes. "1" and "2" fail
                                    // with the messages below: applications for that date have
                                    // stopped, or are not open yet. Any download or parse failure
                                    // in chkInTimeLimit also yields "0".
                                    String chkInTime = chkInTimeLimit();

                                    if (chkInTime.equals("1")) {
                                        // chkOk1 is always true on entry to this block, so no
                                        // newline is added here and errorMsg starts out empty.
                                        errorMsg = (chkOk1)?errorMsg:errorMsg+"\n";
                                        errorMsg += "本入山許可證申辦案件所申請的起始停留期間已停止申辦入山許可證。";

                                        chkOk1 = false;
                                    }
                                    if (chkInTime.equals("2")) {
                                        errorMsg = (chkOk1)?errorMsg:errorMsg+"\n";
                                        errorMsg += "本入山許可證申辦案件所申辦的起始停留期間尚未開放申辦。";

                                        chkOk1 = false;
                                    }

                                    if (!chkOk1) {
                                        UtilityLib.alertTool(alertDialogBuilder, "請輸入正確內容", errorMsg, "確認", "");
                                    }
                                }

                                if(chkOk1) {
                                    // Stored in the field, not a local, because sendAplData reads
                                    // it when it builds the basic-data JSON. Choosing "是" below
                                    // therefore sends a case that carries the full flag.
                                    chkIsFull = chkIsFull();
                                    // When the place is full, the user must confirm twice: first
                                    // that they accept a full place, then the general
                                    // irreversible-send prompt. Otherwise only the second prompt
                                    // is shown.
                                    if(chkIsFull.equals("1")){
                                        alertDialogBuilder2.setTitle("欲前往的地點已額滿");
                                        alertDialogBuilder2
                                                .setMessage("您欲前往的地點已額滿，您是否仍要送出此申辦案件?")
                                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The same first builder that showed earlier error
                                                        // alerts is reused here; setting title, message and
                                                        // both buttons again overwrites whatever it held
                                                        // before.
                                                        alertDialogBuilder.setTitle("送出申辦案件?");
                                                        alertDialogBuilder
                                                                .setMessage("請務必確認您輸入的所有資料(包含申辦基本資料、前往地點、入山名冊等)皆正確無誤。本申辦案件一旦送出後即無法再進行修改。是否確定要送出本申辦案件?")
                                                                .setPositiveButton("送出", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // sendAplData returns the server-assigned case
                                                                        // number, or an empty string when writing, upload or
                                                                        // parsing failed.
                                                                        String newCaseNo = sendAplData();

                                                                        if(!newCaseNo.equals("")) {
                                                                            // Local rows are deleted only after a case number
                                                                            // comes back. After that, the key is reset so that
                                                                            // onResume and the home menu treat the screen as
                                                                            // having no case.
                                                                            deleteLocalAplData();

                                                                            globalVariable.paraNewNvSeqNo = "0";

                                                                            // Usage reporting is wrapped separately so that its
                                                                            // failure cannot stop the success message from
                                                                            // appearing.
                                                                            try {
                                                                                String tmUrl = "psAppUsage.svc/json/nv/"+ URLEncoder.encode("入山許可證")+"APP/1/" + URLEncoder.encode("申辦")+"/";
                                                                                UtilityLib.invokeAppverWS(tmUrl);
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }


                                                                            String msg = "您的入山許可證申辦案件送件成功。網路申辦序號為：" + newCaseNo + "，可至本系統首頁「查詢」功能查詢申辦進度，亦可透過電腦瀏覽器至警政署全球資訊網「入山案件申辦系統」之「進度查詢與取消作業」查詢申辦進度。";

                                                                            alertDialogBuilder3.setTitle("上傳成功");
                                                                            alertDialogBuilder3.setMessage(msg);
                                                                            alertDialogBuilder3.setPositiveButton("離開",
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                                                            // Leaving closes the screen; the case has already
                                                                                            // been removed locally and the key reset.
                                                                                            finish();

                                                                                        }
                                                                                    });

                                                                            AlertDialog bd = alertDialogBuilder3.create();
                                                                            bd.show();
                                                                        } else {
                                                                            // On failure the local rows and the key are left
                                                                            // untouched, so the user can press send again.
                                                                            UtilityLib.alertTool(alertDialogBuilder3, "申辦案件送件失敗", "您的入山許可證申辦案件送件失敗，請稍後再試。", "確定", "");
                                                                        }
                                                                    }
                                                                });
                                                        alertDialogBuilder.setNegativeButton("不送出",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        // if this button is clicked, just close
                                                                        // the dialog box and do nothing
                                                                    }
                                                                });

                                                        AlertDialog mydialog2 = alertDialogBuilder.create();
                                                        mydialog2.show();


                                                    }
                                                });
                                        alertDialogBuilder2.setNegativeButton("否",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // if this button is clicked, just close
                                                        // the dialog box and do nothing
                                                    }
                                                });

                                        AlertDialog mydialog3 = alertDialogBuilder2.create();
                                        mydialog3.show();
                                    }
                                    else {
                                        // The path for a place that is not full. The confirmation
                                        // and send steps match the inner chain of the full-place
                                        // branch.
                                        alertDialogBuilder.setTitle("送出申辦案件?");
                                        alertDialogBuilder
                                                .setMessage("請務必確認您輸入的所有資料(包含申辦基本資料、前往地點、入山名冊等)皆正確無誤。本申辦案件一旦送出後即無法再進行修改。是否確定要送出本申辦案件?")
                                                .setPositiveButton("送出", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String newCaseNo = sendAplData();

                                                        if(!newCaseNo.equals("")) {
                                                            deleteLocalAplData();

                                                            globalVariable.paraNewNvSeqNo = "0";

                                                            try {
                                                                String tmUrl = "psAppUsage.svc/json/nv/"+ URLEncoder.encode("入山許可證")+"APP/1/" + URLEncoder.encode("申辦")+"/";
                                                                UtilityLib.invokeAppverWS(tmUrl);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                            String msg = "您的入山許可證申辦案件送件成功。網路申辦序號為：" + newCaseNo + "，可至本系統首頁「查詢」功能查詢申辦進度，亦可透過電腦瀏覽器至警政署全球資訊網「入山案件申辦系統」之「進度查詢與取消作業」查詢申辦進度。";

                                                            alertDialogBuilder3.setTitle("上傳成功");
                                                            alertDialogBuilder3.setMessage(msg);
                                                            alertDialogBuilder3.setPositiveButton("離開",
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                                            finish();

                                                                        }
                                                                    });

                                                            AlertDialog bd = alertDialogBuilder3.create();
                                                            bd.show();
                                                        } else {
                                                            UtilityLib.alertTool(alertDialogBuilder3, "申辦案件送件失敗", "您的入山許可證申辦案件送件失敗，請稍後再試。", "確定", "");
                                                        }
                                                    }
                                                });
                                        alertDialogBuilder.setNegativeButton("不送出", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        });

                                        AlertDialog bd = alertDialogBuilder.create();
                                        bd.show();
                                    }
                                }
                            }
                        } else {
                            // Reached when paraNewNvSeqNo is "0": nothing has been saved yet, so
                            // there is nothing to send.
                            UtilityLib.alertTool(alertDialogBuilder, "尚未輸入申辦資料", "請依序輸入案件基本資料、前往地點資料及入山名冊資料並儲存後，才可送件。", "確定", "");
                        }
                    }
                }
        );
    }

    // Checks every chosen place for an entry ban during the stay period
    private boolean checkPlaceClose() {
        // Starts as true and is only ever set to false. An exception caught below therefore
        // returns whatever value had been reached up to that point.
        boolean success = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String closeMsg = "";

        try {
            int sDate = Integer.valueOf(NvAplBasicData.nvSdate);
            int eDate = Integer.valueOf(NvAplBasicData.nvEdate);

            String[] placeCodeArr, placeNameArr;
            // Each go-place row of this case gives a code and a display label built as
            // "place(city-town)". The label, not the code, is what gets passed to the stop checks
            // and shown in the message.
            Cursor cursor = NvDBUtil.getCursor("select NV_PLACE_CD,NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' from NVDT_O_GOPLACE_UNSEND where NV_BASIC_SEQ_NO = "+ globalVariable.paraNewNvSeqNo);

            if (cursor.getCount() > 0) {
                int i = 0;
                placeCodeArr = new String[cursor.getCount()];
                placeNameArr = new String[cursor.getCount()];
                // The cursor starts before the first row, and the loop stops once the row just
                // read is the last one. With 2 rows, it moves to row 0 and then row 1, reading
                // both and ending with i equal to 2.
                while(!cursor.isLast() && i!= cursor.getCount()) {
                    cursor.moveToNext();
                    placeCodeArr[i] = cursor.getString(0);
                    placeNameArr[i] =cursor.getString(1);
                    i++;
                }
            }
            else
                placeNameArr = null;

            cursor.close();

            for(int i=0; i< placeNameArr.length; i++) {
                String isStop = UtilityLib.checkIsStop(placeNameArr[i]);
                // "1" means the place has stop periods; the stay's start and end dates are passed
                // in. A non-null result gives the start and end of the conflicting range, which is
                // formatted into the message.
                if (isStop.equals("1")) {
                    String dateArr[] = {NvAplBasicData.nvSdate, NvAplBasicData.nvEdate};
                    String[] retDateArr = UtilityLib.checkIsStopPeriod(placeNameArr[i], dateArr);
                    if (retDateArr != null) {
                        success = false;
                        closeMsg += placeNameArr[i] + ":\n" + UtilityLib.formatE2CDate(retDateArr[0]) + "~" + UtilityLib.formatE2CDate(retDateArr[1]) + " 禁止入山\n";
                    }
                } else if (isStop.equals("2")) {
                    closeMsg += placeNameArr[i] + ":\n禁止入山中\n";
                    success = false;
                }
            }

            // All closed places are collected into one message, so the user sees a single dialog
            // listing every one.
            if(!success)
                UtilityLib.alertTool(alertDialogBuilder, "禁止入山", closeMsg, "確定", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return success;
    }

    /**
     * Asks the server whether the main place is full for this party size and start date. Only "1"
     * is treated as full by the caller. A failed download, an empty file or an exception leaves
     * the value at "0".
     */
    private String chkIsFull() {

        String isFlag="0";


        try {
            String serviceName = "chkIsFullFile";
            String[][] para = setchkIsFullPara();
            String tmpl = "NV02A01M_chkIsFull";

            // The reply arrives as a file under NvUnzipFiles. It is deleted right after reading so
            // that the next check reads a new reply.
            if (NvFileUtil.nvDownloadJson(serviceName, para, tmpl)) {
                String path = "NvUnzipFiles";
                String ts = "R-chkIsFull";
                String json = NvFileUtil.readFilesFromFolder(path, ts);
                NvFileUtil.deleteFilesFromFolder(path, "chkIsFull");

                if(!json.equals("")) {
                    JSONObject obj = new JSONObject(json);
                    isFlag = obj.getString("flag");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isFlag;
    }
    /**
     * Same download-read-delete pattern as chkIsFull, but for the start-date window. The default
     * of "0" means a failure here passes the date check.
     */
    private String chkInTimeLimit() {

        String isFlag="0";


        try {
            String serviceName = "chkInTimeLimitFile";
            String[][] para = setchkInTimeLimitPara();
            String tmpl = "NV02A01M_chkInTimeLimit";

            if (NvFileUtil.nvDownloadJson(serviceName, para, tmpl)) {
                String path = "NvUnzipFiles";
                String ts = "R-chkInTimeLimit";
                String json = NvFileUtil.readFilesFromFolder(path, ts);
                NvFileUtil.deleteFilesFromFolder(path, "chkInTimeLimit");

                if(!json.equals("")) {
                    JSONObject obj = new JSONObject(json);
                    isFlag = obj.getString("flag");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isFlag;
    }


    /**
     * Party size is adults plus infants from NvAplBasicData. For example, 3 adults and 1 infant
     * send bidNumber "4", together with the main place code and the start date.
     * NvAplBasicData.init must have run first.
     */
    private String[][] setchkIsFullPara() {
        String[][] para;

        try {
            int numPara = 3;
            para = new String[numPara][2];

            int nvPhoneNum = NvAplBasicData.nvAdultNum + NvAplBasicData.nvInfantNum;

            para[0][0] = "bidNumber";
            para[0][1] = Integer.toString(nvPhoneNum);
            para[1][0] = "placeCd";
            para[1][1] = NvAplBasicData.nvMPlaceCd;
            para[2][0] = "stayDateS";
            para[2][1] = NvAplBasicData.nvSdate;
        } catch(Exception ex){
            para = null;
        }

        return para;
    }
    /**
     * A single "date" parameter carrying the case's start date; it returns null only if building
     * the array throws.
     */
    private String[][] setchkInTimeLimitPara() {
        String[][] para;

        try {
            int numPara = 1;
            para = new String[numPara][2];
            para[0][0] = "date";
            para[0][1] = NvAplBasicData.nvSdate;

        } catch(Exception ex){
            para = null;
        }

        return para;

    }
    /**
     * Builds the four update-time parameters for the reference-data download. Each slot starts at
     * the same default timestamp.
     */
    private String[] getMaxUpdDttm(){
        //inmtPlacedate, climbPathdate, inmtRsndate, apldlParadate
        String inmtPlacedate = "20140101000001";
        String climbPathdate = "20140101000001";
        String inmtRsndate = "20140101000001";
        String apldlParadate = "20140101000001";
        String[] maxUpdDttm = {inmtPlacedate,climbPathdate,inmtRsndate,apldlParadate};


        try {
            Cursor cursor;
            String sql = "";
            // Only the place table is queried, so slot 0 is the only one that can change. Slots 1
            // to 3 always keep the default.
            sql = "select max(NV_UPD_DTTM) from NVDT_INMT_PLACE ";
            cursor = NvDBUtil.getCursor(sql);
            // A MAX aggregate without GROUP BY always returns exactly one row, so on an empty
            // table that row holds null and slot 0 keeps the default.
            if(cursor.getCount() > 0){
                cursor.moveToNext();
                if(!cursor.isNull(0))
                    maxUpdDttm[0] = cursor.getString(0);
            }
            cursor.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return maxUpdDttm;
    }

    /**
     * Order matters: maxUpdDttm index 0 to 3 maps to inmtPlacedate, climbPathdate, inmtRsndate and
     * apldlParadate respectively.
     */
    private String[][] setUseAppPara() {
        String[][] para;

        String[] maxUpdDttm = getMaxUpdDttm();

        int numPara = 4;
        para = new String[numPara][2];
        para[0][0] = "inmtPlacedate";
        para[0][1] = maxUpdDttm[0];
        para[1][0] = "climbPathdate";
        para[1][1] = maxUpdDttm[1];
        para[2][0] = "inmtRsndate";
        para[2][1] = maxUpdDttm[2];
        para[3][0] = "apldlParadate";
        para[3][1] = maxUpdDttm[3];

        return para;
    }



    /**
     * Refreshes local reference tables from one download. Each result file is read, deleted, and,
     * when it is not empty, passed to insertData for its table. If the download fails, every table
     * keeps its current contents.
     */
    private void prepareData() {
        try {
            String serviceName = "useAppFile";
            String[][] para = setUseAppPara();
            String tmpl = "useApp";

            // Each R- file is handled on its own, so an empty file leaves only that one table
            // untouched.
            if (NvFileUtil.nvDownloadJson(serviceName, para, tmpl)) {
                String path = "NvUnzipFiles";
                String ts = "R-NvdtTheNews";
                String json = NvFileUtil.readFilesFromFolder(path, ts);
                NvFileUtil.deleteFilesFromFolder(path, "NvdtTheNews");
                if(!json.equals("")) {
                    insertData("NVDT_THE_NEWS", json);
                }

                ts = "R-NvdtInmtPlace";
                json = NvFileUtil.readFilesFromFolder(path, ts);
                NvFileUtil.deleteFilesFromFolder(path, "NvdtInmtPlace");

                if(!json.equals("")) {
                    insertData("NVDT_INMT_PLACE", json);
                }


                ts = "R-NvdtClimbPath";
                json = NvFileUtil.readFilesFromFolder(path, ts);
                NvFileUtil.deleteFilesFromFolder(path, "NvdtClimbPath");
                if(!json.equals("")) {
                    insertData("NVDT_CLIMB_PATH", json);
                }

                ts = "R-NvdtInmtRsn";
                json = NvFileUtil.readFilesFromFolder(path, ts);
                NvFileUtil.deleteFilesFromFolder(path, "NvdtInmtRsn");
                if(!json.equals("")) {
                    insertData("NVDT_INMT_RSN", json);
                }

                ts = "R-NvdtApldlPara";
                NvFileUtil.readFilesFromFolder(path, ts);
                NvFileUtil.deleteFilesFromFolder(path, "NvdtApldlPara");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The transaction is marked successful only when all rows were written. If an exception
     * occurs, the deletes and writes that ran before it are rolled back.
     */
    private void insertData(String table, String data) {
        try {
            ContentValues values = new ContentValues();
            NvDBUtil.db.beginTransaction();

            JSONObject jsonObject = new JSONObject(data);

            Iterator<String> entryIt = jsonObject.keys();
            // Place rows are merged: each incoming place code first deletes the existing row with
            // that code, then inserts the new one. Local places missing from the download are
            // kept.
            if(table.equals("NVDT_INMT_PLACE")) {

                while(entryIt.hasNext()){
                    String key = entryIt.next().toString();
                    if(key.equals("count") || key.equals("flag")) {
                        continue;
                    }
                    // The record is stored as a string value and parsed again; getString throws if
                    // a required field is missing, and that rolls back the whole table.
                    JSONObject obj = new JSONObject(jsonObject.getString(key));
                    // 先刪除
                    NvDBUtil.deleteTable(table,"NV_PLACE_CD=?", new String[]{ obj.getString("id") });
                    // 指定欄位資料
                    values.put("NV_PLACE_CD", obj.getString("id"));
                    values.put("NV_PLACE_NM", obj.getString("nvPlaceNm"));
                    values.put("NV_CITY_CD", obj.getString("nvCityCd"));
                    values.put("NV_CITY_NM", obj.getString("nvCityNm"));
                    values.put("NV_TOWN_CD", obj.getString("nvTownCd"));
                    values.put("NV_TOWN_NM", obj.getString("nvTownNm"));
                    values.put("NV_CL_TYPE", obj.getString("nvClType"));
                    values.put("NV_AC_UNIT_CD", obj.getString("nvAcUnitCd"));
                    values.put("NV_AC_UNIT_NM", obj.getString("nvAcUnitNm"));
                    // These optional fields may be JSON null; they are stored as empty strings so
                    // the column never receives the literal text of a null.
                    if(obj.isNull("nvAcBUnitCd"))
                        values.put("NV_AC_B_UNIT_CD", "");
                    else
                        values.put("NV_AC_B_UNIT_CD", obj.getString("nvAcBUnitCd"));
                    if(obj.isNull("nvAcBUnitNm"))
                        values.put("NV_AC_B_UNIT_NM", "");
                    else
                        values.put("NV_AC_B_UNIT_NM", obj.getString("nvAcBUnitNm"));
                    values.put("NV_AC_UNIT_TEL", obj.getString("nvAcUnitTel"));
                    values.put("NV_O_PONUM_LMT", obj.getString("nvOPonumLmt"));
                    values.put("NV_IS_STOPIN", obj.getString("nvIsStopin"));
                    values.put("NV_STOPIN_SDATE", obj.getString("nvStopinSdate"));
                    values.put("NV_STOPIN_EDATE", obj.getString("nvStopinEdate"));
                    values.put("NV_STOPIN_RPRC", obj.getString("nvStopinRprc"));
                    values.put("NV_STOPIN_RSN", obj.getString("nvStopinRsn"));
                    values.put("NV_IS_SEND_MAIL", obj.getString("nvIsSendMail"));
                    values.put("NV_IS_ANNOUNCE", obj.getString("nvIsAnnounce"));
                    values.put("NV_DELETE_FLAG", obj.getString("nvDeleteFlag"));
                    values.put("NV_UPD_DTTM", obj.getString("nvUpdDttm"));
                    values.put("NV_UPD_NM", obj.getString("nvUpdNm"));
                    if(obj.isNull("nvE7Pcode"))
                        values.put("NV_E7_PCODE", "");
                    else
                        values.put("NV_E7_PCODE", obj.getString("nvE7Pcode"));
                    if(obj.isNull("nvE7Nvpcode"))
                        values.put("NV_E7_NVPCODE", "");
                    else
                        values.put("NV_E7_NVPCODE", obj.getString("nvE7Nvpcode"));
                    // values is reused for every row. Each row puts the same set of keys, so
                    // nothing from the previous record carries over.
                    NvDBUtil.db.insert(table, null, values);
                }
            }

            if(table.equals("NVDT_CLIMB_PATH")) {
                // Unlike places, climb paths, reasons and news are fully replaced: the table is
                // cleared with no condition, then every record is inserted.
                NvDBUtil.deleteTable(table,"", null);
                while(entryIt.hasNext()){
                    String key = entryIt.next().toString();
                    if (key.equals("count") || key.equals("flag")) {
                        continue;
                    }
                    JSONObject obj = new JSONObject(jsonObject.getString(key));
                    values.put("NV_CLIMBBOOK_CD", obj.getString("id"));
                    values.put("NV_CLIMBBOOK_NM", obj.getString("nvClimbbookNm"));
                    values.put("NV_LEVEL", obj.getString("nvLevel"));
                    values.put("NV_FATHER_CD", obj.getString("nvFatherCd"));
                    values.put("NV_DELETE_FLAG", obj.getString("nvDeleteFlag"));
                    values.put("NV_MEMO", obj.getString("nvMemo"));
                    values.put("NV_UPD_DTTM", obj.getString("nvUpdDttm"));
                    values.put("NV_UPD_NM", obj.getString("nvUpdNm"));
                    NvDBUtil.db.insert(table, null, values);
                }
            }

            if(table.equals("NVDT_INMT_RSN")) {
                NvDBUtil.deleteTable(table,"", null);
                while(entryIt.hasNext()){
                    String key = entryIt.next().toString();
                    if (key.equals("count") || key.equals("flag")) {
                        continue;
                    }
                    JSONObject obj = new JSONObject(jsonObject.getString(key));
                    values.put("NV_INMT_RSN_CD", obj.getString("id"));
                    values.put("NV_INMT_RSN_NM", obj.getString("nvInmtRsnNm"));
                    values.put("NV_DELETE_FLAG", obj.getString("nvDeleteFlag"));
                    values.put("NV_UPD_DTTM", obj.getString("nvUpdDttm"));
                    values.put("NV_UPD_NM", obj.getString("nvUpdNm"));
                    NvDBUtil.db.insert(table, null, values);
                }
            }

            if(table.equals("NVDT_THE_NEWS")) {
                NvDBUtil.deleteTable(table,"", null);
                while(entryIt.hasNext()){
                    String key = entryIt.next().toString();
                    if (key.equals("count") || key.equals("flag")) {
                        continue;
                    }
                    JSONObject obj = new JSONObject(jsonObject.getString(key));
                    values.put("NV_MSG_TYPE_CD", obj.getString("nvMsgTypeCd"));
                    values.put("NV_MSG_TYPE_NM", obj.getString("nvMsgTypeNm"));
                    values.put("NV_SC_SEQ_NO", obj.getString("nvScSeqNo"));
                    values.put("NV_MSG", obj.getString("nvMsg"));
                    values.put("NV_IS_LMT", obj.getString("nvIsLmt"));
                    values.put("NV_PUB_SDATE", obj.getString("nvPubSdate"));
                    values.put("NV_PUB_EDATE", obj.getString("nvPubEdate"));
                    values.put("NV_MEMO", obj.getString("nvMemo"));
                    values.put("NV_VER_FLAG", obj.getString("nvVerFlag"));
                    values.put("NV_IS_TOP", obj.getString("nvIsTop"));
                    values.put("NV_ADD_DTTM", obj.getString("nvAddDttm"));
                    values.put("NV_ADD_ID", obj.getString("nvAddId"));
                    values.put("NV_ADD_NM", obj.getString("nvAddNm"));
                    values.put("NV_ADD_UNIT_CD", obj.getString("nvAddUnitCd"));
                    values.put("NV_ADD_UNIT_NM", obj.getString("nvAddUnitNm"));
                    values.put("NV_UPD_DTTM", obj.getString("nvUpdDttm"));
                    values.put("NV_UPD_ID", obj.getString("nvUpdId"));
                    values.put("NV_UPD_NM", obj.getString("nvUpdNm"));
                    values.put("NV_UPD_UNIT_CD", obj.getString("nvUpdUnitCd"));
                    values.put("NV_UPD_UNIT_NM", obj.getString("nvUpdUnitNm"));
                    NvDBUtil.db.insert(table, null, values);

                }
            }

            NvDBUtil.db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            NvDBUtil.db.endTransaction();
        }
    }

    /**
     * Builds the upload from the three unsent tables, zips it, uploads it, and reads the new case
     * number from the reply. The upload folders are cleared whether or not the upload worked, so a
     * retry writes fresh files.
     */
    private String sendAplData() {
        // NVDT_O_APL_BASIC, NVDT_O_GOPLACE, NVDT_O_NAMELIST
        String upTime = UtilityLib.getCurrEDate()+UtilityLib.getCurrTime6();



        // Recounts adults and infants from the saved name list into the basic row, so the counts
        // in the JSON match the list actually being sent.
        updateBasicAdultCount();
        updateBasicAdultCount();

        // chkIsFull is the field set in the send handler, so this must run after the full check.
        String jsn = NvJsonUtil.getAplBasicJsn("NVDT_O_APL_BASIC_UNSEND", globalVariable.paraNewNvSeqNo, chkIsFull);
        String newCaseNo = "";
        // upTime makes all three files share one timestamp suffix. A table that yields empty JSON
        // simply adds no file to the zip.
        if(!jsn.equals(""))
            NvFileUtil.writeTxtFile("NvUploadFolder", "R-NvdtOAplBasic-" + upTime + ".txt", jsn);

        jsn = NvJsonUtil.getGoPlacetJsn("NVDT_O_GOPLACE_UNSEND", globalVariable.paraNewNvSeqNo);
        if(!jsn.equals(""))
            NvFileUtil.writeTxtFile("NvUploadFolder"  , "R-NvdtOGoplace-" + upTime + ".txt", jsn);

        jsn = NvJsonUtil.getNameListJsn("NVDT_O_NAMELIST_UNSEND", globalVariable.paraNewNvSeqNo);
        if(!jsn.equals(""))
            NvFileUtil.writeTxtFile("NvUploadFolder", "R-NvdtONamelist-" + upTime + ".txt", jsn);

        NvFileUtil.CreateZipFilesFromFolder("NvUploadFolder", "NvUploadZip", "UploadZip.zip");

        HttpEntity httpEntity = (HttpEntity) NvFileUtil.uploadUsingMultipartEntity("NvUploadZip", "NvUploadZip.zip");

        // The server reply is unpacked to NvUnzipFiles, and its "flag" value is the new case
        // number. Any failure leaves newCaseNo empty, which the caller treats as a failed send.
        if(NvFileUtil.nvDownloadHttpEntity(httpEntity, "newCaseNo")){
            String path = "NvUnzipFiles";
            String ts = "R-newCaseNO";


            try {
                String json = NvFileUtil.readFilesFromFolder(path, ts);
                System.out.println(json);
                NvFileUtil.deleteFilesFromFolder(path, "newCaseNO");
                if(!json.equals("")) {
                    JSONObject jsonObject = new JSONObject(json);
                    newCaseNo = jsonObject.getString("flag");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // Cleanup runs on both success and failure, so the next attempt cannot upload stale files.
        NvFileUtil.deleteFilesFromFolder("NvUploadZip", "UploadZip");
        NvFileUtil.deleteFilesFromFolder("NvUploadFolder", "NvdtOAplBasic");
        NvFileUtil.deleteFilesFromFolder("NvUploadFolder", "NvdtOGoplace");
        NvFileUtil.deleteFilesFromFolder("NvUploadFolder", "NvdtONamelist");


        return newCaseNo;
    }

    /**
     * The adult flag '1' and '0' split the name list into adult and infant counts, which are
     * written as strings to the basic row. For example, 2 rows with '1' and 1 row with '0' store
     * "2" and "1".
     */
    private void updateBasicAdultCount() {
        try {
            String sql, tableName = "NVDT_O_APL_BASIC_UNSEND";
            String[] whereArgs = new String[] {globalVariable.paraNewNvSeqNo};

            sql = "select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = "+globalVariable.paraNewNvSeqNo + " and NV_IS_ADULT = '1'";
            Cursor cursor = NvDBUtil.getCursor(sql);
            // A COUNT(*) query always returns one row, so moving to it is safe; a case with no
            // names counts 0.
            cursor.moveToNext();
            int adultNum = cursor.getInt(0);
            cursor.close();
            System.out.println("this adult..."+adultNum);
            sql = "select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = "+globalVariable.paraNewNvSeqNo + " and NV_IS_ADULT = '0'";
            cursor = NvDBUtil.getCursor(sql);
            cursor.moveToNext();
            int infantNum = cursor.getInt(0);
            cursor.close();

            System.out.println("this infant..."+infantNum);

            ContentValues values = new ContentValues();

            values.put("NV_ADULT_NUM", Integer.toString(adultNum));
            values.put("NV_INFANT_NUM", Integer.toString(infantNum));

            NvDBUtil.updateTable(tableName, values, "NV_SEQ_NO=?", whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the case's basic row by NV_SEQ_NO, and its place and name rows by NV_BASIC_SEQ_NO.
     * It is called only after the server has returned a case number.
     */
    private void deleteLocalAplData() {
        String[] whereArgs = new String[] {globalVariable.paraNewNvSeqNo};

        NvDBUtil.deleteTable("NVDT_O_APL_BASIC_UNSEND","NV_SEQ_NO=?", whereArgs);
        NvDBUtil.deleteTable("NVDT_O_GOPLACE_UNSEND", "NV_BASIC_SEQ_NO=?", whereArgs);
        NvDBUtil.deleteTable("NVDT_O_NAMELIST_UNSEND", "NV_BASIC_SEQ_NO=?", whereArgs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mtn_case_add_flow, menu);
        return true;
    }


    /**
     * The home action leaves this screen. With a saved case, the user confirms first; the case
     * stays in the unsent tables either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AlertDialog.Builder alertDialogBuilder4 = new AlertDialog.Builder(this);


        if (id == R.id.action_home) {
            if(!globalVariable.paraNewNvSeqNo.equals("0")) {
                alertDialogBuilder4.setTitle("申辦案件尚未送件");
                alertDialogBuilder4.setMessage("您的申辦案件尚未送件。若欲送件請按 送件 按鈕；若不送件直接回首頁，則本案件將暫存為未送出案件，日後您可於首頁按 未送出案件 按鈕查詢出本案件繼續進行案件資料編輯或進行送出的動作。是否確認不送件直接回首頁？");
                alertDialogBuilder4.setPositiveButton("是",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The key is reset before closing so the next visit starts as a
                                // new case; the stored rows remain available from the unsent-cases
                                // list.
                                globalVariable.paraNewNvSeqNo = "0";
                                finish();
                            }
                        });
                alertDialogBuilder4.setNegativeButton("否",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        });

                AlertDialog ad2 = alertDialogBuilder4.create();
                ad2.show();
            } else {
                globalVariable.paraNewNvSeqNo = "0";
                finish();
            }
        }
        // The home action is not consumed here; the result from the superclass is returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Coming back from the data screens may have saved a case and changed paraNewNvSeqNo, so the
     * button states are recomputed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setView();
    }
}
