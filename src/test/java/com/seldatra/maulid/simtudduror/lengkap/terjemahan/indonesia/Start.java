package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: launches the activity the manifest names as launcher, prints what
 * its screen shows and, given -Dposition=N, opens that entry of the list and prints that screen.
 * The default test run leaves it out; the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Null when the manifest names no launcher activity.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.settle();
        print(launcher);
        // Without the property only the launcher screen is printed.
        String position = System.getProperty("position", "");
        if (position.length() > 0) {
            ListView list = (ListView) launcher.findViewById(R.id.list);
            int index = Integer.parseInt(position);
            // getChildAt counts laid-out children, so index equals a list position only while the
            // list is at the top. An entry that is not laid out passes a null view.
            list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
            // The click must have started an activity; it is built here rather than launched by
            // the system.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            host.settle();
            print(screen);
        }
    }

    private static void print(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        describe(activity.getWindow().getDecorView(), out);
        System.out.print(out);
        System.out.flush();
    }

    /**
     * One line per shown text; image buttons by their description.
     */
    private static void describe(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        } else if (view.isClickable() && view.getContentDescription() != null) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
