/*
 * For type codes 0 to 10 and 12 to 15, a click closes the dialog it came from by calling cancel.
 * Because it calls cancel rather than dismiss, any OnCancelListener set on that dialog also runs.
 * The which argument is never read, so every button wired to one instance behaves the same.
 */
package app.ui;

import android.content.DialogInterface;

import app.settings.RoutePreferencesFragment;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    /**
     * Chosen by the caller; it picks the branch in onClick and is never changed.
     */
    public final int type;
    public DismissClickListener(int type) {
        this.type = type;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cancelling cases are identical, so any of those codes gives the same behaviour and
        // only the caller's code differs.
        switch (type) {
            case 0: {
                dialog.cancel();
                break;
            }

            case 1: {
                dialog.cancel();
                break;
            }

            case 2: {
                dialog.cancel();
                break;
            }

            case 3: {
                dialog.cancel();
                break;
            }

            case 4: {
                dialog.cancel();
                break;
            }

            case 5: {
                dialog.cancel();
                break;
            }

            case 6: {
                dialog.cancel();
                break;
            }

            case 7: {
                dialog.cancel();
                break;
            }

            case 8: {
                dialog.cancel();
                break;
            }

            case 9: {
                dialog.cancel();
                break;
            }

            case 10: {
                dialog.cancel();
                break;
            }

            case 11: {
                final int DEFAULT_CODE = IntentEventReceiver.DEFAULT_CODE;
                int code = DEFAULT_CODE;
                break;
            }

            case 12: {
                dialog.cancel();
                break;
            }

            case 13: {
                dialog.cancel();
                break;
            }

            case 14: {
                dialog.cancel();
                break;
            }

            case 15: {
                dialog.cancel();
                break;
            }

            default: {
                final String defaultRouteType = RoutePreferencesFragment.defaultRouteType;
                String extra = defaultRouteType;
                break;
            }
        }
    }
}
