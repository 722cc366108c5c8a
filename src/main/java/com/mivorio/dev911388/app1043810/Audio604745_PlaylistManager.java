/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a file through a Playlist.PlaylistFile, EXPAND adds tracks from string-array resources to
 * the current playlist with a Playlist.PlaylistBuilder, and SAVE writes the current playlist to a
 * file. The static currentPlaylist carries results between these steps, so EXPAND and SAVE depend
 * on an earlier LOAD, EXPAND or setCurrentPlaylist. Each step records its PlaylistStatus in shared
 * preferences, where readStatus and the is* helpers read it from other components. CANCEL is
 * handled in onStartCommand on the main thread, which flags the running loader or expander.
 */
package com.mivorio.dev911388.app1043810;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604745_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action names and by every broadcast action sent here, so receivers can build
	 * names such as prefix + "broadcast.PLAYLIST_LOADED" from getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager.";	

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev911388.app1043810.Audio604745.PlaylistManager";
	/**
	 * Holds a PlaylistStatus constant name, which readStatus turns back into an enum with valueOf.
	 */
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
	 * constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000; used only when a load intent carries no max-age extra.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a service instance, which stops once its queue is empty; the next
	 * EXPAND or SAVE reads what the last LOAD or EXPAND stored.
	 */
	private static Playlist currentPlaylist;
	
	public Audio604745_PlaylistManager()
	{
		super("Audio604745_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, context, Audio604745_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a saved playlist is used whatever its age.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
		
	/**
	 * Returns null on a cancelled or failed load, a stale file, a missing file or an IO error. A
	 * cancelled or failed loader leaves the status at the LOADING set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistFile();			
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				// Taken before load so the age is measured from when loading began, not after a
				// slow read.
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					return playlist;
				}
				
				// Check how old loaded playlist is.
				boolean isOldFile = false;
				if (maxAgeMilliSecs > 0)
				{
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before
					// loadStart, the age exceeds the limit and the file is stale. A timestamp
					// later than loadStart gives a negative age, which also counts as stale.
					long ageMillis = loadStart - loader.timestamp;
					isOldFile = (ageMillis < 0 || ageMillis > maxAgeMilliSecs);
				}
			
				if (isOldFile)
				{
					updateStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only a fresh file is converted, and AudioService receives it before the
					// caller sends PLAYLIST_LOADED.
					playlist = loader.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// NOT_FOUND is kept apart from ERROR_LOADING, so the status extra of
				// PLAYLIST_NOT_LOADED tells a missing file from a read error.
				updateStatus(PlaylistStatus.NOT_FOUND);			
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException instead leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Not much point doing anything if there's no playlist or
		// if there is no filename to save to.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Stored in loader, which onDestroy leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
	
				Intent saveCompleted = new Intent();
				saveCompleted.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				saveCompleted.addCategory(Intent.CATEGORY_DEFAULT);
				saveCompleted.putExtra(EXTRA_FILENAME, filename);
	
				broadcastManager.sendBroadcast(saveCompleted);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!saved)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}			
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		
	    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
	    		editor.commit();
	    	}
	    }		
	}
	
	/**
	 * The status extra comes from the current field, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String currentPlaylistId)
	{
		Intent error = new Intent();
		error.setAction(ACTION_PREFIX + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
			
		broadcastManager.sendBroadcast(error);		
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	if (prefs.contains(SHARED_PREFS_STATUS_KEY))
	    	{
	    		result = PlaylistStatus.valueOf(prefs.getString(
	    				SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here. isSaving counts it too, since an expand can go on into a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is cancelled by setting its state directly; the expander is cancelled
			// through cancel().
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Intents are handled in arrival order, so LOAD, EXPAND and SAVE queued in that order each see
	 * the currentPlaylist left by the one before.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0, so the one-day default applies only to
				// intents built elsewhere.
				final long maxFileAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				// The filename cannot be null or blank.
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
					return;				
				}
				
				Playlist playlist = loadPlaylist(filename, maxFileAgeMilliSecs);

				// Cancellation is checked after the load returns, and any of the three signals
				// causes a loaded playlist to be discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);					
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{					
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// On the LOAD path, currentPlaylist changes only here, after a successful,
						// uncancelled load.
						currentPlaylist = playlist;
						playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(playlistLoaded);
					}
				}
				else
				{
					// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING for a failed loader.
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(playlistNotLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);				
				
				// EXPAND builds on the stored playlist; when none is stored it ends at once with
				// ERROR_EXPANDING.
				final Playlist basePlaylist = Audio604745_PlaylistManager.currentPlaylist;
				
				String currentPlaylistId = null;
				if (basePlaylist != null)
				{
					currentPlaylistId = basePlaylist.id;
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, currentPlaylistId);
					return;										
				}
				
				// Each id defaults to 0, which is no valid resource id, so getStringArray throws
				// if any of these extras is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off. A null filename still lets the save run,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
			
				Playlist expandedPlaylist = null;
				
				if (cancelled)
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null)
				{				
					Resources resources = getResources();
					if (resources != null)
					{
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						
						// The new playlist keeps the base id, title and metadata. addTracks takes
						// the four resource arrays as parallel lists of track fields.
						expander = new Playlist.PlaylistBuilder(basePlaylist.id,
								basePlaylist.title);
						if (expander != null)
						{							
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							Playlist.PlaylistBuilder builder = expander;
							builder.description = basePlaylist.description;
							builder.artwork = basePlaylist.artwork;
							builder.author = basePlaylist.author;
							builder.link = basePlaylist.link;
							
							expandedPlaylist = builder.addTracks(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after building as well, so a cancel that arrives during the build
				// discards the result.
				if (expander != null && expander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;										
				}

				if (expandedPlaylist != null)
				{
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
															
					if (expandedPlaylist != null)
					{					
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						Audio604745_PlaylistManager.currentPlaylist = expandedPlaylist;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(playlistExpanded);
					}

					// The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}				
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);				

				String filename = intent.getStringExtra(
						EXTRA_FILENAME);

				// Saves the stored playlist; if none is stored, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing here, cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect during a
	 * running job rather than waiting behind it. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
   		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
                                                                                                         
		return super.onStartCommand(intent, flags, startId);
	}
}
