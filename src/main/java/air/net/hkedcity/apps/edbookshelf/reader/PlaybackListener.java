/*
 * Receives each PlaybackState transition reported by a playback source.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

public interface PlaybackListener {
    void onPlaybackStateChanged(PlaybackState state);
}
