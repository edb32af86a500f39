package app.maplayers;

/**
 * FcmLayerMapFragment requires its host context to implement this.
 */
public interface FcmLayerListener {
}
