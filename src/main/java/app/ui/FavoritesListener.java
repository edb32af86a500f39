package app.ui;

/**
 * Implemented by the activity that hosts FavoritesFragment.
 */
public interface FavoritesListener {
}
