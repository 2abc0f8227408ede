/*
 * Stand-in for an Android 16 class that SDK 35's android-all lacks. Robolectric 4.18.1's
 * ShadowWallpaperManager names it in its methods, so without it WallpaperManager cannot load
 * under Robolectric on SDK 35. Nothing calls it: its name is all that is needed.
 */
package android.app.wallpaper

class WallpaperDescription
