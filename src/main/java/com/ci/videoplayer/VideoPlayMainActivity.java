/*
 * Plays one entry of a shared playlist on a SurfaceView and lets a VideoControllerView drive the
 * MediaPlayer through this activity. Setup loads the data source for the entry at play_position,
 * surfaceCreated prepares the player once the surface exists, and onPrepared then attaches the
 * controller, sizes the surface to the video and starts playback. Horizontal drags over the
 * controller seek and vertical drags step the music-stream volume. Next and previous relaunch this
 * activity at a neighbouring index and finish the current one, with the static play_position
 * carrying the index from one instance to the next.
 */
package com.ci.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Serves as the controller's MediaPlayerControl, passing play, pause, seek and position calls
 * straight to the player field.
 */
public class VideoPlayMainActivity extends Activity implements View.OnClickListener,
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControl {
    VideoControllerView controller;
    SurfaceView videoSurface;
    MediaPlayer player;
    /**
     * Pixel distance a drag must cover along one axis, measured from the touch-down point, before
     * it counts as a swipe.
     */
    int SWIPE_MIN_DISTANCE = 100;
    /**
     * Selects which sizing toggleFullScreen and onConfigurationChanged apply; starts windowed.
     */
    boolean isFullScreen = false;
    AudioManager audioManager;
    Toast toast;
    TextView txtVideoTitle;
    Button imgToggleList;
    /**
     * Touch-down coordinates recorded on ACTION_DOWN; every later move is measured from them, not
     * from the previous move.
     */
    int downx;
    int downy;
    RelativeLayout relTopBar;
    /**
     * Index into Constant.playList of the entry shown; static so it survives the relaunch that
     * next and previous perform.
     */
    static int play_position;

    /**
     * Wires views and the player, then turns drags on the controller into seeks and volume steps.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.videoplayer_main_activity);
        initializeView();
        setOnListenerToView();
        controller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downx = (int) event.getX();
                        downy = (int) event.getY();
                        // Returning true on down keeps the later move events of this gesture
                        // coming to this listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int currentX = (int) event.getX();
                        int currentY = (int) event.getY();
                        // Positive means the finger moved left or up. Because downx and downy are
                        // not reset, each move event past the threshold repeats the action, so a
                        // long drag keeps seeking or stepping the volume.
                        float changeX = downx - currentX;
                        float changeY = downy - currentY;
                        // Example: down at x=300 and a move to x=180 give changeX=120, past 100,
                        // so playback jumps back 500 ms; at position 300 ms the step is cut to 300
                        // and the seek lands on 0.
                        if (changeX > 0) {
                            if (changeX > SWIPE_MIN_DISTANCE) {
                                System.out.println("Swip Left");
                                if (player != null && player.isPlaying() && player.getDuration() != -1) {
                                    int seekTime = 500;
                                    if (player.getCurrentPosition() < seekTime)
                                        seekTime = player.getCurrentPosition();
                                    player.seekTo(player.getCurrentPosition() - seekTime);
                                }
                            }
                        }
                        // Mirror case: the forward step is cut to the time left, so a seek stays
                        // within the duration.
                        if (changeX < 0) {
                            if (-changeX > SWIPE_MIN_DISTANCE) {
                                System.out.println("Swip Right");
                                if (player != null && player.isPlaying() && player.getDuration() != -1) {
                                    int seekTime = 500;
                                    if ((player.getDuration() - player.getCurrentPosition()) < seekTime)
                                        seekTime = player.getDuration() - player.getCurrentPosition();
                                    player.seekTo(player.getCurrentPosition() + seekTime);
                                }
                            }
                        }

                        // Vertical checks run independently of the horizontal ones, so a diagonal
                        // drag can seek and change volume in the same event.
                        if (changeY > 0) {
                            if (changeY > SWIPE_MIN_DISTANCE) {
                                System.out.println("swipe Top");
                                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                // One step up. When that would pass the stream maximum, the
                                // current level is applied again instead.
                                int nowVolume = currentVolume + 1;
                                if (nowVolume > maxVolume) {
                                    nowVolume = currentVolume;
                                }
                                showMessage(nowVolume);
                            }
                        }
                        if (changeY < 0) {
                            if (-changeY > SWIPE_MIN_DISTANCE) {
                                System.out.println("swipe Bottom");
                                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                int nowVolume = currentVolume - 1;
                                // Example: at level 1 the step would give 0, so level 1 is applied
                                // again; a downward swipe never brings the stream to 0.
                                if (nowVolume <= 0) {
                                    nowVolume = currentVolume;
                                }
                                showMessage(nowVolume);
                            }
                        }
                        return true;
                }
                // Other actions, such as cancel, are reported as unhandled.
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Uses the same sizing as toggleFullScreen: the video's own size when windowed, the window's
        // size when full screen.
        if (!isFullScreen) {
            SurfaceHolder videoHolder = videoSurface.getHolder();
            System.out.println("Video Height and Width " + player.getVideoHeight() / 2 + "-" + player.getVideoWidth());
            videoHolder.setFixedSize(player.getVideoWidth(), player.getVideoHeight());
        } else {
            SurfaceHolder videoHolder = videoSurface.getHolder();
            DisplayMetrics metrics = Constant.getWindowSize(getApplicationContext());
            System.out.println("Video Height and Width " + metrics.heightPixels + "-" + metrics.widthPixels);
            videoHolder.setFixedSize(metrics.widthPixels, metrics.heightPixels);
        }
    }

    /**
     * Looks up the views and the audio service, creates the player and controller, and loads the
     * selected entry when this launch carries a position extra.
     */
    private void initializeView() {
        toast=new Toast(getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        imgToggleList = (Button) findViewById(R.id.btnSelectMusicFromPlaylist);
        relTopBar = (RelativeLayout) findViewById(R.id.relTopBar);
        txtVideoTitle = (TextView) findViewById(R.id.txtVideoTitle);
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);
        player = new MediaPlayer();
        controller = new VideoControllerView(this);
        controller.setPrevNextListeners(null, null);
        // Next: moves to the following index when one exists and restarts this activity there; at
        // the last entry, or with no playlist, nothing happens.
        controller.setPrevNextListeners(new View.OnClickListener() {
            public void onClick(View v) {
                System.out.println("OnClick");
                if (Constant.playList != null)
                    if (play_position < Constant.playList.size() - 1) {
                        play_position = play_position + 1;
                        Intent intent = new Intent(VideoPlayMainActivity.this,
                                VideoPlayMainActivity.class);
                        intent.putExtra("position", play_position);
                        startActivity(intent);
                        finish();
                    }
            }
        }, new View.OnClickListener() {
            // Previous: the same relaunch toward index 0; at index 0 nothing happens.
            public void onClick(View v) {
                if (Constant.playList != null)
                    if (play_position > 0) {
                        play_position = play_position - 1;
                        Intent intent = new Intent(VideoPlayMainActivity.this,
                                VideoPlayMainActivity.class);
                        intent.putExtra("position", play_position);
                        startActivity(intent);
                        finish();
                    }
            }
        });
        // The extra only decides whether anything is loaded; the entry itself is read from the
        // static play_position. Without the extra the player gets no data source and
        // surfaceCreated skips prepare.
        if (getIntent().getIntExtra("position", -1) != -1) {
            txtVideoTitle.setText(Constant.playList.get(play_position).getSongName());
            initPlayer(Constant.playList.get(play_position).getVideoUri());
        }
    }

    /**
     * Sets the source and the prepared listener but does not prepare; preparing waits for the
     * surface in surfaceCreated. Exceptions are only printed, and one thrown by setDataSource
     * skips registering the listener.
     */
    void initPlayer(String uri) {
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(uri);
            player.setOnPreparedListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setOnListenerToView() {
        imgToggleList.setOnClickListener(this);
    }

    /**
     * Any touch that reaches the activity reveals the controller and the top bar; returning false
     * leaves the event unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        controller.show();
        relTopBar.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * The display is attached before prepare so the video has a surface to render to, and prepare
     * runs only for launches that loaded a source in initPlayer.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
        try {
            if (getIntent().getIntExtra("position", -1) != -1)
                player.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    /**
     * super finishes this activity; the list is then started explicitly with the reverse slide
     * animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this,
                VideoListActivity.class));
        overridePendingTransition(R.anim.back_slide_in, R.anim.back_slide_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the controller's updates before the player they read is released.
        controller.hide();
        player.release();
    }

    /**
     * Runs after prepare, so only then is the controller given its player and anchor; the surface
     * takes the video's own size, matching the windowed state, before playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        controller.setMediaPlayer(this);
        controller.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        SurfaceHolder videoHolder = videoSurface.getHolder();
        System.out.println("Video Height and Width " + player.getVideoHeight() / 2 + "-" + player.getVideoWidth());
        videoHolder.setFixedSize(player.getVideoWidth(), player.getVideoHeight());
        player.start();

    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Reports no buffering progress to the controller.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Flips between the video's own pixel size and the full window size, the same two sizings
     * onConfigurationChanged applies, and records the new state.
     */
    @Override
    public void toggleFullScreen() {
        if (isFullScreen) {
            SurfaceHolder videoHolder = videoSurface.getHolder();
            System.out.println("Video Height and Width " + player.getVideoHeight() / 2 + "-" + player.getVideoWidth());
            videoHolder.setFixedSize(player.getVideoWidth(), player.getVideoHeight());
            isFullScreen = false;
        } else {
            SurfaceHolder videoHolder = videoSurface.getHolder();
            DisplayMetrics metrics = Constant.getWindowSize(getApplicationContext());
            System.out.println("Video Height and Width " + metrics.heightPixels + "-" + metrics.widthPixels);
            videoHolder.setFixedSize(metrics.widthPixels, metrics.heightPixels);
            isFullScreen = true;
        }
    }

    /**
     * The playlist button returns to the list activity with the same transition as back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnSelectMusicFromPlaylist:
                startActivity(new Intent(this,
                        VideoListActivity.class));
                overridePendingTransition(R.anim.back_slide_in,
                        R.anim.back_slide_out);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys step the music stream and show the system volume panel; returning true
        // consumes them so the default handling does not act as well.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // The default handling tracks the key, so onBackPressed runs when it is released.
                return super.onKeyDown(keyCode, event);
        }
        // Any other key is reported unhandled without passing through the default handling.
        return false;
    }

    /**
     * Shows the new level in a custom toast, then sets it on the music stream; flags 0 keep the
     * system volume panel hidden, unlike the hardware keys.
     */
    void showMessage(int nowVolume) {

        //custom layout with image and text
        //get the view from the xml layout
        View layout = getLayoutInflater().inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
        //set the image in the imageview
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.img_volume);
        //set the text in the text view
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(String.valueOf(nowVolume));
        //set gravity, duration and the view
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        // The toast is cancelled 100 ms after showing, so it only flashes; reusing the one toast
        // field lets each call replace the previous message.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, 100);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nowVolume, 0);

    }
}
