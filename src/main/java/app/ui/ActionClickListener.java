/*
 * Click handler whose behaviour depends on kind. Kind 0 opens the rename dialog for the folder the
 * favorites screen is showing. Any other kind sends that screen back to its top level.
 */
package app.ui;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final FavoritesFragment fragment;

    public ActionClickListener(FavoritesFragment favoritesFragment, int kind) {
        this.kind = kind;
        this.fragment = favoritesFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                FavoritesFragment favoritesFragment = this.fragment;
                String folder = favoritesFragment.inFolder;
                // inFolder is null at the top level, so a kind 0 click there does nothing.
                if (folder != null) {
                    favoritesFragment.showRenameDialog(folder);
                    return;
                }
                return;
            default:
                this.fragment.navigateToRoot();
                return;
        }
    }
}
