package tw.gov.prisalin.callservice;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utility.sidemenuandsettinglist.DirectObjectSingleton;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): launches the manifest's launcher activity under Robolectric, does
 * the host's part (permissions, a device location, the services the app starts), prints the
 * visible texts of the screen and writes a PNG of it. With -Dstart.item=<label> it taps that
 * home-screen item (or side-menu entry, header/row) first and shows the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Where the device is. */
    private static Location location;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        String[] at = System.getProperty("start.location", "25.0375,121.5637").split(",");
        location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(at[0]));
        location.setLongitude(Double.parseDouble(at[1]));
        location.setAccuracy(10);
        locate();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        settle();
        String item = System.getProperty("start.item", "");
        Intent first = item.isEmpty() ? shadowOf(shown).getNextStartedActivity() : null;
        if (first != null) {
            // the first run opens 報案定位資訊 over the home screen: that is the screen shown
            shown = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first)
                    .setup().get();
            settle();
        } else if (!item.isEmpty()) {
            RecyclerView grid = (RecyclerView) shown.findViewById(R.id.npaCallGrid);
            int position = -1;
            for (int i = 0; i < DirectObjectSingleton.arrayListContent.size(); i++) {
                Map<String, Object> entry = DirectObjectSingleton.arrayListContent.get(i);
                if (entry.get("itemName").equals(item)) {
                    position = i;
                }
            }
            if (position >= 0) {
                grid.scrollToPosition(position);
                settle();
                grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            } else {
                // a side-menu entry: a section header, or header/row (the header's tap unfolds its rows)
                ListView menu = (ListView) shown.findViewById(R.id.npaCallSideMenu);
                for (String label : item.split("/")) {
                    int entry = -1;
                    for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                        if (label.equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("itemName"))) {
                            entry = i;
                        }
                    }
                    if (entry < 0) {
                        throw new IllegalArgumentException("no home-screen item or menu entry " + label);
                    }
                    shadowOf(menu).performItemClick(entry);
                }
            }
            settle();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) {
                System.out.println("[" + item + "] opened no screen");
            } else if (next.getComponent() == null) {
                System.out.println("[" + item + "] handed to the system: " + next);
            } else {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                settle();
            }
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("== " + shown.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png);
    }

    /** The device's GPS and network providers report where it is, as they keep doing while the app runs. */
    private static void locate() {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(location);
            fix.setProvider(provider);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(fix);
        }
    }

    /** Runs the services the app asked to start, as the host would, and lets posted work arrive. */
    private static void settle() throws Exception {
        for (int round = 0; round < 5; round++) {
            locate();
            // the starts asked for so far; one that a reply asks for runs next round (a locate
            // service asked again until it has a fix would otherwise never let the start end)
            List<Intent> asked = new ArrayList<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                asked.add(next);
            }
            for (Intent service : asked) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                        .create().startCommand(0, 1);
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
