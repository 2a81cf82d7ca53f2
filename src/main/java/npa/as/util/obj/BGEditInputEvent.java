/*
 * Watches an EditText and strips the separator strings kept in BGService from what the user types,
 * showing a toast that names the separators found. For the car-information field it also stores
 * the text in BGService.gstrActvityInformation and in the default SharedPreferences on every
 * change.
 */
package npa.as.util.obj;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import npa.as.util.BGService;

import tw.gov.prisalin.callservice.R;

public class BGEditInputEvent implements TextWatcher {
    EditText edit = null;
    Context context = null;

    public BGEditInputEvent(Context context, EditText edit) {
        this.context = context;
        this.edit = edit;
    }

    /**
     * Calling setText below fires this method again; that second pass normally finds no
     * separators, so the cleanup stops after one repeat.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (edit != null) {
            String strcontent = edit.getText().toString().trim();

            List<String> lstSplit = new ArrayList<>();
            lstSplit.add(BGService.gstrStartCode);
            lstSplit.add(BGService.gstrEndCode);
            lstSplit.add(BGService.gstrColSplit);
            lstSplit.add(BGService.gstrValueSplit);
            lstSplit.add(BGService.gstrInformationEverySplit);
            lstSplit.add(BGService.gstrListSplit);
            lstSplit.add(BGService.gstrInformationSubSplit);

            boolean blnShow = false;
            String strMsg = "";

            for (String strSplit : lstSplit) {
                if (strcontent.indexOf(strSplit) != -1) {
                    blnShow = true;
                    strMsg += strSplit + " ";

                    // Text that is neither 1 to 100 letters, digits, underscores and CJK
                    // characters nor something@something is cleared entirely; with a separator
                    // "|", "ab|c" becomes "" while "a@b|c" becomes "a@bc".
                    if (!strcontent.matches("^[0-9A-Za-z_\u4e00-\u9fa5]{1,100}$") && !strcontent.matches("^(.+)@(.+)$")) {
                        strcontent = "";
                    }

                    // The backslash makes a single regex metacharacter, such as |, match
                    // literally.
                    strcontent = strcontent.replaceAll("\\" + strSplit, "");
                }
            }

            if (blnShow) {
                edit.setText(strcontent);
                edit.setSelection(strcontent.length());
                Toast.makeText(context, "輸入內容不得有" + strMsg.trim() + "符號", Toast.LENGTH_LONG).show();
            }

            // Reads the text after any cleanup, so the stored value has the separators removed.
            if (edit.getId() == R.id.txtCarInfomation) {
                BGService.gstrActvityInformation = edit.getText().toString();

                SharedPreferences shpf = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = shpf.edit();
                editor.putString("ActvityInformation", BGService.gstrActvityInformation);
                // commit writes synchronously, once per text change.
                editor.commit();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
