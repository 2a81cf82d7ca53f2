package com.rendanix.pbs;

/**
 * 說明：協尋失蹤人口資料
 */
public class PBS_LostPeopleData {
    public PBS_LostPeopleData(String reportnumber, String gender, int classcode, String name, String birthday, String age, String lostdate, String losttime, String lostplace, String feature, String memo, String applicant, String tel, int datastatus, String tablename, String stationnumber, String deviceid) {
        super();
        this.reportnumber = reportnumber;
        this.gender = gender;
        this.classcode = classcode;
        this.name = name;
        this.birthday = birthday;
        this.age = age;
        this.lostdate = lostdate;
        this.losttime = losttime;
        this.lostplace = lostplace;
        this.feature = feature;
        this.memo = memo;
        this.applicant = applicant;
        this.tel = tel;
        this.datastatus = datastatus;
        this.tablename = tablename;
        this.stationnumber = stationnumber;
        this.deviceid = deviceid;
    }

    private String reportnumber;
    private String gender;
    private int classcode;
    private String name;
    private String birthday;
    private String age;
    private String lostdate;
    private String losttime;
    private String lostplace;
    private String feature;
    private String memo;
    private String applicant;
    private String tel;
    private int datastatus;
    private String tablename;
    private String stationnumber;
    private String deviceid;
}
