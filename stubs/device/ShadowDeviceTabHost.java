// The device's own TabHost (android.widget.TabHost and its TabSpec run as on the device) in place of
// Robolectric's ShadowTabHost, which keeps a tab list of its own: it selects a tab index that was
// never added (the device ignores it) and reports it with a null tag, and it puts the tabs'
// indicators outside the TabWidget. Every run applies it (src/test/resources/robolectric.properties).
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowDeviceTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowDeviceTabSpec {
    }
}
