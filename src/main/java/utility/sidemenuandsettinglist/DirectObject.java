/*
 * Builds the data behind a side menu and an icon grid of services. getDataValue lays out fourteen
 * groups of label arrays, each a "section" header followed by "row" entries, and tags each entry
 * with a state string such as "5" for a header or "5.3" for a row. getDirectWayValue lists
 * DirectWayState values in exactly the same flattened order. getAllSideMenuElementList pairs the
 * two lists by index into maps, keeps rows only for groups that DirectObjectSingleton.stateArray
 * marks "open", and splices caller-supplied maps in after group 12. getAllItemList separately
 * builds the grid entries with icons and scale factors, and the static ischatopen flag must read
 * the same in all three methods so the index pairing holds.
 */
package utility.sidemenuandsettinglist;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

/**
 * Apart from the constructor, which stores a Context, every member here is static, so callers get
 * the menu and grid lists without creating an instance.
 */
public class DirectObject {

    private final Context context;
    /**
     * Defaults to false. When true, the 165 group gains one extra row, getDirectWayValue adds
     * Chat_Bot_DirectWayState at the matching index, and getAllItemList adds one more grid item.
     * The flag is read separately by getDataValue and getDirectWayValue, so its value must not
     * change between those two calls inside one getAllSideMenuElementList call.
     */
    private static boolean ischatopen;

    public DirectObject(Context context){
        this.context = context;

    }

