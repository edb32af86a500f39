package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.intents.IntentFactory;
import app.chatbot.AppUtils;

/**
 * Stores a "do not remind" flag for one warning dialog, with index choosing the key. Several
 * indices share a key, so silencing one dialog silences the others using it.
 */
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
		// Indices 4, 7, 8 and 9 all set the per-axle flag. Any index not listed sets the height
		// flag.
		switch (index)
		{
			case 0:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_LENGTH", true);
				break;
			case 1:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_ABNORMAL_TRAILER_LENGTH", true);
				break;
			case 2:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_WIDTH", true);
				break;
			case 3:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_WEIGHT", true);
				break;
			case 4:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", true);
				break;
			case 5:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_WEIGHT", true);
				break;
			case 6:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_AXLES", true);
				break;
			case 7:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", true);
				break;
			case 8:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", true);
				break;
			case 9:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_WEIGHT_PER_AXLE", true);
				break;
			default:
				IntentFactory.putBoolean(preferences, "PREFS_DO_NOT_REMIND_HEIGHT", true);
				break;
		}
	}
}
