package npa.as.util.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import npa.as.util.BGService;

public class BGEmailHelper {

	/**
	 * 取出手機帳號中的Email: the first device account whose name is an email address, else "".
	 * Never throws (no GET_ACCOUNTS permission or no accounts gives "").
	 */
	public static String getEmail(Context context) {
		String strEmail = "";
		if (context == null)
			return strEmail;
		try {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccounts();
			if (accounts != null) {
				for (Account account : accounts) {
					if (account != null && account.name != null
							&& Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
						strEmail = account.name;
						break;
					}
				}
			}
		} catch (Exception e) {
			BGService.LogE("Email", e.getMessage());
		}
		
		BGService.LogE("Email", strEmail);
		
		return strEmail;
	}

	/**
	 * 檢查Email格式. An empty email is allowed (the email is optional), null is not.
	 */
	public static boolean isEmail(String strEmail) {
		if (strEmail == null)
			return false;
		String strValue = strEmail.trim();
		if (strValue.equals(""))
			return true;
		return Patterns.EMAIL_ADDRESS.matcher(strValue).matches();
	}
}
