/*
 * Stands in for a map with a fixed dark screen and centered notice text. getMapView() builds this
 * view on its first call and returns the same instance afterwards. onDestroy() drops it, so the
 * next call builds a new one. The other lifecycle, camera and route calls do nothing, and
 * isRealMap() reports false.
 */
package com.jalbevo.touping;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 占位地图实现：只显示静态提示画面，不接入真实地图。
 */
public class PlaceholderMapBackend implements NavigationMapBackend {

    private View mapView;

    @Override
    public View getMapView(Context context) {
        // The view is built with the context of the first call; later contexts are ignored until
        // onDestroy() clears the cache.
        if (mapView == null) {
            FrameLayout root = new FrameLayout(context);
            root.setBackgroundColor(Color.parseColor("#0A0E1A"));

            TextView tv = new TextView(context);
            tv.setText("小雪投屏 · 导航视图\n（虚拟显示器投屏，主屏自由）\n\n未接入地图 SDK：此处将渲染真实地图");
            tv.setTextColor(Color.parseColor("#F2F6FB"));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            root.addView(tv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mapView = root;
        }
        return mapView;
    }
    @Override public void onCreate()  {}
    @Override public void onResume()  {}
    @Override public void onPause()   {}
    @Override public void onDestroy() { mapView = null; }
    @Override public boolean isRealMap() { return false; }
    @Override public void moveCameraTo(double latitude, double longitude, int zoomLevel) {}
    @Override public void showRoute(double[][] latlngPairs) {}
}
