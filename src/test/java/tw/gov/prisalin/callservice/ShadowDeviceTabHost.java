package tw.gov.prisalin.callservice;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's own TabHost in place of Robolectric's ShadowTabHost, which keeps a list of its own:
 * it selects a tab index that was never added (the device ignores it) and reports it with a null
 * tag, and it puts the tabs' indicators outside the TabWidget.
 */
@Implements(TabHost.class)
public class ShadowDeviceTabHost extends ShadowViewGroup {

	/** The device's own TabSpec, which the device's TabHost reads. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowDeviceTabSpec {
	}
}
