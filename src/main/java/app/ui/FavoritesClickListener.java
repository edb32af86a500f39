package app.ui;

import android.view.View;

import app.chatbot.AppUtils;

import com.albetia.smarttruckroute4.FavoritesActivity;

/**
 * requestCode 0 runs the activity's action button; any other value clears the search field.
 */
public final class FavoritesClickListener implements View.OnClickListener {

    public final FavoritesActivity activity;

    public final int requestCode;

    public FavoritesClickListener ( FavoritesActivity owner, int requestCode ) {
        this.requestCode = requestCode;
        this.activity = owner;
    }

    @Override
    public final void onClick ( View view ) {
        FavoritesActivity owner = activity;
        int requestCode = this.requestCode;
        switch ( requestCode ) {
            case 0:
            {
                owner = this.activity;
                requestCode = FavoritesActivity.NO_REQUEST;
                owner.handleBack ( );
                break;
            }
            default:
            {
                // Nothing happens when the field is already empty; the keyboard is hidden before
                // the text is cleared.
                if ( owner.searchField.getText ( ).length ( ) > 0 ) {
                    AppUtils.hideKeyboard ( owner, owner.searchField );
                    owner.searchField.setText ( null );
                }
                break;
            }
        }
    }
}
