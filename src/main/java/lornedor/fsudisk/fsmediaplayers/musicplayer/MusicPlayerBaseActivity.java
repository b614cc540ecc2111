/*
 * Subclasses supply the layout through BasicActivitySetContentView, which onCreate calls before
 * looking up the panel views, so that layout must contain all six panel ids. Commands leave as
 * startService intents carrying a PLAYSTATE extra. State comes back only by reading
 * MusicPlayerService's static fields playinfo, playtime, current and playstate. mRefresh reads
 * them every 500 ms, reposting itself from onResume until onPause removes it.
 */
package lornedor.fsudisk.fsmediaplayers.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import lornedor.fsudisk.fsmediaplayers.R;

/**
 * Base of the music screens: the mini panel (song, singer, pause, previous, next and seek bar)
 * sends its commands to MusicPlayerService and shows the service's state every 500 ms while the
 * screen is resumed.
 */
public abstract class MusicPlayerBaseActivity extends Activity implements View.OnClickListener {
    private static final int REFRESH_INTERVAL = 500;

    protected TextView currSongTextView;
    protected TextView currSingerTextView;
    protected ImageButton pausebtn;
    protected ImageButton prevbtn;
    protected ImageButton nextbtn;
    protected SeekBar playSeekBar;

    /**
     * True while the user drags the seek bar, so refreshPanel does not move the thumb from under
     * the finger.
     */
    private boolean mTracking = false;
    private final Handler mHandler = new Handler();
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refreshPanel();
            // Reposting here keeps the loop going, so the single post in onResume is enough to
            // start it.
            mHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BasicActivitySetContentView();
        currSongTextView = (TextView) findViewById(R.id.currSongTextView);
        currSingerTextView = (TextView) findViewById(R.id.currSingerTextView);
        pausebtn = (ImageButton) findViewById(R.id.pausebtn);
        prevbtn = (ImageButton) findViewById(R.id.prevbtn);
        nextbtn = (ImageButton) findViewById(R.id.nextbtn);
        playSeekBar = (SeekBar) findViewById(R.id.playSeekBar);
        pausebtn.setOnClickListener(this);
        prevbtn.setOnClickListener(this);
        nextbtn.setOnClickListener(this);
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTracking = true;
            }

            // The bar works in seconds, as MusicPlayerService.current does.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTracking = false;
                // The seek target travels through the service's static field, not the intent, so
                // it must be set before SEEK is sent.
                MusicPlayerService.current = seekBar.getProgress();
                SendPlayCommand(MusicPlayerService.SEEK);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.post(mRefresh);
    }

    @Override
    protected void onPause() {
        // Removing the pending callback ends the loop, so the panel is not polled while the screen
        // is paused.
        mHandler.removeCallbacks(mRefresh);
        super.onPause();
    }

    /**
     * Must set the content view, which includes the mini panel.
     */
    protected abstract void BasicActivitySetContentView();

    protected abstract void queryMusic();

    /**
     * Subclasses can override this to choose what to play; the pause button calls it in any state
     * other than PLAY or PAUSE.
     */
    protected void StartPlayMusic() {
        SendPlayCommand(MusicPlayerService.PLAY);
    }

    private void SendPlayCommand(int command) {
        Intent intent = new Intent(this, MusicPlayerService.class);
        intent.putExtra(MusicPlayerService.PLAYSTATE, command);
        startService(intent);
    }

    /**
     * Pause while playing, resume while paused, and start the current song when stopped.
     */
    @Override
    public void onClick(View v) {
        if (v == pausebtn) {
            if (MusicPlayerService.playstate == MusicPlayerService.PLAY) {
                SendPlayCommand(MusicPlayerService.PAUSE);
            } else if (MusicPlayerService.playstate == MusicPlayerService.PAUSE) {
                SendPlayCommand(MusicPlayerService.REPLAY);
            } else {
                StartPlayMusic();
            }
        } else if (v == prevbtn) {
            SendPlayCommand(MusicPlayerService.PREV);
        } else if (v == nextbtn) {
            SendPlayCommand(MusicPlayerService.NEXT);
        }
    }

    private void refreshPanel() {
        // playinfo stays null until the service has song details, and the text views then keep
        // what they last showed.
        if (MusicPlayerService.playinfo != null) {
            currSongTextView.setText(MusicPlayerService.playinfo.get("title"));
            currSingerTextView.setText(MusicPlayerService.playinfo.get("article"));
        }
        // The max is set before the progress, because the seek bar clamps a progress above its
        // max; for example, 200 with the old max 100 would show as 100.
        playSeekBar.setMax(MusicPlayerService.playtime);
        if (!mTracking) {
            playSeekBar.setProgress(MusicPlayerService.current);
        }
        if (MusicPlayerService.playstate == MusicPlayerService.PLAY) {
            pausebtn.setBackgroundResource(R.drawable.mini_pausebtn_xml);
        } else {
            pausebtn.setBackgroundResource(R.drawable.ic_play_circle_normal_o);
        }
    }
}
