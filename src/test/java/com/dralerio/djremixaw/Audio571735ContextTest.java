/*
 * Drives each row's long-press context menu on a launched Audio571735 under Robolectric and checks
 * what each item does: the track info dialog or its failure toast, setting a sound behind the
 * write-settings and storage permission steps, sharing, downloading, cancelling and deleting
 * through AudioCacheService, controlling playback, and the cache sync on restart. setUp makes
 * AsyncTasks run inline and launches the activity through a Host, which tearDown closes. The pick
 * and answer helpers let a test act as a user would, and host.idle() lets the work those actions
 * queue finish before the asserts run.
 */
package com.dralerio.djremixaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows' context menu and the cache upkeep, through the real activity and services as the host
 * joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571735ContextTest {
    /**
     * The uri of the list's second row, position 1; the download, share and track info tests key
     * the cache and the expected texts on it.
     */
    private static final String REMOTE_TRACK = "http://localhost:8765/track2.mp3";
    private Host host;
    private ActivityController<Audio571735> controller;
    private Audio571735 activity;

    @Before
    public void setUp() throws IOException {
        // The app's AsyncTasks run at once, as if their thread were always quick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh Host for each test; the controller is kept so that a test can drive the
        // activity's lifecycle, as the cache sync test does.
        this.host = new Host();
        this.controller = this.host.launch(Host.launcherIntent());
        this.activity = this.controller.get();
    }

    @After
    public void tearDown() {
        this.host.close();
    }

    /** The row's context menu, as its long press builds it. */
    private ContextMenuBuilder contextMenu(final int position) {
        // createContextMenu runs the row's own context-menu callback into this builder, so the
        // items are the ones a real long press would show; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out, and that would throw here.
        final ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        ((RecyclerView) this.activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Builds a fresh menu on each call, so the titles reflect the row's state at that moment, for
     * example whether its track is cached or playing.
     */
    private List<String> titles(final int position) {
        final ContextMenuBuilder menu = this.contextMenu(position);
        final List<String> titles = new ArrayList<>();
        for (int index = 0; index < menu.size(); index++) {
            titles.add(menu.getItem(index).getTitle().toString());
        }
        return titles;
    }

    /** Picks the row's context item with that title; the work it starts waits for host.idle(). */
    private void pick(final int position, final String title) {
        final ContextMenuBuilder menu = this.contextMenu(position);
        // The first item whose title matches is chosen and handed straight to
        // onContextItemSelected, without the menu ever being shown.
        for (int index = 0; index < menu.size(); index++) {
            final MenuItem item = menu.getItem(index);
            if (item.getTitle().toString().equals(title)) {
                this.activity.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when no title matched; the message lists the titles the row does offer.
        fail("no item " + title + " in " + this.titles(position));
    }

    private String dialogText(final int id) {
        // getLatestDialog is the most recently shown dialog, so this must be called after the
        // dialog the test means to read.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void answer(final int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The button's click may start a settings screen or queue work, so idle runs before the
        // test looks at the result.
        this.host.idle();
    }

    private AudioCacheService cache() {
        return this.host.service(AudioCacheService.class);
    }

    private void allowWriteSettings(final boolean allowed) {
        // Sets this app's WRITE_SETTINGS app-op to allowed or errored, so the test can act out the
        // user's choice on the system settings screen.
        shadowOf(this.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        this.pick(0, "Track info");
        this.host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Host.TAGS follows the order readTags uses, title, album, artist, year, so indexes 1 and
        // 2 are swapped to match the dialog's title, artist, album and year fields.
        assertEquals(Arrays.asList(Host.TAGS[0], Host.TAGS[2], Host.TAGS[1], Host.TAGS[3]), Arrays.asList(this.dialogText(R.id.title_text), this.dialogText(R.id.artist_text), this.dialogText(R.id.album_text), this.dialogText(R.id.year_text)));
    }

    @Test
    public void trackInfoShowsStationInfoOrSaysItFailed() {
        // The retriever throws for the remote track; readTags catches that RuntimeException and
        // returns null, so deliverTags calls onError and the failure toast appears.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE_TRACK), new IllegalArgumentException("no tags"));
        this.pick(1, "Track info");
        this.host.idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Row 2 is the live stream. Its info comes from a station status page, not from tags, so
        // the title and status lines are checked only by suffix and prefix.
        this.pick(2, "Track info");
        this.host.idle();
        assertTrue(this.dialogText(R.id.title_text).endsWith("DJ Remix - Tone"));
        assertTrue(this.dialogText(R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStorageThenSetsTheSound() {
        // Writing settings starts out refused, so picking the item first shows a dialog that
        // explains the settings step.
        this.allowWriteSettings(false);
        this.pick(0, "Set as ringtone");
        this.answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the system's manage-write-settings screen for a result, under
        // request code 50.
        final ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The grant is made before the result comes back, so the activity sees the permission when
        // it returns and goes on to ask for storage.
        this.allowWriteSettings(true);
        shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(this.activity).getLastRequestedPermission().requestCode);
        shadowOf(this.activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Grant result 0 is PERMISSION_GRANTED; the request code 1 matches the storage request the
        // activity made above.
        this.activity.onRequestPermissionsResult(1, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
        // Idle lets the ringtone work the grant started finish, so the default ringtone uri is set
        // before the check.
        this.host.idle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void aDeniedPermissionSetsNoSound() {
        this.allowWriteSettings(false);
        this.pick(0, "Set as alarm sound");
        // The negative answer must open no settings screen at all.
        this.answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(this.activity).getNextStartedActivityForResult());
        // Back from the settings screen without the grant: no storage request follows.
        this.pick(0, "Set as alarm sound");
        this.answer(DialogInterface.BUTTON_POSITIVE);
        // The settings screen returns cancelled while writing settings is still refused, so no
        // storage permission may be requested.
        shadowOf(this.activity).receiveResult(shadowOf(this.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(this.activity).getLastRequestedPermission());
        // Storage refused: nothing is set.
        this.allowWriteSettings(true);
        this.pick(0, "Set as alarm sound");
        // -1 is PERMISSION_DENIED; after the refusal and an idle, the alarm default must still be
        // unset.
        this.activity.onRequestPermissionsResult(3, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { -1 });
        this.host.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheRowsText() {
        this.pick(1, "Share");
        final Intent send = shadowOf(this.activity.getApplication()).getNextStartedActivity();
        // A remote row's share text carries its title and then its uri.
        assertEquals("Listening to Track 2 " + REMOTE_TRACK, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayThenDeleteTheDownload() {
        // Row 0 offers no Download item; row 1 offers one until its track is cached.
        assertFalse(this.titles(0).contains("Download"));
        this.pick(1, "Download and play");
        this.host.idle();
        assertTrue(this.cache().isCachedFile(REMOTE_TRACK));
        // Both the cache's flag and a real file at the cache path are checked, since either could
        // be out of step with the other.
        assertTrue(new File(this.cache().getCachePath(REMOTE_TRACK)).isFile());
        // The PLAY request that rode with the download reached the player.
        final AudioService player = this.host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(REMOTE_TRACK, player.getCurrentItem().uri);
        // Once the track is cached, the row's menu drops Download.
        assertFalse(this.titles(1).contains("Download"));
        this.pick(1, "Delete download");
        this.host.idle();
        assertFalse(this.cache().isCachedFile(REMOTE_TRACK));
        // Deleting clears the flag and removes the file itself.
        assertFalse(new File(this.cache().getCachePath(REMOTE_TRACK)).exists());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        this.pick(1, "Download");
        // The cancel arrives before any idle, so the download is still queued and has not run when
        // it is cancelled.
        this.pick(1, "Cancel download");
        this.host.idle();
        assertFalse(this.cache().isCachedFile(REMOTE_TRACK));
        // The cache keeps an item for the uri with status CANCELLED instead of dropping it, and
        // the row offers Download again.
        assertEquals(CacheItem.Status.CANCELLED, this.cache().getCacheItem(REMOTE_TRACK).status);
        assertTrue(this.titles(1).contains("Download"));
    }

    @Test
    public void playPauseRestartAndStopTheRow() {
        final AudioService player = this.host.service(AudioService.class);
        this.pick(1, "Play");
        this.host.idle();
        assertTrue(player.isPlaying());
        // Pause is offered only on the row that is playing, so row 0 lacks it while row 1 plays.
        assertFalse(this.titles(0).contains("Pause"));
        this.pick(1, "Pause");
        this.host.idle();
        assertTrue(player.isPaused());
        // The player is moved to 500 ms first, so Restart can be seen to take the position back
        // below that point.
        player.seekTo(500);
        this.pick(1, "Restart");
        this.host.idle();
        assertTrue(player.getPosition() < 500);
        this.pick(1, "Stop");
        this.host.idle();
        assertTrue(player.isStopped());
    }

    @Test
    public void cacheSyncClearsTheCachedFlagOfAMissingFile() {
        this.pick(1, "Download");
        this.host.idle();
        // The cached file is deleted without telling the cache, so only the sync can notice that
        // it is gone.
        assertTrue(new File(this.cache().getCachePath(REMOTE_TRACK)).delete());
        // Stopping and restarting the activity runs the cache sync that clears the stale flag.
        this.controller.stop().restart().start();
        this.host.idle();
        assertFalse(this.cache().isCachedFile(REMOTE_TRACK));
    }
}
