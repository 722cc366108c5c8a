/*
 * Lists a fixed set of audio tracks and drives their playback through a bound AudioService,
 * keeping the seek bar, title, time labels and play/pause buttons in step with the service's local
 * broadcasts. onCreate either builds the playlist directly from resource arrays or asks
 * Audio604235_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the
 * result and hands it to the service. onStart binds the player and cache services and registers
 * three receivers, and onStop unbinds and unregisters them again. A background CacheSyncTask
 * brings each track's cache state in line with files on disk and the playing track, while
 * context-menu actions set ringtones, share, show track info dialogs or manage downloads. Shuffle
 * and repeat modes persist in a preferences file and are mirrored onto both this screen's playlist
 * and the service's.
 */
package com.mivorio.dev911388.app1043810;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons, and the list
 * adapter's item and context-menu listener, so every user action comes back through onClick,
 * onItemClick, onCreateContextMenu or onContextItemSelected.
 */
public class Audio604235 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean initialized = true;
    private int toolbarColor;
    /**
     * Shared by every instance of the screen; isParentReachable asks it about the "material"
     * check.
     */
    private static MivorioActivity.MaterialChecker themeChecker = new MivorioActivity.MaterialChecker();
    /**
     * Last text passed to setTitleText. Other code compares it with the no_track string to decide
     * whether the shown title may be overwritten or cleared, and it is saved and restored across
     * recreation.
     */
    private String statusText;

    /**
     * Registered on the local broadcast manager in onStart for the service's state, position,
     * now-playing text, track and error actions, and unregistered in onStop. Every action is
     * ignored unless this screen's playlist is the one the service currently holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist must not move this screen's seek bar, title or
            // buttons.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev911388.app1043810.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for a name outside PlaybackState
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is starting: show its title, switch to the pause button, stop
                    // blinking and reset the elapsed time to zero before any position broadcast
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Only a title other than the no_track text is cleared, so a no_track message
                    // stays visible after stopping.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // updatePlaybackUi re-reads duration and position from the service and
                    // restarts the one-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blinking elapsed-time label is how the paused state is shown.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows reflect each track's play state, so the list redraws; syncCache then
                // updates cache states in the background and may redraw it again.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            }
            else if ("com.mivorio.dev911388.app1043810.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The progress extra is in the same units as the seek bar's maximum, which
                    // updatePlaybackUi sets from getDuration; TimeFormat turns it into the label
                    // text.
                    int progress = intent.getIntExtra("com.mivorio.dev911388.app1043810.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            else if ("com.mivorio.dev911388.app1043810.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows no_track. A real title is blanked when the
                // service is stopped and the current title is not no_track, matching the Stopped
                // handling above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTitleText(title);
            }
            else if ("com.mivorio.dev911388.app1043810.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev911388.app1043810.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev911388.app1043810.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev911388.app1043810.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", and a linked item adds a space and its uri. Without a title the uri alone
     * is used. A null item, or one with neither, yields an empty text.
     */
    private String describeTrack(final AudioItem item) {
        String trackInfo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String title = item.title;
            // Whichever of artist, album and year are present are joined with ", " inside the
            // parentheses; for example only album "B" and year "2001" give "(B, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    if (hasAlbum) {
                        title += artist + ", " + album;
                    }
                    else {
                        title += artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.showsUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            trackInfo = title;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackInfo = item.uri;
        }
        // Wrapping in listening_to happens only for non-empty text, so callers can test for an
        // empty result and fall back to the app label.
        return trackInfo.length() == 0 ? "" : getString(R.string.listening_to, trackInfo);
    }

    /**
     * Stores the request code and track index first, because the rationale dialog and the
     * permission result arrive later and read them from the fields. Codes 1, 2 and 3 stand for
     * ringtone, notification and alarm, matching the context-menu groups and
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request waits for the user's OK; Cancel, or
            // dismissing the dialog, clears the stored request so no later result acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is read here because this listener runs after
                                // the method has returned.
                                ActivityCompat.requestPermissions(Audio604235.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // The result arrives in onRequestPermissionsResult, which reads
                // permissionTrackIndex and then clears both fields.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // The permission is already held, so the action runs at once and the stored request is
            // cleared so no later callback can reuse it.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
     * passes 0 while a track info dialog is showing or pending and a day otherwise, and onRestart
     * passes a day.
     */
    private void loadPlaylist(long maximumRefreshAge) { // Milliseconds
        Intent intent = new Intent("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.action.LOAD", null, this, Audio604235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME", "Audio604235_playlist.json");
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumRefreshAge);
        startService(intent);
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver, and both share paths use it
     * to look up the label named when a track has no text.
     */
    int themeAccent = -1;
    private AudioCacheControl trackInfoTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both at -1 means no ringtone request is pending. Together they carry a request across the
     * rationale dialog, the system write-settings screen and the permission result.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles the buttons registered in onCreate. Play, pause and stop go to the service as start
     * intents, while prev and next fall back to moving the local selection when the service holds
     * another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service first so the intent's track index refers to
            // it; the index is the playlist's current one, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist it moves tracks itself; otherwise only the
            // local selection moves and the list redraws to show it, and without a playlist a
            // toast explains.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast naming the
            // new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The running or last sync task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a sync pass unless one is running.
     */
    private void syncCache() {
        // A task still pending or running is left alone, so state broadcasts and cache binding can
        // call this freely without stacking passes. A new task is made each time because an
        // AsyncTask can run only once.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Walks the playlist on a background thread and updates each tracked item's cache state from
     * the files on disk, network access and the service's current track. It returns whether
     * anything changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio604235 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean downloadStateChanged = false;
            // Without a playlist or a bound cache service there is nothing to update and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    // isActive tells whether the service plays this playlist; when it does not, an
                    // empty item stands for the current one so no row matches it.
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked per item so a cancel from onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean isCurrent = item.isSameTrackAs(currentItem);
                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A pinned item is marked not downloaded when there is no network or
                            // its file is missing.
                            if (cacheItem.pinned) {
                                if (!(networkAvailable && activity.fileExists(cacheItem.filePath))) {
                                    activity.cacheService.setItemDownloaded(key, false);
                                    downloadStateChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAvailable && activity.fileExists(cacheItem.filePath)) {
                                    activity.cacheService.setItemDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                downloadStateChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading only on Wi-Fi, and only when
                            // cacheable and not a live stream.
                            if (wifiConnected && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isActive || !isCurrent)) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                downloadStateChanged = true;
                            }
                        }

                        // The current track becomes STREAMING or PLAYING while the service plays,
                        // or PAUSED while paused; a stopped service leaves its state as it is.
                        if (isActive && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                downloadStateChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                downloadStateChanged = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (!activity.cacheService.isTracked(key)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.cacheService.getItem(key);
                        if (cacheItem.pinned) {
                            if (networkAvailable && activity.fileExists(cacheItem.filePath)) {
                                continue;
                            }
                            activity.cacheService.setItemDownloaded(key, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (networkAvailable && activity.fileExists(cacheItem.filePath)) {
                                activity.cacheService.setItemDownloaded(key, true);
                            }
                            else {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                        }
                        downloadStateChanged = true;
                    }
                }
            }
            return downloadStateChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; only a completed pass that changed something redraws the
            // list.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The label is found lazily and cached; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later no_track checks and the saved
     * state see the last intended title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starting colours until applyThemeColors runs: the primary colour tints the transport buttons
     * and labels, the active colour the shuffle and repeat indicators.
     */
    private int primaryIconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * A colour of -1 asks for the toolbar theme's primary colour, keeping the previous one when
     * that theme attribute is 0. The active colour is the toolbar theme's tint for the primary
     * colour, or the primary colour itself without a toolbar theme. onCreate passes -1 and
     * onToolbarSwatchReady the swatch's active colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme));
                primaryIconColor = color;
            }
        }
        else {
            primaryIconColor = color;
        }
        activeIconColor = primaryIconColor;
        int activeTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (activeTheme != 0) {
            activeIconColor = ThemeUtils.getTintFor(ThemeUtils.getThemeFor(this, activeTheme), primaryIconColor);
        }
        // Transport buttons and text labels take the primary colour, the two mode indicators the
        // active colour; updateShuffleIcon and updateRepeatIcon later recolour the indicators by
        // mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryIconColor);
        }
        title = findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(primaryIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        title = findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(primaryIconColor);
        }
    }

    /**
     * Each receiver field is non-null only between onStart and onStop; onStart creates and
     * registers a receiver only when its field is null, so none is registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * LOADED and EXPANDED both take the manager's current playlist, put the user's stored repeat
     * and shuffle modes on it, sync it into the service and redraw. NOT_LOADED falls back to
     * expanding from resources, which later ends in EXPANDED or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no playlist or has one matching the
                // old local playlist; it must be computed before the playlist field is replaced
                // below.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604235_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already give the service this playlist; the
                    // updateService step below sets it again and resets the start index.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // A loaded list is written back through the manager at once; the expand path
                    // relies on SAVE_AFTER_EXPANDING in its intent instead.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service playing this playlist gets its blinking time label back
                    // after the reload.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604235_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses are ignored, and
                    // valueOf throws for a name outside PlaylistStatus.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set when the cache connection completes and may be null, so each use checks it; while
     * unbound, start intents to the cache service take the place of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * serviceBinding marks a bindService call that has not been undone; onStop unbinds only when
     * it is set, while serviceBound follows the connection callbacks.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The screen's playlist. When the service already holds a matching one, onServiceConnected
     * replaces this with the service's instance, so both then share one object.
     */
    private Playlist playlist;

    private View trackInfoView;
    /**
     * These fields hold the info dialog's text and are saved in onSaveInstanceState, so dialog 2
     * can be refilled after recreation; trackInfoScrollY is its scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Describe an info lookup running behind the progress dialog (id 3); both are cleared when its
     * result is shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    /**
     * Live items whose uri equals this value skip the metadata request and show empty info. It is
     * saved and restored with the instance state, and volatile so reads on any thread see the last
     * write.
     */
    volatile String lastBadStatusUri;

    /**
     * With no info (null or the very instance TrackInfo.empty returns) only the title is set and
     * the stream status text stays empty. Otherwise a non-empty now-playing text follows the title
     * after a blank line, and the status text lists online state, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are cleared in every case, so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcast = "";
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = item.title;
        }
        else {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getNowPlaying().length() > 0) {
                trackInfoTitle = item.title + newline + newline + trackInfo.getNowPlaying();
            }
            else {
                trackInfoTitle = item.title;
            }
            // online is numeric; any non-zero value reads as online.
            shoutcast += getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup and posts the dialog swap to the handler, which runs it on the
     * main thread: the progress dialog is removed, the fields filled, the scroll reset and the
     * info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                fillTrackInfo(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Static wrappers acting on the given instance: deliverTrackInfo shows the info dialog for an
     * item, clearPendingInfo drops the pending lookup without showing anything.
     */
    static void deliverTrackInfo(Audio604235 owner, AudioItem item, TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    static void clearPendingInfo(Audio604235 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /**
     * A new info dialog starts at its top.
     */
    static void resetTrackInfoScroll(Audio604235 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void disableInfoButton(Audio604235 owner) {
        // The layouts have no info button, so there is nothing to disable.
    }

    /**
     * Both callback classes bind an item to a lookup and show that item's info dialog when the
     * result arrives.
     */
    private class InfoTaskCallback implements InfoLoadTask.Listener {
        AudioItem item;

        InfoTaskCallback(AudioItem trackItem) {
            item = trackItem;
        }

        @Override
        public void onInfoLoaded(TrackInfo trackInfo) {
            showTrackInfo(item, trackInfo);
        }
    }

    private class MetadataTaskCallback implements InfoLoadTask.Listener {
        AudioItem item;

        MetadataTaskCallback(AudioItem trackItem) {
            item = trackItem;
        }

        @Override
        public void onInfoLoaded(TrackInfo trackInfo) {
            showTrackInfo(item, trackInfo);
        }
    }

    /**
     * True for any non-null uri other than lastBadStatusUri; while that field is null every
     * non-null uri passes.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    /**
     * Stores the request like requestRingtonePermission, then asks the user to open the system
     * write-settings screen for this package with request code 50. onActivityResult resumes the
     * stored request if access is now granted; Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev911388.app1043810"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not live and, for the ringtone type only, that the device
     * has a phone; each failure shows its own toast. On success the ringtone service receives the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio604235.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range index gives a null item and the could-not-get-item toast.
            final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(Audio604235.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio604235.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent i = new Intent(Audio604235.this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev911388.app1043810.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.mivorio.dev911388.app1043810.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.mivorio.dev911388.app1043810.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            }
            else {
                Toast.makeText(Audio604235.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio604235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused so quick mode changes replace its text instead of queueing new toasts;
     * null or empty text shows nothing.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The playlist travels through the manager's static current playlist, set before the intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.action.SAVE", null, this, Audio604235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME", "Audio604235_playlist.json");
        Audio604235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * On connect the two playlists are reconciled: a service with no or an empty playlist gets
     * this one without autoplay, and a matching one replaces the local playlist so both share it.
     * A track requested by the launch intent, or a pending autoplay, then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceReference.get() may give null, and every later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Paused playback of this playlist is shown by the blinking time label.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // autoPlayTrack comes from the AutoPlayTrack extra and is consumed once, here or
                // in refreshList, whichever first finds both a playlist and a service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Fix icons if service is already running.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Selects the cache file, merges this screen's own cache file into it, then runs a sync pass
     * now that cacheService is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio604235_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, track 0 starts playing once a playlist and a service are both present, in the
     * connection callback or refreshList.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the options menu existed, and
     * onCreateOptionsMenu starts the spinner when it is set; needRefreshAction keeps the refresh
     * item in the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    boolean showingTrackInfo;
    /**
     * Each flag gates one context-menu entry or the share option; the context flags are checked
     * both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Flips on every tick; the label is shown when the value was true before the flip and hidden
     * otherwise, so visibility alternates.
     */
    private boolean blinkVisible = false;

    /**
     * The tick does nothing until the time label has been found.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The label is made visible again so stopping mid-blink never leaves it hidden; nothing
     * happens while the label is still unknown.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony service counts as available; only a phone type of NONE, as on a
     * Wi-Fi-only tablet, gives false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The service must exist and hold a playlist matching this screen's; every
     * AudioServiceReceiver action and most control updates depend on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Puts the progress action view on the refresh item; if the menu is not built yet, the request
     * is remembered and replayed in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean needRetry = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needRetry = false;
        }
        startProgressWhenReady = needRetry;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service. Without an active playlist in the service the
     * seek bar is disabled, times read 0:00 and the title no_track. Otherwise duration, position
     * and title come from the service, the seek listener is installed, and while playing
     * progressRunnable is scheduled one second later.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the shown text only when nothing or the no_track text is
            // shown, so an error message or broadcast title is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTitleText(audioService.getNowPlayingTitle());
            }
            int position = audioService.getPosition();
            // A value of -1 from the service means no known position or duration and shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                // progressRunnable reposts itself every second for as long as the service keeps
                // playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, because progress set from broadcasts would otherwise seek
                // the service to where it already is. The label follows the drag even when the
                // service holds another playlist; only the seek needs an active playlist.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position and reposts itself only while the service plays, so pausing or
     * stopping ends the loop; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };


    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls back
     * to the row savePosition stored, then consumes any autoplay request. The request plays only
     * if the service is preparing, or paused on another playlist, and is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604235));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                final boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                // For example, with the service paused on this same playlist needsReset is false,
                // so the paused track is kept and the request is simply dropped.
                boolean needsReset = audioService.isPreparing()
                        || (audioService.isPaused() && !playlistMatches);
                if (needsReset) {
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                boolean needsReset = audioService.isPreparing()
                        || (audioService.isPaused() && !playlistMatches);
                if (needsReset) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Item ids carry the row position and group ids the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The info entry is added only when the position gives an
     * item, and an invalid position gets no entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone as well as its flag; setRingtone checks the phone
            // again before acting.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; a tap plays the tapped row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids carry the track position (see onCreateContextMenu) and group ids choose the
        // action, so an id of -1 means an item not built by this screen.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent i = null;
        // Groups 1 to 3 first need write-settings access, then the storage permission; both steps
        // store the request code and row index so the flow can resume after each system screen.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) { // track has no info.
                                String name = ThemeResolver.getLabel(this, themeAccent);
                                message = getString(R.string.listening_to, name);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio604235.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio604235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            // Group 6 opens the progress dialog; onPrepareDialog for id 3 then starts the lookup
            // for pendingItem.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download immediately.
            {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                // Non-cacheable items and live streams are skipped without a message.
                if (!audioItem.isCacheable() || audioItem.source.isLive()) {
                    break;
                }
                // A fresh request code keeps PendingIntent.getService from returning an existing
                // pending intent for another track, because extras are not part of a pending
                // intent's identity.
                int requestCode = IdGenerator.nextId();
                Playlist p = playlist;
                String title = audioItem.title;

                // The play intent targets AudioService with this row and playlist id, and carries
                // a second pending intent that reloads the saved playlist file.
                Intent saveIntent = new Intent("com.mivorio.dev911388.app1043810.audio.action.PLAY", null, Audio604235.this, AudioService.class);
                saveIntent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", index);
                saveIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYER_TYPE", 0);
                if (p != null) {
                    saveIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYLIST_ID", p.id);
                }
                saveIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYLIST_MANAGER_PREFIX", Audio604235_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    saveIntent.putExtra("com.mivorio.dev911388.app1043810.extra.TITLE", title);
                }
                Intent updateIntent = Audio604235_PlaylistManager.createLoadIntent(this, "Audio604235_playlist.json");
                PendingIntent pendingUpdateIntent = PendingIntent.getService(this, IdGenerator.nextId(), updateIntent, 0);
                saveIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYLIST_LOAD_INTENT", pendingUpdateIntent);
                // With a bound cache service the download is requested directly; otherwise a
                // DOWNLOAD start intent carries the same uri, the autoplay flag and the play
                // intent.
                PendingIntent pendingSaveIntent = PendingIntent.getService(this, requestCode, saveIntent, 0);
                if (pendingSaveIntent != null) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, pendingSaveIntent);
                    }
                    else {
                        Intent download = new Intent("com.mivorio.dev911388.app1043810.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", audioItem.uri);
                        download.putExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY", true);
                        download.putExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY_INTENT", pendingSaveIntent);
                        startService(download);
                    }
                }
                else {
                    Toast.makeText(Audio604235.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    // A null pending intent ends handling here with a toast, reporting the item as
                    // consumed.
                    return true;
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 12: // Queue download.
            {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isCacheable() || audioItem.source.isLive()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.enqueueDownload(audioItem.uri);
                }
                else {
                    Intent download = new Intent("com.mivorio.dev911388.app1043810.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", audioItem.uri);
                    download.putExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;
            }

            case 13: // Cancel pending download.
            {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 19: // Delete saved file.
            {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                // Without a bound cache service the removal goes through a DELETE start intent
                // instead.
                if (cacheService != null) {
                    cacheService.deleteItem(audioItem.uri);
                }
                else {
                    Intent download = new Intent("com.mivorio.dev911388.app1043810.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", audioItem.uri);
                    startService(download);
                }
                break;
            }

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the row is the service's current track of
            // this playlist; for other rows they fall through to the final return without effect.
            case 16:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                final boolean playlistMatched = playlist.matches(audioService.getPlaylist());
                if (playlistMatched && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                break;

            case 17:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                final boolean playlistMatched0 = playlist.matches(audioService.getPlaylist());
                if (playlistMatched0 && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                break;

            // Restart (18) seeks the current track to 0 and resets its saved progress, or for
            // another row only resets its saved progress; either way the list redraws to show it.
            case 18:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean refreshRequired = false;
                final boolean playlistMatched1 = playlist.matches(audioService.getPlaylist());
                if (playlistMatched1 && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    refreshRequired = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(index), 0);
                    refreshRequired = true;
                }

                if (refreshRequired) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Groups handled above report the item as consumed even when nothing was done.
        return true;
    }

    /**
     * Selects the index locally, then gives the playlist to the service and starts playback of
     * that index. Nothing is sent when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItemAt(trackIndex)
                : null;
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startTrackIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Cleared so the next title update looks the view up again.
        titleView = null;

        // Binding with the play intent covers a service that is not bound yet; otherwise the
        // controls refresh at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    /**
     * Builds a playlist with this screen's storage key and current modes, places it in the
     * manager's static slot, and asks the manager to fill it from the four resource arrays and
     * save it. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604235_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio604235/playlist_1043810_911388_604235";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist playlist = builder.build();
        Audio604235_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604235_track_files);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604235_track_titles);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604235_track_descriptions);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604235_track_types);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME", "Audio604235_playlist.json");
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Modes live in a preferences file opened by name, unlike the list position, which uses this
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev911388.app1043810.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF when nothing is stored; a stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }
        return playlist != null
                ? playlist.repeatMode
                : audioService != null
                ? audioService.getRepeatMode()
                : Playlist.RepeatMode.OFF;
    }

    /**
     * Same scheme as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        return playlist != null
                ? playlist.shuffleMode
                : audioService != null
                ? audioService.getShuffleMode()
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, for refreshList to scroll back to,
     * plus the playlist's playback state and current index.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes the values before returning.
        editor.commit();
    }

    /**
     * After the base work, loads the ad into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Wires the controls, restores saved dialog and status state, reads the autoplay request, then
     * gets the playlist one of three ways: wait for a manager that is already loading, ask the
     * manager to load an expandable playlist, or build a fixed playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio604235_activity_title);
        // The control strip is inflated from a stub; if inflation gives no view the stub is
        // hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because recyclerView is used without null checks
        // here and in later methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAccent == -1) {
            themeAccent = ThemeResolver.getAccentColor(this);
        }

        boolean savedShowingTrackInfo = false;
        // A pending info item restored from state counts as showing info, which makes the playlist
        // load below use an age of 0.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;

            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown at once and kept in statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; a value is consumed by refreshList or the service connection.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // While the manager is loading or expanding, no second load starts: its broadcast delivers
        // the list. Expandability is then computed only on a fresh start, because a restored state
        // already carries it.
        if (Audio604235_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604235_track_types,
                        R.array.Audio604235_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio604235_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604235_track_types,
                    R.array.Audio604235_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // refreshAge is 0 while an info dialog is shown or pending, and one day in
                // milliseconds otherwise; the manager receives it as the maximum age.
                long refreshAge = savedShowingTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(refreshAge); // Milliseconds
            }
            else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio604235/playlist_1043810_911388_604235";
                builder = builder.withTracks(this, R.array.Audio604235_track_files,
                        R.array.Audio604235_track_titles,
                        R.array.Audio604235_track_descriptions,
                        R.array.Audio604235_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the theme's colours; onToolbarSwatchReady may repaint them later.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Share is shown as an action with its icon when enabled and removed otherwise. Refresh stays
     * only when needRefreshAction is set, and a spinner requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, since the
     * indicator buttons can change modes in between.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is preselected, so any mode other than ONE_TRACK and ALL_TRACKS shows as
                // off.
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the active colour; SHUFFLE keeps the current drawable
     * and takes the primary colour, so the tint alone marks shuffle on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, and to the service's
     * playlist, then updates the icon, stores the name under PLAYLIST_MODE and shows a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled separately unless it is our own playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the active colour, ONE_TRACK the repeat-one icon in the primary
     * colour, and ALL_TRACKS the repeat icon, which ends in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeIconColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryIconColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryIconColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service and the local playlist, repaints the icon and stores the name
     * under REPEAT_MODE; the options menu passes a null message so no toast appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both modes are read from preferences, so the icons match what getShuffleMode and
     * getRepeatMode report.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.resetShuffle();
            // When the service holds the screen's current playlist object the index search is
            // skipped; when it holds an unrelated playlist the method returns and the service
            // keeps its own.
            if (!oldPlaylist.isSameAs(playlist)) {
                if (!oldPlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service list's current index is kept only if it points at the track the
                // service is playing. Otherwise that track is looked up in the new list, first as
                // an item, then by uri. For example, old index 4 pointing at another track while
                // the new list holds the playing one at 2 makes 2 current; -1 leaves the index
                // unchanged.
                int newIndex = oldPlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem trackToFind = audioService.getCurrentItem();
                    if (trackToFind != null) {
                        newIndex = newPlaylist.indexOf(trackToFind);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOf(trackToFind.uri);
                        }
                    }
                    else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }
            // The new list takes over the service's playback state so its rows show it.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startTrackIndex = 0;
    }

    /**
     * Maps a cache key to a file path through the cache service and checks the disk; false when
     * unbound or the key is null or empty.
     */
    private boolean fileExists(String fileKey) {
        return cacheService != null && fileKey != null && fileKey.length() > 0
                && new File(cacheService.getFilePath(fileKey)).exists();
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button it receives;
     * back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Branches that set handled consume the item; the rest, the shuffle entries included, are then
     * offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.refresh) {
            savePosition();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share) {
            // Prefers the service's now-playing title, unless it is no_track, plus the current
            // item's uri when it shows one. Without a track in the service it describes the
            // playlist's current item, and with no text at all it names the label for themeAccent.
            String message = "";
            if (audioService == null || !audioService.hasTrack()) {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
            }
            else {
                String title = audioService.getNowPlayingTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    if (message.length() > 0) message += " ";
                    message += currentItem.uri;
                }
            }
            if (message.length() == 0) { // song has no info, or not playing
                String name = ThemeResolver.getLabel(this, themeAccent);
                message = getString(R.string.listening_to, name);
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(i);
            handled = true;
        }
        else if (id == R.id.goto_current_track) {
            // This entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Code 50 is the return from the write-settings screen. With access now granted, the stored
     * request continues with the storage permission step; otherwise it is dropped. The result code
     * is not consulted because the permission itself is checked.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    final Intent i) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            break;
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    /**
     * For expandable playlists, a manager status of EXPANDED triggers a fresh expand and SAVED a
     * load of the saved file; any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio604235_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Writes the info dialog contents, the pending lookup item, the bad uri, the menu flags and
     * the status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog shows and its scroll view
        // exists; otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services when needed, registers the three receivers on the local broadcast
     * manager and refreshes the controls; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bind from starting while one is outstanding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev911388.app1043810.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev911388.app1043810.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.broadcast.ERROR");
            // Each filter adds the default category along with its actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev911388.app1043810.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds both
     * services, unregisters the receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean managerBusy = Audio604235_PlaylistManager.isBusy(this);
            if (!managerBusy) {
                savePlaylist();
            }
        }

        // Cancelling lets the loop stop early through its isCancelled checks, and onPostExecute
        // does not run for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar are dropped so the next calls look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels an info lookup still running and drops the service reference, so later callbacks
     * find audioService null.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604235_activity_title);
    }

    /**
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance  = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A primary colour other than -1 paints the control strip background; the active colour then
     * goes to applyThemeColors, where -1 means the theme colours are looked up again.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int activeColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(activeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 is the track info view, where OK and cancel both clear showingTrackInfo; dialog 3
     * is an indeterminate progress dialog whose cancel stops the lookup. Contents are filled in
     * onPrepareDialog each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its text
                // views and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener informationCancelled = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a lookup task exists; the dialog is removed so
                        // the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(informationCancelled);
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is refilled from the saved fields on every show; dialog 3 starts the lookup whose
     * result later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known; it is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Live items fetch stream metadata, asset items read the bundled file, and other items
            // read from their uri; each task reports through helper objects given this activity
            // and the item.
            case 3: {
                final AudioItem item = pendingItem;
                // Without a pending item there is nothing to look up, so removal of the progress
                // dialog is posted to run after this preparation returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                if (item.source.isLive()) {
                    // Live streams fetch metadata unless the uri is null or equals lastBadStatusUri.
                    // In that case empty info is shown.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask listener = new MetadataTask(new Audio604235MetadataListener(this, item), new Audio604235ErrorRunnable(this));
                        pendingTask = listener;
                        listener.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    break;
                }
                pendingItem = item;
                Audio604235MetadataCallback callback = new Audio604235MetadataCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask info = new AssetInfoTask(callback, new Audio604235ErrorRunnable(this));
                    pendingTask = info;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder when one is set. While the
                        // playlist still loads, the folder is the screen's name, as for its playlist.
                        String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                        if (folder != null && !"".equals(folder)) {
                            // For example, folder "songs" and uri "a.mp3" open "songs/a.mp3" from
                            // the assets.
                            path = folder + "/" + path;
                        }
                        info.execute(getAssets().openFd(path));
                    }
                    catch (IOException e) {
                        // An unreadable asset ends the lookup and posts a runnable that shows info
                        // for the item without fetched data.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio604235ShowInfoRunnable(this, item));
                        }
                    }
                }
                else {
                    UriInfoTask task = new UriInfoTask(callback, new Audio604235ErrorRunnable(this));
                    pendingTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Codes 1 to 3 set the stored track as ringtone, notification or alarm when the first result
     * is granted; an empty result, as after an interrupted request, does nothing. The stored
     * request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only the three RingtoneManager types this screen uses are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so it counts as granted; from
     * API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (!supported) {
            return true;
        }
        return Settings.System.canWrite(this);
    }
}
