/*
 * Picks the map backend for the navigation view. NONE builds a placeholder. Each other constant
 * loads a class by name and calls its no-argument constructor; if that fails, it logs the error
 * and returns the placeholder. createBackend always goes through NONE.
 */
package com.jalbevo.touping;

import android.content.Context;
import android.util.Log;

/**
 * 地图后端选择工厂。
 *
 * NONE 为纯占位；各后端按类名反射加载，加载失败回退占位。
 */
public enum MapProvider {
    NONE {
        @Override
        public NavigationMapBackend create(Context ctx) {
            return new PlaceholderMapBackend();
        }
    },
    AMAP {
        @Override
        public NavigationMapBackend create(Context ctx) {
            return instantiate("com.jalbevo.touping.AMapBackend");
        }
    },
    BAIDU {
        @Override
        public NavigationMapBackend create(Context ctx) {
            return instantiate("com.jalbevo.touping.BaiduBackend");
        }
    };

    /** 反射加载后端实现；失败回退占位。 */
    private static NavigationMapBackend instantiate(String className) {
        // Catching Throwable handles a missing class, a missing constructor, a throwing
        // constructor and a failed cast in the same way.
        try {
            Class<?> cls = Class.forName(className);
            return (NavigationMapBackend) cls.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            Log.e("XiaoxueMap", "地图后端加载失败，回退占位：" + className, e);
            return new PlaceholderMapBackend();
        }
    }

    public abstract NavigationMapBackend create(Context ctx);

    /** 当前固定使用 NONE 占位后端。 */
    public static NavigationMapBackend createBackend(Context ctx) {
        return NONE.create(ctx);
    }
}
