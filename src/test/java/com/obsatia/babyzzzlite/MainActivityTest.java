/*
 * Checks MainActivity through Launch's helpers: the open counter in the "MyPreferences" store, the
 * four looping sound buttons and their images, the review and pro prompts shown on certain open
 * counts, and the ad steps logged under the "InterstitialAd" tag. Each test seeds the store, calls
 * open to rebuild the activity and refill Launch.players, and then reads the results through
 * shadows. Preferences persist across opens within a test, so later steps depend on what earlier
 * taps wrote.
 */
package com.obsatia.babyzzzlite;

import static com.obsatia.babyzzzlite.Launch.dialog;
import static com.obsatia.babyzzzlite.Launch.image;
import static com.obsatia.babyzzzlite.Launch.open;
import static com.obsatia.babyzzzlite.Launch.players;
import static com.obsatia.babyzzzlite.Launch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The idle image of each button, in the same order as Launch.BUTTONS.
     */
    private static final int[] IDLE = {R.drawable.she, R.drawable.hd, R.drawable.pb, R.drawable.vc};
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);

    /** Opens the app as if it had been opened count - 1 times before. */
    private ActivityController<MainActivity> openAs(int count) {
        // commit writes at once, so the value is in place before the activity reads it; the
        // activity then adds one, so openAs(5) stores 4 and the app counts 5.
        preferences.edit().putInt("intOpenCount", count - 1).commit();
        return open(null);
    }

    private List<String> adLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            // Keeps only the first word, so "loaded an ad for X" becomes "loaded".
            messages.add(item.msg.split(" ")[0]);
        }
        return messages;
    }

    private void assertPrompt(int message) {
        AlertDialog dialog = dialog();
        assertEquals("Baby Zzz", shadowOf(dialog).getTitle());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage());
        // The prompts cannot be dismissed with back or by touching outside.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    private void assertStorePage(ActivityController<MainActivity> app, String id) {
        // Consumes the next started intent, so each call checks a new one.
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + id, started.getDataString());
    }

    @Test
    public void eachOpenCountsShowsIdleButtonsAndRequestsAnAd() {
        ActivityController<MainActivity> app = open(null);
        app = open(app);
        // Two opens from an empty store give 2, so each open adds one.
        assertEquals(2, preferences.getInt("intOpenCount", 0));
        assertNull(dialog());
        for (int i = 0; i < IDLE.length; i++) {
            assertEquals(IDLE[i], image(app.get().findViewById(Launch.BUTTONS[i])));
        }
        // One ad load per open, and none shown.
        assertEquals(List.of("loaded", "loaded"), adLog());
    }

    @Test
    public void eachButtonPlaysPausesAndResumesItsOwnLoopingSound() {
        ActivityController<MainActivity> app = open(null);
        int[] down = {R.drawable.she_down, R.drawable.hd_down, R.drawable.pb_down, R.drawable.vc_down};
        for (int i = 0; i < IDLE.length; i++) {
            ImageButton button = app.get().findViewById(Launch.BUTTONS[i]);
            MediaPlayer player = players.get(i);
            assertTrue(player.isLooping());
            button.performClick();
            assertEquals(down[i], image(button));
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
            for (int other = 0; other < IDLE.length; other++) {
                // Only the tapped button's player plays.
                assertEquals(other == i, players.get(other).isPlaying());
            }
            button.performClick();
            assertEquals(IDLE[i], image(button));
            assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
            // The third tap resumes and the fourth pauses again, so no player is still playing
            // when the next button is tried.
            button.performClick();
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
            button.performClick();
        }
        // Starts one player so that destroy is also checked with a player playing.
        app.get().findViewById(Launch.BUTTONS[0]).performClick();
        app.pause().stop().destroy();
        for (MediaPlayer player : players) {
            // END means each player was released when the activity was destroyed.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void reviewPromptOnFifthOpensUntilDeclinedOrRated() {
        openAs(5);
        assertPrompt(R.string.msgReview);
        tap("NO");
        assertFalse(preferences.getBoolean("boolReviewAgain", true));
        openAs(10);
        // 10 is a multiple of 5 but not of 3, so nothing shows once the review is declined.
        assertNull(dialog());

        // Removing the key restores the default, so the prompt comes back.
        preferences.edit().remove("boolReviewAgain").commit();
        openAs(5);
        // Next keeps the prompt on, so it shows again at 10.
        tap("Next");
        assertTrue(preferences.getBoolean("boolReviewAgain", false));
        ActivityController<MainActivity> app = openAs(10);
        assertPrompt(R.string.msgReview);
        tap("OK");
        assertStorePage(app, "com.obsatia.babyzzzlite");
        assertFalse(preferences.getBoolean("boolReviewAgain", true));

        preferences.edit().remove("boolReviewAgain").commit();
        openAs(15);
        // 15 is a multiple of both 3 and 5, yet the review prompt is the one shown.
        assertPrompt(R.string.msgReview);
    }

    @Test
    public void proPromptOnThirdOpensLeadsToTheStoreEveryTime() {
        ActivityController<MainActivity> app = openAs(3);
        assertPrompt(R.string.msgPurchase);
        tap("OK");
        assertStorePage(app, "com.obsatia.babyzzz");
        // Only intOpenCount is stored, so OK on this prompt writes no preference.
        assertEquals(1, preferences.getAll().size());
        openAs(6);
        assertPrompt(R.string.msgPurchase);
    }

    @Test
    public void decliningTheProPromptShowsTheAdAndRequestsTheNext() {
        openAs(3);
        tap("NO");
        // The second "loaded" follows the close callback that the shown ad posts, which tap's idle
        // runs.
        assertEquals(List.of("loaded", "showed", "loaded"), adLog());
    }
}
