/*
 * Holds one phone-book entry with an ID, a checked flag, name, phone and email; only the checked
 * flag and the status can change after construction.
 */
package npa.as.util.obj;

public class BGPhoneDataObj {
    int intID = 0;
    boolean blnChk = false;
    String strName = "";
    String strPhoneNum = "";
    String strEmail = "";
    /**
     * Not set by the constructor; stays "" until SetStatus and is read through getMyStatus.
     */
    String strStatus = "";

    public BGPhoneDataObj(int intID, boolean blnChk, String strName, String strPhoneNum ,String strEmail) {
        this.intID = intID;
        this.blnChk = blnChk;
        this.strName = strName;
        this.strPhoneNum = strPhoneNum;
        this.strEmail = strEmail;
    }

    public int getID() {
        return intID;
    }

    public boolean getChk() {
        return blnChk;
    }

    public String getName() {
        return strName;
    }

    public String getPhoneNum() {
        return strPhoneNum;
    }

    public String getEmail() {
        return strEmail;
    }

    public void SetChk(boolean blnChk){
        this.blnChk = blnChk;
    }

    public void SetStatus(String strStatus){this.strStatus = strStatus;}
    public String getMyStatus(){ return strStatus;}
}
