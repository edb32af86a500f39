/*
 * Handles a button press on a dialog of the favorite editing screen, choosing the action by the
 * mode given at construction. Mode 0 queues an update of the stored favorite and closes the
 * screen, mode 1 defers to the activity's confirmation-based finish, and any other value runs the
 * activity's own back handling.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.albetia.smarttruckroute4.EditFavoriteActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class FavoriteDialogClickListener implements DialogInterface.OnClickListener {
    public final EditFavoriteActivity activity;
    public final int mode;

    public FavoriteDialogClickListener(EditFavoriteActivity editFavoriteActivity, int mode) {
        this.mode = mode;
        this.activity = editFavoriteActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                EditFavoriteActivity editFavoriteActivity = this.activity;
                EditFavoriteFragment editFavoriteFragment = editFavoriteActivity.editFragment;
                // With the sentinel id -1 the press is ignored and the activity stays open.
                if (editFavoriteFragment.favoriteId != -1L) {
                    Context context = editFavoriteFragment.getContext();
                    if (context != null) {
                        // The update carries null as its last argument; without an attached
                        // context nothing is queued, but the activity still finishes.
                        GeoPlacesJobIntentService.enqueueUpdateFavorite(context, editFavoriteFragment.favoriteId, null);
                    }
                    editFavoriteActivity.finish();
                    return;
                }
                return;
            }
            case 1:
                EditFavoriteActivity.finishIfConfirmed(this.activity);
                return;
            default:
                EditFavoriteActivity.invokeSuperOnBack(this.activity);
                return;
        }
    }
}
