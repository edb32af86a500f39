package app.location;

import android.media.MediaPlayer;

/**
 * Releases the player when playback completes.
 */
public final class PlayerReleaseListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Once released the player cannot be started again, so this must be the last use of mp.
        mp.release();
    }
}
