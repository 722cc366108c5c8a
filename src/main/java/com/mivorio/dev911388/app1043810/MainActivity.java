/*
 * Builds the launcher list from a resource array of activity class names. Each title is the
 * activity's manifest label, or its class name when the activity cannot be found. A tap starts the
 * class at the same position, since titles and screens share their order.
 */
package com.mivorio.dev911388.app1043810;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    private String[] screens;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.dashboard_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            try {
                // loadLabel takes the activity's own label and falls back to the application's
                // label.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, screens[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // NameNotFoundException means the class is not declared as an activity, so its raw
                // name is shown.
                titles[i] = screens[i];
            }
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes screens directly, because titles[i] was built from screens[i].
        startActivity(new Intent().setClassName(this, screens[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Being the root, it has no Up arrow, and MivorioActivity ignores the home item here.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
