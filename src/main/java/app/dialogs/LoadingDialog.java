/*
 * AlertDialog that shows an indeterminate progress bar and a message inside a card inflated from a
 * layout resource. The views exist only after onCreate, which runs when the dialog is first shown.
 * A setMessage call made before that is held in pendingMessage, and onCreate applies it along with
 * any pending colors or progress drawable. showLoading puts this together: it configures the
 * dialog, shows it, then enlarges the message text.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;

public class LoadingDialog extends AlertDialog {
    public CardView card;
    public ProgressBar progressBar;
    public TextView messageView;
    public Drawable progressDrawable;

    // for deferred configuration
    public CharSequence pendingMessage;
    /**
     * When non-null at onCreate, this color is applied to messageView, and pendingBackgroundColor
     * is applied to the card.
     */
    public Integer pendingTextColor;
    public Integer pendingBackgroundColor;

    public LoadingDialog(Context context, int themeId) {
        super(context, themeId);
    }

    public static LoadingDialog showLoading(FragmentActivity context, String text,
                                            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // A theme id of 0 makes the dialog resolve the context's alert dialog theme.
        LoadingDialog messageDialog = new LoadingDialog(context, 0);
        messageDialog.setTitle(null);
        // messageView is still null at this point, so the text goes into pendingMessage and is
        // applied in onCreate during show().
        messageDialog.setMessage(text);
        messageDialog.setCancelable(cancelable);
        messageDialog.setOnCancelListener(cancelListener);
        messageDialog.show();

        // The view is looked up only after show(), because it is inflated in onCreate. The message
        // then grows by 8 pixels; for example, 42 px becomes 50 px.
        View messageView = messageDialog.findViewById(2131362321);
        if (messageView instanceof TextView) {
            TextView messageTextView = (TextView) messageView;
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextView.getTextSize() + 8);
        }

        return messageDialog;
    }

    public final void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        } else {
            pendingMessage = message;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The temporary CardView only supplies layout params for inflation. Because attachToRoot
        // is false, the inflated view is installed through setView instead.
        View contentView = inflater.inflate(2131558628, new CardView(context, null), false);
        card = (CardView) contentView.findViewById(2131362320);
        progressBar = (ProgressBar) contentView.findViewById(2131362322);
        messageView = (TextView) contentView.findViewById(2131362321);

        // setView has to run before super.onCreate, which builds the dialog's layout from the view
        // set here.
        setView(contentView);

        progressBar.setIndeterminate(true);
        if (progressDrawable != null) {
            if (progressBar != null) {
                progressBar.setIndeterminateDrawable(progressDrawable);
            } else {
                this.progressDrawable = progressDrawable;
            }
        }

        // Applies text that was set before the views existed; at this point setMessage writes
        // straight to messageView.
        if (pendingMessage != null) {
            setMessage(pendingMessage.toString());
        }

        if (pendingTextColor != null) {
            int textColor = pendingTextColor;
            if (messageView != null) {
                messageView.setTextColor(textColor);
            } else {
                this.pendingTextColor = textColor;
            }
        }

        if (pendingBackgroundColor != null) {
            int backgroundColor = pendingBackgroundColor;
            if (card != null) {
                card.setCardBackgroundColor(backgroundColor);
            } else {
                this.pendingBackgroundColor = backgroundColor;
            }
        }

        // Called last, so that all custom views and pending values are in place when the base
        // class installs the content.
        super.onCreate(savedInstanceState);
    }
}
