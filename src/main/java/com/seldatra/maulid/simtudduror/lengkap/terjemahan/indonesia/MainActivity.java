package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher and root screen: lists the titles of R.array.activity_000_titles and opens the
 * screen whose class name stands at the same position in R.array.activity_000_classes. The
 * screens it lists go Up back to it.
 */
public class MainActivity extends AndromoActivity {

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics report this screen under the app name, the same title the toolbar shows.
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The root screen has no parent to go Up to.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty, because as the root screen nothing precedes it.
        return new String[0];
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        ListView listView = (ListView) findViewById(R.id.list);
        // A layout without a list view gives a screen with only the toolbar rather than a crash.
        if(listView == null) {
            return;
        }
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        // The two arrays pair by position. Each class name must be an activity declared in the
        // manifest, or startActivity throws.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A title with no class name at its position opens nothing.
                if(position < 0 || position >= classNames.length) {
                    return;
                }
                Intent intent = new Intent();
                // setClassName looks the name up inside this app's package.
                intent.setClassName(MainActivity.this, classNames[position]);
                startActivity(intent);
            }
        });
    }
}
