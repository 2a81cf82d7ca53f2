/*
 * Holds the ten views of one friend row: a delete button and nine text views for ID, status,
 * nickname, phone, email, coordinates, GPS time, update time and notice. The constructor stores
 * the references as given, without null checks, and the getters hand back those same objects, so
 * text set through them shows in that row.
 */
package npa.as.util.obj;

import android.widget.Button;
import android.widget.TextView;

public class BGFriendViewObj {
    /**
     * Fields are package-private, so classes in npa.as.util.obj can read them directly as well as
     * through the getters.
     */
    Button btnDel = null;
    TextView txtFriendPassportID = null;
    TextView txtFriendStatus = null;
    TextView txtFriendNickname = null;
    TextView txtFriendPhoneNum = null;
    TextView txtFriendEmail = null;
    TextView txtFriendLngLat = null;
    TextView txtFriendGPSTime = null;
    TextView txtFriendUpdateTime = null;
    TextView txtFriendNotice = null;

    public BGFriendViewObj(Button btnDel,
                           TextView txtFriendPassportID, TextView txtFriendStatus, TextView txtFriendNickname,
                           TextView txtFriendPhoneNum, TextView txtFriendEmail, TextView txtFriendLngLat,
                           TextView txtFriendGPSTime, TextView txtFriendUpdateTime,
                           TextView txtFriendNotice) {
        this.btnDel = btnDel;
        this.txtFriendPassportID = txtFriendPassportID;
        this.txtFriendStatus = txtFriendStatus;
        this.txtFriendNickname = txtFriendNickname;
        this.txtFriendPhoneNum = txtFriendPhoneNum;
        this.txtFriendEmail = txtFriendEmail;
        this.txtFriendLngLat = txtFriendLngLat;
        this.txtFriendGPSTime = txtFriendGPSTime;
        this.txtFriendUpdateTime = txtFriendUpdateTime;
        this.txtFriendNotice = txtFriendNotice;
    }

    public Button getBtndel() {
        return btnDel;
    }

    public TextView getTxtFriendPassportID() {
        return txtFriendPassportID;
    }

    public TextView getTxtFriendStatus() {
        return txtFriendStatus;
    }

    public TextView getTxtFriendNickname() {
        return txtFriendNickname;
    }

    public TextView getTxtFriendPhoneNum() {
        return txtFriendPhoneNum;
    }

    public TextView getTxtFriendEmail() {
        return txtFriendEmail;
    }

    public TextView getTxtFriendLngLat() {
        return txtFriendLngLat;
    }

    public TextView getTxtFriendGPSTime() {
        return txtFriendGPSTime;
    }

    public TextView getTxtFriendUpdateTime() {
        return txtFriendUpdateTime;
    }

    public TextView getTxtFriendNotice() {
        return txtFriendNotice;
    }

    /**
     * Returns the same button as getBtndel.
     */
    public Button getDel() {
        return btnDel;
    }

}
