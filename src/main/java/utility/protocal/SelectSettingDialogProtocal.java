package utility.protocal;

import java.util.Map;

/**
 * Callbacks from utility.uitool.SelectSettingDialog to the Context that opened it. That Context
 * must implement this interface, because the dialog casts it.
 */
public interface SelectSettingDialogProtocal {

    /**
     * A color pattern was chosen. colorSet is one entry of DirectObjectSingleton.arrayColorContent
     * (keys such as colorBackgroundPattern, colorTextPattern, colorSelectBar, textTitleUPColor,
     * textTitleDownColor and PatternMode).
     */
    void notiftyUIUpdateInterface(Map<String, Object> colorSet);

    /**
     * The item selection in DirectObjectSingleton.arrayListContent was saved; the grid should be
     * rebuilt.
     */
    void notiftyUIUpdateListViewSetting();
}
