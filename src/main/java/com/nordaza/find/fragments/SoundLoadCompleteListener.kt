package com.nordaza.find.fragments

import android.media.SoundPool

/**
 * Plays the given sound once loading finished successfully.
 */
internal class SoundLoadCompleteListener(private val soundId: Int) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(soundPool: SoundPool?, sampleId: Int, status: Int) {
        if (status == 0)
            soundPool!!.play(soundId,1f,1f,0,0,1f)
    }
}
