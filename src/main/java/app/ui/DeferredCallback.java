/*
 * Runnable that hands a stored index and value to a target when run. Mode 0 passes a List to
 * AccountFragment.onPurchasesLoaded. Mode 1 passes a String to onFeatureResult. Any other mode
 * stores the value as a Serializable at that index in a StateOwner's holder.
 */
package app.ui;

import java.io.Serializable;
import java.util.List;

import app.state.StateOwner;

public final class DeferredCallback implements Runnable {

	public final int mode;

	public final Object target;
	public final int index;
	public final Object value;

	public DeferredCallback(Object target, int index, Object value, int mode) {
		this.mode = mode;
		this.target = target;
		this.index = index;
		this.value = value;
	}

	@Override
	public final void run() {
		switch (mode)
		{
			case 0:

		((AccountFragment) target).onPurchasesLoaded(index, (List) value);
				break;
			case 1:

		((AccountFragment) target).onFeatureResult(index, (String) value);
				break;
			default:

		((StateOwner) target).holder.set(index, (Serializable) value);
		}
	}
}
