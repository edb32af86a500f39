/*
 * Runs one of several unrelated jobs, picked by id, and reads its inputs from three untyped fields
 * that each constructor fills in its own order. Id 0 calls a Callable and posts the result to a
 * Handler. Id 1 turns WorkManager constraint proxy receivers on or off from intent flags and
 * finishes a pending broadcast. Id 2 binds a view and starts an animator, id 3 hands a work entry
 * to a WorkProcessor, and id 4 reports a billing service error. Any other id steps an app-bar
 * fling. Every field is cast inside run, so a field holding the wrong type for its id throws
 * ClassCastException there.
 */
package app.tasks

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.work.impl.background.systemalarm.ConstraintProxy
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver
import app.behavior.ScrollBehavior
import app.billing.BillingManager
import app.component.ComponentToggler
import app.core.MultiTypeHolder
import app.core.PanelHelper
import app.core.WorkRequestBuilder
import app.ui.AccountFragment
import app.payments.BillingTarget
import app.payments.Errors
import app.payments.Maneuver
import app.payments.Requester
import app.place.PlaceCallback
import app.place.PlaceViewHolder
import app.result.ResultRunnable
import app.service.ServiceInfo
import app.storage.WorkProcessor
import app.storage.WorkSpecEntry
import com.google.android.material.appbar.AppBarLayout
import java.util.concurrent.Callable
import util.ResultWrapper

// Runnable whose work is chosen by [id]
class DelegatingRunnable(
    val id: Int = 0,
    var field1: Any? = null,
    var field2: Any? = null,
    var field3: Any? = null
) : Runnable {

    /**
     * Sets up the fling step, which uses id 5 and so falls into the else branch of run. The parent
     * goes in field1, the app bar view in field2 and the behavior in field3.
     */
    constructor(behavior: ScrollBehavior, parent: CoordinatorLayout, layout: View) :
            this(id = 5, field1 = parent, field2 = layout, field3 = behavior)

    /**
     * For id 2, field1 is the view to bind, field2 its holder and field3 the animator started
     * after binding.
     */
    constructor(port: View, callback: PlaceCallback, target: MultiTypeHolder, host: ValueAnimator?) :
            this(id = 2, field1 = port, field2 = target, field3 = host)

    constructor(processor: WorkProcessor, target: WorkSpecEntry, task: PanelHelper) :
            this(id = 3, field1 = processor, field2 = target, field3 = task)

    /**
     * The type argument becomes id directly, so callers must pass, in element, source and target
     * order, exactly the types that run casts for that id.
     */
    constructor(element: Any?, source: Any?, target: Any?, type: Int) :
            this(id = type, field1 = element, field2 = source, field3 = target)

    override fun run() {
        when (id) {
            0 -> {
                // Starts as null, so a Callable that throws still leads to a posted task, which
                // then carries null.
                var result: Any? = null
                try {
                    val callable = field1 as Callable<*>
                    result = callable.call()
                } catch (e: Exception) {
                    // a failed call leaves the result null
                }
                val wrapper = field2 as ResultWrapper<*>?
                val task = ResultRunnable(8, wrapper as GeocoderHelper?, result)
                // field3 must be a Handler. The result task runs on that handler's thread, not on
                // the thread running this runnable.
                field3.let {
                    val handler = it as Handler
                    handler.post(task)
                }
            }
            1 -> {
                val result = field3 as BroadcastReceiver.PendingResult
                val context = field2 as Context
                val intent = field1 as Intent
                try {
                    // Each flag defaults to false when the intent lacks its extra, so a missing
                    // extra disables that proxy receiver.
                    val batteryNotLow =
                        intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false)
                    val batteryCharging =
                        intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false)
                    val storageNotLow =
                        intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false)
                    val networkState =
                        intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false)
                    val logger = AccountFragment.getInstance()
                    val tag = ConstraintProxyUpdateReceiver.a
                    val batteryProxy = ConstraintProxy.BatteryNotLowProxy::class.java
                    ComponentToggler.setEnabled(context, batteryProxy, batteryNotLow)
                    val chargingProxy = ConstraintProxy.BatteryChargingProxy::class.java
                    ComponentToggler.setEnabled(context, chargingProxy, batteryCharging)
                    val storageProxy = ConstraintProxy.StorageNotLowProxy::class.java
                    ComponentToggler.setEnabled(context, storageProxy, storageNotLow)
                    val networkProxy = ConstraintProxy.NetworkStateProxy::class.java
                    ComponentToggler.setEnabled(context, networkProxy, networkState)
                } finally {
                    // Runs in finally so the receiver's pending broadcast is completed even when a
                    // component toggle throws.
                    result.finish()
                }
            }
            2 -> {
                val holder = field2 as MultiTypeHolder
                val wrapper = field1 as View
                PlaceViewHolder.applyTo(wrapper, holder)
                val task = field3 as ValueAnimator
                task.start()
            }
            3 -> {
                val target = field2 as WorkSpecEntry
                val result = field3 as PanelHelper
                val source = field1 as WorkProcessor
                // The processor receives the entry and the PanelHelper exactly as stored by the id
                // 3 constructor.
                source.process(target, result)
            }
            4 -> {
                // Builds a failure from Errors.serviceError and sends it to the requester's
                // billingLogger. It then reports the same error code, together with the service
                // name, through the billing manager's listener.
                val task = field1 as Requester
                val result = task.billingLogger
                val source = Errors.serviceError
                val wrapper = Maneuver.create(24, 4, source)
                (result as WorkRequestBuilder).onError(wrapper)
                val target = field3 as ServiceInfo
                val cause = target.serviceName
                val handler = field2 as BillingTarget
                val log = (handler as BillingManager).listener
                val message = source.errorCode
                log.report(message, cause)
            }
            else -> {
                // A null view or a null scroller makes run return without reposting, which ends
                // the fling loop.
                val source = field2 as View?
                if (source != null) {
                    val holder = field3 as ScrollBehavior
                    val scroller = holder.scroller
                    if (scroller != null) {
                        val computeScrollOffset = scroller.computeScrollOffset()
                        val handler = field1 as CoordinatorLayout
                        // While computeScrollOffset returns true, the scroller's current Y becomes
                        // the header offset for this frame. Once it returns false, the finishing
                        // branch runs one time and nothing is reposted.
                        if (computeScrollOffset) {
                            holder.setHeaderTopBottomOffset(handler,
                                source,
                                scroller.currY)
                            // Reposting the same instance keeps its fields, so every animation
                            // frame continues the same fling until the scroller stops.
                            source.postOnAnimation(this)
                        } else {
                            // Requires field3 to be an AppBarLayout.BaseBehavior and field2 an
                            // AppBarLayout, or these casts throw.
                            val target = holder as AppBarLayout.BaseBehavior<AppBarLayout>
                            val result = source as AppBarLayout
                            target.G(handler, result)
                            if (result.p) {
                                val task = AppBarLayout.BaseBehavior.D(handler)
                                val wrapper = result.f(task)
                                result.e(wrapper)
                            }
                        }
                    }
                }
            }
        }
    }
}
