/*
 * Posts a per-entry timeout runnable to the handler of runnableScheduler 90 minutes ahead and lets
 * callers cancel it. activeRunnables, guarded by schedulingLock, maps each entry to its pending
 * runnable.
 */
package app.scheduling

import android.os.Handler
import app.base.DialogBuilder
import app.core.PanelHelper
import app.dispatch.DialogListener
import app.storage.WorkSpecEntry
import java.util.concurrent.TimeUnit

class TimeoutScheduler(
    val runnableScheduler: DialogBuilder,
    val executionHandler: PanelHelper
) {
    val timeoutDurationMillis: Long = TimeUnit.MINUTES.toMillis(90)
    val schedulingLock = Any()
    val activeRunnables = mutableMapOf<WorkSpecEntry, Runnable>()

    fun cancelPending(token: WorkSpecEntry) {
        val runnable = synchronized(schedulingLock) {
            activeRunnables.remove(token)
        }
        runnable?.let {
            (runnableScheduler.handler as Handler).removeCallbacks(it)
        }
    }

    fun schedule(spec: WorkSpecEntry) {
        val timeoutRunnable = DialogListener(6, this, spec)

        synchronized(schedulingLock) {
            // A second schedule for the same entry overwrites this slot, so cancelPending then
            // removes only the newest runnable.
            activeRunnables[spec] = timeoutRunnable
        }

        (runnableScheduler.handler as Handler).postDelayed(timeoutRunnable, timeoutDurationMillis)
    }
}
