/*
 * Runs the wallpaper engine under Robolectric on the bitmap that ShadowScreen hands out, moves the
 * main looper forward to let frames draw, and then checks pixels and reads engine fields by
 * reflection. The helpers turn a frame count into looper time, read the rotation angle, sample
 * pixels by angle and radius, and find the text colour on an arc. The tests cover rotation and
 * text over time, drawing while hidden or destroyed, the settings screen that the wallpaper picker
 * opens, the effect of each preference, and touch strokes. Each test calls ShadowScreen.start
 * first, because the static screen bitmap is shared between tests.
 */
package it.space_service.turn_moon.live_wallpaper.livewallpaper;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreen.class)
public class TurnMoonLiveWallpaperServiceTest {
    /**
     * These are the middle of the 720x1280 screen that every test here starts.
     */
    private static final int CENTRE_X = 360, CENTRE_Y = 640;
    private static final int BACKGROUND = Color.rgb(60, 100, 160), GALAXY = Color.rgb(200, 162, 255);

    /**
     * One frame is counted as 40 ms of looper time, so frames(45) runs the callbacks posted within
     * the next 1800 ms.
     */
    private static void frames(int count) {
        ShadowLooper.idleMainLooper(40L * count, TimeUnit.MILLISECONDS);
    }

    /**
     * This reads the engine's int field "rotate", so renaming that field breaks these tests.
     */
    private static int rotate(WallpaperService.Engine engine) {
        return ReflectionHelpers.getField(engine, "rotate");
    }

    /**
     * Angles turn clockwise on screen because y grows downward: pixel(0, 200) reads (560, 640) and
     * pixel(90, 200) reads (360, 840).
     */
    private static int pixel(double degrees, double radius) {
        double angle = Math.toRadians(degrees);
        return ShadowScreen.screen.getPixel((int) Math.round(CENTRE_X + radius * Math.cos(angle)),
                (int) Math.round(CENTRE_Y + radius * Math.sin(angle)));
    }

    /** The text colour on the arcs, 255 to 310 px from the centre, between two angles: the one farthest from the background, else the background. */
    private static int text(double from, double to) {
        // The search starts at the background with distance 0, so an arc with no differing pixel
        // returns the background itself.
        int colour = BACKGROUND, farthest = 0;
        // A 0.25 degree step moves about 1.35 px at the outer radius of 310, so thin strokes are
        // still sampled.
        for (double degrees = from; degrees <= to; degrees += 0.25)
            for (int radius = 255; radius <= 310; radius++) {
                int c = pixel(degrees, radius);
                // Distance is the sum of the red, green and blue differences; on a tie the pixel
                // found first is kept.
                int distance = Math.abs(Color.red(c) - Color.red(BACKGROUND)) + Math.abs(Color.green(c) - Color.green(BACKGROUND))
                        + Math.abs(Color.blue(c) - Color.blue(BACKGROUND));
                if (distance > farthest) {
                    farthest = distance;
                    colour = c;
                }
            }
        return colour;
    }

    @Test
    public void wallpaperTurnsTheGalaxyWithDateAndTimeUntilHiddenOrDestroyed() {
        WallpaperService.Engine engine = ShadowScreen.start(720, 1280);
        frames(45);
        int r = rotate(engine);
        // The test expects rotate to fall by one each frame from 357, so 45 frames give 312.
        assertEquals(357 - 45, r);
        assertEquals(BACKGROUND, ShadowScreen.screen.getPixel(5, 5));
        assertEquals(GALAXY, pixel(r, 200));
        assertEquals(GALAXY, pixel(r + 180, 200));
        // With r = 312, angle 0 lies 48 degrees off the galaxy line.
        assertEquals(BACKGROUND, pixel(0, 200));
        // With r = 312 the date arc spans -132 to -112 degrees, and the time arc on the next check
        // spans 48 to 68.
        int date = text(180 - r, 200 - r);
        assertNotEquals(BACKGROUND, date);
        assertNotEquals(BACKGROUND, text(-r, 20 - r));
        frames(10);
        r = rotate(engine);
        // After 400 ms more, the colour on the date arc must have changed.
        assertNotEquals(date, text(180 - r, 200 - r));

        // While the surface can't be locked nothing is drawn, and the loop goes on.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", false);
        // A frozen copy is needed because the screen bitmap is drawn on in place.
        Bitmap last = ShadowScreen.screen.copy(Bitmap.Config.ARGB_8888, false);
        frames(1);
        assertTrue(last.sameAs(ShadowScreen.screen));
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        frames(1);
        assertFalse(last.sameAs(ShadowScreen.screen));

        engine.onVisibilityChanged(false);
        last = ShadowScreen.screen.copy(Bitmap.Config.ARGB_8888, false);
        frames(10);
        assertTrue(last.sameAs(ShadowScreen.screen));
        // An offset change redraws even while the wallpaper is hidden.
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
        assertFalse(last.sameAs(ShadowScreen.screen));
        engine.onVisibilityChanged(true);
        // Once the surface is destroyed, no frame draws, even though the wallpaper is marked
        // visible.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        last = ShadowScreen.screen.copy(Bitmap.Config.ARGB_8888, false);
        frames(10);
        assertTrue(last.sameAs(ShadowScreen.screen));
    }

