package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does for the tests what the device does: one running instance of each service, which binds hand
 * out and started intents reach, and a media server serving a copy of the bells.
 */
final class AppHost {

    static final String P = "com.mivorio.dev911388.app1043810.";

    final Application app = RuntimeEnvironment.getApplication();
    /** A copy of the bells, which a test may add to. */
    final File served = Files.createTempDirectory("served").toFile();
    final MediaServer server;
    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric lists a bind among the started services, where the device starts nothing. */
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    /**
     * The screens need the port the shipped tracks name, 8911; a test of the services alone may
     * give 0 for a free one.
     */
    AppHost(int port) throws Exception {
        server = new MediaServer(port, served);
        for (File bell : new File("src/main/assets/Audio604235").listFiles()) {
            Files.copy(bell.toPath(), new File(served, bell.getName()).toPath());
        }
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        binds.add(new Intent(app, AudioCacheService.class));
        binds.add(new Intent(P + "audio.action.START", null, app, AudioService.class));
        for (Intent bind : binds) {
            bindable(bind);
        }
        bindable(new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
    }

    private void bindable(Intent intent) throws Exception {
        ComponentName name = intent.getComponent();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name.getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    Service service(String name) throws Exception {
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get());
        }
        return services.get(name);
    }

    /**
     * Hands the started intents to their services and runs the main looper until the condition
     * holds, ten seconds at most.
     */
    void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                final Intent started = intent;
                if (binds.stream().anyMatch(bind -> bind.filterEquals(started))) {
                    continue;
                }
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        assertTrue("timed out", false);
    }

    /**
     * Opens the screen as a user does, from its entry on the launcher, and waits until its list
     * holds the tracks.
     */
    ActivityController<? extends Activity> open(String name, int tracks) throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        String[] screens = launcher.getResources().getStringArray(R.array.dashboard_screens);
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(Arrays.asList(screens).indexOf(P + name));
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
        return screen;
    }

    /**
     * The row at the position, once the list is laid out.
     */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        server.stop();
    }
}
