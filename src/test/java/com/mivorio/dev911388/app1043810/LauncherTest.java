/*
 * Checks the launcher activity and the up navigation from the About screen. Tapping the first list
 * entry must start About73932, and the home item on About must start MainActivity and finish
 * About.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Prints the launcher's entries, so the README's start command shows what it displays. */
    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Starts with the action bar title, then adds one indented line for each adapter item.
        StringBuilder entries = new StringBuilder(launcher.getSupportActionBar().getTitle() + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.append("\n  ").append(list.getAdapter().getItem(i));
        }
        System.out.println(entries);
        assertEquals("About", list.getAdapter().getItem(0));

        // Item 0 is About, so clicking it must start About73932.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(About73932.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        About73932 about = Robolectric.setupActivity(About73932.class);
        // A menu item with the home id acts as the up button.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(about.onOptionsItemSelected(up));
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(about.isFinishing());
    }
}
