// Stand-in for the ijkplayer library's IjkLibLoader (loads the player's native libraries; the
// stand-in player has none, so nothing calls it).
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