    /**
     * Returns a flat list of three-element String arrays: level ("section" or "row"), label and
     * state. The state is the 1-based position of the group in original_data and, for rows, also
     * the entry's index inside that group. Index 0 is the header, so the first row of group 1 gets
     * "1.1".
     */
    private static ArrayList<String[]> getDataValue(){

        String[][] DATA_ROW4 = {{"section", "NPA署長室FB"}};

        // Each group starts with exactly one "section" entry followed by zero or more "row"
        // entries. The row numbering relies on the header coming first, because it counts the
        // header as index 0.
        String[][] DATA_ROW1 = {{"section", "報案專區"},
                {"row", "110電話報案"},
                {"row", "113保護專線"},
                {"row", "165反詐騙專線"}
        };

        String[][] DATA_ROW2 = {{"section", "視訊報案"}};

        String[][] DATA_ROW14 = {{"section", "推播訊息"}};

        String[][] DATA_ROW3 = {{"section", "收聽警廣"}};

        String[][] DATA_ROW5 = {{"section", "防空避難"},
                {"row", "附近防空避難處所"},
                {"row", "其他防空避難處所"},
                {"row", "消防防災e點通"}
        };

        String[][] DATA_ROW6 = {{"section", "治安"},
                {"row", "守護安全"},
                {"row", "通緝犯查詢平臺"},
                {"row", "失竊車輛查詢"},
                {"row", "失蹤人口查詢"},
                {"row", "受理案件查詢"},
                {"row", "警政爭議訊息澄清"}
        };

        String[][] DATA_ROW7 = {{"section", "交通"},
                {"row", "車損事故處理"},
                {"row", "交通事故資料申請"},
                {"row", "違規拖吊查詢"},
                {"row", "即時路況查詢"},
                {"row", "即時路況通報"},
                {"row", "測速執法點查詢"}
        };

        // Both branches share the same first eight entries. The chat branch appends one more row,
        // and it must stay last so that the conditional Chat_Bot value in getDirectWayValue lands
        // at the same flattened index.
        String[][] DATA_ROW8;
        if (!ischatopen) {
            DATA_ROW8 = new String[][]{{"section", "165專區"},
                    {"row", "打詐儀錶板"},
                    {"row", "可疑訊息分析"},
                    {"row", "高風險業者"},

                    {"row", "反詐騙QA"},
                    {"row", "新聞快訊"},
                    {"row", "檢舉/報案"},
                    {"row", "假投資(博弈)網站"}

            };
        } else {
            DATA_ROW8 = new String[][]{{"section", "165專區"},
                    {"row", "打詐儀錶板"},
                    {"row", "可疑訊息分析"},
                    {"row", "高風險業者"},

                    {"row", "反詐騙QA"},
                    {"row", "新聞快訊"},
                    {"row", "檢舉/報案"},
                    {"row", "假投資(博弈)網站"},
                    {"row", "反詐騙諮詢服務"}
            };
        }

        String[][] DATA_ROW9 = {{"section", "服務"},
                {"row", "執法機關"},
                {"row", "警察刑事紀錄證明書"},
                {"row", "拾得遺失物"},
                {"row", "警廣協尋失蹤人口"},
                {"row", "警廣協尋失車"},
                {"row", "入山申請"},
                {"row", "多國日常問候語"},
                {"row", "警察醫療方案"},
                {"row", "警察法規"},
                {"row", "出境飛安須知"}};

        String[][] DATA_ROW10 = {{"section", "酒駕防制"},
                {"row", "酒駕法令"},
                {"row", "呼叫計程車"}};

        String[][] DATA_ROW11 = {{"section", "其他警政App"}};

        String[][] DATA_ROW12 = {{"section", "使用攻略"},
                {"row", "隱私權政策"},
                {"row", "推播設定"},
                {"row", "使用者認證"},
                {"row", "操作指南"}};

        String[] DATA_ROW13 = {"section", "聯絡我們"};


        // The DATA_ROW suffixes do not give the display order; positions in this array do. Group
        // numbers in the state strings and in stateArray come from these positions, so DATA_ROW9
        // is group 7, DATA_ROW8 is group 8 and DATA_ROW11 is group 12. The last group is built
        // inline, and its label carries NpaCallActivity.nowVersion.
        String[][][] original_data = new String[][][]{DATA_ROW1, DATA_ROW2, DATA_ROW3,
                DATA_ROW5, DATA_ROW6, DATA_ROW7, DATA_ROW9, DATA_ROW8, DATA_ROW10, DATA_ROW14, DATA_ROW4, DATA_ROW11, DATA_ROW12,
                {new String[]{"section", "版本" + ":" + NpaCallActivity.nowVersion}}
        };

        // Holds one list per group, each containing that group's tagged entries in their original
        // order.
        ArrayList<ArrayList<String[]>> temp1_data = new ArrayList<ArrayList<String[]>>();
        String state;
        // The bound of 14 equals the number of groups in original_data. Adding or removing a group
        // means changing this bound, the one in the flattening loop, and the enum list in
        // getDirectWayValue.
        for (int i = 0; i < 14; i++) {
            String[][] row_data = original_data[i];
            // Each line its first position must be set as either "section" or "row"
            ArrayList<String[]> str1 = new ArrayList<String[]>();
            // Copies the group's arrays into a list so each entry can later be replaced by a
            // longer array.
            for (int s = 0; s < row_data.length; s++) {
                str1.add(row_data[s]);
            }
            for (int j = 0; j < str1.size(); j++) {
                String[] strs = str1.get(j);
                // Rebuilds the entry as a growable list so that a third element, the state, can be
                // appended.
                ArrayList<String> newstr = new ArrayList<String>();
                for (int x = 0; x < strs.length; x++) {
                    String s = strs[x];
                    newstr.add(s);
                }
                if (newstr.get(0).equals("section")) {
                    // A header gets only its group number; for example, the fifth group's header
                    // gets "5".
                    state = String.valueOf(i + 1);
                    newstr.add(state);
                }
                if (newstr.get(0).equals("row")) {
                    String section_numstr = String.valueOf(i + 1);
                    // A row gets "group.index", where j counts the header as 0, so the third row
                    // of group 6 becomes "6.3". The tenth row of group 7 becomes "7.10", which
                    // still maps back to group 7 in getAllSideMenuElementList because only the
                    // integer part is used there.
                    String row_state = section_numstr + "." + String.valueOf(j);
                    newstr.add(row_state);
                }
                String strarray[] = new String[newstr.size()];
                // The old two-element array is too short to hold three elements, so toArray
                // returns a new array. Assigning that result to strs and storing it back is what
                // keeps the appended state.
                strs = newstr.toArray(strs);
                str1.set(j, strs);
            }
            temp1_data.add(str1);
        }
        // Flattens the groups in order, so list index i here matches index i of the list from
        // getDirectWayValue.
        ArrayList<String[]> data = new ArrayList<>();
        int totalstr = 14;
        for (int i = 0; i < totalstr; i++) {
            ArrayList<String[]> temp2 = temp1_data.get(i);
            for (int j = 0; j < temp2.size(); j++) {
                String[] temp3 = temp2.get(j);
                data.add(temp3);
            }
        }
        return data;
    }

