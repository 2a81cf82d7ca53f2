/*
 * Holds the status, name, phone and email text views of one person row; the constructor stores
 * them as given and each getter returns the same view.
 */
package npa.as.util.obj;

import android.widget.TextView;

public class BGPersonViewObj {
    TextView txtStatus = null;
    TextView txtName = null;
    TextView txtPhoneNum = null;
    TextView txtEmail = null;

    public BGPersonViewObj(TextView txtStatus, TextView txtName, TextView txtPhoneNum, TextView txtEmail) {
        this.txtStatus = txtStatus;
        this.txtName = txtName;
        this.txtPhoneNum = txtPhoneNum;
        this.txtEmail = txtEmail;
    }

    public TextView getTxtStatus() {
        return txtStatus;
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
