/*
 * Drives the PlaylistManager service under Robolectric by starting it with intents and checking
 * what it reports. Each test builds an intent from the ACTION prefix plus a command name and
 * starts the service with it. It then waits on Broadcasts for the reply and reads that reply's
 * extras. The shared playlist is static state: SAVE and EXPAND work on it, and LOAD replaces it.
 * The status stored in the app's preferences is checked afterwards through readStatus and the is…
 * queries.
 */
package com.RaldaRa.AnasKarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.action.";
    private static final String BROADCAST = "com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager.broadcast.";
    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so they can't be built from
     * either of the other two constants.
     */
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";

    /**
     * The Robolectric application serves as the context for files, preferences and resources in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Broadcasts.reset();
        // Made after the reset, with the five broadcast actions these tests wait for.
        broadcasts = new Broadcasts(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        // Cleared so a playlist left by an earlier test can't make a later EXPAND succeed or a
        // LOAD look already done.
        PlaylistManager.setSharedPlaylist(null);
    }

    private Intent intent(String action) {
        // The explicit component routes the intent to PlaylistManager, so the action string only
        // picks the command.
        return new Intent(ACTION + action, null, app, PlaylistManager.class);
    }

    private ServiceController<PlaylistManager> start(Intent intent) {
        // Flags 0 and start id 1. The controller is returned so a test can send more commands to
        // the same service instance.
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /** What the broadcast of the action says, once it has come. */
    private String status(String broadcast) {
        Intent intent = broadcasts.await(BROADCAST + broadcast);
        // Clearing means a later wait for the same action matches only a newer broadcast;
        // otherwise the second NOT_LOADED check would read the first one's NOT_FOUND again.
        broadcasts.received.clear();
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist twoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Morning");
        expander.description = "Two tracks";
        expander.author = "Anas";
        expander.language = "ar";
        expander.category = "talks";
        // The four arrays are read in parallel: track 1 gets index 1 of each, which gives b.mp3,
        // B, second, audio.
        return expander.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"audio", "audio"}).expand();
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        PlaylistManager.setSharedPlaylist(twoTracks());
        // The reply echoes the file name, and the stored status becomes SAVED.
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
        assertEquals("list.dat", broadcasts.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

        // Cleared so the loaded playlist has to come from the file, not from the object that was
        // saved.
        PlaylistManager.setSharedPlaylist(null);
        start(PlaylistManager.createLoadIntent(app, "list.dat"));
        assertEquals("list-1", broadcasts.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist loaded = PlaylistManager.getSharedPlaylist();
        // A load also puts the playlist in AudioService, as the very same object.
        assertSame(loaded, AudioService.playlist);
        // The fields are joined with bars so one assertion covers all the metadata.
        assertEquals("Morning|Two tracks|Anas|ar|talks",
                loaded.title + "|" + loaded.description + "|" + loaded.author + "|" + loaded.language + "|" + loaded.category);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track second = loaded.tracks.get(1);
        assertEquals("b.mp3|B|second|audio", second.file + "|" + second.title + "|" + second.description + "|" + second.type);
    }

    @Test
    public void failedLoadsTellWhy() throws Exception {
        start(PlaylistManager.createLoadIntent(app, "absent.dat"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // Three bytes that are not a saved playlist give ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("broken.dat", 0)) {
            out.write(new byte[]{1, 2, 3});
        }
        start(PlaylistManager.createLoadIntent(app, "broken.dat"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));

        // An empty file name is reported on ERROR, not on PLAYLIST_NOT_LOADED.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", status("ERROR"));

        PlaylistManager.setSharedPlaylist(twoTracks());
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.dat"));
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
        // The 20 ms sleep makes the file older than the 10 ms maximum age passed next, so the load
        // answers STALE.
        Thread.sleep(20);
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expandReplacesTheTracksWithTheShippedArraysAndSaves() {
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        start(expand);
        // With no shared playlist there is nothing to expand.
        assertEquals("ERROR_EXPANDING", status("ERROR"));

        PlaylistManager.setSharedPlaylist(twoTracks());
        // Tracks come from the four resource arrays. SAVE_AFTER_EXPANDING then writes
        // expanded.dat, so both an EXPANDED and a SAVED broadcast follow.
        start(expand);
        assertEquals("list-1", broadcasts.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
        Playlist expanded = PlaylistManager.getSharedPlaylist();
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // The old two tracks are replaced, not appended to, while metadata such as the author is
        // kept.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[0], expanded.tracks.get(0).title);
        assertEquals("Anas", expanded.author);
        assertTrue(app.getFileStreamPath("expanded.dat").exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelledServiceLoadsNothingAndStatusQueriesFollow() throws IOException {
        PlaylistManager.setSharedPlaylist(twoTracks());
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "kept.dat"));
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
        assertFalse(PlaylistManager.isSaving(app));

        // Cleared so the count and the indexes below see only the broadcasts from the cancelled
        // instance.
        broadcasts.received.clear();
        // CANCEL reaches the instance first. The later EXPAND and LOAD (start ids 2 and 3) each
        // answer on ERROR with a cancelled status.
        ServiceController<PlaylistManager> manager = start(intent("CANCEL"));
        manager.withIntent(intent("EXPAND")).startCommand(0, 2);
        manager.withIntent(PlaylistManager.createLoadIntent(app, "kept.dat")).startCommand(0, 3);
        Broadcasts.until(() -> broadcasts.count(BROADCAST + "ERROR") > 1);
        // The cancelled expansion reports once, and the load's report comes next.
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoading(app));

        app.getSharedPreferences("com.example.player.Audioplayer_1603691487_187c27e15c.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoading(app));
        assertTrue(PlaylistManager.isSaving(app));
        assertTrue(PlaylistManager.isExpanding(app));
    }
}
