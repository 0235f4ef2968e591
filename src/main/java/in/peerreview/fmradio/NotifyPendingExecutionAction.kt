/*
 * Resolves every pending request by id against the current station list. A found station goes to
 * onSuccess, and a missing one goes to onError. The queue is then emptied, so each request is
 * answered once.
 */
package `in`.peerreview.fmradio

internal object NotifyPendingExecutionAction: () -> Unit {

    override fun invoke() {
        NetworkManager.mPendingExecutionList.forEach {
            val r = NetworkManager.radioList.get(it.id)
            if(r == null)
                it.pendingExecution.onError("This Channel has been removed")
            else
                it.pendingExecution.onSuccess(r)
        }
        NetworkManager.mPendingExecutionList.clear()
    }
}
