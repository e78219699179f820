/*
 * Drives the app's main activity through a script of steps read from the "steps" system property,
 * separated by semicolons. After launch and after each step, show prints the toolbar title, the
 * list rows, the now-playing line, any new toast, started activities and the device's default
 * sounds, and writes PNGs of the window and of any open dialog. Each step is a verb and an
 * argument, and perform turns the verb into a click, drag, menu action, context item, dialog
 * button, permission answer, timed wait or back press. Any other word is clicked as a view id.
 * host.idle() runs after each step, before show reads the screen.
 */
package com.dralerio.djremixaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The start (README, "Start"; not in the test suite): the app launched as Android would, the steps
 * of -Dsteps done as a user would, and what the screen shows printed and drawn after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.ManagedDialogs.class)
public class Start {
    private Host host;
    private ActivityController<Audio571735> controller;
    private Audio571735 activity;
    /**
     * Toast count already printed, so show prints only when a new toast appeared.
     */
    private int toastsShown;

    @Test
    public void start() throws Exception {
        // The Host is closed by try-with-resources once the last step has run.
        try (Host started = new Host(false)) {
            this.host = started;
            this.controller = started.launch(Host.launcherIntent());
            this.activity = this.controller.get();
            System.out.println("[0] launch");
            this.show(0);
            // "tap 0 ; play" splits into "tap 0" and "play"; a blank property splits into one
            // empty string, and the loop's !steps[0].isEmpty() then runs no steps.
            final String[] steps = System.getProperty("steps", "").trim().split("\\s*;\\s*");
            // Numbering starts at 1 because 0 is the launch.
            for (int number = 1; number <= steps.length && !steps[0].isEmpty(); number++) {
                System.out.println("[" + number + "] " + steps[number - 1]);
                this.perform(steps[number - 1]);
                this.host.idle();
                this.show(number);
            }
        }
    }

