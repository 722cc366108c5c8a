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
import android.content.res.AssetFileDescriptor;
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
 * Implements the click, item-click and context-menu callbacks itself; refreshPlaylistView passes
 * this activity to the AudioListAdapter constructor three times alongside the playlist, and row
 * taps then arrive in onItemClick with the row position while context menus arrive in
 * onCreateContextMenu with the row's playlist index.
 */
public class Audio604745 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it about the
     * "material" key for the current activity.
     */
    private static MivorioActivity.MaterialChecker parentChecker = new MivorioActivity.MaterialChecker();

    /**
     * The sentinel -1 means not yet resolved; onCreate fills it from ThemeResolver once, and both
     * share paths pass it to ThemeResolver.getLabel to build the fallback listening_to text when a
     * track yields no text of its own.
     */
    int accentColor = -1;

    /**
     * Builds the event name by lower-casing "Audio" and appending "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604745_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context-menu request code (1 ringtone, 2 notification sound, 3 alarm) carried across the
     * write-settings screen, the storage rationale dialog and the runtime permission callback; -1
     * means no request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the waiting request applies to. It is reset to -1 together with
     * pendingRequestCode on every cancel, negative button, denied settings grant and at the end of
     * onRequestPermissionsResult, so onActivityResult resumes a request only while both values are
     * set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * All three receivers are registered and unregistered through this in-process broadcast
     * manager, so they only hear broadcasts sent through LocalBroadcastManager within this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Maps a RingtoneManager type to the user-visible name used in the unable-to-set toasts. Any
     * value other than the three constants throws IllegalArgumentException, so setAsRingtone must
     * receive TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, which is what every caller in this
     * class passes.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * The list shown in the RecyclerView. It is built from resource arrays in onCreate for
     * non-expandable lists, replaced by the manager's list on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and replaced by the service's instance in onServiceConnected when the two
     * match, so both then share one current index. It can be null until one of these runs, which
     * is why most handlers check it.
     */
    private Playlist playlist;

    private AudioCacheControl audioCacheControl;

    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether a stop or a
     * now-playing update should clear the title or leave it.
     */
    private String statusText;

    /**
     * A single Toast reused by showToast, so quick repeated shuffle or repeat taps change the text
     * of one toast instead of creating a new one for each tap.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored, which lets the options menu change a mode silently by
     * passing null text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints for the player controls. Both start at the same translucent white; applyToolbarTheme
     * derives activeColor from the toolbar theme or swatch and inactiveColor as its tint, and the
     * indicators use active for an enabled shuffle or repeat mode and inactive for off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because the service may not have connected yet.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is set before each
     * bindService call so onStart does not bind a second time during a pending connection; onStop
     * unbinds whenever serviceBinding is set and clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Reference to the cache service from cacheConnection; when it is null, the cache actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks whether cacheConnection is bound, so onStart binds once and onStop unbinds only a
     * live binding.
     */
    private boolean cacheBound;

    /**
     * Views looked up lazily by the setters below and by refreshPlayerUi; onStop clears titleView
     * and seekBar so they are found again when the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Looks the view up on first use and silently skips the update if the inflated controls have
     * no time_current view; setTotalTime follows the same pattern.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stores the text before touching the view, so statusText stays correct for saved state and
     * for the no_track comparisons even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Play and pause share one place in the controls: updatePlayPauseButtons shows exactly one of
     * the two at any time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;

    /**
     * Feature switches checked twice, once in onCreateContextMenu to add the entry and again in
     * onContextItemSelected before acting on it; shareMenuEnabled controls the toolbar share
     * action instead of the row menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the playlist is expandable; it keeps the refresh action in the options menu and is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records that startRefreshAnimation ran before the options menu existed, so
     * onCreateOptionsMenu can start the spinner once refreshMenuItem is known.
     */
    private boolean progressPending;
    /**
     * The refresh action whose action view is swapped for a progress layout while the playlist
     * manager expands; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable reports that this screen's tracks must be expanded by the
     * playlist manager; it decides whether onStop saves the list and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * The current cache reconciliation pass; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a sync pass unless one is running.
     */
    private void syncCache() {
        // An AsyncTask instance can be executed only once, so a finished task is replaced by a new
        // one, while a pending or running task is left alone; overlapping requests from state
        // broadcasts and cache binding therefore collapse into one pass.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads the playlist and both services through this field, so it must
            // be set before execute is called.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(Audio604745.this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Contents of the track info dialog (id 2). They live in fields rather than only in the
     * dialog's views so onSaveInstanceState can store them and onPrepareDialog can refill the
     * views after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of dialog 2, set in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been created once.
     */
    private View trackInfoView;

    /**
     * The item whose info is being fetched while progress dialog 3 is open. It is saved as a
     * parcelable, so after recreation onPrepareDialog can start the fetch again; it is cleared
     * when info arrives, on the asset failure path and on cancel.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    InfoLoadTask metadataTask;
    /**
     * A live-stream uri for which isNewHtml returns false, so onPrepareDialog shows empty info for
     * it instead of starting a stream task; saved and restored under its own key.
     */
    volatile String lastBadStatusUri;

    // Interval between seek bar updates while playing.
    private static final long ACTIVITY_REFRESH_DELAY = 1000;
    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so runnables
     * posted here, such as the dialog work in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    // Blinks the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the current time and then flips blinkVisible; starting
                // from false, the first tick hides the time, the next shows it, and so on until
                // resetBlink stops the timer and forces the time visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Track index taken from the starting intent's AutoPlayTrack extra, -1 if none. Whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // localBroadcastManager must be set here, before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604745_activity_title);

        // Inflate the music controls layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is chosen at runtime; the stub has to be inflated before the
            // play, pause and other control buttons below can be found.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the ID of its own root view.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            // Hides the stub when inflation yields no view so the empty placeholder takes no
            // space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons absent from the layout are skipped; each present one routes clicks to onClick,
        // which switches on the view id.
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

        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the controls, the list view is used without a null check here and in later
        // handlers, so the layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio604745.this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the -1 sentinel keeps any value set earlier.
        if (accentColor == -1) {
            accentColor = ThemeResolver.getAccentColor(Audio604745.this);
        }

        // True when the previous instance was showing track info or fetching it; a true value
        // makes the playlist load below ask for a zero maximum age instead of one day.
        boolean hasTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // Restores the fields written by onSaveInstanceState under the same keys; absent keys
            // give false, null or the 0 default.
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen right away instead of waiting for the service to
            // reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // getIntExtra returns -1 when the extra is absent, which is the same value that means
            // no auto-play.
            autoPlayTrack =
                    startingIntent.getIntExtra(
                            "AutoPlayTrack",
                            -1
                    );
        }
        pendingRefresh = false;
        // If the manager is not already loading, this screen decides how to get its playlist:
        // expandable lists are requested from the manager with a LOAD intent, answered by
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the others are built synchronously from the
        // resource arrays. While a load is running, as when this activity is recreated mid-load,
        // nothing new is requested and that operation's broadcast delivers the list.
        if (!Audio604745_PlaylistManager.isLoading(Audio604745.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604745_track_types, R.array.Audio604745_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start asks for a list no older than DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms; a recreation with track info open or pending passes 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || hasTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable list: built from the four parallel resource arrays (files,
                // titles, descriptions, types) with the stored shuffle and repeat modes and this
                // class's name as playlist id, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio604745/playlist_1043810_911388_604745";
                builder = builder.withTracks(Audio604745.this, R.array.Audio604745_track_files, R.array.Audio604745_track_titles, R.array.Audio604745_track_descriptions, R.array.Audio604745_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load, expandability is recomputed so the refresh
            // action appears; after recreation the saved flags are already in place.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio604745.this, R.array.Audio604745_track_types, R.array.Audio604745_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the spinner when the running operation is an expansion; PLAYLIST_EXPANDED or
            // an ERROR_EXPANDING status stops it.
            if (Audio604745_PlaylistManager.isExpanding(Audio604745.this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up Ad View
        AdHelper.load(Audio604745.this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Tints the controls with theme colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 a cancelable progress spinner while that info
        // loads; other ids go to the superclass.
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio604745.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear showingTrackInfo, so a later
                                // save does not bring the dialog back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, clears the pending item and removes the
                // dialog so the next info request builds a fresh one; it does nothing if no task
                // is stored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(Audio604745.this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Check whether the caller can write to system settings.
     *
     * @return <code>true</code> if the caller is allowed to change system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 the WRITE_SETTINGS grant comes with installation, so only API 23 and later
        // need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(Audio604745.this);
    }

    /**
     * Ask the user to allow writing system settings.
     *
     * @param requestCode Request code that is used again once the user returns from the settings screen
     * @param trackIndex The index of the track to set
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Saves the pending request before showing the dialog, because the answer comes back later
        // through onActivityResult with request code 50, after the user visits the system settings
        // screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                                        );
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app
                                // whose grant is edited; this one names this app's own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev911388.app1043810"));
                                // onActivityResult recognises 50 as the return from this settings
                                // screen, rechecks canWriteSettings and then continues with
                                // requestSoundPermissionAndSet.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Request permission to write to external storage, then set the track as a system sound.
     *
     * @param requestCode Request code for using from {@link #onRequestPermissionsResult(int, String[], int[])}
     * @param trackIndex The index of the track to set
     */
    private void requestSoundPermissionAndSet(int requestCode, int trackIndex) {
        // Stores the request first so both the rationale dialog and onRequestPermissionsResult can
        // recover the track index and sound type.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Permission has already been granted.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // setAsRingtone has already run synchronously above, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // After an earlier refusal the platform recommends an explanation; the positive button
            // then requests the permission with pendingRequestCode, so the result arrives in
            // onRequestPermissionsResult under the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                //Tell user we need this and try again.
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio604745.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        }
    }

    /**
     * Common case of getting confirmation from the user.
     *
     * @param messageText The text to display to the user.
     * @param clickListener The listener to call when the user selects an action.
     * @param cancelListener A cancellation listener to call on cancel.
     */
    private void showConfirmDialog(
            String messageText,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing the dialog with back goes to
        // cancelListener instead.
        new AlertDialog.Builder(Audio604745.this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A device counts as lacking telephony only when the manager reports PHONE_TYPE_NONE; if no
     * TelephonyManager is returned, telephony is assumed present. For example, a Wi-Fi-only tablet
     * that reports PHONE_TYPE_NONE gets no ringtone entry and a ringtone request there shows the
     * unable_to_set_ringtone_on_wifi toast.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The menu group id encodes the action and the item id carries the row's playlist index, so
     * onContextItemSelected recovers both from the chosen item. Long-pressing row 5 adds items
     * with id 5 in group 6 (info) and, as the switches and telephony allow, groups 1, 2, 3 and 4
     * (share). A null playlist or invalid index gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu,
            int index
    ) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        6,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check repeated in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        1,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Set the specified track as a ringtone, notification, or alarm sound.
     *
     * @param ringtoneType One of {TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM}.
     * @param selectedIndex The index in the playlist of the track to set
     */
    private void setAsRingtone(
            final int selectedIndex,
            int ringtoneType) {

        // Checks run in order: mounted external storage, a playlist, a valid item, a non-live
        // source, and telephony for ringtones; each failure shows its own long toast and stops
        // there.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(selectedIndex) ?
                                playlist.getItem(selectedIndex) :
                                null;
                if (audioItem != null) {
                    // Live streams can't be set as a sound.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio604745.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                            getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a device with telephony.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio604745.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The sound is set by SetRingtoneService, which receives the item, the
                            // playlist folder and the RingtoneManager type as extras.
                            Intent ringtoneIntent = new Intent(Audio604745.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev911388.app1043810.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev911388.app1043810.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev911388.app1043810.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio604745.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio604745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No mounted external storage.
            Toast.makeText(Audio604745.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateContextMenu; -1 means no index and
        // goes straight to the superclass.
        int which = item.getItemId();
        if (which != -1) {
            // The group id selects the action. Groups 1 to 3 check the write-settings grant first,
            // so on API 23 and later without it the user passes through the settings screen before
            // the storage permission is requested.
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(1, which);
                        } else {
                            requestWriteSettingsPermission(1, which);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(2, which);
                        } else {
                            requestWriteSettingsPermission(2, which);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(3, which);
                        } else {
                            requestWriteSettingsPermission(3, which);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null) {
                                // Falls back to a listening_to message built from the theme label
                                // when the item yields no text, so the share never sends an empty
                                // string.
                                String displayText = buildNowPlayingText(audioItem);
                                if (displayText.length() == 0) {
                                    displayText = getString(R.string.listening_to,
                                            ThemeResolver.getLabel(Audio604745.this, accentColor));
                                }
                                // ACTION_SEND with text/plain and EXTRA_TEXT lets any text-sharing
                                // app receive the message.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                            } else {
                                Toast.makeText(Audio604745.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio604745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            // Start share activity.
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(which);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Stores the item and opens progress dialog 3; onPrepareDialog then
                            // starts the metadata fetch for pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download, then play
                    int trackIndex = item.getItemId();
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Download then play: only cacheable, non-live items qualify. The PLAY
                        // intent for this track is wrapped in a PendingIntent and handed to the
                        // cache service together with the download request.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; with flags 0, a PendingIntent matching an earlier one by
                            // request code and intent is reused with the earlier extras, so a
                            // fixed code could play an older track.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev911388.app1043810.audio.action.PLAY", null, Audio604745.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", trackIndex);
                            // PLAYER_TYPE 0 is the same value every play request in this class
                            // sends.
                            playIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra(
                                    "com.mivorio.dev911388.app1043810.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio604745_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev911388.app1043810.extra.TITLE", title);
                            }
                            // Add playlist restoration info to playback intent.
                            Intent loadIntent = Audio604745_PlaylistManager.createLoadIntent(
                                    Audio604745.this,
                                    "Audio604745_playlist.json"
                            );
                            // The load PendingIntent, with its own request code, gives the service
                            // a way to start the playlist manager's load of this screen's saved
                            // playlist file.
                            int loadRequestCode = IdGenerator.nextId();
                            PendingIntent loadPendingIntent = PendingIntent.getService(Audio604745.this, loadRequestCode, loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent autoplayIntent =
                                    PendingIntent.getService(
                                            Audio604745.this,
                                            requestCode,
                                            playIntent,
                                            0
                                    );
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent, starting the service if needed.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev911388.app1043810.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio604745.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Queue a download
                    int trackIndex = item.getItemId();
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Queue only: same eligibility as download then play, but with AUTOPLAY
                        // false and no PendingIntent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev911388.app1043810.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel a download
                    int trackIndex = item.getItemId();
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Both groups play the chosen track through playTrack.
                    playTrack(which);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause the current track
                    boolean isCurrentList = audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist());
                    // Acts only when the service plays this screen's list and the chosen row is
                    // its current track; choosing pause on any other row does nothing. Stop below
                    // follows the same rule.
                    boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(which);
                    if (isCurrentTrack) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio604745.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                }
                case 17: {
                    // Stop the current track
                    boolean isCurrentList = audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(which);
                    if (isCurrentTrack) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio604745.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                }
                case 18: {
                    // Reset playback progress
                    boolean handled = false;
                    // Reset requires a bound audio service even for rows that are not current.
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(which);
                        // For the current track the player also seeks to 0; for other rows only
                        // the stored progress in the cache service is zeroed, which needs a bound
                        // cache service.
                        if (isCurrentTrack) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getUri(which), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getUri(which), 0);
                                handled = true;
                            }
                        }
                        // Rows are redrawn only when a progress value was actually reset, so the
                        // adapter rebinds with the new values.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the cached file
                    int trackIndex = item.getItemId();
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes through the bound service if present, else as a DELETE
                            // intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev911388.app1043810.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the selection as handled, even when its guards
            // skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches the control taps registered in onCreate by view id; ids not listed are
            // ignored.
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the service this screen's list and starts its current index, or 0
                    // when there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio604745.this, audioService.getClass());
                        int trackIndex =
                                playlist != null  ?
                                        playlist.getCurrentIndex()  :
                                        0;
                        serviceIntent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio604745.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio604745.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this list, the service moves to the previous track;
                    // otherwise only the local playlist's current index moves back and the rows
                    // are redrawn, so the next Play starts from there.
                    if (isPlayingThisPlaylist()) {
                        startService(
                                new Intent(
                                        audioService.getPrevAction(),
                                        null,
                                        Audio604745.this,
                                        audioService.getClass()
                                )
                        );
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio604745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Same split as Previous: the service advances when it plays this list, else
                    // the local index advances with MANUAL as the reason.
                    if (isPlayingThisPlaylist()) {
                        startService(
                                new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        Audio604745.this,
                                        audioService.getClass()
                                )
                        );
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio604745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
                    // SEQUENTIAL counts as on and turns shuffle off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new
                    // mode in a toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    ///////// Playlist Manager- related methods and classes //////////////////////////////
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored REPEAT_MODE name, defaulting to OFF. valueOf either returns a constant
        // or throws on an unknown name, so the fallback chain of playlist, then service, then OFF
        // runs only when getPrefs yields null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            mode =
                    Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // One named preferences file holds the shuffle and repeat modes for this screen, separate
        // from getPreferences, which holds the list scroll position and last player state.
        return getSharedPreferences("com.mivorio.dev911388.app1043810.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void expandPlaylist() {
        // Starts a playlist expansion in the manager: a fresh playlist carrying the storage key,
        // the stored modes and this class's name as id is placed in the manager's static slot, and
        // the intent passes the four track resource arrays plus the file name. The manager answers
        // with PLAYLIST_EXPANDED or an ERROR broadcast, and either stops the spinner started here.
        Intent playlistIntent =
                new Intent(
                        "com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio604745_PlaylistManager.class
                );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio604745.this);
        builder.storageKey = "Audio604745/playlist_1043810_911388_604745";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio604745_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604745_track_files);
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604745_track_titles);
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604745_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604745_track_types);
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME", "Audio604745_playlist.json");
        // Sets SAVE_AFTER_EXPANDING with the same file name that loadPlaylist and savePlaylist
        // use.
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent playlistIntent =
                new Intent(
                        "com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.action.SAVE",
                        null,
                        Audio604745.this,
                        Audio604745_PlaylistManager.class
                );
        final String filename = "Audio604745_playlist.json";
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME", filename);
        // The list to save is handed over through the manager's static setCurrentPlaylist slot,
        // filled just before the SAVE intent is started.
        Audio604745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void loadPlaylist(long freshnessCriterionMilliseconds) {
        // Asks the manager to load the saved file with the given maximum age; the reply
        // PLAYLIST_LOADED is handled by adopting the list and PLAYLIST_NOT_LOADED by expanding
        // from the resource arrays.
        Intent loadIntent =
                new Intent(
                        "com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.action.LOAD",
                        null,
                        Audio604745.this,
                        Audio604745_PlaylistManager.class
                );
        loadIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME", "Audio604745_playlist.json");
        loadIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessCriterionMilliseconds);
        startService(loadIntent);
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the scroll position saved by savePlaylistState and, once a service is bound, consumes
        // any pending auto-play request.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter =
                        new AudioListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio604745
                        );
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row written by savePlaylistState; 0 when
                // nothing was saved.
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (playlist != null && audioService != null) {
                // The requested track plays only while the service is preparing, or paused on a
                // different list; either way the request is cleared so it cannot fire again.
                // Example: starting with AutoPlayTrack 2 while the service is paused on another
                // list plays row 2.
                if (autoPlayTrack >= 0) {
                    boolean listMatches = playlist.matches(audioService.getPlaylist());
                    if (
                            audioService.isPreparing() || (
                                    audioService.isPaused() && !listMatches
                            )
                    ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    boolean listMatches = playlist.matches(audioService.getPlaylist());
                    if (
                            audioService.isPreparing() || (
                                audioService.isPaused() && !listMatches
                            )
                    ) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // If the options menu is not built yet, the request is remembered in progressPending and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * When true, the next point that has both a playlist and a bound service starts track 0;
     * onCreate clears it.
     */
    private boolean pendingRefresh;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is visible only while playback runs on this screen's list; if the service plays
        // another list, Play stays visible here even though audio is playing.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when a service is bound, this screen has a playlist and the service's list matches
        // it; it does not look at whether audio is actually playing.
        return
                audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hands newPlaylist to the bound service, keeping the service on the track it is already
     * playing. The method only sets the playlist.
     * Nothing happens without a bound service or with a null list.
     */
    private void handPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            // With no list in the service there is nothing to align, so the new list is handed
            // over as it is.
            if (serviceList != null) {
                Playlist.resetShuffle();
                // If the service's list is not this screen's current list, the new one replaces it
                // only when the two match; a non-matching service list is left untouched and the
                // method returns.
                if (!serviceList.isSameAs(playlist)) {
                    if (serviceList.matches(newPlaylist)) {
                        // Finds the service's current track in the new list: the service's own
                        // index is trusted if it still points at the playing item, else the item
                        // is searched for, then its uri. Example: the service plays index 3, but
                        // the refreshed list gained an entry at the top; index 3 now holds a
                        // different track, indexOf finds the playing one at 4, and 4 becomes the
                        // new current index.
                        int serviceTrackIndex = serviceList.getCurrentIndex();
                        if (
                                serviceTrackIndex == -1 ||
                                        !AudioItem.isSameTrack(
                                                serviceList.getItem(serviceTrackIndex),
                                                audioService.getCurrentItem()
                                        )
                        ) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            serviceTrackIndex =
                                    serviceItem !=  null  ?
                                            newPlaylist.indexOf(serviceItem) :
                                            -1;
                            if (serviceTrackIndex == -1 && serviceItem != null) {
                                serviceTrackIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        // An index of -1 or one outside the list leaves the new list's current
                        // index unchanged.
                        if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                            newPlaylist.setCurrentIndex(serviceTrackIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Reposts itself every ACTIVITY_REFRESH_DELAY ms while the service is playing, so the seek bar
     * and time advance once a second; the chain ends when playback stops or when onStop has
     * cleared seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                seekUpdater,
                                ACTIVITY_REFRESH_DELAY
                        );
                    }
                }
            }
        }
    };

    /**
     * Any non-null uri differing from lastBadStatusUri counts as new. A null uri never starts a
     * stream task.
     */
    private boolean isNewHtml(String uri) {
        return uri != null &&
                !uri.equals(lastBadStatusUri);
    }

    /**
     * Connection for AudioService. On connect it syncs the controls, resumes the pause blink,
     * reconciles playlists, consumes any pending auto-play and refreshes the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder binder
        ) {
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service; get() may yield null, so the code
            // after this checks audioService before using it.
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, comparing the service's list with
            // this screen's list as it stands now.
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this screen's list without autoplay. If the service
                // already holds a matching list, this screen adopts the service's instance and
                // gives it to the adapter, so the rows follow the service's current index.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play and pending refresh run here without the service-state condition that
                // refreshPlaylistView applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder binder
        ) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
            cacheBound = true;
            // selectCache is called before mergeCache, and the sync pass starts only after both.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio604745_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The service reference itself is kept; only cacheBound and
            // audioCacheControl are reset here.
            audioCacheControl = null;
        }
    };

    /**
     * Handles the audio service's local broadcasts registered in onStart. Every broadcast is
     * dropped unless the service is playing this screen's list, so another list's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for other playlists.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev911388.app1043810.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.STATE");
                // valueOf throws if the STATE extra is missing or unknown, so the service has to
                // send a PlaybackState name with every state broadcast.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // A stop resets the bar and time and clears the title, except when it
                        // already reads no_track.
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track))) {
                                // Leave as is.
                            } else {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the new title and Pause right away and zeros the
                        // position before playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // After any state change the rows are redrawn and a cache sync runs, so row cache
                // states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
                return;
            }
            if ("com.mivorio.dev911388.app1043810.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0 when absent.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev911388.app1043810.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev911388.app1043810.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. While the service is stopped, new text blanks the
                // title unless it already reads no_track; for example a stopped service titled
                // "Song A" receiving "Song B" ends with an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track))) {
                                // Leave as is.
                            } else {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }
            // Track changes are acknowledged without any UI work.
            if ("com.mivorio.dev911388.app1043810.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev911388.app1043810.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Set the title status on error.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev911388.app1043810.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev911388.app1043810.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests made by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list: true if the service has no list or was using one matching this
                // screen's list.
                boolean serviceSharesList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio604745_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The manager's list takes this screen's stored repeat and shuffle modes
                    // rather than keeping its own.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right away through the manager.
                    savePlaylist();

                    // When the service was sharing this screen's list, it gets the new list even
                    // if handPlaylistToService returned without handing it over.
                    if (serviceSharesList) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    refreshPlayerUi();
                    // Restarts the pause blink if the service is paused on the newly adopted list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: build one by expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the extra save and with the spinner
                // stopped whether or not a list arrived.
                boolean serviceSharesList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio604745_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceSharesList) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown STATUS name; only an expansion failure needs UI
                    // work, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private void refreshPlayerUi() {
        // Rebuilds the player controls from the service. seekBar is looked up again on every call
        // because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With a track on this screen's list, the bar spans the track duration, the title is
            // filled if it is unset or reads no_track, both times are shown, and the periodic
            // updater starts while playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingTitle());
                    }
                    String timeDisplay;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeDisplay = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeDisplay = "0:00";
                    }
                    setCurrentTime(timeDisplay);
                    pos = audioService.getDuration();
                    timeDisplay = pos != -1 ?
                            TimeFormat.format(pos) :
                            "0:00";
                    setTotalTime(timeDisplay);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                seekUpdater,
                                ACTIVITY_REFRESH_DELAY
                        );
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this list, but the current time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                    ) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service playing this list, the bar is disabled, every control is
                // reset, the blink stops and the title reads no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBarAndTime() {
        // Unlike refreshPlayerUi, this keeps a cached seekBar reference and looks it up only when
        // none is cached.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void savePlaylistState() {
        // Persists the first fully visible row, or 0 when no row is fully visible, and when a list
        // exists its playback state and current index, into the activity's private preferences
        // that refreshPlaylistView reads back.
        if (layoutManager != null) {
            int firstSeenIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastListIndex =
                    firstSeenIndex != RecyclerView.NO_POSITION ?
                            firstSeenIndex :
                            0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are stored before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        // The settings screen's result code is not used; the grant is checked again directly. With
        // it granted, the stored request continues to the storage permission step; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if  (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] results) {
        // Request codes 1 to 3 come from the context-menu sound entries. An empty results array,
        // as after an interrupted request, sets nothing. Whatever the outcome, the pending request
        // is cleared at the end.
        switch (requestCode) {
            case 1: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void playTrack(int trackIndex) {
        // Moves the local current index first, then reads the item from the adapter. With a bound
        // service it hands over the whole list and sends a PLAY intent carrying the index; without
        // one only the local index changes. Example: tapping row 4 sets the current index to 4 and
        // starts the service on track 4.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem =
                null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItemAt(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                Audio604745.this,
                                audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Cleared so the title view is looked up again by the next setter.
                titleView = null;
                // If the service is not bound yet, the same PLAY intent is used to bind and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
        // The local list is shuffled at once when shuffle turns on; the service's list is shuffled
        // separately only when it is a different list, so a shared list is not shuffled twice. The
        // mode is then stored and announced if text is given.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.isSameAs(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the next
                // getShuffleMode reads it.
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        // The service receives the mode through its setter and this screen's list through its
        // field; the mode is stored under REPEAT_MODE and announced if text is given.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Set the indicator button.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Set the indicator button.
        final ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
            // and are told apart by inactive versus active tint.
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio604745.this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void resetBlink() {
        // Stops the blink and forces the time visible, so a stop or resume mid-blink never leaves
        // it hidden; does nothing before the time view has been looked up.
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the pending item and service reference dropped, and
        // the blink timer stopped, before the superclass call.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position on every pause, so it is kept when the activity is
        // stopped or recreated.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-synced on restart: an EXPANDED status triggers a new
        // expansion and a SAVED status a load accepting a list up to one day old; other statuses
        // do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio604745_PlaylistManager.readStatus(Audio604745.this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and restoration uses 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start re-reads the player type, binds the audio service with a START intent unless
        // a binding is live or pending, binds the cache service, and registers the three local
        // receivers that onStop removes again.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev911388.app1043810.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev911388.app1043810.extra.PLAYER_TYPE", 0);
            // bindService connects asynchronously, so audioService can still be unset when
            // refreshPlayerUi runs at the end of this method; onServiceConnected repeats the UI
            // refresh once connected.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev911388.app1043810.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.dev911388.app1043810.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.dev911388.app1043810.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev911388.app1043810.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev911388.app1043810.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev911388.app1043810.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev911388.app1043810.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, i);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, i);
            }
        }
        // Shows the disabled no-track state until a service connects, or the current state if a
        // service reference is already held.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio604745_PlaylistManager.isSaving(Audio604745.this)) {
            savePlaylist();
        }
        // The sync pass is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a binding was started, even one still pending, and resets both flags so
        // onStart binds again.
        if (serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next refresh looks the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch and keeps the previous toolbar color; a real swatch also colors the
        // controls background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The text color is passed as the swatch, so the controls take the toolbar's text color,
        // or the theme's primary color when it is -1.
        applyToolbarTheme(textColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance  = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced onto the toolbar with its icon when enabled, or removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable lists keep the refresh action; if an expansion started before the menu
        // existed, its spinner starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload belongs to MivorioActivity; false is passed through
        // unchanged.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is shown, so they follow changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedOption = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                if (selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed select the off entry.
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem selectedOption = repeatMenu.findItem(repeatMenuItemId);
                if (selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; the rest go to the superclass.
        boolean handled = false;
        switch (item.getItemId()){
            case R.id.goto_current_track: {
                // Go to current track only shows the no_current_track message.
                Toast.makeText(Audio604745.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio604745.this,
                                    audioService.getClass()
                            )
                    );
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.refresh: {
                // Refresh saves the scroll position, then re-expands the playlist from the
                // resource arrays with a spinner.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String displayText = "";
                // With a track in the service, the text comes from its now-playing title and, if
                // the item shows its uri, the uri; otherwise from this screen's current item.
                // Example: title "Song" and a uri-showing item give the listening_to text for
                // "Song", a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        displayText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.showsUri()) {
                        if (displayText.length() > 0) {
                            displayText += " ";
                        }
                        displayText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    displayText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to the theme label, as in the context-menu share.
                if (displayText.length() == 0) {
                    displayText = getString(R.string.listening_to,
                            ThemeResolver.getLabel(this, accentColor));

                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                // Start share activity.
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds the share text for an item. With a title, any of artist, album and year follow in
     * parentheses: title "Song", artist "A" and year "1999" give "Song (A, 1999)". Items that show
     * their uri get it appended after a space. Without a title the uri alone is used. The result
     * is wrapped in the listening_to string, and with neither the result is empty.
     */
    private String buildNowPlayingText (AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                // Without a title the uri alone is used, with no parentheses and no showsUri
                // check.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section is filled from its stored field, and its heading, rule and text
        // are hidden when the value is empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3: the fetch is chosen by the item's source, and each branch stores its task
            // in metadataTask so cancel and onDestroy can stop it; the tasks get callbacks built
            // with this activity and the item.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live uri equal to lastBadStatusUri skips the network task and shows the
                    // dialog with empty info straight away.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        InfoLoadTask.Listener streamListener = new InfoLoadTask.Listener() {
                            @Override
                            public void onInfoLoaded(TrackInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        // Live streams with a new uri go to a MetadataTask with the stream uri.
                        MetadataTask streamTask = new MetadataTask(new MetadataListener(this, audioItem), new TrackInfoErrorRunnable(this));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                InfoLoadTask.Listener listener = new InfoLoadTask.Listener() {
                    @Override
                    public void onInfoLoaded(TrackInfo info) {
                        showTrackInfo(audioItem, info);
                    }
                };
                TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                // Bundled assets are opened as a file descriptor under the playlist folder; other
                // items go to a UriInfoTask with their uri.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback, new TrackInfoErrorRunnable(this));
                    metadataTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // While the playlist still loads, the folder is the screen's name, as for
                        // its playlist.
                        String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" at the asset root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is dropped and a
                        // fallback runnable for the item is posted instead.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new FallbackTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                UriInfoTask uriTask = new UriInfoTask(callback, new TrackInfoErrorRunnable(this));
                metadataTask = uriTask;
                uriTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, as when dialog 3 is restored after its fetch ended, means nothing
            // to fetch; the dialog is removed in a posted runnable, which runs after
            // onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Static entry point that shows the info dialog for the given activity.
     */
    static void deliverTrackInfo(Audio604745 owner, AudioItem item, TrackInfo info) {
        owner.showTrackInfo(item, info);
    }

    /**
     * Drops the running task and the pending item of the given activity.
     */
    static void clearPendingInfo(Audio604745 owner) {
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
    }

    /**
     * A new info dialog starts at its top.
     */
    static void resetTrackInfoScroll(Audio604745 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void disableInfoButton(Audio604745 owner) {
        // The layouts have no info button, so there is nothing to disable.
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clears the pending fetch at once, then does the dialog work in a runnable on the
        // main-thread handler.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String summary = "";
                    // Null or the shared TrackInfo.empty() instance, compared by reference, shows
                    // the item title alone. A real result adds its now-playing text after a blank
                    // line and builds a five-line summary of online state, current and unique
                    // listeners, peak, maximum and bitrate, shown in the shoutcast section.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        String infoSummary = info.getNowPlaying();
                        if (infoSummary.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + infoSummary;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        summary =
                                getString(
                                        info.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline
                                ) + nl +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners
                                        ) + nl +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners
                                        ) + nl +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners
                                        ) + nl +
                                        getString(
                                                R.string.metadata_bitrate,
                                                info.bitrate
                                        );
                    }
                    trackInfoShoutcast = summary;
                    // Artist, album and year are emptied so those sections hide; the scroll starts
                    // at the top, and showingTrackInfo lets a recreation restore the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show track info dialog.
                    showDialog(2);
                }
            });
        }
    }

    private void applyToolbarTheme(int swatchColor) {
        // A swatch of -1 uses the primary color of the toolbar_theme style; if the theme defines
        // no such style, activeColor keeps its previous value.
        if (swatchColor == -1) {
            // Use primary color from theme.
            int primaryStyle = ThemeUtils.getThemeAttr(Audio604745.this, R.attr.toolbar_theme);
            if (primaryStyle != 0) {
                Context primaryContext = ThemeUtils.getThemeFor(Audio604745.this, primaryStyle);
                activeColor = ThemeUtils.getPrimaryColor(primaryContext);
            }
        } else {
            activeColor = swatchColor;
        }
        // inactiveColor is the toolbar theme's tint of activeColor, or equal to it when no toolbar
        // style exists.
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.getThemeAttr(Audio604745.this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            Context toolbarContext = ThemeUtils.getThemeFor(Audio604745.this, toolbarStyle);
            inactiveColor = ThemeUtils.getTintFor(toolbarContext, activeColor);
        }

        // Playback buttons, title and times take activeColor; shuffle and repeat start with
        // inactiveColor until their indicators are updated.
        final ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        final TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        final ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Reconciles the cache service's entry for each playlist item with the files on disk and the
     * current playback, in the background. doInBackground returns whether any entry changed, and
     * onPostExecute redraws the rows only then and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604745 owner = null;

        @Override
        protected final Object doInBackground(Object[] request){
            boolean hasChanged = false;
            // Without a playlist or a cache service the pass changes nothing.
            if (owner.playlist != null && owner.audioCacheService != null) {
                int itemCount = 0;
                boolean isOnline = NetworkUtils.isNetworkAvailable();
                boolean isWifi = NetworkUtils.isWifiConnected();
                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, the current track is AudioItem.empty(),
                    // so isSameTrackAs matches no row.
                    final AudioItem currentTrack = isCurrentList ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    itemCount = owner.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        // Checked per item so the cancel in onStop ends the loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrackAs(currentTrack);
                        if (owner.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem =
                                    owner.audioCacheService.getItem(uri);
                            // A pinned item whose file is not confirmed is marked not downloaded.
                            // A file counts as confirmed only when the network is reported
                            // available, a file name is recorded and that file exists under the
                            // cache service's path.
                            if (cacheItem.pinned) {
                                String name = cacheItem.filePath;
                                boolean exists = isOnline && owner.audioCacheService != null &&
                                        name != null &&
                                        name.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(name)).exists();
                                if (!exists) {
                                    owner.audioCacheService.setItemDownloaded(uri, false);
                                    hasChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                String name = cacheItem.filePath;
                                boolean exists = isOnline && owner.audioCacheService != null &&
                                        name != null &&
                                        name.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(name)).exists();
                                if (exists){
                                    owner.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }
                            // The state is read from the CacheItem fetched before the updates
                            // above.
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued items are handed to the download queue only on Wi-Fi, and
                            // only if cacheable and not live.
                            if (isWifi && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    owner.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentList || !isCurrentTrack) {
                                    // Only the current track can be playing.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; other states leave its entry alone.
                        if (isCurrentList && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                hasChanged = true;
                            } else if (owner.audioService.isPaused()){
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                } else { // There is no audio service.
                    // Without an audio service only the file checks run; playback states are left
                    // as they are.
                    itemCount = owner.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (owner.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem =
                                    owner.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                String name = cacheItem.filePath;
                                boolean exists = isOnline && owner.audioCacheService != null &&
                                        name != null &&
                                        name.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(name)).exists();
                                if (!exists){
                                    owner.audioCacheService.setItemDownloaded(uri, false);
                                    hasChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                String name = cacheItem.filePath;
                                boolean exists = isOnline && owner.audioCacheService != null &&
                                        name != null &&
                                        name.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(name)).exists();
                                if (exists){
                                    owner.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(hasChanged);
        }

        @Override
        protected final void onPostExecute(Object result){
            // The Boolean produced by doInBackground; a cancelled task changes nothing on screen.
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled()) {
                if (hasChanged.booleanValue()) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled(){
        }
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

}
