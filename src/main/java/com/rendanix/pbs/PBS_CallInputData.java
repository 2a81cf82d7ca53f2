package com.rendanix.pbs;

/**
 * 說明：路況通報資料
 */
public class PBS_CallInputData {
    public PBS_CallInputData(String areacode, String direction, String roadareacode, String roadkindcode, int level, String kindcode, String kilstart, String kilend, String speedstart, String speedend, String roaddetail, String address1, String address2, String wayfrom1, String wayto1, String wayfrom2, String wayto2, int datastatus, String tablename, String stationnumber, String deviceid) {
        super();
        this.areacode = areacode;
        this.direction = direction;
        this.roadareacode = roadareacode;
        this.roadkindcode = roadkindcode;
        this.level = level;
        this.kindcode = kindcode;
        this.kilstart = kilstart;
        this.kilend = kilend;
        this.speedstart = speedstart;
        this.speedend = speedend;
        this.roaddetail = roaddetail;
        this.address1 = address1;
        this.address2 = address2;
        this.wayfrom1 = wayfrom1;
        this.wayto1 = wayto1;
        this.wayfrom2 = wayfrom2;
        this.wayto2 = wayto2;
        this.datastatus = datastatus;
        this.tablename = tablename;
        this.stationnumber = stationnumber;
        this.deviceid = deviceid;
    }

    private String areacode;
    private String direction;
    private String roadareacode;
    private String roadkindcode;
    private int level;
    private String kindcode;
    private String kilstart;
    private String kilend;
    private String speedstart;
    private String speedend;
    private String roaddetail;
    private String address1;
    private String address2;
    private String wayfrom1;
    private String wayto1;
    private String wayfrom2;
    private String wayto2;
    private int datastatus;
    private String tablename;
    private String stationnumber;
    private String deviceid;
}
