/*
 * Abstract player bound to a DPlayListManager that is also a DHasLifeCycle; subclasses supply
 * playback, seeking and position queries, and each command reports success as a Boolean.
 */
package `in`.belriren.d

abstract class DAbstructPlayer(val mMDPlayListManager: DPlayListManager) : DHasLifeCycle {
    abstract fun resetAndPlay(item: DPlayItem):Boolean
    abstract fun isPlaying():Boolean
    abstract fun seekTo(pos: Long)
    abstract fun pause():Boolean
    abstract fun resume():Boolean
    abstract fun stop():Boolean
    abstract fun getCurPlayDuration():Long
    abstract fun getCurPlayPosistion():Long
    abstract fun getInternalPlayer(): Any?
}
