package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The launcher the manifest names lists both screens; each entry opens its screen, which
     * shows Up back to the launcher.
     */
    @Test
    public void launcherListsAndOpensEachScreen() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Audio", list.getAdapter().getItem(0));
        assertEquals("Contact", list.getAdapter().getItem(1));

        Class<?>[] screens = {Audio455056.class, Contact33642.class};
        for (int i = 0; i < screens.length; ++i) {
            shadowOf(list).performItemClick(i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            AppCompatActivity screen = Robolectric.buildActivity(
                    screens[i].asSubclass(AppCompatActivity.class), opened).setup().get();
            host.settle();
            ActionBar bar = screen.getSupportActionBar();
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertEquals(screen.getString(screens[i] == Audio455056.class
                    ? R.string.Audio455056_activity_title : R.string.Contact33642_activity_title), bar.getTitle());
            screen.finish();
        }
    }
}
