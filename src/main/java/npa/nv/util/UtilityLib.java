/*
 * Static helpers for the app: date and time strings in Gregorian and ROC-year (Gregorian minus
 * 1911) forms, lookups and counts on the local database through NvDBUtil, XML parsing into DOM
 * nodes, GPS and network checks that open a settings dialog, and an HTTPS GET against a fixed
 * service base URL. Most methods catch their own exceptions, print the stack trace and return a
 * fallback such as "", 0 or null, so callers must check for these values. invokeAppverWS is the
 * one method here that throws.
 */
package npa.nv.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UtilityLib {
  private static final boolean D = false;
  private static final String TAG = "NV";

  /**
   * Base address that invokeAppverWS puts in front of the relative path it is given.
   */
  private static String WSserverURL = "https://ps.towing.example/TowingService/";

  public static String nvCancelJsonURL = "https://nv.vehicle.example/NM103-604APP/view/nv/cancelJSON.jsp";
  public static String nvDownUploadJsonURL = "https://nv.vehicle.example/NM103-604APP/view/nv/uploadJSON.jsp";
  public static String nvDownloadJsonURL = "https://nv.vehicle.example/NM103-604APP/view/nv/downloadJSON.jsp";

  /**
   * 取得系統民國年時間(yyymmdd)
   * 
   * @return
   */
  public static String getCurrCDate() {
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    // Turns the Gregorian year into the ROC year by subtracting 1911, so a year of 1999 becomes 88
    // and is padded to "088" below.
    year -= 1911;
    int month = calendar.get(Calendar.MONTH) + 1;
    int date = calendar.get(Calendar.DATE);

    StringBuffer sb = new StringBuffer();
    // Each part is left-padded with "0" to a fixed width (3, 2, 2), so the result is always seven
    // digits while the ROC year stays below 1000.
    sb.append(UtilityLib.paddingLeft(Integer.toString(year), 3, "0"));
    sb.append(UtilityLib.paddingLeft(Integer.toString(month), 2, "0"));
    sb.append(UtilityLib.paddingLeft(Integer.toString(date), 2, "0"));

    return sb.toString();
  }

  /**
   * 取得系統西元年時間(yyyymmdd)
   * 
   * @return
   */
  public static String getCurrEDate() {
    Date date = new Date();
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    return String.valueOf(formatter.format(date));
  }

  /**
   * 取得系統時間(HHmm)
   * 
   * @return
   */
  public static String getCurrTime() {
    Date date = new Date();
    SimpleDateFormat formatter = new SimpleDateFormat("HHmm");
    return String.valueOf(formatter.format(date));
  }

  /**
   * 取得系統時間(HHmmss)
   * 
   * @return
   */
  public static String getCurrTime6() {
    Date date = new Date();
    SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
    return String.valueOf(formatter.format(date));
  }

  /**
   * 格式調整, 
   * 說明	只取SRCVAL右比digits左，若digits為5且srcVal的字串長度為2，則要補3次fillStr
   * 輸入參數	srcVal => 原始值 digits => 要保留的左方字串 fillStr => 要補0的字串 回傳值	String => 回傳格式化後的字串
   * 
   * @param srcVal
   * @param digits
   * @param fillStr
   * @return
   */
  public static String paddingLeft(String srcVal, int digits, String fillStr) {
    // Pads on the left only. Input already at or over the width comes back unchanged and is never
    // cut. For example, ("7", 3, "0") gives "007" and ("1234", 3, "0") gives "1234".
    StringBuffer fixStr;
    // An empty source returns "" rather than a string made only of padding.
    if (srcVal.length() == 0) {
      return "";
    }
    // An empty fill string would add nothing in the loop, so a space is used in its place.
    if (fillStr.equals("")) {
      fillStr = " ";
    }
    fixStr = new StringBuffer();
    if (srcVal.length() < digits) {
      for (int i = 0; i < digits - srcVal.length(); i++) {
        fixStr.append(fillStr);
      }
      srcVal = fixStr.toString() + srcVal;
    }
    return srcVal;
  }

  /**
   * 取得縣市名稱
   * 
   * @param context
   * @return
   */
  public static String[] setCitys(Context context) {
    // Stays null when the table is empty or the query fails, so callers get null rather than an
    // empty array.
    String[] citypos = null;
    try {
      ArrayList<String> arrayList = new ArrayList<String>();
      // The query result is read from NvDBUtil's static cursor field rather than from the return
      // value, so the call must come before the read on the next line.
      NvDBUtil.getCursor("select CityName from City order by CityCode asc");
      Cursor cursor = NvDBUtil.cursor;
      if (cursor.getCount() > 0) {
        int index = 0;
        // The cursor starts before the first row, so moving before each read and stopping after
        // the last row visits every row exactly once.
        while (!cursor.isLast()) {
          cursor.moveToNext();
          arrayList.add(cursor.getString(0));
          index++;
        }
        citypos = new String[index];
        arrayList.toArray(citypos);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return citypos;
    }

    return citypos;
  }

  /**
   * 根據縣市名稱取得縣市代碼
   * 
   * @param city
   * @param context
   * @return
   */
  public static String getCityCode(String city, Context context) {
    String cityCode = "";
    try {
      // The name is quoted with escapeSql, so a name that contains an apostrophe still makes a
      // valid SQL string literal.
      NvDBUtil.getCursor("select CityCode from City where CityName = '" + escapeSql(city)
          + "' order by CityCode asc");
      Cursor cursor = NvDBUtil.cursor;
      // Takes only the first row in CityCode order and returns "" when no city has that name.
      if (cursor.getCount() > 0 && !cursor.isLast()) {
        cursor.moveToNext();
        cityCode = cursor.getString(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return cityCode;
  }

  // 將字串中的單引號跳脫，供組成SQL字串常值使用
  private static String escapeSql(String value) {
    // String.valueOf makes a null value into the text "null" instead of throwing.
    return String.valueOf(value).replace("'", "''");
  }

  // 不接受DOCTYPE宣告，避免解析外部實體
  private static DocumentBuilderFactory newDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // Rejects any document that has a DOCTYPE. If the parser does not support this feature,
      // entity expansion is turned off instead.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (Exception e) {
      factory.setExpandEntityReferences(false);
    }
    return factory;
  }

  /**
   * 解析XML中指定節點的值
   * 
   * @param nodeName
   * @param xml
   * @return
   */
  public static String getXMLNodeValue(String nodeName, String xml) {
    try {
      DocumentBuilderFactory factory = newDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(new InputSource(new StringReader(xml)));
      Element element = doc.getDocumentElement();
      NodeList nodeList = element.getElementsByTagName(nodeName);

      // Uses only the first element with that tag and returns the value of its first child. For
      // "<a><b>x</b></a>" and "b" this gives "x". A missing tag, an empty element or a parse error
      // gives "".
      if (nodeList != null && nodeList.getLength() > 0) {
        NodeList n = nodeList.item(0).getChildNodes();
        if (n != null && n.getLength() > 0)
          return n.item(0).getNodeValue();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * 產生XML的Element
   * 
   * @param xml
   * @return
   */
  public static Element getXMLElement(String xml) {
    Element element = null;
    try {
      DocumentBuilderFactory factory = newDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(new InputSource(new StringReader(xml)));
      element = doc.getDocumentElement();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Null when the text does not parse.
    return element;
  }

  /**
   * 取得指定的NodeList
   * 
   * @param el
   * @param nodeName
   * @return
   */
  public static NodeList getXMLNodeList(Element el, String nodeName) {
    NodeList nodeList = null;
    try {
      nodeList = el.getElementsByTagName(nodeName);
      // Returns null, not an empty list, when no element has the tag, so callers must check for
      // null.
      if (nodeList != null && nodeList.getLength() > 0)
        return nodeList;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * 檢查GPS
   * 
   * @param title
   * @param view
   * @return
   */
  public static boolean checkGPS(String title, final View view) {
    boolean flag = true;
    LocationManager manager = (LocationManager) view.getContext().getSystemService(
        Context.LOCATION_SERVICE);
    // When GPS is off, the method shows a dialog and returns false at once, without waiting for
    // the user. "確定" opens the location settings screen and "取消" only closes the dialog.
    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      builder.setTitle(title);
      builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          view.getContext().startActivity(intent);
        }
      });
      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      builder.create().show();
      flag = false;
    }
    return flag;
  }

  /**
   * 檢查網路連線
   * 
   * @param title
   * @param view
   * @return
   */
  public static boolean checkNetWork(String title, final View view) {
    ConnectivityManager manager = (ConnectivityManager) view.getContext().getSystemService(
        Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = manager.getActiveNetworkInfo();
    // The network counts as usable only when an active network exists, is available, is connected,
    // is in the CONNECTED state and is not a failover connection.
    boolean flag = ni != null;
    if (flag) {
      boolean usable = true;
      // flag is cleared before the checks, so an exception thrown inside them leaves it false and
      // the dialog is still shown.
      flag = false;
      try {
        if (!ni.isAvailable())
          usable = false;
        if (!ni.isConnected())
          usable = false;
        if (ni.getState() != NetworkInfo.State.CONNECTED)
          usable = false;
        if (!ni.isFailover())
          flag = usable;
      } catch (Exception e) {
      }
    }
    // On failure the dialog's "確定" opens the general settings screen. The method returns false
    // without waiting for the user's choice.
    if (!flag) {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      builder.setTitle(title);
      builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Settings.ACTION_SETTINGS);
          view.getContext().startActivity(intent);
        }
      });
      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      builder.create().show();
    }
    return flag;
  }

  public static String getString(Object obj) {
    // Trims the text so that values padded with spaces compare equal. null becomes "".
    if (obj != null)
      return obj.toString().trim();
    else
      return "";
  }

  /**
   * 取得現存入停場記錄總數
   * 
   * @return int
   */
  public static int getNvInmtPlaceCount() {
    int count = 0;
    try {
      Cursor searchcursor = NvDBUtil
          .getCursor("select count(*) from NVDT_INMT_PLACE where NV_DELETE_FLAG <> '1'");
      // count(*) yields one row, so the loop keeps that single value. If the text cannot be
      // parsed, the exception is caught and 0 is returned.
      while (searchcursor.moveToNext()) {
        count = Integer.parseInt(UtilityLib.getString(searchcursor.getString(0)));
      }
      searchcursor.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return count;
  }

  /**
   * 取得其他場站待上傳資料數
   * 
   * @return int
   */
  public static int getGoPlaceCount(String nvSeqNo) {
    int count = 0;
    try {
      Cursor searchcursor = NvDBUtil
          .getCursor("select count(*) from NVDT_O_GOPLACE_UNSEND where NV_BASIC_SEQ_NO ="
              + nvSeqNo);
      while (searchcursor.moveToNext()) {
        count = Integer.parseInt(UtilityLib.getString(searchcursor.getString(0)));
      }
      searchcursor.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return count;
  }

  /**
   * 取得指定資料表中該筆基本資料的記錄數
   * 
   * @return
   */
  public static int getNameListCount(String tableName, String nvSeqNo) {
    int count = 0;
    try {
      // Both the table name and nvSeqNo go straight into the SQL, so tableName must name a table
      // that has an NV_BASIC_SEQ_NO column.
      Cursor searchcursor = NvDBUtil.getCursor("select count(*) from " + tableName
          + " where NV_BASIC_SEQ_NO =" + nvSeqNo);
      while (searchcursor.moveToNext()) {
        count = Integer.parseInt(UtilityLib.getString(searchcursor.getString(0)));
      }
      searchcursor.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return count;
  }

  /**
   * 取得各資料表的最大值
   * 
   * @param tableName
   * @param columnName
   * @return String
   */
  public static String getMaxColumnVal(String tableName, String columnName) {
    String value = "";
    try {
      // max over an empty table gives a NULL column. getString turns this into "", and "" is
      // returned.
      Cursor maxcursor = NvDBUtil.getCursor("select max(" + columnName + ") from " + tableName);
      if (maxcursor.getCount() > 0) {
        while (maxcursor.moveToNext()) {
          value = UtilityLib.getString(maxcursor.getString(0));
        }
      }
      maxcursor.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return value;
  }

  /**
   * 轉換日期時間格式(14位codedate)
   * 
   * @param cdttm
   * @return String
   */
  public static String formatCDttm(String cdttm) {
    // Only a 14-character yyyyMMddHHmmss value is changed, to "ROC/MM/dd HH:mm:ss". Input of any
    // other length is returned as it is.
    if (cdttm.length() == 14) {
      String edate = cdttm.substring(0, 8);
      String time = cdttm.substring(8, 14);
      cdttm = formatE2CDate(edate) + " " + formatTime(time);
    }
    return cdttm;
  }

  // 轉換日期格式(西元)
  public static String formatE2CDate(String edate) {
    String cdate = edate.trim();

    // The length is checked on the untrimmed input. The ROC year is not zero-padded here, so a
    // Gregorian year of 1999 gives "88/MM/dd".
    if (edate.length() == 8)
      cdate = Integer.toString(Integer.parseInt(edate.substring(0, 4)) - 1911) + "/"
          + edate.substring(4, 6) + "/" + edate.substring(6, 8);
    return cdate;
  }

  // 轉換時間格式(HH:mm:ss)
  public static String formatTime(String time) {
    if (time.length() == 6)
      return time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
    else
      return time;
  }

  /**
   * 民國年轉成西元年
   * 
   * @param strDate
   * @return String
   */
  public static String getDateC2E(String strDate) {
    String cDate = "";
    try {
      if (strDate != null && !strDate.equals("")) {
        // Going through an int removes leading zeros, so "0880102" becomes 6 digits. The year is
        // then split after 2 digits and 1911 is added, giving 88 + 1911 = 1999 and the result
        // "19990102".
        strDate = String.valueOf(Integer.parseInt(strDate)).trim();
        // Inputs of 5, 6 and 7 digits have a 1-, 2- and 3-digit ROC year. Any other length, or
        // text that is not numeric, gives "".
        if (strDate.length() == 5) {
          cDate = String.valueOf(Integer.parseInt(strDate.substring(0, 1)) + 1911)
              + strDate.substring(1);
        } else if (strDate.length() == 6) {
          cDate = String.valueOf(Integer.parseInt(strDate.substring(0, 2)) + 1911)
              + strDate.substring(2);
        } else if (strDate.length() == 7) {
          cDate = String.valueOf(Integer.parseInt(strDate.substring(0, 3)) + 1911)
              + strDate.substring(3);
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return cDate;
  }

  /**
   * 西元年轉成民國年
   * 
   * @param strDate
   * @return String
   */
  public static String getDateE2C(String strDate) {
    String eDate = "";
    if (strDate != null && !strDate.equals("")) {
      strDate = strDate.trim();
      // Only 8-character input is converted. The year minus 1911 is padded to 3 digits, so the
      // output keeps the 7-digit ROC layout.
      if (strDate.length() == 8) {
        try {
          eDate = UtilityLib.paddingLeft(
              String.valueOf(Integer.parseInt(strDate.substring(0, 4)) - 1911), 3, "0");
          eDate += strDate.substring(4);
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
    return eDate;
  }

  /**
   * 過濾小於12歲，若年齡大於12歲傳送1反之則傳送0
   * 
   * @param birth
   * @return
   */
  public static String checkAdult(String birth) {
    String isAdult = "1";
    try {
      Calendar cal = Calendar.getInstance();
      // The cutoff is today moved back 12 years. Because both values are in yyyyMMdd form,
      // comparing them as integers orders them by date.
      cal.add(Calendar.YEAR, -12);
      Date date = cal.getTime();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
      String today = formatter.format(date);
      // A birth date later than the cutoff means the person is under 12 and gives "0". Input that
      // cannot be parsed leaves the default "1".
      if (Integer.parseInt(birth) > Integer.parseInt(today) )
        isAdult = "0";
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isAdult;
  }

  /**
   * 檢查是否停車格是否被停用,0 是可用,1是不可用
   * 
   * @param place
   * @return String
   */
  public static String checkIsStop(String place) {
    String isStop = "0";
    try {
      // Brackets become '-' so that "A(B)C" splits into name, city and town. A trailing empty part
      // is dropped by split. With fewer than three parts the index throws, and "0" is returned.
      place = place.replaceAll("\\(", "\\-").replaceAll("\\)", "\\-");
      String pList[] = place.split("-");
      Cursor cursor = NvDBUtil
          .getCursor("select NV_IS_STOPIN from NVDT_INMT_PLACE where NV_PLACE_NM = '"
              + escapeSql(pList[0]) + "' and NV_CITY_NM = '" + escapeSql(pList[1])
              + "' and NV_TOWN_NM = '" + escapeSql(pList[2]) + "'");
      if (cursor.getCount() > 0) {
        cursor.moveToNext();
        // Returns the NV_IS_STOPIN value of the first matching row. A place that is not in the
        // table keeps "0".
        isStop = cursor.getString(0);
      }
      cursor.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isStop;
  }

  /**
   * 檢查車格停用期間
   * 
   * @param place
   * @param sysDateTime
   * @return
   */
  public static String[] checkIsStopPeriod(String place, String sysDateTime[]) {
    String stopPeriod[] = null;
    try {
      place = place.replaceAll("\\(", "\\-").replaceAll("\\)", "\\-");
      String pList[] = place.split("-");

      // sysDateTime[0] and [1] are the start and end of the requested period. A row matches if its
      // stop period contains the start, contains the end, or lies inside the period. The values
      // are compared as strings, so they must have the same fixed-width format as the stored
      // columns.
      String sql = "select NV_STOPIN_SDATE, NV_STOPIN_EDATE from NVDT_INMT_PLACE where NV_PLACE_NM = '"
          + escapeSql(pList[0])
          + "' and NV_CITY_NM = '"
          + escapeSql(pList[1])
          + "' and NV_TOWN_NM = '"
          + escapeSql(pList[2])
          + "' and ( (NV_STOPIN_SDATE <= '"
          + escapeSql(sysDateTime[0])
          + "' and NV_STOPIN_EDATE >= '"
          + escapeSql(sysDateTime[0])
          + "') or (NV_STOPIN_SDATE <= '"
          + escapeSql(sysDateTime[1])
          + "' and NV_STOPIN_EDATE >= '"
          + escapeSql(sysDateTime[1])
          + "')or (NV_STOPIN_SDATE >= '"
          + escapeSql(sysDateTime[0])
          + "' and NV_STOPIN_EDATE <= '"
          + escapeSql(sysDateTime[1])
          + "'))";

      Cursor cursor = NvDBUtil.getCursor(sql);
      if (cursor.getCount() > 0) {
        // Returns the start and end of the first overlapping stop period, or null when there is no
        // overlap or the query fails.
        stopPeriod = new String[2];
        cursor.moveToNext();
        stopPeriod[0] = cursor.getString(0);
        stopPeriod[1] = cursor.getString(1);
      }
      cursor.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return stopPeriod;
  }

  /**
   * AlertDialog用法
   */
  public static void alertTool(AlertDialog.Builder alert, String title, String message,
      String BtnPositive, String BtnNegative) {
    alert.setTitle(title);
    alert.setMessage(message);
    // An empty label leaves out that button. Both buttons only close the dialog.
    if (!BtnPositive.equals("")) {
      alert.setPositiveButton(BtnPositive, new AlertDialog.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
    }
    if (!BtnNegative.equals("")) {
      alert.setNegativeButton(BtnNegative, new AlertDialog.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
    }
    alert.create().show();
  }


  public static String encodeURI(String str) {
    String rtnStr = "";
    try {
      // URLEncoder encodes for form data, so a space becomes "+" and not "%20".
      rtnStr = URLEncoder.encode(str, "utf-8");

    } catch (Exception exception) {
      // On failure the exception's text is returned in place of the encoded value.
      return exception.toString();
    }
    return rtnStr;
  }

  /**
   * 執行WS
   * 
   * @param fullURL
   * @return
   * @throws Exception
   */
  public static String invokeAppverWS(String fullURL) throws Exception {
    StringBuffer returnString = new StringBuffer();
    // fullURL is a path and query relative to WSserverURL, not a complete address.
    URL url = new URL(WSserverURL + fullURL);

    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // Connecting and each read each give up after 30 seconds, and the exception is passed to the
    // caller.
    connection.setConnectTimeout(30000);
    connection.setReadTimeout(30000);
    BufferedReader urlReader = null;
    try {
      InputStreamReader in = new InputStreamReader(connection.getInputStream());
      urlReader = new BufferedReader(in);
      String line;
      while ((line = urlReader.readLine()) != null) {
        // A line that reads exactly "null" ends the read, and the lines after it are dropped.
        if (!"null".equals(line)) {
          // Encoded carriage-return and line-feed entities are removed, and each line then ends
          // with a plain '\n', so the result always ends with a newline when any line was read.
          line = line.replaceAll("&#xD;|&#xA;", "") + "\n";
          returnString.append(line);
        } else
          break;
      }
    } finally {
      // The reader is closed and the connection released even when reading throws.
      if (urlReader != null) {
        try {
          urlReader.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      connection.disconnect();
    }
    return returnString.toString();
  }

}
