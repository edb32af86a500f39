/*
 * Show listener that wires the buttons of input and suggestion dialogs once they are on screen,
 * because AlertDialog only creates its buttons when it is shown. Setting a View.OnClickListener
 * directly on a button replaces the dialog's own handler. The dialog then no longer closes by
 * itself, and each installed listener decides when to close it. kind selects which screen's
 * buttons are wired and how owner and context are cast.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.chatbot.MapUtils;
import app.dialogs.DoubleInputDialog;
import app.dialogs.SuggestionDialog;

public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    public final int kind;
    public final DialogInterface dialog;
    public final Object owner;
    public final Object context;

    /**
     * Constructor that fixes kind at 3, so onShow takes the default branch, with owner holding a
     * string and context holding the activity.
     */
    public DialogShowListener4(DoubleInputDialog doubleInputDialog, String owner, Activity activity) {
        this.kind = 3;
        this.dialog = doubleInputDialog;
        this.owner = owner;
        this.context = activity;
    }

    public DialogShowListener4(Object owner, DialogInterface dialogInterface, Object context, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialogInterface;
        this.context = context;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                AccountFragment accountFragment = (AccountFragment) this.owner;
                accountFragment.getClass();
                DoubleInputDialog doubleInputDialog = (DoubleInputDialog) this.dialog;
                doubleInputDialog.builder.getButton(-1).setOnClickListener(new RestoreAccountClickListener(accountFragment, doubleInputDialog, 0));
                // The keyboard is hidden only when both restore fields are already filled and the
                // activity is still alive.
                if (!TextUtils.isEmpty(accountFragment.restoreEmail) && !TextUtils.isEmpty(accountFragment.restoreOrderId) && !MapUtils.isActivityGone(accountFragment.getActivity())) {
                    MapUtils.hideKeyboard((Activity) this.context, doubleInputDialog.firstInput);
                    return;
                }
                return;
            case 1:
                FavoritesFragment favoritesFragment = (FavoritesFragment) this.owner;
                favoritesFragment.getClass();
                SuggestionDialog suggestionDialog = (SuggestionDialog) this.dialog;
                // On the folder dialog, neutral (-3) starts the removal confirmation and negative
                // (-2) closes the dialog. Positive (-1) passes the folder name, held in context,
                // to ActionClickListener2 kind 0.
                suggestionDialog.builder.getButton(-3).setOnClickListener(new DialogActionClickListener(0, (String) this.context, suggestionDialog));
                suggestionDialog.builder.getButton(-2).setOnClickListener(new DialogActionClickListener(1, favoritesFragment, suggestionDialog));
                suggestionDialog.builder.getButton(-1).setOnClickListener(new ActionClickListener2(favoritesFragment, suggestionDialog, (String) this.context, 0));
                return;
            case 2:
                IntentEventReceiver intentEventReceiver = (IntentEventReceiver) this.owner;
                intentEventReceiver.getClass();
                DoubleInputDialog doubleInputDialog2 = (DoubleInputDialog) this.dialog;
                // Only the positive button is replaced, so the other buttons keep their default
                // closing behaviour.
                doubleInputDialog2.builder.getButton(-1).setOnClickListener(new ActionClickListener2(intentEventReceiver, doubleInputDialog2, (String) this.context, 2));
                return;
            default:
                DoubleInputDialog doubleInputDialog3 = (DoubleInputDialog) this.dialog;
                // In the default branch, owner is the string and context is the activity, matching
                // the three-argument constructor.
                doubleInputDialog3.builder.getButton(-1).setOnClickListener(new ActionClickListener2(doubleInputDialog3, (String) this.owner, (Activity) this.context));
                return;
        }
    }
}
