package it.space_service.turn_moon.live_wallpaper.livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the screen, the host's part: on a device Android's window manager hands the
 * wallpaper a Surface and allows drawing on layout; under Robolectric that Surface gives no
 * canvas. This shadow of android.view.Surface hands out a Canvas on the bitmap {@link #screen}.
 */
@Implements(Surface.class)
public class ShadowScreen {
    static Bitmap screen;

    @Implementation
    protected Canvas lockCanvas(Rect inOutDirty) {
        return new Canvas(screen);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
    }

    /** Starts the wallpaper as Android does: the service, its engine, a screen, then shown. */
    static WallpaperService.Engine start(int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        WallpaperService.Engine engine = Robolectric.setupService(TurnMoonLiveWallpaperService.class).onCreateEngine();
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }
}
