package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The helpers the screen tests share: the paused main looper, bounded polling, dialogs, clicks, views and app files. */
final class Screens {

    private Screens() {
    }

    /** Runs what is due on the main looper (its clock stays put). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock by ms: the screens' postDelayed loops run. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles only (network answers arrive on other threads), every 20 ms, until the condition holds or capMs pass; returns the condition. */
    static boolean poll(BooleanSupplier condition, long capMs) throws InterruptedException {
        // The cap uses the wall clock, since the answers come from real threads. The looper is
        // idled between checks so their posted results run.
        long end = System.currentTimeMillis() + capMs;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        // The condition is checked once more, so one met right at the cap still counts.
        return condition.getAsBoolean();
    }

    /** Lets the screen's loop run (the clock advanced 100 ms a step, the ECU's answers taken in) until cond holds, 10 s at most. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            // Fails instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            advance(100);
            Thread.sleep(10);
            idle();
        }
    }

    /** Clicks the view and idles. */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Clicks the button; the Intent of the activity it started. */
    static Intent next(Activity from, int button) {
        click(from, button);
        // Takes the intent off Robolectric's queue. It is null when the click started nothing,
        // which makes started and open throw.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Clicks the button; the class name of the activity it started. */
    static String started(Activity from, int button) {
        return next(from, button).getComponent().getClassName();
    }

    /** Clicks a button that starts cls and builds that next screen from the started Intent. */
    static <T extends Activity> T open(Activity from, int button, Class<T> cls) {
        Intent next = next(from, button);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // Built from the started Intent so the new screen gets its extras, and setup runs it up to
        // resumed.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Taps a row of the list and idles. */
    static void tapRow(ListView list, int position) {
        // The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The latest (androidx) dialog. */
    static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is a platform AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's message, or "" while there is no dialog. */
    static String message() {
        AlertDialog dialog = dialog();
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The latest dialog's text field. */
    static EditText field() {
        return field(dialog().getWindow().getDecorView());
    }

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Searches depth-first; a view that isn't a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        // null when the dialog has no text field, and press with text would then throw.
        return null;
    }

    /** Presses a button of the latest dialog, after typing the text into its field when one is given. */
    static void press(int button, String typed) {
        AlertDialog dialog = dialog();
        if (typed != null) field().setText(typed);
        dialog.getButton(button).performClick();
        idle();
    }

    /** Presses the latest dialog's positive button, after typing the text into its field when one is given. */
    static void confirm(String typed) {
        press(AlertDialog.BUTTON_POSITIVE, typed);
    }

    /** The text a TextView shows. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image shows. */
    static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The app's private file of that name. */
    static File appFile(String name) {
        // A file in the app's private files directory, whether or not it exists.
        return RuntimeEnvironment.getApplication().getFileStreamPath(name);
    }

    /** Writes an app's private file. */
    static void writeFile(String name, String contents) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(contents.getBytes());
        }
    }

    /** The file's text, or "" while it isn't there. */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, a missing file included, gives "", so polls comparing text keep waiting
            // rather than throw.
            return "";
        }
    }
}
