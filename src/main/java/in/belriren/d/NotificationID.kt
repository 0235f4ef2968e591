/*
 * Ids count up from 1001 on the first read, atomically, so concurrent reads never share one.
 */
package `in`.belriren.d

import java.util.concurrent.atomic.AtomicInteger

/**
 * A new notification id on every read, so notifications do not replace each other.
 */
object NotificationID {
    private val next = AtomicInteger(1000)
    val id: Int
        get() = next.incrementAndGet()
}
