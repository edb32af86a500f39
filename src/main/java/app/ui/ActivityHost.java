package app.ui;

/**
 * InfocardFragment requires its host context to implement this; it calls back
 * through a cast to MainActivity.
 */
public interface ActivityHost {
}
