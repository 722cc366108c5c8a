package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio604235Test {

    private ScreenHost host;
    private ActivityController<Audio604235> controller;
    private Audio604235 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(1);
        controller = Robolectric.buildActivity(Audio604235.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.stop();
    }

    private String row(int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listsTheTracksOfItsExpandedPlaylist() {
        assertEquals("Morning bell", row(0));
        assertEquals("evening_bell", row(2));
        assertEquals("Live", row(4));
    }
}
