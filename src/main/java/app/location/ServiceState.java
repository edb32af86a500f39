/*
 * Holds a set of service values: a local broadcast manager, an enabled flag, a mode, a repeat-nav
 * flag and a flags array. The fields are final, but the array is stored by reference, so its
 * elements can still change through any holder.
 */
package app.location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class ServiceState {

	public final LocalBroadcastManager broadcastManager;
	public final boolean enabled;
	public final int mode;
	public final boolean repeatNav;
	public final boolean[] flags;
	
	public ServiceState(
		LocalBroadcastManager broadcastManager,
		boolean enabled,
		int mode,
		boolean repeatNav,		
		boolean[] flags
	) {
		this.broadcastManager = broadcastManager;
		this.enabled = enabled;
		this.mode = mode;
		this.repeatNav = repeatNav;
		this.flags = flags;
	}
	
}
