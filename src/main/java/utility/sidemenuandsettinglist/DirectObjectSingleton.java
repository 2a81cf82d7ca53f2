/*
 * Holds process-wide side-menu state in static fields, saves which main-menu items the user chose
 * to show, and loads a list of city codes and names over HTTP. getInstance must run once before
 * any static list or stateArray is read, since it is the only place they are assigned.
 * getStoreSettingList and saveStoreSettingList share two private SharedPreferences files: one
 * holds a content version marker, the other the set of shown item names. Reading the list can
 * itself rewrite both files. getTowFieldData starts a background task that appends to cityCd and
 * cityNm together, so the two lists stay paired index for index.
 */
package utility.sidemenuandsettinglist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.CursorJoiner;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.gov.prisalin.callservice.R;

public class DirectObjectSingleton {
    private static DirectObjectSingleton INSTANCE = null;

    private DirectObjectSingleton()  {}

    public static DirectObjectSingleton getInstance()
    {
        if(INSTANCE==null)
        {
            INSTANCE = new DirectObjectSingleton();
            // Fourteen slots, one per entry of itemArray, and every slot starts as "close";
            // getSideMenuCount treats only a slot equal to "open" as expanded.
            stateArray = new String[]{"close","close","close","close","close","close","close","close","close","close","close","close","close","close"};
            arrayListContent = new ArrayList<>();
            // Calls the private instance method on the INSTANCE just created, so the three theme
            // maps exist before any caller reads arrayColorContent.
            arrayColorContent = INSTANCE.getColorArrayList();
            pushNewsDataList = new ArrayList<>();
            pushNewsList = new ArrayList<HashMap<String, Object>>();
            cityCd = new ArrayList<>();
            cityNm = new ArrayList<>();
        }
        return INSTANCE;
    }

    public static String[] stateArray;
    public static ArrayList<Map<String, Object>> arrayListContent;                    // sideMenu
    public static ArrayList<Map<String,Object>>arrayColorContent;                           //接收背景、字體顏色
    public static ArrayList<HashMap<String, Object>> pushNewsDataList;
    public static ArrayList<HashMap<String, Object>> pushNewsList;
    public static ArrayList<String> cityCd;
    public static ArrayList<String> cityNm ;

    /**
     * Indexed in step with stateArray: getSideMenuCount adds itemArray[i] only when slot i is
     * open.
     */
    static int[] itemArray = {3,0,0,3,6,5,11,7,3,0,0,20,4,0};
    public static int[] itemDebugArray = {3,0,0,3,6,5,11,6,3,0,0,20,4,0}; //主選單項目列表

    //計算SideMenu的count數 (有展開子清單加上項目)
    public static int getSideMenuCount(){
        // Base of 13 rows. For example, with only stateArray[6] open the result is 13 + 11 = 24,
        // and with every slot closed it stays 13.
        int sideMenuCount = 13;
        for (int i = 0; i < stateArray.length; i++) {
            if(stateArray[i].equals("open")){
                sideMenuCount +=  itemArray[i];
            }
        }
        return sideMenuCount;
    }

    //Slide圖集 (ImageResource)
    public static ArrayList<Object> getImageSet(){
        // Returns drawable resource ids, boxed as Integer inside an Object list, in the order they
        // are added.
        ArrayList<Object> imageSets = new ArrayList<>();
        imageSets.add(R.drawable.cell_background_img13);
        imageSets.add(R.drawable.cell_background_img8);
        imageSets.add(R.drawable.cell_background_img9);
        return imageSets;
    }

