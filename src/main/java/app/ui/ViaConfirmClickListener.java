/*
 * Replaces the positive button's click on the via place input dialog, so the dialog stays open
 * when the text is empty. It reads the first input, trimmed, and shows a short toast when it is
 * empty. Other text starts a place search and then cancels the dialog, with kind 0 passing true as
 * the search flag and other kinds false. With no pending dialog on the fragment, the dialog this
 * listener holds is cancelled instead.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.dialogs.DoubleInputDialog;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;
import app.chatbot.MapUtils;

public final class ViaConfirmClickListener implements View.OnClickListener {
        public final int kind;
        public final ViaFragment fragment;
        public final DialogInterface dialog;

        public ViaConfirmClickListener(ViaFragment fragment, DialogInterface dialog, int kind) {
            this.kind = kind;
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            final ViaFragment fragment = this.fragment;
            switch (kind) {
                case 0:
                final DoubleInputDialog pendingTask = fragment.pendingTask;
                if (pendingTask == null) {
                    // There is no pending input dialog to read from, so the dialog given at
                    // construction is closed.
                    dialog.cancel();
                } else {
                    // Whitespace-only text trims to empty and gets the toast.
                    final String placeName = pendingTask.firstInput.getText().toString().trim();
                    if (TextUtils.isEmpty(placeName)) {
                        Toast.makeText(v.getContext(), R.string.msg_place_not_found_try_again, Toast.LENGTH_SHORT).show();
                    } else {
                        // The search starts before the dialog is closed, and pendingTask is read
                        // again from the fragment for the cancel.
                        fragment.startGeoPlacesService(placeName, true);
                        // close the dialog
                        fragment.pendingTask.cancel();
                    }
                }
                break;

                default:
                final DoubleInputDialog pendingTask2 = fragment.pendingTask;
                if (pendingTask2 == null) {
                    dialog.cancel();
                } else {
                    final String placeName = pendingTask2.firstInput.getText().toString().trim();
                    if (TextUtils.isEmpty(placeName)) {
                        Toast.makeText(v.getContext(), R.string.msg_place_not_found_try_again, Toast.LENGTH_SHORT).show();
                    } else {
                        fragment.startGeoPlacesService(placeName, false);
                        // close the dialog
                        fragment.pendingTask.cancel();
                    }
                }
                break;
            }
        }
    }
