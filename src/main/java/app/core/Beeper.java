/*
 * Plays a short notification sound from a raw resource and can also vibrate briefly. The
 * constructor ties the activity's volume keys to the music stream and keeps only the application
 * context. beep() checks the two public flags: it builds a new player for each sound and, if
 * enabled, vibrates. No player is kept between calls, because each one releases itself when
 * playback finishes or fails.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

/**
 * Simple utility for making the most basic notification sound.
 */
public final class Beeper {

    public static final String TAG = "v8";

    public final Context context;
    public boolean soundEnabled = true;
    public boolean vibrateEnabled = false;

    /**
     * Volume keys on this activity then adjust the music stream, which is the stream createPlayer
     * plays on. Only the application context is stored, so the Beeper holds no reference to the
     * activity itself.
     */
    public Beeper(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.context = activity.getApplicationContext();
    }

    @SuppressLint("MissingPermission")
    public synchronized void beep() {
        if (soundEnabled) {
            createPlayer();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibrates for 200 milliseconds, using the single-argument duration overload.
                vibrator.vibrate(200L);
            }
        }
    }

    /**
     * Returns a player that has already started, or null when the resource can't be read or
     * prepared. Callers don't need to release the result, because the listeners below do it.
     */
    public MediaPlayer createPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // media player error, so release the player
                new StringBuilder().append("Failed to beep ").append(what).append(", ").append(extra);
                mp.stop();
                mp.release();
                return true;
            }
        });
        try {
            AssetFileDescriptor file = context.getResources().openRawResourceFd(StyleIds2.DEFAULT_STYLE);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // The descriptor is closed as soon as setDataSource returns, in finally, so it is
                // closed even if that call throws. The player doesn't need it after that.
                file.close();
            }
            // Sets both channels to a tenth of the current stream volume.
            mediaPlayer.setVolume(0.10f, 0.10f);
            // prepare() is synchronous and blocks the calling thread until the data is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            return mediaPlayer;
        } catch (IOException ioe) {
            // Releases the native player on failure so it isn't leaked, since no listener would
            // ever fire for it.
            mediaPlayer.release();
            return null;
        }
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