    @Test
    public void settingsOpenedByThePickerReachTheRunningWallpaper() throws Exception {
        WallpaperService.Engine engine = ShadowScreen.start(720, 1280);
        Application application = RuntimeEnvironment.getApplication();
        // The first wallpaper service in the manifest is taken to be this one, and its meta-data
        // feeds WallpaperInfo.
        ResolveInfo service = application.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        WallpaperInfo wallpaper = new WallpaperInfo(application, service);
        assertEquals(TurnMoonLiveWallpaperSettings.class.getName(), wallpaper.getSettingsActivity());
        // The activity is launched with the intent that the picker builds from the wallpaper's
        // metadata.
        PreferenceActivity settings = Robolectric.buildActivity(TurnMoonLiveWallpaperSettings.class,
                new Intent().setClassName(wallpaper.getPackageName(), wallpaper.getSettingsActivity())).setup().get();
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
        frames(1);
        assertEquals(BACKGROUND, ShadowScreen.screen.getPixel(5, 5));

        // A click on the fifth preference makes the background transparent while the galaxy is
        // still drawn.
        settings.getListView().performItemClick(null, 4, 0);
        frames(1);
        assertEquals(Color.TRANSPARENT, ShadowScreen.screen.getPixel(5, 5));
        assertEquals(GALAXY, pixel(rotate(engine), 200));
    }

    @Test
    public void settingsRuleWhatTheWallpaperDraws() {
        WallpaperService.Engine engine = ShadowScreen.start(720, 1280);
        Application application = RuntimeEnvironment.getApplication();
        // These are the same preferences that the settings activity names, so edits here reach the
        // engine.
        SharedPreferences preferences = application.getSharedPreferences(TurnMoonLiveWallpaperService.SHARED_PREFS_NAME, 0);
        frames(45);

        // A message replaces the date and time.
        preferences.edit().putString("livewallpaper_message", "Hi").commit();
        frames(1);
        int r = rotate(engine);
        // The message takes the date arc, and the time arc stays empty.
        assertNotEquals(BACKGROUND, text(180 - r, 185 - r));
        assertEquals(BACKGROUND, text(-r, 20 - r));

        // Date off draws no text.
        preferences.edit().putBoolean("livewallpaper_date", false).commit();
        frames(1);
        assertEquals(BACKGROUND, text(0, 360));

        // "left" turns the galaxy the other way.
        preferences.edit().putString("livewallpaper_rotate", "left").commit();
        frames(1);
        r = rotate(engine);
        assertEquals(GALAXY, pixel(-r, 200));
        assertEquals(BACKGROUND, pixel(r, 200));

        // The font: SHOWG.TTF for "Font 1", f.ttf for "Font 2", ben.ttf otherwise.
        Paint paint = ReflectionHelpers.getField(engine, "mPaintText");
        for (String[] font : new String[][] {{"Font 1", "SHOWG.TTF"}, {"Font 2", "f.ttf"}, {"Font 3", "ben.ttf"}}) {
            preferences.edit().putString("livewallpaper_font", font[0]).commit();
            // Copying the engine's paint keeps its size and style, so only the typeface differs in
            // the width check.
            Paint expected = new Paint(paint);
            expected.setTypeface(Typeface.createFromAsset(application.getAssets(), font[1]));
            // Equal text widths within 0.01 px stand for the same typeface, and a failure reports
            // the font setting.
            assertEquals(font[0], expected.measureText("Turn Moon 12:34"), paint.measureText("Turn Moon 12:34"), 0.01);
        }
    }

    @Test
    public void dragLeavesAYellowStrokeAlongIt() {
        WallpaperService.Engine engine = ShadowScreen.start(720, 1280);
        // The points become a down, two moves and an up, forming three segments.
        float[][] drag = {{100, 300}, {300, 300}, {500, 400}, {600, 400}};
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < drag.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == drag.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            engine.onTouchEvent(MotionEvent.obtain(time, time, action, drag[i][0], drag[i][1], 0));
        }
        frames(1);
        // These three pixels are the midpoints of the three segments.
        assertEquals(Color.YELLOW, ShadowScreen.screen.getPixel(200, 300));
        assertEquals(Color.YELLOW, ShadowScreen.screen.getPixel(400, 350));
        assertEquals(Color.YELLOW, ShadowScreen.screen.getPixel(550, 400));
        assertNotEquals(Color.YELLOW, ShadowScreen.screen.getPixel(1, 1));
        assertNotEquals(Color.YELLOW, ShadowScreen.screen.getPixel(150, 150));

        // A new touch starts a new stroke: the strokes of the last drag are let go.
        engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150, 150, 0));
        frames(1);
        assertEquals(Color.YELLOW, ShadowScreen.screen.getPixel(150, 150));
        assertNotEquals(Color.YELLOW, ShadowScreen.screen.getPixel(200, 300));
    }
}
