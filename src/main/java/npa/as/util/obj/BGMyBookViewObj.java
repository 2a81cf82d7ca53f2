/*
 * Holds the check box and the name, phone and email text views of one selectable contact row; the
 * constructor stores them as given and the getters return those same views.
 */
package npa.as.util.obj;

import android.widget.CheckBox;
import android.widget.TextView;

public class BGMyBookViewObj {
    CheckBox chk = null;
    TextView txtName = null;
    TextView txtPhoneNum = null;
    TextView txtEmail = null;

    public BGMyBookViewObj(CheckBox chk, TextView txtName, TextView txtPhoneNum, TextView txtEmail) {
        this.chk = chk;
        this.txtName = txtName;
        this.txtPhoneNum = txtPhoneNum;
        this.txtEmail = txtEmail;
    }

    public CheckBox getChk() {
        return chk;
    }

    public TextView getTxtName() {
        return txtName;
    }

    public TextView getTxtPhonenum() {
        return txtPhoneNum;
    }

    public TextView getTxtEmail() {
        return txtEmail;
    }
}
