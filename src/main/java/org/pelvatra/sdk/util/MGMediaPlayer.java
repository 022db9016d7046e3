/*
 * Plays one audio URL at a time through a single Android MediaPlayer held in a static field, so
 * every MGMediaPlayer shares it. getInstance lazily creates the one wrapper. playAudio builds a
 * player only when none exists, prepares it asynchronously, starts it once prepared, and releases
 * it on completion, nulling the field so the next call starts fresh. A call made while a player
 * exists but is not playing matches neither branch, so its URL is dropped. stopMediaPlayer frees
 * the player only while it is playing.
 */
package org.pelvatra.sdk.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class MGMediaPlayer {
    public static MediaPlayer mediaPlayer;
    public static MGMediaPlayer glbMediaPlayer;

    public static MGMediaPlayer getInstance(Context mContext) {
        if (glbMediaPlayer == null)
        {
            synchronized(MGMediaPlayer.class)
            {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (glbMediaPlayer == null)
                {
                    glbMediaPlayer = new MGMediaPlayer();
                }
            }
        }
        return glbMediaPlayer;
    }

    public void playAudio(String soundfile_url) {
        if (soundfile_url == null)
            return;

        try
        {
            if(mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(soundfile_url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
            }
            else if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                // The field is null now, so the recursive call takes the first branch exactly once
                // and plays the new URL.
                playAudio(soundfile_url);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Releasing and clearing the player lets the next call start over with a new one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Same flow as the one-argument playAudio, with the listener told after start and before
     * release; a null listener is allowed.
     */
    public void playAudio(String soundfile_url,MGMediaPlayerListener listener) {
        if (soundfile_url == null)
            return;

        try
        {
            if(mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(soundfile_url);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        if(listener != null){
                            listener.onPreparedListener(mp);
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The listener runs before release, so the player it receives is still
                        // usable during the callback.
                        if(listener != null){
                            listener.onCompletionListener(mp);
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
            }
            else if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                playAudio(soundfile_url,listener);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A player that exists but is not playing is left in place, and playAudio keeps skipping both
     * of its branches while it stays.
     */
    public void stopMediaPlayer() {
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
