/*
 * Orders radios by click count, highest first, by negating both counts, with null counted as 0.
 * For example, 7 sorts before 3. Items that are not a Radio fail the cast.
 */
package `in`.peerreview.fmradio

internal class CountSortComparator <T : Any>: Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(((o1 as NetworkManager.Radio).count_click ?: 0) * -1, ((o2 as NetworkManager.Radio).count_click ?: 0) * -1)
    }
}
