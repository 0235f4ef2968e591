package `in`.belriren.d

/**
 * Types that expose a string identifier as _id implement this.
 */
interface IdEntry {
    val _id: String
}
