/*
 * Runnable that, holding the lock on BGShowProgress.dialogobj, cancels and clears the shared
 * progress dialog only when its key equals the given key, then stops and clears the shared
 * timeout.
 */
package npa.as.util.progressdialog;

public class BGCloseProgress implements Runnable
{
	String		strActkey;

	public BGCloseProgress(String argActkey)
	{
		strActkey = argActkey;
	}

	@Override
	public void run()
	{
		synchronized (BGShowProgress.dialogobj)
		{
			try
			{
				if (BGShowProgress.gprogressdialog != null)
				{
					String	strTmp = BGShowProgress.gprogressdialog.getKey();
					if (strActkey.equals(strTmp))
					{
						BGShowProgress.gprogressdialog.cancel();
						BGShowProgress.gprogressdialog = null;
					}
				}
				if (BGShowProgress.gsendtimeout != null)
				{
				    // The timeout is stopped and the field cleared whether or not the dialog key
				    // matched.
				    BGShowProgress.gsendtimeout.SetStop(strActkey);
				    BGShowProgress.gsendtimeout = null;
				}
			}
			catch (Exception e)
			{
			}
		}

	}
}
