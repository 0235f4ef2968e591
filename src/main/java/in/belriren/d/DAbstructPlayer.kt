package `in`.belriren.d

/**
 * Playback contract tied to a DPlayListManager that also receives component lifecycle callbacks
 * through DHasLifeCycle.
 */
abstract class DAbstructPlayer(val mDPlayListManager: DPlayListManager) : DHasLifeCycle {
    abstract fun resetAndPlay(item: DPlayItem):Boolean
    abstract fun isPlaying():Boolean
    abstract fun seekTo(pos: Long)
    abstract fun pause():Boolean
    abstract fun resume():Boolean
    abstract fun stop():Boolean
    abstract val curPlayDuration:Long
    abstract val curPlayPosistion:Long
    abstract val internalPlayer: Any?
}
