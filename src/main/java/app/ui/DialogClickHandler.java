/*
 * Handles presses on ItineraryFragment dialog buttons by a fixed type code. The press either
 * reopens the label prompt, returns the built itinerary to the calling activity, or hands off to
 * ItinerariesActivity's back handling. When the result intent can't be built, an alert explains
 * which stop has no position.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.chatbot.MapUtils;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * One listener for several ItineraryFragment dialog buttons. type 0 shows the label dialog, 1
 * returns the itinerary to the caller, and any other value drops the changes and closes it.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int type;
    public final ItineraryFragment owner;

    public DialogClickHandler(ItineraryFragment itineraryFragment, int i) {
        this.type = i;
        this.owner = itineraryFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        ItineraryFragment owner = this.owner;
        switch (this.type) {
            case 0:
                owner.showLabelDialog();
                return;
            case 1: {
                Activity activity = owner.getActivity();
                // When MapUtils.isActivityGone reports the activity gone, nothing is done: no
                // result is set and no alert is built.
                if (!MapUtils.isActivityGone(activity)) {
                    try {
                        // -1 is Activity.RESULT_OK. If buildResultIntent throws
                        // IllegalArgumentException, setResult and finish are both skipped and the
                        // activity stays open.
                        activity.setResult(-1, owner.buildResultIntent());
                        activity.finish();
                    } catch (IllegalArgumentException e) {
                        // The exception message tells which stop has no position.
                        if ("VIA".equals(e.getMessage())) {
                            // Only the messages "VIA" and "DEST" produce an alert. An
                            // IllegalArgumentException with any other message is dropped without
                            // feedback, and the activity stays open.
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                            builder.setMessage("A Via stop was set to \"Your location\" but there is no GPS Fix.\nPlease remove it or manually set a position for the Via.");
                            builder.setPositiveButton(android.R.string.ok, null);
                            MapUtils.showDialog(builder.create());
                        } else if ("DEST".equals(e.getMessage())) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                            builder.setMessage("The Destination was set to \"Your location\" but there is no GPS Fix.\nPlease remove it or manually set a position for the Destination.");
                            builder.setPositiveButton(android.R.string.ok, null);
                            MapUtils.showDialog(builder.create());
                        }
                    }
                }
                return;
            }
            // The host must be an ItinerariesActivity; requireActivity throws if the fragment is
            // detached, and the cast fails for any other activity type.
            default:
                ((ItinerariesActivity) owner.requireActivity()).handleBack();
                return;
        }
    }
}
