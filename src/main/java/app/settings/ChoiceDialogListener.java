/*
 * Routes a dialog click back to AboutFragment, based on the kind fixed at construction. Kind 0
 * maps the clicked index to an SMS report, a feedback email or a diagnostics dialog, and any other
 * kind only clears the fragment's registered flag.
 */
package app.settings;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.chatbot.MapUtils;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AboutFragment fragment;

    public ChoiceDialogListener(AboutFragment aboutFragment, int choice) {
        this.kind = choice;
        this.fragment = aboutFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                FragmentActivity holder = fragment.getActivity();
                // Nothing runs when MapUtils.isActivityGone reports the holder activity, and a
                // which value other than 0, 1 or 2 is ignored.
                if ( !MapUtils.isActivityGone(holder) ) {
                    switch (which) {
                        case 0:
                            AboutFragment.sendSmsReport(holder);
                            break;

                        case 1:
                            AboutFragment.sendFeedbackEmail(holder);
                            break;

                        case 2:
                            AboutFragment.showDiagnosticsDialog(holder);
                            break;
                    }
                }
                break;

            default:
                fragment.registered = false;
                break;
        }
    }
}
