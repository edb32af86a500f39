/*
 * Network callback whose role is chosen by id. With id 0, source is the Application, and gaining
 * or losing a network becomes a local location-update broadcast whose noConnectivity flag tells
 * the two apart. With any other id, source is a ConstraintTracker of NetworkState whose state is
 * re-read from the system on loss. It is also re-read on capability changes, but only for id 1.
 */
package app.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chatbot.MapUtils
import androidx.work.Logger
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.constraints.trackers.ConstraintTracker
import com.albetia.smarttruckroute4.Application

class ConnectivityChangeCallback(
    val source: Any,
    val id: Int
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        when (id) {
            0 -> {
                super.onAvailable(network)
                val app = source as Application
                val broadcasts = LocalBroadcastManager.getInstance(app.applicationContext)
                val intent = Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service")
                    .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event",
                        20)
                    .putExtra("noConnectivity", false)
                    .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code",
                        0)
                val lock = Application.navigatingLock
                // Sent through LocalBroadcastManager, so only receivers registered in this process
                // get it. noConnectivity is false here, true in onLost.
                broadcasts.sendBroadcast(
                    intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg",
                        "android.net.conn.CONNECTIVITY_CHANGE")
                )
            }
            else -> {
                super.onAvailable(network)
            }
        }
    }

    override fun onLost(network: Network) {
        val app = source
        val id = id
        when (id) {
            0 -> {
                super.onLost(network)
                app as Application
                // Losing one network is not treated as going offline by itself. The broadcast goes
                // out only when MapUtils.isOffline returns true for the app context.
                if (MapUtils.isOffline(app.applicationContext)) {
                    val broadcasts = LocalBroadcastManager.getInstance(app.applicationContext)
                    val intent = Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service")
                        .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event",
                            20)
                        .putExtra("noConnectivity", true)
                        .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code",
                            0)
                    val lock = Application.navigatingLock
                    broadcasts.sendBroadcast(
                        intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg",
                            "android.net.conn.CONNECTIVITY_CHANGE")
                    )
                }
            }
            else -> {
                // Any id other than 0 reaches this branch. The cast below throws if the source is
                // not a network ConstraintTracker.
                val logger = Logger.get()
                val tag = Logger.tagWithPrefix("NetworkStateTracker")
                app as ConstraintTracker<NetworkState>
                // The new state comes from a fresh system read, not from the lost network passed
                // in.
                app.state = app.readSystemState()
            }
        }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities
    ) {
        // Only id 1 reacts here, and every other id falls to the default. A tracker registered
        // with an id other than 0 or 1 is therefore refreshed on loss but not on capability
        // changes.
        when (id) {
            1 -> {
                val logger = Logger.get()
                val tag = Logger.tagWithPrefix("NetworkStateTracker")
                capabilities.toString()
                val reporter = source as ConstraintTracker<NetworkState>
                reporter.state = reporter.readSystemState()
            }
            else -> {
                super.onCapabilitiesChanged(network, capabilities)
            }
        }
    }
}
