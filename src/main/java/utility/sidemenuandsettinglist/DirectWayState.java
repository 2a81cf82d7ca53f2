/*
 * Declares a flat set of constants with no fields, constructors or methods. Declaration order
 * fixes ordinal() and the order of values(). Inserting a constant therefore shifts the ordinal of
 * every constant after it, while appending at the end keeps earlier ordinals. Blank lines group
 * the constants only visually. Most names end in _DirectWayState, but several do not, so code that
 * builds a name by adding that suffix and calling valueOf would throw IllegalArgumentException for
 * those.
 */
package utility.sidemenuandsettinglist;

/**
 * 紀錄三層目錄點擊後的跳轉狀態
 */
public enum DirectWayState {
    onCallService_DirectWayState,
    videoReport_DirectWayState,
    policeRadio_DirectWayState,
    policeOrder_DirectWayState,
    service_DirectWayState,
    traffic_DirectWayState,
    facebookLink_DirectWayState,
    pushNews_DirectWayState,
    howToUse_DirectWayState,
    else_DirectWayState,

    phone_110_DirectWayState,
    phone_165_DirectWayState,
    phone_113_DirectWayState,
    escape_DirectWayState,
    lostVeh_DirectWayState,
    safeGuard_DirectWayState,
    caseReport_DirectWayState,
    police_Missing_DirectWayState,
    illegal_Towing_DirectWayState,          //違規車輛拖吊路段查詢

    real_Time_Traffic_Search_DirectWayState,    //即時路況查詢
    real_Time_Traffic_Notifiy_DirectWayState,   //即時路況通報
    speed_Law_Enforcement_DirectWayState,       //全國科技執法地圖
    prevent_Drunk_DirectWayState,               //防酒駕親友黑名單
    into_Mountain_Apply_DirectWayState,         //入山（海）申請
    lost_Car_DirectWayState,
    lost_People_DirectWayState,                 //失蹤人口協尋
    about_Law_DirectWayState,                   //法律案件
    Air_Defense_DirectWayState,                 //民防訊息
    Air_Defense_GPS_DirectWayState,             //民防訊息GPS
    Air_Defense_Refuge_DirectWayState,          //民防訊息避難
    Air_Defense_Fire_DirectWayState,            //民防訊息防災
    mult_Greeting_DirectWayState,               //多國語言問候
    report_Location_Infomation_DirectWayState,  //回報位置資訊
    privacy_Policy_DirectWayState,              //隱私策略
    notification_Setting_DirectWayState,        //通知設定
    criminal_Case_Platform_DirectWayState,      //刑案公告資訊平台
    traffic_Accident_Data_Application_DirectWayState,
    police_Criminal_Record_Certificate_DirectWayState,      //警察刑事紀錄證明申請
    police_Where_You_Are_DirectWayState,        //警政位置服務（你在哪裡）
    npa_Director_Office_DirectWayState,
    police_Light_News_Cloud_DirectWayState,         //警光新聞雲
    Picking_Up_Lost_Things_DirectWayState,


    /**
     * Area_165_Dashboard and Area_165_DirectWayState are two distinct constants; a switch case on
     * one does not match the other.
     */
    Area_165_Dashboard,                             //防詐儀表板
    Area_165_DirectWayState,                        //打詐儀表板
    Area_165_internet_rumor_DirectWayState,         //網路及輿情概述
    Area_165_Fraud_News_DirectWayState,             //詐騙新聞
    Area_165_Fraud_QA_DirectWayState,               //詐騙問答
    /**
     * Like Area_165_Dashboard and Area_165_Anti_Fraud_Promotion, this name has no _DirectWayState
     * suffix, so valueOf must be given it exactly as written.
     */
    Area_165_High_Risk_Store,                       //高風險賣場資訊
    Area_165_Suspicious_Message_Analysis_DirectWayState,    //可疑訊息分析
    Area_165_Report_Case_DirectWayState,            //舉報案源
    Area_165_Report_DirectWayState,                 //防詐案件檢舉

    Area_165_Anti_Fraud_Promotion,                  //防詐宣導影片
    call_taxi_DirectWayState,                   //路邊叫車地圖
    accident_statistics_DirectWayState,                   //交通事故資料
    drink_law_DirectWayState,                   //依個人條件查詢違規罰則，看酒駕法規

    /**
     * The constants from here to UnitKinmen_Police_DirectWayState are the only eleven whose names
     * end in _Police_DirectWayState, so a check on that ending selects exactly these.
     */
    NPA_Police_DirectWayState,
    Keelung_Police_DirectWayState,
    Taipei_Police_DirectWayState,
    Newtaipei_Police_DirectWayState,
    Taoyuan_Police_DirectWayState,
    Taichung_Police_DirectWayState,
    Changhua_Police_DirectWayState,
    Tainan_Police_DirectWayState,
    Kaohsiung_Police_DirectWayState,
    Hualien_Police_DirectWayState,
    UnitKinmen_Police_DirectWayState,

    Start_Register_DirectWayState,
    Contact_Us_DirectWayState,
    Users_Guidance_DirectWayState,
    Medical_Implementation_Plan_DirectWayState,
    Chat_Bot_DirectWayState,
    Outbound_Flight_Notice_DirectWayState,

    None_DirectWayState,
    Version_DirectWayState,
    traffic_Accident_handle_DirectWayState,
    /**
     * Last constant, with no trailing comma; a constant appended after it keeps all existing
     * ordinals.
     */
    Dispute_Clarify_DirectWayState
}