    private void perform(final String step) throws InterruptedException {
        // At most two parts, the verb and the rest, so a context step keeps its row and title
        // together in the argument.
        final String[] words = step.split("\\s+", 2);
        final String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                // "tap N" clicks the row at adapter position N.
                this.row(Integer.parseInt(argument)).performClick();
                break;
            case "seek":
                // A drag hands the app's listener (set once a track is loaded) the position, from the user.
                final SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                final SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
                if (listener != null) {
                    // Only the listener is told, with fromUser true; the bar's own progress is not
                    // set here.
                    listener.onProgressChanged(seekBar, Integer.parseInt(argument), true);
                }
                break;
            case "menu":
                ((Toolbar) this.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(this.id(argument), 0);
                break;
            case "context":
                // "context N title": quotes are stripped from the title, so a title with spaces
                // works quoted or not.
                final String[] rowAndTitle = argument.split("\\s+", 2);
                this.pickContextItem(Integer.parseInt(rowAndTitle[0]), rowAndTitle[1].replace("\"", ""));
                break;
            case "button":
                // DialogInterface.BUTTON_POSITIVE, _NEGATIVE and _NEUTRAL are -1, -2 and -3.
                final int button = -1 - Arrays.asList("positive", "negative", "neutral").indexOf(argument);
                final Dialog dialog = Start.openDialog();
                (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
                break;
            case "permission":
                // The system's prompt for the app's last permission request: grant or deny.
                final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
                final int[] results = new int[request.requestedPermissions.length];
                // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, one for
                // each requested permission.
                Arrays.fill(results, "grant".equals(argument) ? 0 : -1);
                if ("grant".equals(argument)) {
                    // Granting on the application too makes the app's later permission checks see
                    // the grant, not only this callback.
                    shadowOf(this.activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "wait":
                // Real time runs too, for the app's background threads.
                for (int waited = 0; waited < Integer.parseInt(argument); waited += 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    this.host.idle();
                }
                break;
            case "back":
                // A showing dialog takes the back press first, and only with none open does the
                // activity get it.
                if (Start.openDialog() != null) {
                    Start.openDialog().onBackPressed();
                }
                else {
                    this.activity.onBackPressed();
                    // If back finished the activity, the controller runs onPause, onStop and
                    // onDestroy as a device would.
                    if (this.activity.isFinishing()) {
                        this.controller.pause().stop().destroy();
                    }
                }
                break;
            default:
                // A control: play, pause, prev, next, indicator_shuffle, indicator_repeat.
                this.activity.findViewById(this.id(words[0])).performClick();
                break;
        }
    }

    private int id(final String name) {
        // getIdentifier returns 0 when no id resource has that name, which makes an unknown step
        // word an error.
        final int id = this.activity.getResources().getIdentifier(name, "id", this.activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no step or id " + name);
        }
        return id;
    }

    private View row(final int position) {
        final RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // Scrolling and idling first give the row a bound view holder;
        // findViewHolderForAdapterPosition returns null for a position with none.
        list.scrollToPosition(position);
        this.host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A long press opens the row's context menu (a dialog); it stays open when no item holds the title. */
    private void pickContextItem(final int position, final String title) {
        // Idling after the long press lets the dialog show before the latest dialog is read.
        this.row(position).performLongClick();
        this.host.idle();
        final ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final List<String> titles = new ArrayList<>();
        for (int index = 0; index < items.getCount(); index++) {
            // Titles are lower-cased with Locale.ROOT, so matching ignores case whatever the
            // default locale.
            titles.add(((MenuItem) items.getItemAtPosition(index)).getTitle().toString().toLowerCase(Locale.ROOT));
        }
        // The item of that title, else the first whose title holds it.
        int index = titles.indexOf(title.toLowerCase(Locale.ROOT));
        // Stops at the first title that contains the text: for titles "play" and "add to list" and
        // the text "list", next 0 leaves -1 and next 1 sets 1.
        for (int next = 0; index < 0 && next < titles.size(); next++) {
            index = titles.get(next).contains(title.toLowerCase(Locale.ROOT)) ? next : -1;
        }
        if (index >= 0) {
            // Passing the row's own id fires the list's item click handler as a tap would.
            items.performItemClick(null, index, items.getItemIdAtPosition(index));
            return;
        }
        // Printed rather than thrown, so the remaining steps still run.
        System.out.println("  no context item holds \"" + title + "\"");
    }

    /** The latest dialog still showing, or null. */
    private static Dialog openDialog() {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched newest first, since dialogs closed earlier stay in the shown list.
        for (int index = dialogs.size() - 1; index >= 0; index--) {
            if (dialogs.get(index).isShowing()) {
                return dialogs.get(index);
            }
        }
        return null;
    }

    private String text(final int id) {
        final TextView view = (TextView) this.activity.findViewById(id);
        // A hidden view prints "--" in place of whatever text it still holds.
        return view.isShown() ? view.getText().toString() : "--";
    }

    private void show(final int number) throws IOException {
        System.out.println("  toolbar: " + this.activity.getSupportActionBar().getTitle());
        final RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        final AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // No rows print while the adapter is null. "  > " marks an activated row, and a row with
        // no view holder prints as not activated.
        for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
            final RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            final AudioItem item = adapter.getItem(position);
            System.out.println((row != null && row.itemView.isActivated() ? "  > " : "    ") + position + " " + item.title + " | " + item.description);
        }
        System.out.println("  now playing: " + this.text(R.id.track_title) + "  " + this.text(R.id.time_current) + " / " + this.text(R.id.time_total) + "  button: " + (this.activity.findViewById(R.id.pause).isShown() ? "pause" : "play"));
        // The count covers all toasts since the start, so several toasts in one step print only
        // the latest.
        if (ShadowToast.shownToastCount() > this.toastsShown) {
            this.toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes each intent it returns, so every started activity prints
        // once; share intents show their text.
        for (Intent started = application.getNextStartedActivity(); started != null; started = application.getNextStartedActivity()) {
            System.out.println("  started: " + (Intent.ACTION_SEND.equals(started.getAction()) ? "share \"" + started.getStringExtra(Intent.EXTRA_TEXT) + "\"" : started.getAction()));
        }
        // The device's sound settings, once the app has set any.
        for (final int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.activity, type);
            if (sound != null) {
                System.out.println("  system sound (RingtoneManager type " + type + "): " + sound);
            }
        }
        // Step 3 gives "step-03", so the files sort in step order.
        final String name = String.format(Locale.ROOT, "step-%02d", number);
        Start.save(this.activity.getWindow().getDecorView(), name);
        final Dialog dialog = Start.openDialog();
        if (dialog != null) {
            final List<String> texts = new ArrayList<>();
            Start.collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog: " + String.join(" | ", texts));
            Start.save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void collectTexts(final View view, final List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            // Line breaks inside a text become " / ", so each text stays on the single dialog
            // line.
            texts.add(((TextView) view).getText().toString().trim().replaceAll("\\s*\n\\s*", " / "));
        }
        // Depth-first with children in order, so texts come out in view-tree order.
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            Start.collectTexts(((ViewGroup) view).getChildAt(index), texts);
        }
    }

    private static void save(final View window, final String name) throws IOException {
        // The bitmap takes the view's laid-out size, and PNG is lossless, so the quality value of
        // 100 has no effect.
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a file of the same name is
        // overwritten on each run.
        final File file = new File("target/start", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + file.getPath());
    }
}
