package com.jalbevo.touping;

import android.content.Context;
import android.view.View;

/**
 * 地图后端抽象：把"导航地图"从 NavigationView 抽出，实现可替换（占位/真实地图）。
 */
public interface NavigationMapBackend {
    /** 返回地图 View（会被宿主 addView 到导航容器）。 */
    View getMapView(Context ctx);
    /** 后端生命周期。 */
    void onCreate();
    /**
     * NavigationView calls onCreate from its constructor. It calls onResume/onPause on
     * presentation start/stop, and onDestroy on detach.
     */
    void onResume();
    void onPause();
    void onDestroy();
    /** 镜头移动到指定经纬度。 */
    void moveCameraTo(double lat, double lng, int zoom);
    /** 在地图上绘制路线折线。 */
    void showRoute(double[][] polyline);
    /** true=真实地图后端；false=占位。 */
    boolean isRealMap();
}
