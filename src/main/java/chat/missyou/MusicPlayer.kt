/*
 * Plays a looping background track and one-shot sound effects, each in its own MediaPlayer slot
 * that holds at most one player. Starting either kind releases that slot's previous player first,
 * and release() frees both slots. Errors while creating or starting a player are caught and only
 * printed.
 */
package chat.missyou

import android.content.Context
import android.media.MediaPlayer

/**
 * 简单的音乐播放器，管理背景音和状态相关的小音效
 */
class MusicPlayer(private val context: Context) {
    private var bgPlayer: MediaPlayer? = null
    private var effectPlayer: MediaPlayer? = null

    /** 播放循环背景音乐 */
    fun playBackground(resId: Int) {
        // Stops and frees any current track first, so two loops never play at once.
        stopBackground()
        try {
            bgPlayer = MediaPlayer.create(context, resId).apply {
                isLooping = true
                setVolume(0.5f, 0.5f)
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopBackground() {
        bgPlayer?.apply {
            if (isPlaying) stop()
            release()
        }
        // Cleared so a later stop or play finds no player.
        bgPlayer = null
    }

    /** 播放一次性音效 */
    fun playEffect(resId: Int, volume: Float = 1.0f) {
        try {
            // 先释放上一个音效，再创建新的，播放完成后自动释放
            effectPlayer?.release()
            effectPlayer = MediaPlayer.create(context, resId).apply {
                setVolume(volume, volume)
                // Frees the player once the effect finishes playing.
                setOnCompletionListener { release() }
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun release() {
        stopBackground()
        effectPlayer?.release()
        effectPlayer = null
    }
}
