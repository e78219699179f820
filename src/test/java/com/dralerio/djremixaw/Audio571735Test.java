/*
 * Launches Audio571735 through a Host for each test and checks the screen from end to end. The
 * tests cover the shipped playlist's expansion and save, row taps and transport controls driving
 * the bound AudioService, and the paused-time blink that follows the screen's lifecycle. They also
 * cover seeking, keeping shuffle and repeat, sharing, refresh, scrolling to the current track,
 * auto-play from the launch intent, recreation, and errors both before the list arrives and from
 * the player. The helpers press toolbar items, views and rows and then call host.idle(), so queued
 * work has run before the asserts; tearDown closes the host.
 */
package com.dralerio.djremixaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's jobs, through the real activity and the real services as the host joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571735Test {
    /**
     * The uri of row 1, "Track 2", which the play, share and error tests check against.
     */
    private static final String REMOTE_TRACK = "http://localhost:8765/track2.mp3";
    private Host host;

    @Before
    public void setUp() throws IOException {
        // A fresh Host for each test, closed again in tearDown.
        this.host = new Host();
    }

    @After
    public void tearDown() {
        this.host.close();
    }

    private Audio571735 launch() {
        // Returns only the activity; the tests that need lifecycle steps keep the controller from
        // host.launch themselves.
        return this.host.launch(Host.launcherIntent()).get();
    }

    private AudioService player() {
        // Looks the service up through the host on each call, so the player is the instance bound
        // at that moment.
        return this.host.service(AudioService.class);
    }

    private static String text(final Audio571735 activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(final Audio571735 activity, final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Menu menu(final Audio571735 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void pick(final Audio571735 activity, final int itemId) {
        // performIdentifierAction runs the toolbar item's handler just as a tap on it would.
        menu(activity).performIdentifierAction(itemId, 0);
        this.host.idle();
    }

    private void click(final Audio571735 activity, final int viewId) {
        activity.findViewById(viewId).performClick();
        this.host.idle();
    }

    private static RecyclerView list(final Audio571735 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private void tapRow(final Audio571735 activity, final int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        this.host.idle();
    }

    /** The title each row of the list shows. */
    private static List<String> rowTitles(final Audio571735 activity) {
        final List<String> titles = new ArrayList<>();
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list(activity).getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final RecyclerView.ViewHolder row = adapter.createViewHolder(list(activity), 0);
            adapter.bindViewHolder(row, position);
            titles.add(((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static int iconOf(final Audio571735 activity, final int id) {
        // The drawable resource the button's current icon was made from, which lets the repeat
        // icons be compared.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next share
        // and not the same one again.
        final Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheShippedListExpandedAndSaved() {
        final Audio571735 activity = this.launch();
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        // The M3U track is replaced by the entry it lists.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream", "DJ Remix - Tone"), rowTitles(activity));
        // Expanding the list saves it as Audio571735_playlist.json under the files directory and
        // records the status as SAVED.
        assertEquals(LoadStatus.SAVED, Audio571735_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio571735_playlist.json").isFile());
        // With nothing playing yet, the bar shows "No track" and a total time of 0:00, and only
        // the play button is visible.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
    }

    @Test
    public void tapPlaysTheTrackThroughTheBoundPlayerAndMarksItsRow() {
        final Audio571735 activity = this.launch();
        this.tapRow(activity, 1);
        assertTrue(this.player().isPlaying());
        assertEquals(REMOTE_TRACK, this.player().getCurrentItem().uri);
        assertEquals("Track 2", text(activity, R.id.track_title));
        // The total time is formatTime of the track's length; any length from 1000 to 1999 ms
        // gives 1 second, which shows as "0:01".
        assertEquals("0:01", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        // Only the row that is playing is activated.
        assertTrue(list(activity).findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertFalse(list(activity).findViewHolderForAdapterPosition(0).itemView.isActivated());
    }

    @Test
    public void controlsPauseBlinkResumeNextPreviousAndStop() {
        final Audio571735 activity = this.launch();
        this.tapRow(activity, 1);
        this.click(activity, R.id.pause);
        assertTrue(this.player().isPaused());
        assertTrue(shown(activity, R.id.play));
        // The paused elapsed time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(activity, R.id.time_current));
        this.click(activity, R.id.play);
        assertTrue(this.player().isPlaying());
        // Resuming keeps the playlist on index 1, the row that was tapped.
        assertEquals(1, this.player().getPlaylist().getCurrentIndex());
        // Next moves to row 2 and previous moves back to row 1, as the titles show.
        this.click(activity, R.id.next);
        assertEquals("Live stream", text(activity, R.id.track_title));
        this.click(activity, R.id.prev);
        assertEquals("Track 2", text(activity, R.id.track_title));
        this.pick(activity, R.id.stop);
        assertTrue(this.player().isStopped());
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void pausedBlinkStopsWithTheScreenAndComesBackWithIt() {
        final ActivityController<Audio571735> controller = this.host.launch(Host.launcherIntent());
        final Audio571735 activity = controller.get();
        this.tapRow(activity, 1);
        this.click(activity, R.id.pause);
        // After pause and stop, 500 ms passes and time_current stays visible, so the blink has
        // stopped along with the screen.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(activity, R.id.time_current));
        controller.restart().resume();
        this.host.idle();
        // Once the screen is back and idle, the next 500 ms hides the time again, so the blink has
        // started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void seekBarSeeksThePlayer() {
        final Audio571735 activity = this.launch();
        this.tapRow(activity, 0);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track's length in milliseconds.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag by the user would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        this.host.idle();
        // The simulated player goes on playing from there.
        assertTrue(this.player().getPosition() >= 600);
        assertTrue(seekBar.getProgress() >= 600);
    }

    @Test
    public void shuffleAndRepeatAreSavedAndSetTheIcons() {
        final Audio571735 activity = this.launch();
        this.click(activity, R.id.indicator_shuffle);
        // Each tap on an indicator shows a toast that names the new mode; one tap on repeat gives
        // repeat-one and its icon.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        this.click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(activity, R.id.indicator_repeat));
        // The overflow menu then switches repeat to all before a second screen is launched.
        this.pick(activity, R.id.repeat_mode_all);
        // A new screen reads them back.
        final Audio571735 again = this.launch();
        // A white SRC_IN filter is the tint an active indicator carries; an inactive one must
        // carry a different filter.
        final PorterDuffColorFilter active = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        assertEquals(active, ((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(again, R.id.indicator_repeat));
        assertEquals(active, ((ImageButton) again.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
        // Turning shuffle off reaches the player as SEQUENTIAL and takes the active tint off the
        // indicator.
        this.pick(again, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player().getShuffleMode());
        assertFalse(active.equals(((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter()));
    }

    @Test
    public void shareTellsTheNowPlayingTrackElseTheListsCurrentElseTheApp() {
        final Audio571735 activity = this.launch();
        this.pick(activity, R.id.share);
        // With no track current, the share text names the app.
        assertEquals("Listening to DJ Remix", sharedText());
        // Next without playing only makes row 0 the list's current track, and the share then names
        // it; once row 1 is playing, the text also carries the uri.
        this.click(activity, R.id.next);
        this.pick(activity, R.id.share);
        assertEquals("Listening to Track 1", sharedText());
        this.tapRow(activity, 1);
        this.pick(activity, R.id.share);
        assertEquals("Listening to Track 2 " + REMOTE_TRACK, sharedText());
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() {
        final Audio571735 activity = this.launch();
        // No idle yet, so the refresh item's spinner action view must still be expanded.
        menu(activity).performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        this.host.idle();
        // After idle the list has been expanded again, the spinner is collapsed, and the list is
        // back to four rows and saved.
        assertFalse(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals(LoadStatus.SAVED, Audio571735_PlaylistManager.readStatus(activity));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() {
        final Audio571735 activity = this.launch();
        this.pick(activity, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        final LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
        // Next without playing moves the list's current track: to the third row.
        for (int press = 0; press < 3; press++) {
            this.click(activity, R.id.next);
        }
        // Moving the current track does not scroll the list; only the menu item does.
        assertEquals(0, layout.findFirstVisibleItemPosition());
        ShadowToast.reset();
        this.pick(activity, R.id.goto_current_track);
        // With a current track the item shows no toast and scrolls the list down.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void autoPlaysTheLaunchingIntentsTrack() {
        // AutoPlayTrack gives the index of the row to play; 2 is the live stream, which starts
        // without any tap.
        this.host.launch(Host.launcherIntent().putExtra("AutoPlayTrack", 2));
        assertTrue(this.player().isPlaying());
        assertEquals("Live stream", this.player().getNowPlayingText());
    }

    @Test
    public void recreationKeepsTheNowPlayingTextAndTheRefreshItem() {
        final ActivityController<Audio571735> controller = this.host.launch(Host.launcherIntent());
        this.tapRow(controller.get(), 1);
        // Recreation builds a new activity instance, so it is fetched again from the controller
        // below.
        controller.recreate();
        this.host.idle();
        final Audio571735 activity = controller.get();
        assertEquals("Track 2", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        assertTrue(menu(activity).findItem(R.id.refresh) != null);
    }

    @Test
    public void beforeTheListArrivesControlsSayThereIsNoPlaylist() {
        // The activity is built without the Host and nothing is idled, so the list has not arrived
        // when next is clicked.
        final Audio571735 activity = Robolectric.buildActivity(Audio571735.class, Host.launcherIntent()).setup().get();
        activity.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerErrorStaysOnTheTitle() {
        // The player throws for the live stream's source, so tapping row 2 leaves it stopped and
        // the title keeps the error message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("no station"));
        final Audio571735 activity = this.launch();
        this.tapRow(activity, 2);
        assertTrue(this.player().isStopped());
        assertEquals("Unable to play Live stream", text(activity, R.id.track_title));
    }
}
