package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its method signatures;
 * the SDK 35 android-all jar lacks it, so WallpaperManager could not be shadowed at all. Only its
 * name is needed: nothing at SDK 35 calls the methods that take it.
 */
public final class WallpaperDescription {
}
