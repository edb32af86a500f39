package app.billing;

/**
 * MapFragment requires its host activity to implement this; it calls back
 * through a cast to MainActivity.
 */
public interface MapListener {
}
