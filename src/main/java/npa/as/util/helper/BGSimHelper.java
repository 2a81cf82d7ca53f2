/*
 * Reads the SIM's subscriber ID and line number through TelephonyManager, returning an empty
 * string when the SIM is not ready, and logs each value through BGService.LogE.
 */
package npa.as.util.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

import npa.as.util.BGService;

public class BGSimHelper {

    /**
     * 取出IMSI
     */
    public static String getIMSI(Context context) {
        //取得手機sim卡的IMSI
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String IMSI = "";

        // Other SIM states keep the empty default; getSubscriberId can itself return null.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            IMSI = tm.getSubscriberId();
        }

        BGService.LogE("IMSI", IMSI);

        return IMSI;
    }

    /**
     * 取出電話號碼、門號
     */
    public static String getPhoneNum(Context context) {
        //預設電話
        String PhoneNumber = "";
        //取得手機sim卡的資訊
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            //讀取電話號碼
            PhoneNumber = tm.getLine1Number();

            // A null number becomes an empty string, so this method never returns null.
            if (PhoneNumber == null || PhoneNumber.equals("")) {
                PhoneNumber = "";
            }
        }

        BGService.LogE("PhoneNum", PhoneNumber);

        return PhoneNumber;
    }
}
