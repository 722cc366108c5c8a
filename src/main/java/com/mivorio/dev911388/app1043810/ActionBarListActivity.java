package com.mivorio.dev911388.app1043810;

import android.widget.AdapterView;

/**
 * Abstract MivorioActivity base whose subclasses must handle AdapterView item clicks.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
