/*
 * Declares DConstant as a singleton object that holds no members.
 */
package `in`.belriren.d

object DConstant {
}
