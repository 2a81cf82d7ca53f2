/*
 * Builds and parses location reports written as |Name`Value fields. One constructor formats a
 * Location into such a string, and the other reads a saved string back, restoring only Status,
 * ReportKey and GPSTime. getSaveString returns the body, getReportString prefixes it with an
 * index, and isSending is a flag kept outside the string.
 */
package npa.as.util.obj;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

import npa.as.util.BGService;

public class BGReportObj {
    Location location = null;
    Date dtDate = null;
    String strStatus = "";
    String strCarInformation = "";
    String strKey = "";
    String strReportString = "";
    String strGPSTime = "";
    boolean isSending = false;

    public BGReportObj(String strReportString) {
        //欄位以 | 分隔，欄位名稱與值以 ` 分隔
        String[] strFields =  strReportString.split("\\|");
        for (String strField : strFields) {
            String[] strFieldItems = strField.split("\\`");
            // A field with no value, such as "Status`", splits to one item and is skipped, leaving
            // the default "". The leading | of a saved string also gives an empty first field that
            // this check skips.
            if (strFieldItems.length >= 2) {
                String strName = strFieldItems[0];
                String strData = strFieldItems[1];
                if (strName.equals("Status")) {
                    this.strStatus = strData;
                }
                else if (strName.equals("ReportKey")) {
                    this.strKey = strData;
                }
                else if (strName.equals("GPSTime")) {
                    this.strGPSTime = strData;
                }
            }
        }
        this.strReportString = strReportString;
    }

    /**
     * With a null location the report string and GPS time stay "", so getReportString returns just
     * "Index`n". A non-null location needs a non-null dtDate, or the date formatting throws.
     */
    public BGReportObj(String strKey, Location location, Date dtDate, String strStatus, String strCarInformation) {
        this.location = location;
        this.dtDate = dtDate;
        this.strStatus = strStatus;
        this.strCarInformation = strCarInformation;
        this.strKey = strKey;

        if (location != null) {
            Date dtSubmitLocaltionTime = this.dtDate;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String strUpdateTime = dateFormat.format(dtSubmitLocaltionTime);

            String strLocationLat = String.valueOf(this.location.getLatitude());
            String strLocationLng = String.valueOf(this.location.getLongitude());
            Float fAccuracy = this.location.getAccuracy();
            Float fSpeed = this.location.getSpeed();
            Float fBearing = this.location.getBearing();


            // Uses the fix's own time from getTime, in the device's default time zone, while
            // dtDate becomes UpdateTime.
            strGPSTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(this.location.getTime());

            StringBuffer sfLocation = new StringBuffer();

            sfLocation.append("|Activity`" + this.strCarInformation);
            sfLocation.append("|Lng`" + strLocationLng);
            sfLocation.append("|Lat`" + strLocationLat);
            sfLocation.append("|Accuracy`" + fAccuracy);
            sfLocation.append("|Speed`" + fSpeed);
            sfLocation.append("|Bearing`" + fBearing);
            sfLocation.append("|GPSTime`" + strGPSTime);
            sfLocation.append("|UpdateTime`" + strUpdateTime);
            sfLocation.append("|Status`" + this.strStatus);
            sfLocation.append("|ReportKey`" + this.strKey);
            // Read when the report is built, not when it is sent.
            sfLocation.append("|IsRunning`" + String.valueOf(BGService.gblnAutoReport));

            this.strReportString = sfLocation.toString();
        }
    }

    //index:目前的索引值
    public String getReportString(int index) {
        // The body starts with |, so index 3 gives "Index`3|Activity`...".
        return "Index`" + index + this.strReportString;
    }

    public String getSaveString() {
        return this.strReportString;
    }

    public String getKey() {
        return strKey;
    }

    public String getStatus() {
        return strStatus;
    }

    public String getGPSTime() {
        return strGPSTime;
    }

    public boolean getSending() {
        return isSending;
    }

    public void setSending(boolean IsSending) {
        this.isSending = IsSending;
    }
}
