/*
 * Mutable holder for one lost-item report, with every value kept as a String. The constructor
 * fills fourteen fields, while the status, update and transfer date and time fields start null and
 * are filled only through their setters. Getters and setters store and return values as given,
 * with no checks or conversion.
 */
package com.rendanix.pbs;

/**
 * 說明：丟失物品資料
 */
public class PBS_LostThingData {
    /**
     * Parameter order differs from field order: lostplace is the fifth argument, before lostdate
     * and losttime, so positional callers must follow this signature rather than the field list.
     */
    public PBS_LostThingData(String classcode, String classcode2, String applicant, String tel, String lostplace,
                             String lostdate, String losttime, String applicantgender, String mainarticle, String cellimei,
                             String tablename, String stationnumber, String foreigner, String deviceid) {
        super();
        this.classcode = classcode;
        this.classcode2 = classcode2;
        this.applicant = applicant;
        this.tel = tel;
        this.lostdate = lostdate;
        this.losttime = losttime;
        this.lostplace = lostplace;
        this.applicantgender = applicantgender;
        this.mainarticle = mainarticle;
        this.cellimei = cellimei;
        this.tablename = tablename;
        this.stationnumber = stationnumber;
        this.foreigner = foreigner;
        this.deviceid = deviceid;
    }

    /**
     * deviceid is the last constructor argument and can be replaced later; a null passed in is
     * stored as is.
     */
    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    private String classcode;
    private String classcode2;
    private String applicant;
    private String tel;
    private String lostplace;
    private String lostdate;
    private String losttime;
    private String applicantgender;
    private String mainarticle;
    private String cellimei;
    /**
     * Not a constructor argument, so it stays null until setDatastatus runs.
     */
    private String datastatus;
    private String tablename;
    /**
     * These four date and time fields are also absent from the constructor and remain null until
     * set; their text format is not checked here.
     */
    private String updatedate;
    private String updatetime;
    private String transdate;
    private String transtime;
    private String stationnumber;
    private String foreigner;
    private String deviceid;

    /**
     * Each accessor below is a plain field read or write, so a value set through a setter comes
     * back unchanged from the matching getter.
     */
    public String getClasscode() {
        return classcode;
    }

    public void setClasscode(String classcode) {
        this.classcode = classcode;
    }

    public String getClasscode2() {
        return classcode2;
    }

    public void setClasscode2(String classcode2) {
        this.classcode2 = classcode2;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getLostplace() {
        return lostplace;
    }

    public void setLostplace(String lostplace) {
        this.lostplace = lostplace;
    }

    public String getApplicantgender() {
        return applicantgender;
    }

    public void setApplicantgender(String applicantgender) {
        this.applicantgender = applicantgender;
    }

    public String getMainarticle() {
        return mainarticle;
    }

    public void setMainarticle(String mainarticle) {
        this.mainarticle = mainarticle;
    }

    public String getCellimei() {
        return cellimei;
    }

    public void setCellimei(String cellimei) {
        this.cellimei = cellimei;
    }

    /**
     * Returns null for a record built only through the constructor.
     */
    public String getDatastatus() {
        return datastatus;
    }

    public void setDatastatus(String datastatus) {
        this.datastatus = datastatus;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * Date and time are kept in separate fields and are never combined or parsed in this class.
     */
    public String getLostdate() {
        return lostdate;
    }

    public void setLostdate(String lostdate) {
        this.lostdate = lostdate;
    }

    public String getLosttime() {
        return losttime;
    }

    public void setLosttime(String losttime) {
        this.losttime = losttime;
    }

    public String getUpdatedate() {
        return updatedate;
    }

    public void setUpdatedate(String updatedate) {
        this.updatedate = updatedate;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getTransdate() {
        return transdate;
    }

    public void setTransdate(String transdate) {
        this.transdate = transdate;
    }

    public String getTranstime() {
        return transtime;
    }

    public void setTranstime(String transtime) {
        this.transtime = transtime;
    }

    public String getStationnumber() {
        return stationnumber;
    }

    public void setStationnumber(String stationnumber) {
        this.stationnumber = stationnumber;
    }

    public String getForeigner() {
        return foreigner;
    }

    public void setForeigner(String foreigner) {
        this.foreigner = foreigner;
    }
}
