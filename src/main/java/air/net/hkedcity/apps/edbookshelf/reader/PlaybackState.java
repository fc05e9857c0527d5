/*
 * Playback lifecycle states delivered through PlaybackListener.onPlaybackStateChanged.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

public enum PlaybackState {
    START,
    PLAY,
    PAUSE,
    COMPLETE
}
