/*
 * Checks LauncherPrefs through a real ImageView in the sandbox. A stored preset yields a
 * GradientDrawable with that preset's colors. An image path yields a center-cropped bitmap, and a
 * missing file falls back to the stored preset. An unknown preset name maps to the aurora label
 * and colors, and the desktop-change broadcast is limited to this package.
 */
package com.jalbevo.touping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherPrefsTest {

    private Application app;
    private ImageView view;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh ImageView per test means each assertion sees only the drawable set by that
        // test's own applyWallpaperTo call.
        view = new ImageView(app);
    }

    @Test
    public void storedPresetGivesItsGradient() {
        LauncherPrefs.setPresetWallpaper(app, LauncherPrefs.PRESET_VIOLET);
        LauncherPrefs.applyWallpaperTo(app, view);
        assertArrayEquals(LauncherPrefs.getPresetColors(LauncherPrefs.PRESET_VIOLET),
                ((GradientDrawable) view.getDrawable()).getColors());
    }

    @Test
    public void imageWallpaperGivesCenterCropBitmapAndMissingFileFallsBackToPreset() throws Exception {
        File png = new File(app.getCacheDir(), "wallpaper.png");
        // ImageIO writes an 8x4 image, so a bitmap width of 8 shows that the decoded file is what
        // the view displays.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // The preset is stored first so the missing-file case has a known fallback; the final
        // assertion shows that setting an image path does not erase it.
        LauncherPrefs.setPresetWallpaper(app, LauncherPrefs.PRESET_TEAL);
        LauncherPrefs.setImageWallpaper(app, png.getAbsolutePath());
        LauncherPrefs.applyWallpaperTo(app, view);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());

        // Pointing at a file that was never written exercises the fallback to the stored preset.
        LauncherPrefs.setImageWallpaper(app, new File(app.getCacheDir(), "missing.png").getAbsolutePath());
        LauncherPrefs.applyWallpaperTo(app, view);
        assertArrayEquals(LauncherPrefs.getPresetColors(LauncherPrefs.PRESET_TEAL),
                ((GradientDrawable) view.getDrawable()).getColors());
    }

    @Test
    public void unknownPresetFallsBackToAurora() {
        assertEquals("极光", LauncherPrefs.presetLabel("unknown"));
        // The expected colors are written out literally, so changing the aurora preset means
        // changing this test as well.
        assertArrayEquals(new int[] {0xFF0B1220, 0xFF131C30}, LauncherPrefs.getPresetColors("unknown"));
    }

    @Test
    public void desktopChangeBroadcastStaysInPackage() {
        LauncherPrefs.notifyDesktopChanged(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so any earlier broadcasts in the sandbox do not
        // affect the result.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(LauncherPrefs.ACTION_DESKTOP_SETTINGS_CHANGED, last.getAction());
        // A set package restricts delivery to receivers inside this app.
        assertEquals(app.getPackageName(), last.getPackage());
    }
}
