package com.mivorio.dev911388.app1043810;

import android.widget.AdapterView;

/**
 * Abstract DashboardActivity base whose subclasses must handle AdapterView item clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
