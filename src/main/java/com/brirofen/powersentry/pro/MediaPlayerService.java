/*
 * Plays two bundled sounds on request: a one-shot tune on the ON player and a looping beep on the
 * OFF player. Callers start the service with an Intent carrying one of the four ACTION constants.
 * onStartCommand creates each player once, on first use, and handleIncomingActions then starts or
 * stops the matching player. Stopping pauses and rewinds instead of releasing, so the players stay
 * reusable across commands until onDestroy releases them. Clients may also bind and reach the
 * instance through LocalBinder.
 */
package com.brirofen.powersentry.pro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    private final IBinder iBinder = new LocalBinder();
    /**
     * handleIncomingActions matches these action strings without regard to case. PLAY_ON and
     * STOP_ON control the one-shot tune; PLAY_OFF and STOP_OFF control the looping beep.
     */
    public static final String ACTION_PLAY_ON = "com.powersentry.audioplayer.ACTION_PLAY_ON";
    public static final String ACTION_PLAY_OFF = "com.powersentry.audioplayer.ACTION_PLAY_OFF";
    public static final String ACTION_STOP_ON = "com.powersentry.audioplayer.ACTION_STOP_ON";
    public static final String ACTION_STOP_OFF = "com.powersentry.audioplayer.ACTION_STOP_OFF";
    MediaPlayer mediaPlayerOFF;
    MediaPlayer mediaPlayerON;
    private AudioManager audioManager;
    AppPreferences pref;
    private int resumePosition;
    private String mediaFile;
    private boolean isLooping;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return iBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // Stops the whole service when a player reports completion.
        stopSelf();
    }

    @Override
    public void onAudioFocusChange(int audioFocusState) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Logs the error kind with its extra code. Returning false tells MediaPlayer the error was not
     * handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    /**
     * Binder for clients in the same process; it hands back this service instance.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The players exist only after the first onStartCommand, hence the null checks. Each one
        // is stopped before it is released.
        if (mediaPlayerOFF != null) {
            stopPlayingOff();
            mediaPlayerOFF.release();
        }
        if (mediaPlayerON != null) {
            stopPlayingOn();
            mediaPlayerON.release();
        }
    }


    private void initializeMediaPlayerON() {
        mediaPlayerON = new MediaPlayer();
        try {
            // The asset sits inside the package, so it is read through a file descriptor with its
            // offset and length. The descriptor is closed once setDataSource returns.
            AssetFileDescriptor afd = this.getAssets().openFd("a1_ascendent-64kbps.mp3");
            mediaPlayerON.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Prepared synchronously so later start() calls can play at once. A failure is only
            // printed, which leaves the player unprepared.
            mediaPlayerON.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayerON.setVolume(1.0f, 1.0f);
        // Plays through once for each start.
        mediaPlayerON.setLooping(false);
    }

    private void initializeMediaPlayerOFF() {
        mediaPlayerOFF = new MediaPlayer();
        try {
            AssetFileDescriptor afd = this.getAssets().openFd("beep.mp3");
            mediaPlayerOFF.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mediaPlayerOFF.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayerOFF.setVolume(1.0f, 1.0f);
        // Loops, so the beep repeats until ACTION_STOP_OFF arrives or onDestroy runs.
        mediaPlayerOFF.setLooping(true);
    }


    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    private void register_playNewAudio() {
    }

    private void handleIncomingActions(Intent playbackAction) {
        // A null intent, or one without an action, is ignored; that command only creates the
        // players.
        if (playbackAction == null || playbackAction.getAction() == null) return;
        String actionString = playbackAction.getAction();
        if (actionString.equalsIgnoreCase(ACTION_PLAY_OFF)) {
            // Rewinding first makes a repeated PLAY_OFF restart the beep from the beginning
            // instead of carrying on.
            try {
                stopPlayingOff();
            } catch (Exception e) {
            }
            try {
                mediaPlayerOFF.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (actionString.equalsIgnoreCase(ACTION_STOP_OFF)) {

            stopPlayingOff();

        } else if (actionString.equalsIgnoreCase(ACTION_STOP_ON)) {

            stopPlayingOn();

        } else if (actionString.equalsIgnoreCase(ACTION_PLAY_ON)) {
            try {
                stopPlayingOn();
            } catch (Exception e) {
            }
            try {
                mediaPlayerON.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses pause plus seekTo(0) instead of stop() to keep the player prepared, so start() can
     * replay it without another prepare(). Nothing happens if the player is not playing, and any
     * exception is swallowed.
     */
    public void stopPlayingOff() {
        try {
            if (mediaPlayerOFF.isPlaying()) {
                mediaPlayerOFF.pause();
                mediaPlayerOFF.seekTo(0);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Same pause-and-rewind approach as stopPlayingOff, applied to the one-shot tune.
     */
    public void stopPlayingOn() {
        try {
            if (mediaPlayerON.isPlaying()) {
                mediaPlayerON.pause();
                mediaPlayerON.seekTo(0);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Creation is lazy and happens once; later commands reuse the same players.
        if (mediaPlayerON == null) {
            initializeMediaPlayerON();
        }
        if (mediaPlayerOFF == null) {
            initializeMediaPlayerOFF();
        }
        handleIncomingActions(intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