    /**
     * Returns the enum values in the same order as getDataValue's flattened entries, one for each
     * header and one for each row. getAllSideMenuElementList pairs them purely by position, so any
     * label that is added, removed or reordered there needs the same change here.
     */
    private static ArrayList<DirectWayState> getDirectWayValue(){

        ArrayList<DirectWayState> data = new ArrayList<DirectWayState>();
        //interactive_homepage
        data.add(DirectWayState.onCallService_DirectWayState);

        //report
        data.add(DirectWayState.phone_110_DirectWayState);
        data.add(DirectWayState.phone_113_DirectWayState);
        data.add(DirectWayState.phone_165_DirectWayState);
        // Groups 2 and 3 are headers with no rows, so each takes exactly one value.
        data.add(DirectWayState.videoReport_DirectWayState);
        data.add(DirectWayState.policeRadio_DirectWayState);

        //defense
        data.add(DirectWayState.Air_Defense_DirectWayState);
        data.add(DirectWayState.Air_Defense_GPS_DirectWayState);
        data.add(DirectWayState.Air_Defense_Refuge_DirectWayState);
        data.add(DirectWayState.Air_Defense_Fire_DirectWayState);

        //public security
        data.add(DirectWayState.policeOrder_DirectWayState);
        data.add(DirectWayState.safeGuard_DirectWayState);
        data.add(DirectWayState.escape_DirectWayState);
        data.add(DirectWayState.lostVeh_DirectWayState);
        data.add(DirectWayState.police_Missing_DirectWayState);
        data.add(DirectWayState.caseReport_DirectWayState);
        data.add(DirectWayState.Dispute_Clarify_DirectWayState);

        //traffic
        data.add(DirectWayState.traffic_DirectWayState);
        data.add(DirectWayState.traffic_Accident_handle_DirectWayState);
        data.add(DirectWayState.traffic_Accident_Data_Application_DirectWayState);
        data.add(DirectWayState.illegal_Towing_DirectWayState);
        data.add(DirectWayState.real_Time_Traffic_Search_DirectWayState);
        data.add(DirectWayState.real_Time_Traffic_Notifiy_DirectWayState);
        data.add(DirectWayState.speed_Law_Enforcement_DirectWayState);

        //service
        data.add(DirectWayState.service_DirectWayState);
        data.add(DirectWayState.police_Where_You_Are_DirectWayState);
        data.add(DirectWayState.police_Criminal_Record_Certificate_DirectWayState);
        data.add(DirectWayState.Picking_Up_Lost_Things_DirectWayState);
        data.add(DirectWayState.lost_People_DirectWayState);
        data.add(DirectWayState.lost_Car_DirectWayState);
        data.add(DirectWayState.into_Mountain_Apply_DirectWayState);
        data.add(DirectWayState.mult_Greeting_DirectWayState);
        data.add(DirectWayState.Medical_Implementation_Plan_DirectWayState);
        data.add(DirectWayState.about_Law_DirectWayState);
        data.add(DirectWayState.Outbound_Flight_Notice_DirectWayState);

        // 165 special
        data.add(DirectWayState.Area_165_DirectWayState);
        data.add(DirectWayState.Area_165_Dashboard);
        data.add(DirectWayState.Area_165_Suspicious_Message_Analysis_DirectWayState);
        data.add(DirectWayState.Area_165_High_Risk_Store);
        data.add(DirectWayState.Area_165_Fraud_QA_DirectWayState);
        data.add(DirectWayState.Area_165_Fraud_News_DirectWayState);
        data.add(DirectWayState.Area_165_Report_Case_DirectWayState);
        data.add(DirectWayState.Area_165_internet_rumor_DirectWayState);
        // Matches the extra last row in the chat branch of DATA_ROW8; both read the same flag, so
        // the two lists keep the same length.
        if(ischatopen)
        data.add(DirectWayState.Chat_Bot_DirectWayState);

        // prevent drunk driving
        data.add(DirectWayState.prevent_Drunk_DirectWayState);
        data.add(DirectWayState.drink_law_DirectWayState);
        data.add(DirectWayState.call_taxi_DirectWayState);

        // push news
        data.add(DirectWayState.pushNews_DirectWayState);

        // NPA chief of the director FB
        data.add(DirectWayState.npa_Director_Office_DirectWayState);

        //else
        data.add(DirectWayState.else_DirectWayState);

        //howToUse
        data.add(DirectWayState.howToUse_DirectWayState);
        data.add(DirectWayState.privacy_Policy_DirectWayState);
        data.add(DirectWayState.notification_Setting_DirectWayState);
        data.add(DirectWayState.Start_Register_DirectWayState);
        data.add(DirectWayState.Users_Guidance_DirectWayState);

        //version
        data.add(DirectWayState.Version_DirectWayState);

        return data;
    }

