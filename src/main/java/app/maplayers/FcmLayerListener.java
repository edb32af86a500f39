package app.maplayers;

/**
 * FcmLayerMapFragment requires its host context to implement this.
 */
public interface FcmLayerListener {
    /** The unread messages were loaded: the messages panel follows their count. */
    void updateInfoPanel();
}
