/*
 * Dialog button listener that removes the via point at position from the presenter's via adapter.
 * Kinds 0, 1 and all others do the same removal and ignore which button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ViaRemoveClickListener presenter;
    public final int position;

    public DialogButtonListener(ViaRemoveClickListener viaRemoveClickListener, int position, int kind) {
        this.kind = kind;
        this.presenter = viaRemoveClickListener;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                // position is captured when the listener is built, so it must still point at the
                // same item when the button is pressed.
                this.presenter.viaAdapter.removeItem(this.position);
                return;
            case 1:
                this.presenter.viaAdapter.removeItem(this.position);
                return;
            default:
                this.presenter.viaAdapter.removeItem(this.position);
                return;
        }
    }
}
