/*
 * Runs playlist work on IntentService's single worker thread. LOAD reads a file through a
 * PlaylistStorage and, if it is recent enough, publishes it as the shared playlist. EXPAND builds
 * a new playlist from the shared one's metadata and four string-array resources, optionally saving
 * it afterwards, and SAVE writes the shared playlist to a file. Each step records its
 * PlaylistStatus both in the field and in SharedPreferences before broadcasting. CANCEL is handled
 * in onStartCommand on the main thread, which flags the running storage or expander through
 * volatile fields that the worker checks.
 */
package com.RaldaRa.AnasKarim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.RaldaRa.AnasKarim.Playlist.PlaylistExpander;
import com.RaldaRa.AnasKarim.Playlist.PlaylistExpander.ExpanderState;
import com.RaldaRa.AnasKarim.Playlist.PlaylistStorage;
import com.RaldaRa.AnasKarim.Playlist.PlaylistStorage.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves {@link Playlist}
 * objects in the background and reports the results through local
 * broadcasts. The status of the most recent operation is kept in the
 * {@link SharedPreferences}, so that other components can query it. */
public class PlaylistManager extends IntentService {
	
	/** {@link Playlist} shared with other classes of this package.
	 *  Loading and expanding set it; saving persists it. This way the
	 *  playlist does not have to travel inside an {@link Intent}. */
	private static Playlist sharedPlaylist;
	
	/**
	 * Static, so the playlist outlives a single service instance and is reachable from the package
	 * without an Intent. The LOAD and EXPAND handlers replace it only on success.
	 */
	static Playlist getSharedPlaylist() { return sharedPlaylist; }
	/**
	 * Replaces the shared playlist directly. The service's own handlers assign the field
	 * themselves rather than calling this.
	 */
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/** The status of the most recent operation run by this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Broadcasts outgoing messages for this service */
	private LocalBroadcastManager broadcaster;
	
	/** Loads or saves a playlist file, one at a time. */
	private volatile PlaylistStorage storage;
	
	/** Expands a playlist from resource arrays, one at a time. */
	private volatile PlaylistExpander expander;
	
	/** Set when a cancel action has been received. */
	private volatile boolean cancelled;
	
	/** Whether the stored status shows that the service is loading or
	 *  expanding a playlist.
	 *  @param context Any context of this application
	 *  @return true when busy, false otherwise */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as busy here and in isSaving, because an expansion may end with a save.
		PlaylistStatus status = readStatus(context);
		// Reads SharedPreferences on every call, so it reflects the last committed status even in
		// a component that holds no reference to the running service.
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/** Whether the stored status shows that the service is saving or
	 *  expanding a playlist.
	 *  @param context Any context of this application
	 *  @return true when busy, false otherwise */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// SAVED and ERROR_SAVING do not count as busy, so a finished save reads false.
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/** Whether the stored status shows that the service is expanding
	 *  a playlist.
	 *  @param context Any context of this application
	 *  @return true when busy, false otherwise */
	static boolean isExpanding(ContextWrapper context) {
		// Only EXPANDING counts. Once savePlaylist begins a save that follows an expansion, the
		// stored status becomes SAVING and this returns false.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Reads the status last persisted by this service.
	 *  @param context The {@link Context} used to open the
	 *     {@link SharedPreferences}.
	 *  @return The stored status, or {@link PlaylistStatus#UNKNOWN}
	 *     when none is stored. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException when the stored string is not a PlaylistStatus
		// name. The preference file name must match the one in persistStatus.
		return prefs != null && prefs.contains("STATUS") ? 
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
	}
	
	/** The prefix of the actions handled and broadcast by this service. */
	public static String getActionPrefix() {
		// Only the actions start with this prefix; the extras use a different one.
		return "com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.";
	}
	
	/* Records the status and persists it in the {@link SharedPreferences},
	 *  where {@link #readStatus(ContextWrapper)} finds it. */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before persisting because the broadcasts read it as their STATUS extra.
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}
	