    /**
     * Builds one map per kept entry, with the keys itemLevel, itemName, itemState and itemEnum.
     * Headers are always kept, and rows are kept only when their group is open. When group 12 is
     * open and InAppPurchaseList is non-empty, its maps are inserted once, right after that
     * group's header.
     */
    public static ArrayList<Map<String, Object>> getAllSideMenuElementList(ArrayList<Map<String, Object>> InAppPurchaseList){
        ArrayList<Map<String, Object>> sideMenuList = new ArrayList<Map<String, Object>>();
        ArrayList<String[]> original_dataList = getDataValue();
        ArrayList<DirectWayState> enumDataList = getDirectWayValue();
        // Stays true after the purchase maps are first added, so they are added at most once
        // across the whole loop.
        Boolean havown = false;
        for (int i=0; i<original_dataList.size();i++){
            String strs[] = original_dataList.get(i);
            String state = strs[2];
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("itemLevel", strs[0]);
            temp.put("itemName", strs[1]);
            temp.put("itemState", strs[2]);
            // Pairs each entry with its enum value by index only. If the two lists differ in
            // length, this either throws or attaches the wrong value to later entries.
            temp.put("itemEnum", enumDataList.get(i));
            // Keeps headers unconditionally. The next condition excludes headers, so no entry is
            // added twice.
            if(strs[0].equals("section")){
                sideMenuList.add(temp);
            }
            // Parses the state back into a number whose floor is the group. For example, "6.3"
            // parses to 6.3, its floor is 6, and it reads stateArray index 5.
            double judgekey= Double.parseDouble(state);
            // The stateArray test runs before the level test, so it is evaluated for headers too.
            // stateArray therefore needs a non-null value at every index from 0 to 13, or this
            // line throws.
            if((DirectObjectSingleton.stateArray[(int) Math.floor(judgekey)-1].equals("open"))&&(!strs[0].equals("section"))){
                sideMenuList.add(temp);
            }
            // Matches only group 12's entries. That group has only its header, so the purchase
            // maps come directly after it.
            if((judgekey>=12)&&(judgekey<13)){
                if(DirectObjectSingleton.stateArray[(int) Math.floor(judgekey)-1].equals("open"))
                    if(InAppPurchaseList.size()>0){
                        // The havown check means the maps are added on the first pass only,
                        // however many elements the list has.
                        for (int j=0; j<InAppPurchaseList.size();j++){
                            if(!havown) {
                                sideMenuList.addAll(InAppPurchaseList);
                                havown = true;
                            }
                        }
                    }
            }
        }
        return sideMenuList;
    }

