/*
 * Logs playback errors and returns true, which marks each error as handled so the player does not
 * go on to call its completion listener.
 */
package be.misano

import android.media.MediaPlayer
import android.util.Log

object PlayVoiceErrorListener: MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.d("MEDIARROR", "Error occurred while playing audio.")
        return true
    }
}
