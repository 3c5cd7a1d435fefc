/*
 * Plays four looping sounds, each switched on and off by its own image button, and counts app
 * launches in shared preferences to choose between a review prompt and an upgrade prompt. onCreate
 * starts loading an interstitial ad and creates the four players. It wires each button to a flag
 * that swaps the icon and starts or pauses its player, then raises the stored launch count. The
 * review dialog stores the user's answer under a boolean key that decides whether later review
 * prompts appear, while declining the upgrade dialog shows the interstitial if it has loaded.
 * onDestroy releases the players made in onCreate.
 */
package com.obsatia.babyzzzlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded in onCreate, shown by displayInterstitial, and loaded again after each close.
     */
    private InterstitialAd interstitial;
    /**
     * Per-button toggle flags: true means the pressed icon is shown and the sound should be
     * playing. They live only in this activity instance and are not stored.
     */
    private Boolean boolShe = false;
    private Boolean boolHD = false;
    private Boolean boolPB = false;
    private Boolean boolVC = false;
    /**
     * Launch counter, read from preferences and written back once per onCreate.
     */
    private int intOpenCount = 0;
    /**
     * The four players in button order, kept so onDestroy can release them.
     */
    private MediaPlayer[] players;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Add interstitial AD
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Loading runs in the background; displayInterstitial shows the ad only once isLoaded
        // reports true.
        AdRequest adRequestFull = new AdRequest.Builder().build();
        interstitial.loadAd(adRequestFull);

        final MediaPlayer soundMPShe = MediaPlayer.create(this, R.raw.she);
        // Looping keeps the sound going until its button is pressed again.
        soundMPShe.setLooping(true);
        final ImageButton btnPlayShe = findViewById(R.id.btnPlayShe);
        btnPlayShe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                // The flag is flipped before the branch. The first tap makes it true, so the
                // pressed icon is set and playback starts; the second tap reverses both.
                boolShe=!boolShe;
                if(boolShe){
                    btnPlayShe.setImageResource(R.drawable.she_down);
                    // The isPlaying check keeps start from running on a player that is already
                    // playing. Pause keeps the position, so the next start resumes from there.
                    if(!soundMPShe.isPlaying()){
                        soundMPShe.start();
                    }
                }else{
                    btnPlayShe.setImageResource(R.drawable.she);
                    if(soundMPShe.isPlaying()){
                        soundMPShe.pause();
                    }
                }
            }
        });

        final MediaPlayer soundMPHd = MediaPlayer.create(this, R.raw.hd);
        soundMPHd.setLooping(true);
        final ImageButton btnPlayHD = findViewById(R.id.btnPlayHD);
        btnPlayHD.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                // Same toggle pattern as the first button, applied to the second player.
                boolHD=!boolHD;
                if(boolHD){
                    btnPlayHD.setImageResource(R.drawable.hd_down);
                    if(!soundMPHd.isPlaying()){
                        soundMPHd.start();
                    }
                }else{
                    btnPlayHD.setImageResource(R.drawable.hd);
                    if(soundMPHd.isPlaying()){
                        soundMPHd.pause();
                    }
                }
            }
        });

        final MediaPlayer soundMPPb = MediaPlayer.create(this, R.raw.pb);
        soundMPPb.setLooping(true);
        final ImageButton btnPlayPB = findViewById(R.id.btnPlayPB);
        btnPlayPB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                // Same toggle pattern, applied to the third player.
                boolPB =!boolPB;
                if(boolPB){
                    btnPlayPB.setImageResource(R.drawable.pb_down);
                    if(!soundMPPb.isPlaying()){
                        soundMPPb.start();
                    }
                }else{
                    btnPlayPB.setImageResource(R.drawable.pb);
                    if(soundMPPb.isPlaying()){
                        soundMPPb.pause();
                    }
                }
            }
        });

        final MediaPlayer soundMPVc = MediaPlayer.create(this, R.raw.vc);
        soundMPVc.setLooping(true);
        // Released in onDestroy, so a recreated activity leaves no sound playing behind.
        players = new MediaPlayer[]{soundMPShe, soundMPHd, soundMPPb, soundMPVc};
        final ImageButton btnPlayVC = findViewById(R.id.btnPlayVC);
        btnPlayVC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) {
                // Same toggle pattern, applied to the fourth player.
                boolVC =!boolVC;
                if(boolVC){
                    btnPlayVC.setImageResource(R.drawable.vc_down);
                    if(!soundMPVc.isPlaying()){
                        soundMPVc.start();
                    }
                }else{
                    btnPlayVC.setImageResource(R.drawable.vc);
                    if(soundMPVc.isPlaying()){
                        soundMPVc.pause();
                    }
                }
            }
        });

        // The file name and keys must match those used in the dialog handlers.
        SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        if (preferences.contains("intOpenCount")) {
            // Read only when the key exists, so the field keeps its initial 0 on a first launch.
            intOpenCount = preferences.getInt("intOpenCount", 0); //0 is the default value
        }

        // The first launch ever stores 1, the second 2, and so on.
        intOpenCount = intOpenCount + 1;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("intOpenCount", intOpenCount);
        // commit writes synchronously, so the new count is stored before either dialog touches the
        // same preferences.
        editor.commit();

        // Multiples of 5 are tested first, so launch 15 gets the review prompt rather than the
        // upgrade prompt. Launches 3, 6, 9 and 12 get the upgrade prompt, and counts such as 1, 2,
        // 4 and 7 get neither.
        if((intOpenCount % 5) ==0){

            // A missing key means the user never answered, so the prompt is shown. After "Next"
            // stores true, it returns at the next multiple of 5. "NO" or "OK" stores false and
            // stops it from then on.
            if (preferences.contains("boolReviewAgain")) {
                if(preferences.getBoolean("boolReviewAgain",false)){
                    alertDialog();
                }
            }else{
                alertDialog();
            }

        }else if((intOpenCount % 3) ==0){
            alertDialogForPro();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every player created in onCreate is released here, whether or not it is playing.
        for (MediaPlayer player : players) {
            player.release();
        }
    }

    private void alertDialog(){
        // The isFinishing check inside keeps a dialog from being shown on an activity that is
        // already closing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()){
                    // The dialog cannot be cancelled, so the user must pick one of its three
                    // buttons, and each button writes the boolReviewAgain key.
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Baby Zzz")
                            .setMessage(R.string.msgReview)
                            .setCancelable(false)
                            .setNegativeButton("NO",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean("boolReviewAgain",false);
                                            editor.commit();
                                        }
                                    }).setNeutralButton("Next", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("boolReviewAgain",true);
                                    editor.commit();
                                }
                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the store listing through whatever app handles
                                    // ACTION_VIEW for that link, then stores false so the prompt
                                    // does not return.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obsatia.babyzzzlite"));
                                    startActivity(browserIntent);

                                    SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("boolReviewAgain",false);
                                    editor.commit();
                                }
                            }).show();
                }
            }
        });
    }

    private void alertDialogForPro(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()){
                    // Also not cancellable. Neither button writes a preference, so this prompt
                    // comes back at every multiple of 3 that is not also a multiple of 5.
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Baby Zzz")
                            .setMessage(R.string.msgPurchase)
                            .setCancelable(false)
                            .setNegativeButton("NO",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining leads to the interstitial, which appears
                                            // only if it has finished loading.
                                            displayInterstitial();
                                        }
                                    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the listing for a different package id from this app's
                                    // own.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obsatia.babyzzz"));
                                    startActivity(browserIntent);
                                }
                            }).show();
                }
            }
        });
    }
    public void displayInterstitial() {
        // If the ad has not finished loading, the call does nothing and no new request is made.
        if (interstitial.isLoaded()) {
            interstitial.show();
            // The listener is attached each time the ad is shown. When the ad closes, a fresh
            // request loads the next one, so a later call can show it again.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    AdRequest adRequestFull = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequestFull);
                }
            });
        }
    }
}