    /**
     * Builds three theme maps with the same keys; PatternMode runs 1 to 3 in list order, so a
     * theme sits at index PatternMode - 1.
     */
    private ArrayList<Map<String, Object>> getColorArrayList() {
        ArrayList<Map<String, Object>> colorSets = new ArrayList<>();
        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("colorBackgroundPattern",Color.rgb(81,104,138));  //背景色碼
        itemMap.put("colorTextPattern",Color.rgb(201,222,241));  //文字色碼
        itemMap.put("colorSelectBar",Color.rgb(136,184,204));  //下半部分隔線+箭頭
        itemMap.put("textTitleUPColor",Color.rgb(58,106,120));  //標題上層字色色碼
        itemMap.put("textTitleDownColor",Color.rgb(73,174,184));  //標題下層字色色碼
        itemMap.put("PatternMode",1);                               //模式(1,2,3...)

        Map<String, Object> itemMap2 = new HashMap<>();
        itemMap2.put("colorBackgroundPattern",Color.rgb(73,174,205));  //背景色碼
        itemMap2.put("colorTextPattern",Color.rgb(131,204,197));  //文字色碼
        itemMap2.put("colorSelectBar",Color.rgb(128,222,231));  //下半部分隔線+箭頭
        itemMap2.put("textTitleUPColor",Color.rgb(73,174,184));  //標題上層字色色碼
        itemMap2.put("textTitleDownColor",Color.rgb(73,174,184));  //標題下層字色色碼
        itemMap2.put("PatternMode",2);                               //模式(1,2,3...)

        Map<String, Object> itemMap3 = new HashMap<>();
        itemMap3.put("colorBackgroundPattern",Color.rgb(128,205,233));  //背景色碼
        itemMap3.put("colorTextPattern",Color.rgb(174,205,233));  //文字色碼
        itemMap3.put("colorSelectBar",Color.rgb(118,204,255));  //下半部分隔線+箭頭
        itemMap3.put("textTitleUPColor",Color.rgb(45,168,225));  //標題上層字色色碼
        itemMap3.put("textTitleDownColor",Color.rgb(45,168,225));  //標題下層字色色碼
        itemMap3.put("PatternMode",3);                               //模式(1,2,3...)

        colorSets.add(itemMap);
        colorSets.add(itemMap2);
        colorSets.add(itemMap3);
        return colorSets;
    }

    //取得儲存的主選單設定清單
    public static ArrayList<Map<String, Object>> getStoreSettingList(Context context){
        //儲存內容版本的資料庫
        SharedPreferences settings = context.getSharedPreferences("initialSettingList", Activity.MODE_PRIVATE);
        // When the stored ContentReset value does not match "8.8.0", including first run where it
        // defaults to empty, the marker is written, the full list is saved and returned as is.
        // Otherwise the shown names are read from selectSettingList.
        SharedPreferences frontSettings = context.getSharedPreferences("selectSettingList", Activity.MODE_PRIVATE);
        //全部資料
        ArrayList<Map<String, Object>> allList = DirectObject.getAllItemList();
        // 設定 值是否為空 個是否為指定值
        //原本SharedPreference內的值
        String version = settings.getString("ContentReset", "");
        //內容版本不符時，主選單內容還原為全部清單並重新儲存
        if (version.isEmpty() || !version.matches("8.8.0")) {
            //先存進去
            SharedPreferences.Editor editor = settings.edit();
            //寫入內容版本
            editor.putString("ContentReset", "8.8.0");
            // commit writes synchronously; its boolean result is not checked here, unlike in
            // saveStoreSettingList.
            editor.commit();
            //把全部清單重新做儲存
            saveStoreSettingList(context, allList);
            //回傳新內容的全部清單
            return allList;
        }else {
            //取得儲存前端顯示資料庫資訊
            Set<String> getString = frontSettings.getStringSet("selectSettingListKey", null);
            ArrayList<Map<String, Object>> displayList = new ArrayList<Map<String, Object>>();
            // With no stored name set, every item is shown, in the full list's order.
            if (getString == null) {
                for (int j = 0; j < allList.size(); j ++) {
                    displayList.add(allList.get(j));
                }
                return displayList;
            } else {
                // The stored set has no order, so names are first matched to items by itemName and
                // then reordered below.
                Iterator<String> it = getString.iterator();
                //設置Array
                ArrayList<String> itemName = new ArrayList<String>();
                while (it.hasNext()) {
                    itemName.add(it.next());
                }
                //逐一比對儲存的項目名稱
                for (int i = 0; i < itemName.size(); i++) {
                    //全部清單內的所有項目
                    for (int j = 0; j < allList.size(); j ++) {
                        Map<String, Object> itemAll = allList.get(j);
                        // Names match by exact string, so a stored name with no item in the full
                        // list is dropped from the result.
                        if (itemName.get(i).equals(itemAll.get("itemName").toString())) {
                            displayList.add(itemAll);
                        }
                    }
                }
                //依全部清單的順序排列要顯示的項目
                ArrayList<Map<String, Object>> storeList = new ArrayList<Map<String, Object>>();
                // Walks the full list in its own order and keeps each item whose position equals
                // that of a matched item. The result therefore follows the full list's order, not
                // the set's. Each added map comes from this getAllItemList call, not from
                // displayList.
                for (int k = 0; k < DirectObject.getAllItemList().size(); k++) {
                    Map<String, Object> allItem = DirectObject.getAllItemList().get(k);
                    for (int l = 0; l < displayList.size(); l++) {
                        Map<String, Object> displayItem = displayList.get(l);

                        if (allItem.get("position").equals(displayItem.get("position"))) {

                            storeList.add(allItem);
                        }
                    }
                }
                return storeList;
            }
        }
    }

