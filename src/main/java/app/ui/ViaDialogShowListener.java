/*
 * Once the via input dialog is shown, this replaces its positive button's click with a
 * ViaConfirmClickListener. It passes kind 0 or 1 on, so the confirm step runs its search with true
 * or false. It works at show time because the button is fetched from the created dialog, which
 * returns it only once shown. Nothing is attached when the fragment has no pending dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import app.dialogs.DoubleInputDialog;

import com.albetia.smarttruckroute4.ViaFragment;

public final class ViaDialogShowListener implements DialogInterface.OnShowListener {
        public final int kind;
        public final ViaFragment fragment;

        public ViaDialogShowListener(ViaFragment fragment, int kind) {
            this.kind = kind;
            this.fragment = fragment;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            final ViaFragment fragment = this.fragment;
            switch (kind) {
                case 0:
                final DoubleInputDialog pendingTask = fragment.pendingTask;
                if (pendingTask != null) {
                    // we override the "positive" button's default onClick() behavior
                    final View okButton = pendingTask.builder.getButton(DialogInterface.BUTTON_POSITIVE);
                    // The confirm listener gets the shown dialog and kind 0, so its search flag is
                    // true.
                    okButton.setOnClickListener(new ViaConfirmClickListener(fragment, dialog, 0));
                }
                break;

                default:
                final DoubleInputDialog pendingTask2 = fragment.pendingTask;
                if (pendingTask2 != null) {
                    // we override the "positive" button's default onClick() behavior
                    final View okButton = pendingTask2.builder.getButton(DialogInterface.BUTTON_POSITIVE);
                    // Same as kind 0, but the confirm listener gets kind 1 and searches with
                    // false.
                    okButton.setOnClickListener(new ViaConfirmClickListener(fragment, dialog, 1));
                }
                break;
            }
        }
    }