    /**
     * Returns the grid items in the order they are added below. Each map holds itemName, itemEnum,
     * itemDisplayInList, a 1-based position, imageSource (a drawable resource id) and scaleRate.
     * Some labels differ from the side-menu text; for example, some carry an added "165" prefix.
     */
    public static ArrayList<Map<String, Object>> getAllItemList(){
        ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
        // Each entry is a triple of label, drawable resource id and DirectWayState, and the loop
        // below reads it back by index 0, 1 and 2.
        ArrayList<Object[]> dataList = new ArrayList<Object[]>();

        dataList.add(new Object[]{
                "推播訊息", R.drawable.c_push_news,
                DirectWayState.pushNews_DirectWayState});

        dataList.add(new Object[]{
                "打詐儀錶板", R.drawable.c_165_dashboard,
                DirectWayState.Area_165_Dashboard});

        dataList.add(new Object[]{
                "防空避難", R.drawable.c_air_defense,
                DirectWayState.Air_Defense_GPS_DirectWayState});

        dataList.add(new Object[]{
                "165檢舉/報案", R.drawable.c_reportcase,
                DirectWayState.Area_165_Report_Case_DirectWayState});

        dataList.add(new Object[]{
                "視訊報案", R.drawable.c_video_report,
                DirectWayState.videoReport_DirectWayState});

        dataList.add(new Object[]{
                "收聽警廣", R.drawable.c_police_radio,
                DirectWayState.policeRadio_DirectWayState});

        dataList.add(new Object[]{
                "受理案件查詢", R.drawable.c_case_report,
                DirectWayState.caseReport_DirectWayState});

        dataList.add(new Object[]{
                "警察刑事紀錄證明書", R.drawable.c_police_criminal_record_certificate,
                DirectWayState.police_Criminal_Record_Certificate_DirectWayState});

        dataList.add(new Object[]{
                "失竊車輛查詢", R.drawable.c_lost_veh,
                DirectWayState.lostVeh_DirectWayState});

        dataList.add(new Object[]{
                "通緝犯查詢平臺", R.drawable.c_escape_platfom,
                DirectWayState.escape_DirectWayState});

        dataList.add(new Object[]{
                "警政爭議訊息澄清", R.drawable.c_dispute_clarify,
                DirectWayState.Dispute_Clarify_DirectWayState});

        dataList.add(new Object[]{
                "車損事故處理", R.drawable.c_accident_handle,
                DirectWayState.traffic_Accident_handle_DirectWayState});

        dataList.add(new Object[]{
                "即時路況查詢", R.drawable.c_real_time_traffic_search,
                DirectWayState.real_Time_Traffic_Search_DirectWayState});

        dataList.add(new Object[]{
                "測速執法點查詢", R.drawable.c_speed_law_enforcement,
                DirectWayState.speed_Law_Enforcement_DirectWayState});

        dataList.add(new Object[]{
                "165可疑訊息分析", R.drawable.c_suspicious_message_analysis,
                DirectWayState.Area_165_Suspicious_Message_Analysis_DirectWayState});

        dataList.add(new Object[]{
                "165反詐騙QA", R.drawable.c_fraud_qa,
                DirectWayState.Area_165_Fraud_QA_DirectWayState});

        // This item is added before the safeGuard item, so turning the flag on shifts the position
        // of every later item up by one.
        if(ischatopen)
            dataList.add(new Object[]{
                    "反詐騙諮詢服務", R.drawable.c_ask_fraud_new,
                    DirectWayState.Chat_Bot_DirectWayState});

        dataList.add(new Object[]{
                "守護安全", R.drawable.c_safe_guard,
                DirectWayState.safeGuard_DirectWayState});

        dataList.add(new Object[]{
                "165反詐騙專線", R.drawable.c_165,
                DirectWayState.phone_165_DirectWayState});

        dataList.add(new Object[]{
                "違規拖吊查詢", R.drawable.c_illegal_towing,
                DirectWayState.illegal_Towing_DirectWayState});

        dataList.add(new Object[]{
                "165新聞快訊", R.drawable.c_fraud_news,
                DirectWayState.Area_165_Fraud_News_DirectWayState});

        dataList.add(new Object[]{
                "交通事故資料申請", R.drawable.c_traffic_accident_data_application,
                DirectWayState.traffic_Accident_Data_Application_DirectWayState});

        dataList.add(new Object[]{
                "拾得遺失物", R.drawable.c_get_lost_thing,
                DirectWayState.Picking_Up_Lost_Things_DirectWayState});

        dataList.add(new Object[]{
                "110電話報案", R.drawable.c_110,
                DirectWayState.phone_110_DirectWayState});

        dataList.add(new Object[]{
                "失蹤人口查詢", R.drawable.c_missing_people,
                DirectWayState.police_Missing_DirectWayState});

        dataList.add(new Object[]{
                "即時路況通報", R.drawable.c_real_time_traffic_notifiy,
                DirectWayState.real_Time_Traffic_Notifiy_DirectWayState});

        dataList.add(new Object[]{
                "高風險業者", R.drawable.c_high_risk_store,
                DirectWayState.Area_165_High_Risk_Store});

        dataList.add(new Object[]{
                "執法機關", R.drawable.c_police_where_you_are,
                DirectWayState.police_Where_You_Are_DirectWayState});

        dataList.add(new Object[]{
                "呼叫計程車", R.drawable.c_call_taxi,
                DirectWayState.call_taxi_DirectWayState});

        dataList.add(new Object[]{
                "假投資(博弈)網站", R.drawable.c_internet_rumor,
                DirectWayState.Area_165_internet_rumor_DirectWayState});

        dataList.add(new Object[]{
                "入山申請", R.drawable.c_mount_apply,
                DirectWayState.into_Mountain_Apply_DirectWayState});

        dataList.add(new Object[]{
                "多國日常問候語", R.drawable.c_mult_greeting,
                DirectWayState.mult_Greeting_DirectWayState});

        dataList.add(new Object[]{
                "警察法規", R.drawable.c_about_law_new,
                DirectWayState.about_Law_DirectWayState});

        dataList.add(new Object[]{
                "警察醫療方案", R.drawable.medical_plan,
                DirectWayState.Medical_Implementation_Plan_DirectWayState});

        dataList.add(new Object[]{
                "出境飛安須知", R.drawable.c_outbound_flight_notice,
                DirectWayState.Outbound_Flight_Notice_DirectWayState});

        dataList.add(new Object[]{
                "NPA署長室FB", R.drawable.c_npa_director_office,
                DirectWayState.npa_Director_Office_DirectWayState});

        dataList.add(new Object[]{
                "酒駕法令", R.drawable.c_drink_law,
                DirectWayState.drink_law_DirectWayState});

        dataList.add(new Object[]{
                "警廣協尋失車", R.drawable.c_lost_car,
                DirectWayState.lost_Car_DirectWayState});

        dataList.add(new Object[]{
                "警廣協尋失蹤人口", R.drawable.c_lost_people,
                DirectWayState.lost_People_DirectWayState});

        dataList.add(new Object[]{
                "113保護專線", R.drawable.c_113,
                DirectWayState.phone_113_DirectWayState});

        for (int i = 0; i < dataList.size(); i++) {
            Object[] itemData = dataList.get(i);
            String itemName = String.valueOf(itemData[0]);
            Object itemImageSource = itemData[1];
            // The cast succeeds because every triple above stores a DirectWayState at index 2.
            DirectWayState directWayState = (DirectWayState) itemData[2];

            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("itemName", itemName);
            temp.put("itemEnum", directWayState);
            temp.put("itemDisplayInList", true);
            // Positions follow list order starting at 1. For example, the first item gets 1, and
            // the value depends on whether the chat item was inserted.
            int judge = i+1;
            temp.put("position",judge);
            // The drawable ids are stored as boxed ints, so every entry added above gets an
            // imageSource.
            if (itemImageSource != null) {
                temp.put("imageSource", itemImageSource);
            }
            // Picks a per-item icon scale: 0.85 for push news, 0.8 for the director-office item,
            // 0.9 for each of the other enum values tested here, and 1.0 otherwise.
            if(directWayState==DirectWayState.pushNews_DirectWayState){ temp.put("scaleRate", new Double(0.85));}
            else if(directWayState==DirectWayState.escape_DirectWayState){ temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.safeGuard_DirectWayState){ temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.police_Missing_DirectWayState){ temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.lost_People_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.mult_Greeting_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.report_Location_Infomation_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.npa_Director_Office_DirectWayState){temp.put("scaleRate", new Double(0.8));}
            else if(directWayState==DirectWayState.Area_165_Report_Case_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.about_Law_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.police_Criminal_Record_Certificate_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.Area_165_internet_rumor_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.into_Mountain_Apply_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else if(directWayState==DirectWayState.policeRadio_DirectWayState){temp.put("scaleRate", new Double(0.9));}
            else{
                // This default scale applies to every grid item whose enum value is not tested
                // above.
                temp.put("scaleRate", new Double(1.0));
            }
            itemList.add(temp);
        }

        return itemList;
    }
}
