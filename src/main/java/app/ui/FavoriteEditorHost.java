package app.ui;

/**
 * Implemented by the activity that hosts EditFavoriteFragment.
 */
public interface FavoriteEditorHost {
}
