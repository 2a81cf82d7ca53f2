/*
 * Checks used by the app's forms: whether a field is empty, a checksum on a letter-plus-nine-digit
 * ID, an e-mail pattern, a strict yyyyMMdd date, and whether an active network exists. Each check
 * stands alone and shares no state.
 */
package npa.nv.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class ValidUtil {
  public static final Pattern TWPID_PATTERN = Pattern
      .compile("[ABCDEFGHJKLMNPQRSTUVXYWZIO][12]\\d{8}");
  public static final Pattern EMAIL_PATTERN = Pattern
      .compile("^\\w+(\\.*\\w+)?@([\\w-]+\\.){1,5}[a-zA-Z]{2,}$");

  /**
   * 檢查欄位是否空白，空白時回傳錯誤訊息，否則回傳空字串
   */
  public static String CheckEmptyText(String Item, EditText editText) {
    String Msg = "";
    String Text = UtilityLib.getString(editText.getText());
    // Returns a message naming the field when its trimmed text is empty, and "" when the field is
    // filled.
    if (Text.equals("")) {
      Msg = Item + "欄位不可空白。";
      return Msg;
    }

    return Msg;
  }

  public static boolean CheckIdn(String idn) {
    boolean isOK = false;
    int caseNumAZ;
    int flag = 0;
    String AZCase = "ABCDEFGHJKLMNPQRSTUVXYWZIO";

    isOK = TWPID_PATTERN.matcher(idn.toUpperCase()).matches();//判斷是否爲正確格式

    if (isOK) {
      // The letter's position plus 10 gives a two-digit number. The tens digit is added with
      // weight 1 and the units digit with weight 9.
      caseNumAZ = AZCase.indexOf(idn.toUpperCase().charAt(0)) + 10;
      int caseNum2_0 = caseNumAZ % 10;
      int caseNum1_1 = caseNumAZ / 10;
      flag += caseNum2_0 * 9;
      flag += caseNum1_1;

      // Subtracting 48 turns the character '0'..'9' into its digit. The digits get weights 8 down
      // to 1, and the last digit gets weight 1. The ID passes when the sum is a multiple of 10.
      flag += (idn.charAt(1) - 48) * 8;
      flag += (idn.charAt(2) - 48) * 7;
      flag += (idn.charAt(3) - 48) * 6;
      flag += (idn.charAt(4) - 48) * 5;
      flag += (idn.charAt(5) - 48) * 4;
      flag += (idn.charAt(6) - 48) * 3;
      flag += (idn.charAt(7) - 48) * 2;
      flag += (idn.charAt(8) - 48) * 1;
      flag += (idn.charAt(9) - 48) * 1;
      flag %= 10;

      isOK = (flag == 0);
    }
    return isOK;
  }

  public static boolean isValidEmail(String email) {
    return EMAIL_PATTERN.matcher(email).matches();
  }

  public static boolean isValidEDate(String str) {
    if (str == null)
      return false;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    // The trimmed text must be exactly 8 characters, so forms such as "2010112" are rejected
    // before parsing.
    if (str.trim().length() != sdf.toPattern().length()) {
      return false;
    }
    // Strict parsing rejects impossible values, for example month 13 or day 32, instead of rolling
    // them into a later date.
    sdf.setLenient(false);

    try {
      sdf.parse(str.trim());
    } catch (ParseException pe) {
      return false;
    }
    return true;
  }

  public static boolean checkNetWork(final View view) {
    ConnectivityManager manager = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
    NetworkInfo ni =manager.getActiveNetworkInfo();  
    // Only checks that an active network exists. Unlike UtilityLib.checkNetWork, it does not check
    // the connection state and shows no dialog.
    if(ni != null){
      return true;
    }
    return false;
  }

}
