/*
 * Stores a do-not-remind flag for one warning when its neutral button is pressed, picked by index.
 * Several indexes share a key: 4, 7, 8 and 9 all set the weight-per-axle flag, and 3 and 5 both
 * set the weight flag, so each warning site can pass its own index. Any index outside 0 to 9 sets
 * the height flag.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.chatbot.MapUtils;

public final class DoNotRemindClickListener implements DialogInterface.OnClickListener
{
	public final int               index;
	public final SharedPreferences preferences;

	public DoNotRemindClickListener(final SharedPreferences preferences, final int index)
	{
		this.index = index;
		this.preferences = preferences;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		switch (index)
		{
			case 0:
				// apply updates the in-memory values at once and writes to disk later, so the next
				// warning check already sees the flag.
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_LENGTH", true).apply();
				break;
			case 1:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_ABNORMAL_TRAILER_LENGTH", true).apply();
				break;
			case 2:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_WIDTH", true).apply();
				break;
			case 3:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_WEIGHT", true).apply();
				break;
			case 4:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", true).apply();
				break;
			case 5:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_WEIGHT", true).apply();
				break;
			case 6:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_AXLES", true).apply();
				break;
			case 7:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", true).apply();
				break;
			case 8:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", true).apply();
				break;
			case 9:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", true).apply();
				break;
			default:
				preferences.edit().putBoolean("PREFS_DO_NOT_REMIND_HEIGHT", true).apply();
				break;
		}
	}
}
