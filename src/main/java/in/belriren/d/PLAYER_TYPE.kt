/*
 * Player kinds, each paired with a fixed integer code.
 */
package `in`.belriren.d

enum class PLAYER_TYPE(val type: Int)  {
    AUDIO(0), EXO(1), YOUTUBE(2)
}
