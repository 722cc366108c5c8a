/*
 * Drives SetRingtoneService directly under Robolectric and checks which local broadcasts it
 * answers with. A bundled asset must give ACTION_RINGTONE_SET and leave the system notification
 * setting pointing at a byte-for-byte copy of that asset, while missing.wav must give
 * ACTION_ERROR. The helper builds the service, registers one receiver for both actions and calls
 * onHandleIntent itself, so the work runs on the test thread. It then idles the main looper so
 * that broadcasts queued there reach the receiver before the list is returned.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Sets the track as the notification sound; returns the broadcasts it answered with. */
    private List<String> setNotificationSound(String uri) {
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // The filter holds CATEGORY_DEFAULT so the receiver still matches if the service's
        // broadcasts carry that category, since a filter with no categories rejects any intent
        // that has one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is recorded, so the tests check which answers came and in what
                // order, not their extras.
                answers.add(intent.getAction());
            }
        }, filter);
        // The folder extra is the asset folder the first test reads its expected bytes from.
        Intent intent = new Intent(service, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Bell", "", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio604235")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        service.onHandleIntent(intent);
        // Broadcasts queued for the main looper are delivered only when it runs, so without this
        // the list could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void anAssetBecomesTheNotificationSound() throws Exception {
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), setNotificationSound("morning_bell.wav"));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Reading the stored URI back through the resolver proves the copy was written where the
        // setting points.
        Uri sound = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        try (InputStream copy = resolver.openInputStream(sound)) {
            // The path is relative to the working directory, so the test must run from the module
            // root.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio604235/morning_bell.wav")), copy.readAllBytes());
        }
    }

    @Test
    public void aMissingFileIsAnError() {
        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), setNotificationSound("missing.wav"));
    }
}
