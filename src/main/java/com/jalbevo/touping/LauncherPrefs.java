/*
 * Stores the desktop wallpaper choice in a private SharedPreferences file and applies it to an
 * ImageView. A type key chooses between a preset gradient id and an image file path. Each setter
 * writes the type together with its value, and the readers fall back to the preset type and the
 * aurora id when nothing is stored. applyWallpaperTo decodes the image at reduced size when the
 * type is image; otherwise, or when decoding fails, it draws the preset gradient.
 * notifyDesktopChanged sends a broadcast limited to this package so that listeners can apply the
 * settings again.
 */
package com.jalbevo.touping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import java.io.File;

/**
 * 桌面设置中介（Android）：
 *  - 壁纸：预设渐变方案 / 自定义图片（存图片绝对路径）
 *  - 变更广播：通知桌面设置已变更
 */
public final class LauncherPrefs {
    private LauncherPrefs() {}

    public static final String ACTION_DESKTOP_SETTINGS_CHANGED =
            "com.jalbevo.touping.action.DESKTOP_SETTINGS_CHANGED";

    private static final String PREFS_NAME = "xiaoxue_touping_prefs";
    private static final String KEY_WALLPAPER_TYPE = "wallpaper_type"; // "preset" | "image"
    private static final String KEY_WALLPAPER_PRESET = "wallpaper_preset"; // 预设 id
    private static final String KEY_WALLPAPER_IMAGE = "wallpaper_image_path"; // 图片绝对路径

    public static final String TYPE_PRESET = "preset";
    public static final String TYPE_IMAGE = "image";

    public static final String PRESET_AURORA = "aurora";
    public static final String PRESET_VIOLET = "violet";
    public static final String PRESET_MIDNIGHT = "midnight";
    public static final String PRESET_TEAL = "teal";
    public static final String PRESET_SUN = "sun";

    /**
     * Lists the presets in order; each id has a label in presetLabel and colors in
     * getPresetColors.
     */
    public static final String[] PRESET_IDS = {
        PRESET_AURORA, PRESET_VIOLET, PRESET_MIDNIGHT, PRESET_TEAL, PRESET_SUN
    };

    /**
     * Unknown ids get the aurora label, the same fallback getPresetColors uses. A null id throws,
     * because a switch on a String dereferences it.
     */
    public static String presetLabel(String id) {
        switch (id) {
            case PRESET_VIOLET: return "紫夜";
            case PRESET_MIDNIGHT: return "午夜";
            case PRESET_TEAL: return "青绿";
            case PRESET_SUN: return "暖阳";
            case PRESET_AURORA:
            default: return "极光";
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getWallpaperType(Context c) {
        return prefs(c).getString(KEY_WALLPAPER_TYPE, TYPE_PRESET);
    }

    public static String getWallpaperPreset(Context c) {
        return prefs(c).getString(KEY_WALLPAPER_PRESET, PRESET_AURORA);
    }

    /**
     * Returns null when no image was ever set; decodeScaled treats null as no image.
     */
    public static String getWallpaperImagePath(Context c) {
        return prefs(c).getString(KEY_WALLPAPER_IMAGE, null);
    }

    public static void setPresetWallpaper(Context c, String preset) {
        prefs(c).edit()
                .putString(KEY_WALLPAPER_TYPE, TYPE_PRESET)
                .putString(KEY_WALLPAPER_PRESET, preset)
                .apply();
    }

    /**
     * Switching to an image leaves the stored preset id in place, so a later failed decode falls
     * back to the last chosen preset.
     */
    public static void setImageWallpaper(Context c, String absolutePath) {
        prefs(c).edit()
                .putString(KEY_WALLPAPER_TYPE, TYPE_IMAGE)
                .putString(KEY_WALLPAPER_IMAGE, absolutePath)
                .apply();
    }

    /** 预设取色（按 id 返回渐变色数组，左上→右下）。 */
    public static int[] getPresetColors(String preset) {
        // Each call returns a new array. Aurora and midnight have two stops and the other presets
        // have three; unknown ids get the aurora colors.
        switch (preset) {
            case PRESET_VIOLET:
                return new int[] {0xFF1B1035, 0xFF3A1E5C, 0xFF7A3E8F};
            case PRESET_MIDNIGHT:
                return new int[] {0xFF05070D, 0xFF0E1A2E};
            case PRESET_SUN:
                return new int[] {0xFF2A1A05, 0xFF5A3A0E, 0xFFB8771E};
            case PRESET_TEAL:
                return new int[] {0xFF06231F, 0xFF0C4A3E, 0xFF1E8C74};
            case PRESET_AURORA:
            default:
                return new int[] {0xFF0B1220, 0xFF131C30};
        }
    }

    /** 把当前设置应用到桌面图片视图（无照片用渐变；有照片按 CENTER_CROP 铺满）。 */
    public static void applyWallpaperTo(Context c, ImageView wallpaperView) {
        if (wallpaperView == null || c == null) return;
        try {
            String type = getWallpaperType(c);
            if (TYPE_IMAGE.equals(type)) {
                String path = getWallpaperImagePath(c);
                // Caps the long side near 1600 px to limit memory. A missing or undecodable file
                // gives null, and control drops to the gradient below.
                Bitmap bmp = decodeScaled(path, 1600);
                if (bmp != null) {
                    wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    wallpaperView.setImageBitmap(bmp);
                    return;
                }
            }
            // 预设 / 兜底：按预设渐变
            int[] col = getPresetColors(getWallpaperPreset(c));
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, col);
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wallpaperView.setImageDrawable(gd);
        } catch (Throwable ignored) {
            // Errors during this fallback are swallowed, so the view keeps whatever it showed
            // before.
            try {
                int[] col = getPresetColors(PRESET_AURORA);
                wallpaperView.setImageDrawable(
                        new GradientDrawable(GradientDrawable.Orientation.TL_BR, col));
            } catch (Throwable ignored2) {}
        }
    }

    private static Bitmap decodeScaled(String path, int maxDim) {
        if (path == null) return null;
        File f = new File(path);
        if (!f.isFile()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the width and height; no pixel memory is allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            int longSide = Math.max(o.outWidth, o.outHeight);
            int sample = 1;
            // The sample is the ceiling of longSide / maxDim. For example, 4000 px with a 1600
            // limit gives 3. The decoder may round a sample that is not a power of two down to
            // one.
            if (longSide > maxDim && longSide > 0) {
                sample = (int) Math.ceil(longSide / (double) maxDim);
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = Math.max(1, sample);
            // RGB_565 drops alpha and uses two bytes per pixel, which halves memory compared with
            // ARGB_8888.
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, o2);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 广播桌面设置变更（限本应用包内接收）。 */
    public static void notifyDesktopChanged(Context c) {
        try {
            Intent intent = new Intent(ACTION_DESKTOP_SETTINGS_CHANGED);
            // Setting the package restricts delivery to receivers in this app.
            intent.setPackage(c.getPackageName());
            c.sendBroadcast(intent);
        } catch (Throwable ignored) {}
    }
}