    //Save StoreSettingList
    public static void saveStoreSettingList(Context context, ArrayList<Map<String, Object>> itemList) {
        //儲存前端顯示資料庫
        SharedPreferences frontSettings = context.getSharedPreferences("selectSettingList", Activity.MODE_PRIVATE);
        //儲存用
        ArrayList<String> tempSaveList = new ArrayList<String>();
        //如果資料為null就跳出
        if (itemList == null) {
            // A null list writes nothing, leaving the stored name set as it was.
            return;
        //如果資料不等於空值，就擷取存入格式
        } else {
            Map<String, Object> saveItem = null;
            for (int i = 0; i < itemList.size(); i++) {
                // Only items whose itemDisplayInList equals Boolean true are saved, and only their
                // itemName strings.
                saveItem = itemList.get(i);
                //有打開前端項目的才做儲存
                if (saveItem.get("itemDisplayInList").equals(true)) {
                    tempSaveList.add(saveItem.get("itemName").toString());
                }
            }

            //存進去偏好設定
            SharedPreferences.Editor editor = frontSettings.edit();

            // Converting to a set drops order and merges duplicate names; getStoreSettingList
            // restores order from the full list.
            Set<String> set = new HashSet<String>();
            set.addAll(tempSaveList);
            editor.putStringSet("selectSettingListKey", set);

            //用個東西判斷存進去沒有
            if(!editor.commit()){
                // A failed synchronous commit shows a short Toast; the caller is not told any
                // other way.
                Toast.makeText(context, "存檔失敗", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void getTowFieldData() {
        // The task never produces its result type: doInBackground returns null and onPostExecute
        // adds nothing. Completion shows only as cityCd and cityNm being filled.
        new AsyncTask<Void, Void, CursorJoiner.Result>() {
            @Override
            protected CursorJoiner.Result doInBackground(Void... params) {
                String url = "https://ps.prisalin.gov.tw/GOProxy/default.aspx?GO=GO&MethodNM=TowingCitys";
                // Runs on the background thread, so the network call and the list appends happen
                // off the main thread.
                connectTowField(url);

                return null;
            }

            @Override
            protected void onPostExecute(CursorJoiner.Result result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    private static void connectTowField(String url) {
        HttpClient httpClient = new DefaultHttpClient();
        // URL Params
        HttpGet httpGet = new HttpGet(url);
        // Make the request
        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                InputStream inputStream = httpEntity.getContent();
                //  url 回傳的內容
                String resultString = convertStreamToString(inputStream);
                JSONArray jsonArray = new JSONArray(resultString);
                // Fills only when either list is empty, so a second successful fetch does not
                // append the same cities again.
                if(cityNm.size() == 0 || cityCd.size() == 0){
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(k);
                        // Each element adds one code and one name, keeping index k of cityCd
                        // paired with index k of cityNm.
                        cityCd.add(jsonObject.getString("PS_CITYCODE"));
                        cityNm.add(jsonObject.getString("PS_CITYNAME"));
                    }
                }
                inputStream.close();    //資料都儲存完再關閉連線
            }
        } catch (Exception ex) {
            // Any network, parse or missing-key failure is printed and swallowed. The lists may be
            // left partly filled if it happens partway through the loop.
            ex.printStackTrace();
        } finally {
            // Shutting the connection manager down releases this one-off client's connections
            // whether or not the request succeeded.
            httpClient.getConnectionManager().shutdown();
        }
    }

    // convert InputStream to String
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so a body of "[1]" comes back as "[1]\n",
                // which the JSONArray parser accepts.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read failure returns whatever text was read before it.
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here, so callers get it back already closed.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
