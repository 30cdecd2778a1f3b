/*
 * Creates a fresh MediaPlayer on every call, wherever a () -> MediaPlayer function is expected.
 */
package com.nordaza.find.activities

import android.media.MediaPlayer

internal object MediaPlayerFactory : () -> MediaPlayer {
    override fun invoke(): MediaPlayer {
        return MediaPlayer()
    }

}
