package tw.gov.prisalin.callservice.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import tw.gov.prisalin.callservice.R;
import utility.sidemenuandsettinglist.DirectObject;
import utility.sidemenuandsettinglist.DirectObjectSingleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NpaCallActivityTest {

    @Before
    public void pastTheFirstRun() {
        // past the first run: registration skipped, consent given (ConditionActivity)
        RuntimeEnvironment.getApplication().getSharedPreferences("report", Context.MODE_PRIVATE).edit()
                .putBoolean("skipRegister", true).putBoolean("inputwarningShowOnce", true).commit();
    }

    private NpaCallActivity start() {
        NpaCallActivity activity = Robolectric.buildActivity(NpaCallActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> names(List<Map<String, Object>> items) {
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> item : items) {
            names.add(item.get("itemName").toString());
        }
        return names;
    }

    private static int position(String name) {
        return names(DirectObjectSingleton.arrayListContent).indexOf(name);
    }

    @Test
    public void startShowsTheStoredGridItemsInMasterOrder() {
        NpaCallActivity first = start();
        RecyclerView grid = (RecyclerView) first.findViewById(R.id.npaCallGrid);
        assertEquals(DirectObject.getAllItemList().size(), grid.getAdapter().getItemCount());

        first.getSharedPreferences("selectSettingList", Context.MODE_PRIVATE).edit()
                .putStringSet("selectSettingListKey", new HashSet<String>(Arrays.asList("113保護專線", "推播訊息", "收聽警廣"))).commit();
        NpaCallActivity second = start();
        assertEquals(Arrays.asList("推播訊息", "收聽警廣", "113保護專線"), names(DirectObjectSingleton.arrayListContent));
        // fewer than nine items are padded to a full 3x3 grid
        assertEquals(9, ((RecyclerView) second.findViewById(R.id.npaCallGrid)).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnItemOpensItsScreenAndAPaddingCellNothing() {
        NpaCallActivity activity = start();
        activity.getSharedPreferences("selectSettingList", Context.MODE_PRIVATE).edit()
                .putStringSet("selectSettingListKey", new HashSet<String>(Arrays.asList("收聽警廣", "通緝犯查詢平臺"))).commit();
        activity = start();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.npaCallGrid);
        grid.findViewHolderForAdapterPosition(8).itemView.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        grid.findViewHolderForAdapterPosition(position("通緝犯查詢平臺")).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EscapeSearchActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aSectionTapUnfoldsItsRowsOpeningItsScreenAndFoldsThemOpeningNothing() {
        NpaCallActivity activity = start();
        ListView menu = (ListView) activity.findViewById(R.id.npaCallSideMenu);
        activity.findViewById(R.id.btnMainLeft).performClick();
        int closed = menu.getAdapter().getCount();
        int section = 0;
        shadowOf(menu).performItemClick(section);
        List<String> open = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            open.add(((Map<?, ?>) menu.getAdapter().getItem(i)).get("itemName").toString());
        }
        assertEquals(Arrays.asList("報案專區", "110電話報案", "113保護專線", "165反詐騙專線"), open.subList(0, 4));
        assertEquals(closed + 3, open.size());
        assertEquals(DialServiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(menu).performItemClick(section);
        assertEquals(closed, menu.getAdapter().getCount());
        assertFalse(shadowOf(activity).getNextStartedActivity() != null);
    }

    @Test
    public void aColourChosenInTheSettingsDialogIsShownAndKept() {
        NpaCallActivity activity = start();
        activity.findViewById(R.id.btnMainRight).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.settingColorForm2button).performClick();
        int chosen = (Integer) DirectObjectSingleton.arrayColorContent.get(1).get("colorBackgroundPattern");
        assertEquals(chosen, ((ColorDrawable) activity.findViewById(R.id.npaCallMainView).getBackground()).getColor());
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("colorPattern", Context.MODE_PRIVATE).getInt("colorPatternKey", 0));

        NpaCallActivity again = start();
        assertEquals(chosen, ((ColorDrawable) again.findViewById(R.id.npaCallMainView).getBackground()).getColor());
        assertTrue(dialog.isShowing());
    }
}
