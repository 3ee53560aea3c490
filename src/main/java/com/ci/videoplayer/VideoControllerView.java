/*
 * The bar needs setMediaPlayer and setAnchorView before show(timeout) does anything. The first
 * show adds the view to the bottom of the anchor and sets which controls are enabled. Each show
 * then refreshes the play and full-screen icons, starts the showProgress refresh and restarts the
 * fadeOut timer. showProgress re-posts itself once per second of playback, but only while the bar
 * is showing, the video plays and no seek drag is under way. The seek bar runs from 0 to 1000, as
 * thousandths of the duration. hide() removes the view and casts its context to
 * VideoPlayMainActivity to hide relTopBar, so the view must be created with that activity.
 */
package com.ci.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The player's control bar: play/pause, a seek bar with the current and total time, full screen,
 * next and previous. Once anchored, show() lays it over the bottom of the anchor for a few
 * seconds; when it hides by itself the player's top bar hides with it.
 */
public class VideoControllerView extends FrameLayout {
    /**
     * Milliseconds the bar stays up after show(), after a button press and after a seek drag ends.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    private MediaPlayerControl player;
    private ViewGroup anchor;
    private boolean showing;
    private boolean dragging;
    private final ImageButton pauseButton;
    private final ImageButton fullscreenButton;
    private final ImageButton nextButton;
    private final ImageButton prevButton;
    private final SeekBar progress;
    private final TextView endTime;
    private final TextView currentTime;
    private final Handler handler = new Handler();

    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    // Keeps the seek bar and times on the position while the bar shows and the video plays.
    private final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            // The delay lands the next refresh on the next whole second of playback. At position
            // 2300 it waits 1000 - 300 = 700 ms and next runs at 3000, so the current-time text
            // changes as the second changes. A paused video, a hidden bar or a drag stops the loop
            // until show() posts it again.
            if (!dragging && showing && player.isPlaying())
                handler.postDelayed(this, 1000 - (position % 1000));
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // An hour-long timeout keeps the bar from fading while the thumb is held, and
            // onStopTrackingTouch puts back the normal timeout. Removing showProgress stops the
            // refresh from moving the thumb under the finger.
            show(3600000);
            dragging = true;
            handler.removeCallbacks(showProgress);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
            // setProgress() also moves the bar from code, which calls this method too, so without
            // the fromUser check every refresh would seek the player.
            if (!fromUser || player == null)
                return;
            // Turns the 0..1000 bar value into milliseconds, for example 500 on a 10000 ms video
            // gives 5000. The long cast keeps duration * value from overflowing int once the
            // duration passes 2,147,483 ms.
            int position = (int) ((long) player.getDuration() * value / 1000L);
            player.seekTo(position);
            currentTime.setText(stringForTime(position));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            show(DEFAULT_TIMEOUT);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        fullscreenButton = (ImageButton) findViewById(R.id.fullscreen);
        nextButton = (ImageButton) findViewById(R.id.next);
        prevButton = (ImageButton) findViewById(R.id.prev);
        progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        endTime = (TextView) findViewById(R.id.time);
        currentTime = (TextView) findViewById(R.id.time_current);
        // With a maximum of 1000, one bar step is a thousandth of the duration whatever the
        // video's length.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(seekListener);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's current state, then show() swaps the icon to match and
                // restarts the fade timer.
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
                show(DEFAULT_TIMEOUT);
            }
        });
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.toggleFullScreen();
                show(DEFAULT_TIMEOUT);
            }
        });
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        nextButton.setOnClickListener(next);
        prevButton.setOnClickListener(prev);
        // A null listener leaves its button disabled, so a caller can switch off next or previous
        // at an end of the list.
        nextButton.setEnabled(next != null);
        prevButton.setEnabled(prev != null);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the bar for timeout ms; nothing shows before the player and the anchor are set.
     */
    private void show(int timeout) {
        // Until both are set, show calls do nothing, including the ones made by the buttons and
        // the seek listener.
        if (player == null || anchor == null)
            return;
        // The view is added to the anchor only while it is not already showing, since adding a
        // view that already has a parent throws. The enabled states are read only at that moment.
        if (!showing) {
            pauseButton.setEnabled(player.canPause());
            progress.setEnabled(player.canSeekBackward() || player.canSeekForward());
            anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
        }
        pauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
        fullscreenButton.setImageResource(player.isFullScreen()
                ? R.drawable.ic_media_fullscreen_shrink : R.drawable.ic_media_fullscreen_stretch);
        // Removing before posting keeps repeated show() calls from stacking copies of either
        // runnable. Each call restarts the fade countdown from the new timeout.
        handler.removeCallbacks(showProgress);
        handler.post(showProgress);
        handler.removeCallbacks(fadeOut);
        handler.postDelayed(fadeOut, timeout);
    }

    void hide() {
        if (showing) {
            // The top bar is hidden below even when the controller was not showing.
            anchor.removeView(this);
            handler.removeCallbacks(showProgress);
            showing = false;
        }
        ((VideoPlayMainActivity) getContext()).relTopBar.setVisibility(View.GONE);
    }

    private int setProgress() {
        // While dragging, the seek listener owns the bar and the time text, so nothing is read or
        // written here.
        if (dragging)
            return 0;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // A duration of zero or less, such as before the player knows it, leaves the thumb where
        // it is and avoids dividing by zero. For example, 2500 of 10000 ms gives 250.
        if (duration > 0)
            progress.setProgress((int) (1000L * position / duration));
        // The buffer percentage, 0 to 100, is multiplied by 10 to fit the bar's 0..1000 scale.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        endTime.setText(stringForTime(duration));
        currentTime.setText(stringForTime(position));
        return position;
    }

    private String stringForTime(int timeMs) {
        // Whole seconds only, truncated. For example, 3725000 ms gives 3725 s, shown as 1:02:05,
        // and 65000 ms gives 01:05. The hours field appears only from one hour up.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
