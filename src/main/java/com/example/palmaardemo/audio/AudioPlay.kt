package com.example.palmaardemo.audio

import android.media.MediaPlayer
import android.net.Uri
import com.blankj.utilcode.util.Utils

/** Plays one sound at a time (the demo's success and failure prompts). */
class AudioPlay private constructor() {
    private var player: MediaPlayer? = null

    companion object {
        private val instance = AudioPlay()

        @JvmStatic
        fun getInstance(): AudioPlay = instance
    }

    /** Stops what is playing, then plays uri at volume (0 to 1); listener hears its end. */
    @Synchronized
    fun play(uri: Uri, volume: Float, listener: MediaPlayer.OnCompletionListener?) {
        player?.release()
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setDataSource(Utils.getApp(), uri)
        mediaPlayer.setVolume(volume, volume)
        mediaPlayer.setOnCompletionListener { mp ->
            listener?.onCompletion(mp)
        }
        mediaPlayer.prepare()
        mediaPlayer.start()
        player = mediaPlayer
    }
}
