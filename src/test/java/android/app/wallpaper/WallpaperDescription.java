package android.app.wallpaper;

/** Empty: Robolectric's WallpaperManager shadow names this class, which android-all 15 lacks. */
public class WallpaperDescription {
}
