/*
 * Handles button clicks on a DoubleInputDialog, with the action code given at construction
 * deciding what a click does. Codes 0, 2 and 3 read the first input and show a resource message if
 * it is empty; otherwise they enqueue a registration-status update through AccountJobIntentService
 * and cancel the dialog. Code 1 and any other code clear the first input.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

public final class DialogClickListener2 implements View.OnClickListener {
    /**
     * Chooses the switch branch in onClick; values outside 0 to 3 reach the default branch, which
     * clears the input the same way code 1 does.
     */
    public final int action;
    public final DoubleInputDialog dialog;

    public DialogClickListener2(DoubleInputDialog doubleInputDialog, int i) {
        this.action = i;
        this.dialog = doubleInputDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                DoubleInputDialog doubleInputDialog = this.dialog;
                String obj = doubleInputDialog.firstInput.getText().toString();
                // An empty field stops here and leaves the dialog open so a value can still be
                // typed; the dialog is cancelled only after the update has been enqueued.
                if (TextUtils.isEmpty(obj)) {
                    MapUtils.showToastResource(view.getContext(), 2131953313, 0);
                    return;
                } else {
                    // Code 0 sends status 0 with the typed text, while codes 2 and 3 send 101.
                    AccountJobIntentService.enqueueSetRegistrationStatus(view.getContext(), 0, obj);
                    doubleInputDialog.cancel();
                    return;
                }
            case 1:
                // Passing null sets the field to empty text.
                this.dialog.firstInput.setText(null);
                return;
            case 2:
                DoubleInputDialog doubleInputDialog2 = this.dialog;
                String obj2 = doubleInputDialog2.firstInput.getText().toString();
                if (TextUtils.isEmpty(obj2)) {
                    Toast.makeText(view.getContext(), 2131953313, 0).show();
                    return;
                } else {
                    AccountJobIntentService.enqueueSetRegistrationStatus(view.getContext(), 101, obj2);
                    doubleInputDialog2.cancel();
                    return;
                }
            case 3:
                DoubleInputDialog doubleInputDialog3 = this.dialog;
                String obj3 = doubleInputDialog3.firstInput.getText().toString();
                if (TextUtils.isEmpty(obj3)) {
                    Toast.makeText(view.getContext(), 2131953313, 0).show();
                    return;
                } else {
                    AccountJobIntentService.enqueueSetRegistrationStatus(view.getContext(), 101, obj3);
                    doubleInputDialog3.cancel();
                    return;
                }
            default:
                this.dialog.firstInput.setText(null);
                return;
        }
    }
}
