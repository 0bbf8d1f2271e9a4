/*
 * Resolves the requested screen to an activity through the package's launcher entries and gives
 * Host its short class name. It then builds the activity with Robolectric, lets Host run started
 * services, and lays out the recycler list so its rows can be printed.
 */
package com.briritra.sanfara;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a screen as Android does, through its launcher entry, on Robolectric with the content
 * server running, and prints what it shows (its control bar where it has one). The screen is named
 * by -Dscreen (its class or title).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "Audio593011");
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // There is no break, so the last matching entry wins. If no entry matches, the intent
            // has no component and the getComponent() call below throws.
            if (entry.activityInfo.name.endsWith(screen) || screen.equals(entry.loadLabel(app.getPackageManager()).toString())) {
                launcher.setClassName(app, entry.activityInfo.name);
            }
        }
        // Strips everything up to the last dot, so com.briritra.sanfara.Audio593011 becomes
        // Audio593011.
        host.addMedia(launcher.getComponent().getClassName().replaceAll(".*\\.", ""));
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        host.runStartedServices();
        host.runStartedServices();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A fixed 1000 by 4000 area makes the list attach its rows. getChildCount then counts only
        // the rows that fit in that area, not every adapter item.
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println((i + 1) + ". " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.row_description)).getText());
        }
        // Only screens with a control bar have track_title, and the two time fields are read on
        // the assumption that they come with it.
        if (activity.findViewById(R.id.track_title) != null) {
            System.out.println("[ " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
                    + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                    + ((TextView) activity.findViewById(R.id.time_total)).getText() + " ]");
        }
    }
}
