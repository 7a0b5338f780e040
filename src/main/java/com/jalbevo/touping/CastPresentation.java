/*
 * Shows the navigation screen on a secondary display by hosting a NavigationView built over the
 * backend that MapProvider returns. onCreate builds the view and makes it the whole content.
 * Presentation start and stop drive the view's resume and pause. Detaching from the window
 * destroys the view, and that call also saves its navigation state.
 */
package com.jalbevo.touping;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

/**
 * 无线投屏导航（Presentation）：把导航界面投到外接显示器。
 *
 * 内嵌 {@link NavigationView}，地图后端由 {@link MapProvider#createBackend(Context)} 提供。
 * 本类只负责把它挂到 Presentation 窗口并管理生命周期：onStart → onResume；onStop → onPause；从窗口移除 → onDestroy。
 */
public class CastPresentation extends Presentation {

    private NavigationView navView;

    public CastPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each presentation creates its own backend, so every cast window owns a separate map view
        // and lifecycle.
        NavigationMapBackend backend = MapProvider.createBackend(getContext());
        navView = new NavigationView(getContext(), backend);
        setContentView(navView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // navView is set only in onCreate, so these null checks cover lifecycle calls that arrive
        // before creation.
        if (navView != null) navView.onResume();
    }

    @Override
    public void onStop() {
        if (navView != null) navView.onPause();
        super.onStop();
    }

    @Override
    public void onDetachedFromWindow() {
        if (navView != null) navView.onDestroy();
        super.onDetachedFromWindow();
    }
}
