/*
 * Drives MainActivity under Robolectric through the steps named in the "steps" system property,
 * and after each step prints the open count, each sound button's image and play state, any showing
 * dialog with its buttons, and any started activity. The static helpers open, idle, dialog,
 * buttons, tap and image are shared with MainActivityTest. open resets the dialog record and the
 * players list, and installs the media info provider and create listener before building the
 * activity, so the list fills in creation order. Every action is followed by idle, so work posted
 * to the main looper runs before anything is read. At the end the activity window, and any open
 * dialog, are drawn to PNG files under target.
 */
package com.obsatia.babyzzzlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the phone's part for MainActivity under Robolectric, and walks the words of
 * -Dsteps ("open", a view id's name, a dialog button's word), printing what the phone shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Index i here is paired with players.get(i) in show and in the tests, so this order has to
     * match the order in which MainActivity creates its players.
     */
    static final int[] BUTTONS = {R.id.btnPlayShe, R.id.btnPlayHD, R.id.btnPlayPB, R.id.btnPlayVC};
    /** The open activity's four players, in the order MainActivity makes them. */
    static final List<MediaPlayer> players = new ArrayList<>();

    /** Leaves the previous activity, if any, and opens the app once more. */
    static ActivityController<MainActivity> open(ActivityController<MainActivity> previous) {
        if (previous != null) {
            // The old activity is taken through pause, stop and destroy before a new one is built,
            // so its teardown runs first.
            previous.get().finish();
            previous.pause().stop().destroy();
        }
        // Clears the latest-dialog record so that dialog() cannot return a dialog left by the
        // previous activity.
        ShadowAlertDialog.reset();
        // Emptied so that indices 0 to 3 refer only to the new activity's players.
        players.clear();
        // What a phone's decoder gives: each sound lasts a second and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Adds every MediaPlayer as it is created, which gives the list its creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs whatever the activity posted to the main looper during startup before the caller
        // inspects its state.
        idle();
        return app;
    }

    static void idle() {
        // Runs the tasks queued on the main looper; callers use it after each click so posted
        // work, such as a dialog or the ad close callback, has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open dialog, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is kept even after it is dismissed, so isShowing filters it out; after
        // a tap that dismisses it, this gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog's buttons that show: Next, NO, OK, as many as it has. */
    static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        // which runs -3, -2, -1, that is neutral, negative, positive, which fixes the order of the
        // list.
        for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
            Button button = dialog.getButton(which);
            // Buttons that were never given text are not visible, so only the ones the dialog
            // really offers are kept.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** Taps the open dialog's button that reads word. */
    static void tap(String word) {
        for (Button button : buttons(dialog())) {
            // The match is exact and case-sensitive: "ok" does not match "OK".
            if (button.getText().toString().equals(word)) {
                button.performClick();
                idle();
                return;
            }
        }
        // A word that matches no visible button, such as a mistyped step, ends the run here.
        throw new IllegalArgumentException("no button " + word);
    }

    static int image(ImageButton button) {
        // Gives the drawable resource id the image was loaded from, so callers can compare it with
        // R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void run() throws IOException {
        // Sends android.util.Log output, including the ad log lines, to standard output.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = null;
        // Defaults to a single "open"; -Dsteps="open btnPlayShe OK" gives three steps. The first
        // step has to be open, because the other branches use app.
        for (String step : System.getProperty("steps", "open").trim().split("\\s+")) {
            System.out.println("> " + step);
            if (step.equals("open")) {
                app = open(app);
            } else if (step.startsWith("btn")) {
                MainActivity activity = app.get();
                // The step is used as the id's resource name, so btnPlayShe resolves to
                // R.id.btnPlayShe.
                activity.findViewById(activity.getResources().getIdentifier(step, "id", activity.getPackageName())).performClick();
                idle();
            } else {
                tap(step);
            }
            show(app.get());
        }
        // Captured once, after the last step, so the images show the final state.
        save(app.get().getWindow().getDecorView(), "screen");
        if (dialog() != null) {
            save(dialog().getWindow().getDecorView(), "dialog");
        }
    }

    private static void show(MainActivity activity) {
        System.out.println("open count: " + activity.getSharedPreferences("MyPreferences", 0).getInt("intOpenCount", 0));
        for (int i = 0; i < BUTTONS.length; i++) {
            ImageButton button = activity.findViewById(BUTTONS[i]);
            // Prints lines such as "btnPlayShe: she, silent".
            System.out.println(activity.getResources().getResourceEntryName(BUTTONS[i]) + ": "
                    + activity.getResources().getResourceEntryName(image(button))
                    + (players.get(i).isPlaying() ? ", playing" : ", silent"));
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            StringBuilder buttons = new StringBuilder();
            for (Button button : buttons(dialog)) {
                buttons.append(" [").append(button.getText()).append(']');
            }
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + buttons);
        }
        // The started intent is consumed here, so each started activity is printed once, after the
        // step that started it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData());
        }
    }

    private static void save(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
