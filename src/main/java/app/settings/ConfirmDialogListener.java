/*
 * Handles a confirm dialog click through a DelegatingReceiver whose fragment must be an
 * AboutFragment. Kind 0 clears its registered flag, and any other kind stores the result of
 * AboutFragment.showInputDialog in that flag.
 */
package app.settings;

import android.content.DialogInterface;

import app.receivers.DelegatingReceiver;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final DelegatingReceiver holder;
    public final int kind;

    public ConfirmDialogListener(DelegatingReceiver receiver, int choice) {
        this.holder = receiver;
        this.kind = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((AboutFragment)holder.fragment).registered = false;
                break;

            default:
                // This cast throws ClassCastException if the receiver holds any other fragment
                // type.
                AboutFragment aboutFragment = (AboutFragment) holder.fragment;
                aboutFragment.registered = AboutFragment.showInputDialog(aboutFragment);
                break;
        }
    }
}
