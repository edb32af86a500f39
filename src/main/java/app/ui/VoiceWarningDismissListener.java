/*
 * When a dialog is dismissed and its checkbox is ticked, stores 1 under
 * PREFS_WARN_NEW_VOICE_FEATURE in the activity's preferences. Kind 0 treats the owner as
 * MainActivity and any other kind treats it as SearchActivity, and both branches do the same work.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SearchActivity;

import app.billing.BaseActivity;
import app.chatbot.MapUtils;
import app.dialogs.BasicDialog;

public final class VoiceWarningDismissListener implements DialogInterface.OnDismissListener {

    public final BasicDialog binding;
    /**
     * Selects the cast applied to owner; a kind that doesn't match the owner's real type throws
     * ClassCastException on dismiss.
     */
    public final int kind;
    public final BaseActivity owner;

    public VoiceWarningDismissListener(BaseActivity owner2, BasicDialog ownerBinding, int i) {
        this.kind = i;
        this.owner = owner2;
        this.binding = ownerBinding;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        BasicDialog binding = this.binding;
        BaseActivity owner = this.owner;
        switch(this.kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                boolean defaultFlagEnabled = MainActivity.defaultFlagEnabled;
                activity.getClass();
                // Nothing is written when the activity is already gone or the box is unticked.
                // apply() writes the preference asynchronously.
                if (!MapUtils.isActivityGone(activity) && binding.contentView.isChecked()) {
                    MapUtils.getPreferences(activity).edit().putInt("PREFS_WARN_NEW_VOICE_FEATURE", 1).apply();
                    return;
                }
                return;
            default:
                // Any kind other than 0 expects a SearchActivity owner.
                SearchActivity activity2 = (SearchActivity) owner;
                float SEARCH_RADIUS = SearchActivity.SEARCH_RADIUS;
                activity2.getClass();
                if (!MapUtils.isActivityGone(activity2) && binding.contentView.isChecked()) {
                    MapUtils.getPreferences(activity2).edit().putInt("PREFS_WARN_NEW_VOICE_FEATURE", 1).apply();
                    return;
                }
        }
    }
}
