/*
 * Dispatches a dialog button on the via screen by kind. Kind 0 finishes with the result, and kind
 * 1 discards changes through the static helper. Any other value clears the via list by passing
 * null items to the adapter. The which argument is not read.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.ViaActivity;

public final class ViaDialogClickListener implements DialogInterface.OnClickListener {
        public final int kind;
        public final ViaActivity activity;

        public ViaDialogClickListener(ViaActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final ViaActivity activity = this.activity;
            switch (kind) {
                case 0:
                    activity.finishWithResult();
                    break;

                case 1:
                    ViaActivity.discardChanges(activity);
                    break;

                default:
                    activity.viaFragment.adapter.setItems(null);
                    break;
            }
        }
    }
