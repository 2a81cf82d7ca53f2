package com.rendanix.pbs;

/**
 * 說明：協尋失車資料
 */
public class PBS_LostCarData {
    public PBS_LostCarData(String reportnumber, String cartype, String applicant, String tel, String lostplace, String detail, String owner, String ownertel, String address, String color, String year, String gas, String carnumber, String carbrand, int datastatus, String tablename, String stationnumber, String deviceid) {
        super();
        this.reportnumber = reportnumber;
        this.cartype = cartype;
        this.applicant = applicant;
        this.tel = tel;
        this.lostplace = lostplace;
        this.detail = detail;
        this.owner = owner;
        this.ownertel = ownertel;
        this.address = address;
        this.color = color;
        this.year = year;
        this.gas = gas;
        this.carnumber = carnumber;
        this.carbrand = carbrand;
        this.datastatus = datastatus;
        this.tablename = tablename;
        this.stationnumber = stationnumber;
        this.deviceid = deviceid;
    }

    private String reportnumber;
    private String cartype;
    private String applicant;
    private String tel;
    private String lostplace;
    private String detail;
    private String owner;
    private String ownertel;
    private String address;
    private String color;
    private String year;
    private String gas;
    private String carnumber;
    private String carbrand;
    private int datastatus;
    private String tablename;
    private String stationnumber;
    private String deviceid;
}
