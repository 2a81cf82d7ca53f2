/*
 * Recovers an existing account by phone number: the user asks for a verification code to be
 * resent, then submits the phone number and the code. Both buttons check the input and post a
 * caret-separated request string as message 0 to the static handler. That handler checks the
 * network, shows a progress dialog keyed by the request string and forwards the string to
 * BGService.handler. A later message 1 with the same key closes that progress and may show a
 * failure notice. Message 4 finishes the screen and message 5 shows a notice. onDestroy drops
 * queued work and clears the static handler only if this instance installed it.
 */
package npa.as.util.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import npa.as.util.BGService;
import npa.as.util.obj.BGEditInputEvent;
import npa.as.util.progressdialog.BGCloseProgress;
import npa.as.util.progressdialog.BGShowProgress;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class BGFindAccount extends BGBaseActivity {
    /**
     * Static so code outside this activity can post to it; each onCreate replaces it, so the most
     * recently created instance receives the messages.
     */
    public static Handler handler;

    Button btnfindaccountenter = null;

    Button btnfindaccountback = null;

    Button btnfindaccountopencode = null;

    EditText editfindaccountopencode = null;

    EditText editfindaccountphonenum = null;

    Dialog dialog = null;

    /**
     * Remembers the handler this instance installed, so onDestroy does not clear one installed
     * later by another instance.
     */
    private Handler ownHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, and the custom title layout is
        // applied only when the feature was granted.
        boolean showTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.bgfindaccount);
        if (showTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }

        editfindaccountopencode = (EditText) findViewById(R.id.editfindaccountopencode);
        editfindaccountphonenum = (EditText) findViewById(R.id.editfindaccountphonenum);

        btnfindaccountenter = (Button) findViewById(R.id.btnfindaccountenter);
        btnfindaccountback = (Button) findViewById(R.id.btnfindaccountback);
        btnfindaccountopencode = (Button) findViewById(R.id.btnfindaccountopencode);
        editfindaccountopencode.addTextChangedListener(new BGEditInputEvent(this, editfindaccountopencode));

        btnfindaccountopencode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String cellphone = editfindaccountphonenum.getText().toString();
                String errors = "";
                // Only the character count is checked, so any 10 characters pass and a 9-digit
                // number is rejected with a toast.
                if (cellphone.length() != 10) {
                    errors = "手機號碼格式有誤";
                }

                if (!errors.equals("")) {
                    Toast.makeText(BGFindAccount.this, errors, Toast.LENGTH_SHORT).show();
                } else {
                    // For example, phone 0912345678 gives
                    // Act=ReSendOpenCode^PnrPhone=0912345678^ReSendType=OldUser, which message 0
                    // sends.
                    String sendstr = "Act=ReSendOpenCode^PnrPhone=" + cellphone + "^ReSendType=OldUser";
                    handler.sendMessage(handler.obtainMessage(0, sendstr));
                }

            }
        });

        btnfindaccountenter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = editfindaccountphonenum.getText().toString();
                String OpenCode = editfindaccountopencode.getText().toString();
                String errors = "";
                // The phone number is checked first, so when both fields are bad only the phone
                // message is shown.
                if (phone.length() != 10) {
                    errors = "手機號碼格式有誤，請重新輸入";
                } else if (OpenCode.length() == 0) {
                    errors = "請輸入驗證碼";
                }
                if (!errors.equals("")) {
                    Toast.makeText(BGFindAccount.this, errors, Toast.LENGTH_SHORT).show();
                } else {
                    // The code goes into the string as typed; a code containing ^ would change how
                    // the fields are split.
                    String sendstr = "Act=OpenOldAccount^PnrPhone=" + phone + "^OpenCode=" + OpenCode;
                    handler.sendMessage(handler.obtainMessage(0, sendstr));
                }
            }
        });
        btnfindaccountback.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Lock local to this onCreate; it serialises only messages handled by this handler
        // instance.
        final Object obj = new Object();
        // 0: send request with progress, 1: close progress, 4: finish, 5: show notice
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    synchronized (obj) {
                        int i = msg.what;
                        switch (i){
                            case 0:
                                // When bgbaseactivity is null the network check is skipped and the
                                // request still goes ahead.
                                if ((bgbaseactivity != null) && (!BGService._checkNetwork(bgbaseactivity))) {
                                    Toast.makeText(bgbaseactivity, "沒有網路。", Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    String key = String.valueOf(msg.obj);
                                    // The request string is also the progress key, so the message
                                    // 1 that closes this progress must carry the same string.
                                    BGShowProgress progress = new BGShowProgress(bgbaseactivity, handler, "請稍候",
                                            key);
                                    handler.post(progress);
                                    // If BGService has no handler, the progress dialog is still
                                    // shown but no request is sent.
                                    if (BGService.handler != null) {
                                        Message bgservicemsg = new Message();
                                        bgservicemsg.what = 0;
                                        bgservicemsg.obj = key;
                                        BGService.handler.sendMessage(bgservicemsg);

                                    }
                                }
                                break;
                            case 1:
                                if ((BGShowProgress.gprogressdialog != null)
                                        && (BGShowProgress.gprogressdialog.isShowing())) {
                                    String key = String.valueOf(msg.obj);
                                    // A close message whose key does not match the dialog now
                                    // showing is ignored, so stale replies cannot close a newer
                                    // request's progress.
                                    if (BGShowProgress.gprogressdialog.getKey().equals(key)) {

                                        BGCloseProgress progressclose = new BGCloseProgress(key);
                                        handler.post(progressclose);
                                        // 傳送失敗
                                        if (msg.arg1 == 1) {
                                            NoticeDialog(BGFindAccount.this, "傳送失敗,請檢查網路狀態或稍後再試");
                                        }

                                    }
                                }
                                break;
                            case 4:
                                finish();
                                break;
                            case 5:
                                // After showing the notice, case 5 runs on into the default
                                // branch's break.
                                String message = String.valueOf(msg.obj);
                                NoticeDialog(BGFindAccount.this, message);
                            default:
                                break;
                        }
                    }
                }catch (Exception e){

                }
            }
        };
        ownHandler = handler;

        _initControls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        btnfindaccountenter = null;
        btnfindaccountback = null;
        btnfindaccountopencode = null;
        editfindaccountopencode = null;
        editfindaccountphonenum = null;
        // Removing every callback and message stops queued progress or notice work from running
        // after the screen is gone.
        if (ownHandler != null) {
            ownHandler.removeCallbacksAndMessages(null);
            // If a newer instance has already replaced the static handler, that handler is left in
            // place.
            if (handler == ownHandler) {
                handler = null;
            }
            ownHandler = null;
        }
        System.gc();
    }

    private void _initControls() {
        thisActivity = this;
        setBarTitle("回復帳號");
        setLeftButton(R.string.bgapp_name, BGMain.class);
        setRightButton(0, NpaCallActivity.class);

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Dismisses any notice still showing, so this field refers to at most one visible notice at a
     * time.
     */
    private void NoticeDialog(Context context, String message) {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }

        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.bgdialog_layout);


        TextView txtdialog_message = (TextView) dialog.findViewById(R.id.txtdialog_message);
        txtdialog_message.setText(message);

        final Button btndialog_enter = (Button) dialog.findViewById(R.id.btndialog_enter);


        dialog.show();

        // The OK button only dismisses the dialog if it is still showing, so a second tap does
        // nothing.
        btndialog_enter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        });

    }
}
