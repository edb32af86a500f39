/*
 * Checks the name typed into the fragment's label dialog. If the name is not blank, it routes the
 * itinerary under that name, hides the keyboard and cancels the dialog.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import androidx.fragment.app.FragmentActivity;
import com.albetia.smarttruckroute4.R;

public final class DialogSaveClick implements View.OnClickListener {
    /**
     * Type 0 passes false as routeItinerary's second argument; any other value passes true.
     */
    public final int type;
    public final ItineraryFragment owner;
    public final DialogInterface dialog;
    public final Activity activity;

    public DialogSaveClick(ItineraryFragment itineraryFragment, DialogInterface dialogInterface, FragmentActivity fragmentActivity, int i) {
        this.type = i;
        this.owner = itineraryFragment;
        this.dialog = dialogInterface;
        this.activity = fragmentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DoubleInputDialog doubleInputDialog = this.owner.labelDialog;
        if (doubleInputDialog == null) {
            // When no label dialog remains, the dialog this listener was attached to is cancelled
            // instead.
            this.dialog.cancel();
            return;
        }
        String trim = doubleInputDialog.firstInput.getText().toString().trim();
        // Whitespace-only input trims to empty, so only the toast is shown. Because this listener
        // replaces the button's own handler, the dialog stays open for another try.
        if (TextUtils.isEmpty(trim)) {
            Toast.makeText(view.getContext(), R.string.name_cannot_be_empty, 0).show();
            return;
        }
        // The trimmed name is used, so "  Route A " is routed as "Route A".
        this.owner.routeItinerary(trim, this.type != 0);
        MapUtils.hideKeyboard(this.activity, this.owner.labelDialog.firstInput);
        this.owner.labelDialog.cancel();
    }
}
