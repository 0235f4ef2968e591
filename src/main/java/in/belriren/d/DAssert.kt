/*
 * Reports failed conditions and unexpected code paths to DTelemetry and the trace log; neither
 * method throws an exception of its own.
 */
package `in`.belriren.d

object DAssert {

    /**
     * When cond is true nothing happens; when isTelemetry is false only the trace runs.
     */
    fun verifyElseCrash(cond: Boolean, msg: String, isTelemetry: Boolean = true) {
        if (!cond) {
            if (isTelemetry)
                DTelemetry.exception(Exception("verifyElseCrash: " + msg), null, 2)
            DLog.trace()
        }
    }

    fun crashIfControlIsHere(msg: String = "crashIfControlIsHere", isTelemetry: Boolean = true) {
        DLog.e("##############################################################" +
                " crashIfControlIsHere $msg ##############################################################")
        if (isTelemetry)
            DTelemetry.exception(Exception("verifyElseCrash: " + msg), null, 2)
        DLog.trace()
    }
}
