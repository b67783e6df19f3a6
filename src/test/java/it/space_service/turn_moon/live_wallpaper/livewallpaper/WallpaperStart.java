package it.space_service.turn_moon.live_wallpaper.livewallpaper;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start, not part of mvn test's run: starts the wallpaper under Robolectric on a 1080x1920
 * stand-in screen (ShadowScreen), lets it draw two seconds of frames and writes the last one to
 * target/wallpaper.png. Run with: mvn test -Dtest=WallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreen.class)
public class WallpaperStart {
    @Test
    public void start() throws Exception {
        ShadowScreen.start(1080, 1920);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            ShadowScreen.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
