/*
 * Handles a button press in a settings dialog by running one of several actions on the
 * SettingsFragment that owns it. The action is chosen by the mode given at construction, and which
 * button was pressed is ignored. Modes 0 and 1 queue work on GeoPlacesJobIntentService, 2 opens
 * the advanced navigation screen and 3 schedules a relaunch of MainActivity. Any other mode resets
 * the map avatar image.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import app.chatbot.MapUtils;
import androidx.core.app.JobIntentService;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class SettingsActionListener implements DialogInterface.OnClickListener
{
    /**
     * Set once in the constructor and used as the switch selector in onClick. Values outside 0 to
     * 3 all take the avatar reset.
     */
    public final int mode;
    public final SettingsFragment owner;

    public SettingsActionListener (final SettingsFragment fragment, final int mode)
    {
        this.mode = mode;
        this.owner = fragment;
    }

    @Override
    public final void onClick (final DialogInterface dialog, final int which)
    {
        final SettingsFragment fragment = this.owner;
        switch (mode)
        {
            case 0:
            {
                // The fragment may already be detached when the dialog button is pressed, so a
                // null context skips the work.
                final Context context = fragment.getContext ();
                if (context != null)
                {
                    GeoPlacesJobIntentService.enqueueDeleteHistory (context);
                    final Context applicationContext = context.getApplicationContext ();
                    // The count query is queued after the delete request. Like every enqueue in
                    // this class, it uses job id 2147475647, since JobIntentService requires one
                    // job id per service class.
                    JobIntentService.enqueueWork (applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                            new Intent (applicationContext, GeoPlacesJobIntentService.class)
                            .setAction ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_history_count"));
                }
                return;
            }
            case 1:
            {
                final Context context = fragment.getContext ();
                if (context != null)
                {
                    final Context applicationContext = context.getApplicationContext ();
                    JobIntentService.enqueueWork (applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                            new Intent (applicationContext, GeoPlacesJobIntentService.class)
                            .setAction ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_remove_favorites"));
                    // Sync up is queued between the favorites update and the count query, and only
                    // when favorites syncing is enabled.
                    if (SettingsPrefs.isUseSyncFavorites (context))
                    { GeoPlacesJobIntentService.enqueueSyncUp (context); }
                    JobIntentService.enqueueWork (applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                            new Intent (applicationContext, GeoPlacesJobIntentService.class)
                            .setAction ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_favorites_count"));
                }
                return;
            }
            case 2:
            {
                // getParentFragmentManager throws when the fragment is not attached, so the
                // transaction is skipped then.
                if (!fragment.isAdded ())
                { return; }
                final FragmentManager manager = fragment.getParentFragmentManager ();
                @SuppressLint ("CommitTransaction")
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                // Tagged PREFS_ADVANCE and added to the back stack, so Back returns to the owning
                // settings screen.
                transaction.replace(R.id.settings_fragment_view, new NavigationSettingsFragment (), "PREFS_ADVANCE");
                transaction.addToBackStack(null);
                transaction.commit();
                return;
            }
            case 3:
            { // Schedule a restart of the main activity
                final FragmentActivity activityRef = fragment.getActivity ();
                if (MapUtils.isActivityGone (activityRef))
                { return; }
                final AlarmManager manager = (AlarmManager) activityRef.getSystemService (Context.ALARM_SERVICE);
                if (manager != null)
                {
                    // An RTC alarm fires 500 ms from now without waking the device.
                    // FLAG_CANCEL_CURRENT replaces any pending intent with request code 123456,
                    // and NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task. Nothing
                    // here closes the running activity.
                    manager.set (AlarmManager.RTC, System.currentTimeMillis () + 500, PendingIntent.getActivity
                            (activityRef.getApplicationContext (), 123456, new android.content.Intent
                                    (activityRef.getApplicationContext (), MainActivity.class)
                                    .addFlags (android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                            | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                return;
            }
            default:
            {
                // If the preference is missing or is not an ImageViewPreference, the avatar is
                // left unchanged.
                final Preference preference = fragment.findPreference ("PREFS_MAP_AVATAR");
                if (preference instanceof ImageViewPreference)
                { ((ImageViewPreference) preference).setImageResourceId (R.drawable.avatar); }
            }
        }
    }
}
