/*
 * Holds a person's passport ID, phone, nickname and email with no setters; getID returns the
 * passport ID and getName the nickname.
 */
package npa.as.util.obj;

public class BGPersonalObj {
    /**
     * These "" defaults are always overwritten by the constructor, so a null argument stays null.
     */
    private String strPassportID = "";
    private String strPhone = "";
    private String strNickname = "";
    private String strEmail = "";

    public BGPersonalObj(String strPassportID, String strPhone, String strNickname, String strEmail){
        this.strPassportID = strPassportID;
        this.strPhone = strPhone;
        this.strNickname = strNickname;
        this.strEmail = strEmail;
    }

    public String getID(){
        return strPassportID;
    }

    public String getPhone(){
        return strPhone;
    }

    public String getName(){
        return strNickname;
    }

    public String getEmail(){ return strEmail; }
}