	/* Writes a status into the {@link SharedPreferences} under the given key. */
	private void persistStatus(String key, PlaylistStatus status) {
		// Must use the same preference file name and mode as readStatus. In this class the key is
		// always STATUS.
		final SharedPreferences prefs = getSharedPreferences(
				"com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				prefsEditor.commit();
			}
		}
	} // method
	
	// Broadcast the current status as an error
	private void broadcastError(String filename, String playlistID) {
		// Used for load, expand and save failures and for cancellations alike; receivers tell them
		// apart by the STATUS extra.
		Intent i = new Intent();
		i.setAction("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, or the receiver gets the previous status.
		i.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
		// A null filename or ID is left out, so receivers get null from getStringExtra rather than
		// an empty string.
		if(filename != null)
			i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
		if(playlistID != null)
			i.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistID);
	    broadcaster.sendBroadcast(i);
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public PlaylistManager() {
		super("PlaylistManager");
	}
	
	/** Creates an intent that makes this service load a playlist file,
	 *  whatever the age of the file.
	 *  @param context the {@link Context} requesting the service
	 *  @param filename the file to load
	 *  @return an intent with the load action set already. */
	static Intent createLoadIntent(Context context, String filename) {
		// The component class makes this an explicit intent for this service, and the action
		// selects the LOAD branch of onHandleIntent.
		Intent i = new Intent("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.action.LOAD", null, context, 
				PlaylistManager.class);
		i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
		// 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent would default
		// to 86400000 ms (one day).
		i.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	} // method
	
	/** Load the playlist from the specified file. Failures only set
	 *  the status; nothing is broadcast here.
	 *  @param filename The target filename.
	 *  @param maxAgeInMilliseconds The maximum age of the playlist
	 *     in its source file, in milliseconds, before it is stale;
	 *     zero or less means no limit. */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Each load gets a fresh storage, so a CANCELLED state left on the previous one does not
		// stop it. onStartCommand and onDestroy cancel whichever instance the field holds at that
		// moment.
		storage = new PlaylistStorage();
		// FileNotFoundException is a subclass of IOException, so its handler must come first to
		// map missing files to NOT_FOUND.
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the age.
			final long current = System.currentTimeMillis();
			// Blocks the worker thread while the file is read. A cancel set meanwhile makes the
			// read stop before the next track.
			storage.load(this, filename);
			// The caller reports cancellation; a failed load is stored as ERROR_LOADING and
			// broadcast as not loaded.
			if(storage.state == StorageState.FAILED)
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(storage.isCancelled() || 
					storage.state == StorageState.FAILED)
				return null;
			// A negative age (timestamp in the future) counts as stale when a limit is set.
			// Example: limit 86400000, age 90000000 gives STALE.
			long age = current - storage.timestamp;
			// With a limit of 0 or less, as createLoadIntent sets, every timestamp passes, a
			// future one included.
			if(maxAgeInMilliseconds > 0 && 
					(age < 0 || age > maxAgeInMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Builds a new Playlist holding the same metadata and Track objects as the one the
			// storage read.
			Playlist newPlaylist = new Playlist(storage, this, (byte) 0);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the result before sharedPlaylist is replaced and before
			// PLAYLIST_LOADED goes out.
			AudioService.onStorageFinished(newPlaylist);
			return newPlaylist;
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Also covers a truncated or malformed file, which surfaces as an EOFException or
			// another IOException from the stream.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Reached only from the two catch blocks. Of the null results, only the cancelled path
		// returns without setting a status.
		return null;
	}
	
	@Override
	public void onCreate() {
		// Intents are handled only after onCreate, so the broadcast helpers can rely on
		// broadcaster.
		super.onCreate();
		// get a reference to the local broadcast manager for future use
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/** Marks a pending or running load as cancelled (a save in progress
	 *  is left alone) and cancels a pending or running expansion. */
	@Override
	public void onDestroy() {
		// flag the currently running storage or expander instance to go away
		if(status != PlaylistStatus.SAVING &&
				storage != null && 
				(storage.state == StorageState.PENDING ||
				storage.state == StorageState.RUNNING))
			storage.state = StorageState.CANCELLED;
		// The storage is spared while SAVING, but the expander is cancelled whatever the status.
		if (expander != null && 
				(expander.state == ExpanderState.PENDING || 
				expander.state == ExpanderState.RUNNING))
			expander.cancel();
		// The flags are set before the superclass shuts the service down, so a handler still
		// running can see them.
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so it is ignored and the stored status is left
		// unchanged.
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		
		// Handle loading playlist
		if ("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored first, so isLoading reports busy even during the filename check.
			setStatus(PlaylistStatus.LOADING);
			// createLoadIntent always sets MAX_AGE_MILLISECS to 0. The one-day default applies
			// only to intents built without it.
			final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAge = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			// Null and empty names are both errors; a null name is left out of the error
			// broadcast.
			if(filename == null || "".equals(filename)) {
				// No storage is created on this path, so the storage field still refers to the
				// previous operation's object.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // filename check
			final Playlist newPlaylist = loadPlaylist(filename, maxAge);
			
			// cancelled is set on the main thread by onStartCommand and is never cleared in this
			// instance.
			if(cancelled) {
				// The service-wide flag is checked first. Once it is set, every later LOAD in this
				// instance reports CANCELLED_LOADING and the shared playlist is not replaced, even
				// when the file loaded.
				setStatus(PlaylistStatus.CANCELLED_LOADING); 
				broadcastError(filename, null);
			} else if((storage != null && storage.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				// This branch catches cancels that reached the storage or expander through
				// onDestroy without the CANCEL action setting the flag.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if(newPlaylist == null) {
				// STATUS tells STALE, NOT_FOUND or ERROR_LOADING apart.
				Intent i = new Intent();
				i.setAction("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
			    broadcaster.sendBroadcast(i);
			} else { // successful loading
				Intent i = new Intent();
				i.setAction("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before broadcasting, so receivers calling
				// getSharedPlaylist find it.
				PlaylistManager.sharedPlaylist = newPlaylist;
				i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
				// Only the ID is sent; receivers get the playlist itself from getSharedPlaylist.
				i.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			    broadcaster.sendBroadcast(i);
			}
			
		// Handle expanding the shared playlist from resource arrays
		} else if ("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.action.EXPAND".equals(action)) {
			// Stored before any check, so isLoading, isSaving and isExpanding all read busy from
			// here until savePlaylist switches to SAVING or the expansion ends.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null; // stays null unless expanding succeeds
			// Read once, so a later change to sharedPlaylist does not affect this expansion.
			final Playlist original = PlaylistManager.sharedPlaylist;
			// Expansion needs a shared playlist from an earlier LOAD or EXPAND.
			if(original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} // playlist check
			// Kept for the error broadcasts, which carry the original playlist's ID.
			final String originalID = original.id;
			// All four array IDs must be supplied; an absent one stays 0, and getStringArray
			// throws Resources.NotFoundException for it.
			final int resFileID = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
			final int resTitleID = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int resDescID = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int resTrackTypeID = intent.getIntExtra(
					"com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					"com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// Checked before any resource is read, so a CANCEL that arrived while this intent
			// waited in the queue skips the work.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, originalID);
				return;
			} else {
				// Runs at most once. Every break leaves newPlaylist null, which ends in
				// ERROR_EXPANDING below.
				while(true) {
					final Resources resources = getResources();
					if(resources == null)
						break;
					// Kept in a field so onStartCommand and onDestroy can cancel it from the main
					// thread.
					expander = new PlaylistExpander(
							original.id, original.title);
					final String[]
							files = resources.getStringArray(resFileID),
							titles = resources.getStringArray(resTitleID),
							descriptions = resources.getStringArray(resDescID),
							trackTypes = resources.getStringArray(resTrackTypeID);
					// The expander is built from id and title only, so the remaining metadata is
					// copied over.
					expander.description = original.description;
					expander.author = original.author;
					expander.language = original.language;
					expander.category = original.category;
					// Only the resource arrays supply tracks; the original's tracks are not
					// carried over. Metadata comes from the original and the tracks from the
					// arrays.
					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).expand();
					break;
				} // fake loop
			} // else
			// Cancellation wins even when expand() returned a playlist.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, originalID);
			} else if(newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Gets the original, and runs before sharedPlaylist is replaced.
				AudioService.onExpansionFinished(original);
				// Announce the expanded playlist
				Intent i = new Intent();
				i.setAction("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced after AudioService has released the original and before the broadcast,
				// so receivers find the expanded playlist.
				PlaylistManager.sharedPlaylist = newPlaylist;
				i.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				broadcaster.sendBroadcast(i);
				// Save the expanded playlist, if requested
				if(saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
			} else {
				// Reached when getResources returned null or expand returned null without a cancel
				// being recorded.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalID);
			}
		} // if expanding playlist
		
		// Handle saving the shared playlist
		else if ("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING also keeps onDestroy from cancelling the storage. The save uses whatever
			// sharedPlaylist holds now; null ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Read once at the start, so a later setSharedPlaylist does not change what this save
			// writes.
			final Playlist original = PlaylistManager.sharedPlaylist;
			final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
			savePlaylist(original, filename);
		} // if save action
		
		// Cancelling is handled in onStartCommand()
		else if ("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.action.CANCEL".equals(action)) {
		} // if cancel action
	} // method
	
	/**
	 * Status goes SAVING, then SAVED or ERROR_SAVING, each outcome broadcast. After an expansion
	 * it follows EXPANDED.
	 */
	private void savePlaylist(Playlist original, String filename) {
		// A null or empty filename and a missing playlist are rejected before any storage is
		// created.
		if(original == null || 
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // playlist check
		// Repeated for the call after an expansion, where the status is still EXPANDED up to this
		// point. It keeps onDestroy from cancelling the new storage.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so later cancel checks see this storage.
		storage = new PlaylistStorage(original);
		try {
			// A save cannot be cancelled: PlaylistStorage.save never checks its state, and
			// onDestroy leaves the storage alone while the status is SAVING.
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// SAVED is never set on this path, so the broadcast's STATUS extra reads ERROR_SAVING.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}// try
	} // method
	
	/**
	 * Carries only the filename; receivers read the status via readStatus.
	 */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
	    broadcaster.sendBroadcast(i);
	} // method
	
	/** A cancel action flags the service as cancelled, cancels the current
	 *  storage and expander operations and stops the service. */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent runs on the worker thread, hence the
		// volatile fields. Handling cancel here acts at once instead of after the queued work.
		if (intent != null && "com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The flag stays set for the life of this instance, so every intent it still handles
			// sees it.
			cancelled = true;
			if(storage != null)
				storage.state = StorageState.CANCELLED;
			if(expander != null)
				expander.cancel();
			// stopSelf destroys the service, which runs onDestroy and ends IntentService's worker
			// looper, so intents still queued are not handled. The intent already running
			// continues and sees the flags.
			stopSelf();
		} // if cancel intent
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // method
	
} // class
