/*
 * Wires the buttons of a place-editing input dialog once it is shown, choosing the handlers by
 * kind. Each kind expects a specific click-listener class and dialog class and casts to them, so a
 * mismatched pair fails with ClassCastException when the dialog appears. Setting
 * View.OnClickListener on the button views replaces the dialog's default handlers, so the dialog
 * no longer dismisses by itself on those buttons. The new handlers receive the dialog, the place
 * and its list position.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import app.dialogs.DoubleInputDialog;
import app.dialogs.LabeledDoubleInputDialog;

import com.albetia.route_lib.model.GeoPlace;

/**
 * Various dialogs on show listeners
 */
public final class DialogShowListener3 implements DialogInterface.OnShowListener {

    /**
     * Its concrete class must match kind: 0 is NotesClickHandler, 1 PlaceClickListener, 2
     * LayoverItemClickListener, 3 ViaNotesClickListener, 4 LayoverItemClickHandler, and any other
     * value LayoverClickListener2.
     */
    public final View.OnClickListener listener;

    /**
     * Every kind except 0 and 3 requires a LabeledDoubleInputDialog here.
     */
    public final DoubleInputDialog dialog;

    public final GeoPlace place;

    /**
     * The adapter index of the place, handed unchanged to the edit and layover handlers.
     */
    public final int position;

    public final int kind;

    public DialogShowListener3 ( View.OnClickListener listener, DoubleInputDialog dialog, GeoPlace place, int position, int kind ) {
        this.kind = kind;
        this.listener = listener;
        this.dialog = dialog;
        this.place = place;
        this.position = position;
    }

    @Override
    public final void onShow ( DialogInterface dialogInterface ) {
        // getButton returns the buttons only after the dialog has been shown, which is why the
        // wiring happens in onShow. The values -1, -2 and -3 are DialogInterface's positive,
        // negative and neutral buttons.
        switch ( kind ) {
            case 0:
            {
                NotesClickHandler clickListener = ( NotesClickHandler ) this.listener;
                DoubleInputDialog inputDialog = this.dialog;
                clickListener.getClass ( );
                // Kind 0 overrides only the neutral and positive buttons; the negative button
                // keeps whatever the dialog was built with.
                DialogClickListener2 cl1 = new DialogClickListener2 ( inputDialog, 1 );
                AlertDialog alertDialog = inputDialog.builder;
                alertDialog.getButton ( -3 ).setOnClickListener ( cl1 );
                View.OnClickListener cl2 = new PlaceEditClickListener ( clickListener, inputDialog, this.place, this.position, 0 );
                alertDialog.getButton ( -1 ).setOnClickListener ( cl2 );
                break;
            }
            case 1:
            {
                PlaceClickListener clickListener = ( PlaceClickListener ) this.listener;
                LabeledDoubleInputDialog labeledInputDialog = ( LabeledDoubleInputDialog ) this.dialog;
                clickListener.getClass ( );
                AlertDialog alertDialog = labeledInputDialog.builder;
                // The mode numbers given to DismissClickListener2 and PlaceEditClickListener
                // differ per kind, so each shared handler class knows which caller it serves.
                View.OnClickListener c1 = new DismissClickListener2 ( labeledInputDialog, 0 );
                alertDialog.getButton ( -2 ).setOnClickListener ( c1 );
                View.OnClickListener c2 = new PlaceEditClickListener ( clickListener, labeledInputDialog, this.place, this.position, 1 );
                alertDialog.getButton ( -1 ).setOnClickListener ( c2 );
                break;
            }
            case 2:
            {
                LayoverItemClickListener clickListener = ( LayoverItemClickListener ) this.listener;
                LabeledDoubleInputDialog labeledInputDialog = ( LabeledDoubleInputDialog ) this.dialog;
                clickListener.getClass ( );
                AlertDialog alertDialog = labeledInputDialog.builder;
                AlertDialog button = labeledInputDialog.builder;
                View.OnClickListener c1 = new DismissClickListener2 ( labeledInputDialog, 1 );
                alertDialog.getButton ( -2 ).setOnClickListener ( c1 );
                // LayoverClickListener3 has two constructors told apart by argument order. The
                // place-first form goes on the neutral button and the dialog-first form on the
                // positive one.
                View.OnClickListener c2 = new LayoverClickListener3 ( clickListener, this.place, this.position, labeledInputDialog );
                alertDialog.getButton ( -3 ).setOnClickListener ( c2 );
                View.OnClickListener c3 = new LayoverClickListener3 ( clickListener, labeledInputDialog, this.place, this.position );
                button.getButton ( -1 ).setOnClickListener ( c3 );
                break;
            }
            case 3:
            {
                ViaNotesClickListener clickListener = ( ViaNotesClickListener ) this.listener;
                DoubleInputDialog inputDialog = this.dialog;
                clickListener.getClass ( );
                // This matches the dialog built by ViaNotesClickListener. There, the negative
                // button has a null listener and still closes the dialog, because it is not
                // overridden here.
                DialogClickListener2 c1 = new DialogClickListener2 ( inputDialog, 4 );
                AlertDialog alertDialog = inputDialog.builder;
                alertDialog.getButton ( -3 ).setOnClickListener ( c1 );
                View.OnClickListener c2 = new PlaceEditClickListener ( clickListener, inputDialog, this.place, this.position, 2 );
                alertDialog.getButton ( -1 ).setOnClickListener ( c2 );
                break;
            }
            case 4:
            {
                LayoverItemClickHandler clickListener = ( LayoverItemClickHandler ) this.listener;
                LabeledDoubleInputDialog labeledInputDialog = ( LabeledDoubleInputDialog ) this.dialog;
                clickListener.getClass ( );
                AlertDialog alertDialog = labeledInputDialog.builder;
                View.OnClickListener c1 = new DismissClickListener2 ( labeledInputDialog, 2 );
                alertDialog.getButton ( -2 ).setOnClickListener ( c1 );
                View.OnClickListener c2 = new PlaceEditClickListener ( clickListener, labeledInputDialog, this.place, this.position, 3 );
                alertDialog.getButton ( -1 ).setOnClickListener ( c2 );
                break;
            }
            // Every kind outside 0 to 4 lands here, so an unknown kind is handled as
            // LayoverClickListener2.
            default:
            {
                LayoverClickListener2 clickListener = ( LayoverClickListener2 ) this.listener;
                LabeledDoubleInputDialog labeledInputDialog = ( LabeledDoubleInputDialog ) this.dialog;
                clickListener.getClass ( );
                AlertDialog alertDialog = labeledInputDialog.builder;
                AlertDialog button = labeledInputDialog.builder;
                View.OnClickListener c1 = new DismissClickListener2 ( labeledInputDialog, 3 );
                alertDialog.getButton ( -2 ).setOnClickListener ( c1 );
                // Uses the same argument-order split as kind 2, but with LayoverClickListener.
                View.OnClickListener c2 = new LayoverClickListener ( clickListener, this.place, this.position, labeledInputDialog );
                alertDialog.getButton ( -3 ).setOnClickListener ( c2 );
                View.OnClickListener c3 = new LayoverClickListener ( clickListener, labeledInputDialog, this.place, this.position );
                button.getButton ( -1 ).setOnClickListener ( c3 );
                break;
            }
        }
    }
}
