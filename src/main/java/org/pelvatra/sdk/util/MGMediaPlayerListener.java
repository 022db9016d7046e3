/*
 * Callbacks for playAudio's listener overload: prepared fires after start, and completion fires
 * before release.
 */
package org.pelvatra.sdk.util;

import android.media.MediaPlayer;

public interface MGMediaPlayerListener {
    public void onPreparedListener(MediaPlayer mp);
    public void onCompletionListener(MediaPlayer mp);
}
