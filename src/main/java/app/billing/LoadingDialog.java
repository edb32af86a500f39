/*
 * Factory for a cancellable loading dialog with a message, restyled while navigation is active.
 * Colours go straight to the card and message views when they exist, and otherwise into the
 * pending fields. The activity is checked both before the dialog is built and before it is shown.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.chatbot.MapUtils;

import com.albetia.smarttruckroute4.Application;
import androidx.core.content.ContextCompat;

public final class LoadingDialog extends app.dialogs.LoadingDialog {

    public static LoadingDialog showLoading(
            Activity context, String message, DialogInterface.OnCancelListener cancelListener) {
        // The only path that returns null, so callers must handle getting no dialog.
        if (MapUtils.isActivityGone(context)) {
            return null;
        }

        LoadingDialog dialog = new LoadingDialog(context, 0);
        dialog.setTitle(null);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);

        if (Application.isNavigating()) {

            int color = ContextCompat.getColor(context, 2131099756);
            // Either view may still be null at this point, so its colour is kept in the matching
            // pending field instead.
            CardView card = dialog.card;
            if (card != null) {
                card.setCardBackgroundColor(color);
            } else {
                dialog.pendingBackgroundColor = color;
            }

            color = ContextCompat.getColor(context, 2131099797);
            TextView messageView = dialog.messageView;
            if (messageView != null) {
                messageView.setTextColor(color);
            } else {
                dialog.pendingTextColor = color;
            }

            Window window = dialog.getWindow();
            if (window != null) {
                // Colour 0 is fully transparent, so only the card's own background shows.
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
        // If the activity went away in the meantime, the dialog is returned without being shown.
        if (!MapUtils.isActivityGone(context)) {
            dialog.show();
            View messageView = dialog.findViewById(2131362321);
            if (messageView instanceof TextView) {
                TextView textView = (TextView) messageView;
                // Enlarges the shown text by 8 px; e.g. 42 px becomes 50 px.
                textView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + 8.0f);
            }
        }
        return dialog;
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
