/*
 * Orders radios by rank, highest first, by negating both ranks, with a null rank counted as 0.
 */
package `in`.peerreview.fmradio

internal class RankSortComparator <T : Any>: Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(((o1 as NetworkManager.Radio).rank ?: 0) * -1, ((o2 as NetworkManager.Radio).rank ?: 0) * -1)
    }
}
