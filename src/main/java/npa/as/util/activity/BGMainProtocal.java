package npa.as.util.activity;

/**
 * @ClassName BGMainProtocal.java
 * @Description BGMain's initial handler (the one InitialStartRegister installs) passes its
 *              notices to the Context that implements this interface.
 */
public interface BGMainProtocal {
	/**
	 * Shows a notice, e.g. "帳號開通成功" or "回復帳號成功".
	 */
	void notiftyAlert(String msg);
	
	/**
	 * Shows a notice that the verification code was sent ("驗證碼寄送成功"), so the implementer
	 * can move on to the code step.
	 */
	void notiftyAlertPassToOtherActivity(String msg);
}
