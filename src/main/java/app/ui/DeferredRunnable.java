/*
 * Runnable that calls the AccountFragment's onConnected when mode is 0, and onDisconnected for any
 * other mode.
 */
package app.ui;

public final class DeferredRunnable implements Runnable {

	public final int mode;

	public final AccountFragment target;

	public DeferredRunnable(AccountFragment target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (mode)
		{
			case 0:

		target.onConnected();
				break;
			default:

		target.onDisconnected();
		}
	}
}
