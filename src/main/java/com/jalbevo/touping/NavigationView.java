/*
 * Builds a full-screen navigation layout in code. The backend's map view sits underneath, with a
 * translucent top bar for destination and route text and a bottom toggle button. The shown
 * destination and the navigating flag are written to a private SharedPreferences file on every
 * change, pause and destroy, and are read back at the end of construction. Host lifecycle calls go
 * to the backend first, and state is saved afterwards.
 */
package com.jalbevo.touping;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 导航容器：地图后端视图铺底，顶部目的地/路线信息栏，底部开始/停止导航按钮。
 * 目的地与导航状态持久化到 SharedPreferences，重建后恢复。
 */
public class NavigationView extends FrameLayout {
    private static final String KEY_DEST = "destination";
    private static final String KEY_NAVIGATING = "navigating";
    private static final String NAV_PREFS = "xiaoxue_nav_state";
    private static final String TAG = "XiaoxueNav";

    private static final String DEST_PREFIX = "目的地：";
    private static final String ROUTE_IDLE = "路线：—";
    private static final String ROUTE_NAVIGATING = "路线：模拟导航中（接入地图 SDK 后真实算路）";
    private static final String BTN_START = "开始导航";
    private static final String BTN_STOP = "停止导航";

    /**
     * Kept in step with the button and route text by toggleNavigation and restoreState.
     */
    private boolean navigating;
    private final NavigationMapBackend backend;
    private final TextView destText;
    private final TextView routeText;
    private final TextView navButton;

    public NavigationView(Context context, NavigationMapBackend backend) {
        super(context);
        this.backend = backend;

        // ---- 底层：地图后端视图 ----
        FrameLayout mapContainer = new FrameLayout(context);
        // The map goes into its own container, which is added first, so the bars added later draw
        // above it.
        mapContainer.addView(backend.getMapView(context),
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mapContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The backend's onCreate runs after its view is attached; onResume comes later, from the
        // host.
        backend.onCreate();

        // ---- 顶部：目的地 / 路线信息栏 ----
        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.VERTICAL);
        topBar.setPadding(dp(16), dp(14), dp(16), dp(14));
        topBar.setBackgroundColor(0x660A0E1A);

        destText = new TextView(context);
        destText.setText(DEST_PREFIX + "未设置");
        destText.setTextColor(0xFFFFFFFF);
        destText.setTextSize(16f);
        // 长按写入演示目的地
        destText.setOnLongClickListener(v -> {
            // A long press stores a fixed demo destination, and setDestination saves it at once.
            setDestination("示例目的地·人民广场");
            if (getContext() != null) {
                Toast.makeText(getContext(), "已记录演示目的地，掉线重连后将自动继续",
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        routeText = new TextView(context);
        routeText.setText(ROUTE_IDLE);
        routeText.setTextColor(0xFF9AA7B8);
        routeText.setTextSize(13f);

        topBar.addView(destText);
        topBar.addView(routeText);
        FrameLayout.LayoutParams topLp =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP;
        addView(topBar, topLp);

        // ---- 底部：开始/停止导航按钮 ----
        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setPadding(dp(12), dp(10), dp(12), dp(10));
        bottomBar.setBackgroundColor(0x660A0E1A);

        navButton = new TextView(context);
        navButton.setPadding(dp(28), dp(12), dp(28), dp(12));
        navButton.setBackground(drawRound(0xFF22D3EE, 14));
        navButton.setTextColor(0xFF0A0E1A);
        navButton.setTextSize(15f);
        navButton.setGravity(Gravity.CENTER);
        navButton.setText(BTN_START);
        navButton.setOnClickListener(v -> toggleNavigation());

        bottomBar.addView(navButton);
        FrameLayout.LayoutParams bottomLp =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bottomLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bottomLp.bottomMargin = dp(18);
        addView(bottomBar, bottomLp);

        // Restore must run last, because it writes into destText, routeText and navButton, which
        // have to exist by then.
        restoreState();
    }

    /**
     * Flips the flag, updates the button and route text to match, then saves, so a rebuilt view
     * comes back in the same state.
     */
    private void toggleNavigation() {
        navigating = !navigating;
        navButton.setText(navigating ? BTN_STOP : BTN_START);
        if (navigating) {
            routeText.setText(ROUTE_NAVIGATING);
        } else {
            routeText.setText(ROUTE_IDLE);
        }
        persistState();
        Log.i(TAG, "导航状态=" + navigating);
    }

    public void setDestination(String destination) {
        // A null or empty destination shows the unset placeholder. persistState then stores that
        // placeholder text as the destination, and restoring it displays the same text again.
        destText.setText(DEST_PREFIX
                + (destination == null || destination.isEmpty() ? "未设置" : destination));
        persistState();
    }

    public void onResume() {
        backend.onResume();
    }

    /**
     * Saving on pause keeps the latest flag and destination when the host stops.
     */
    public void onPause() {
        backend.onPause();
        persistState();
    }

    public void onDestroy() {
        backend.onDestroy();
        persistState();
    }

    public boolean isNavigating() {
        return navigating;
    }

    /**
     * A missing or empty destination keeps the constructor's placeholder. A stored true flag
     * switches to the navigating texts, while false leaves the defaults, so nothing needs
     * resetting.
     */
    private void restoreState() {
        try {
            // Any failure here is logged, and the view keeps the defaults the constructor set.
            SharedPreferences sp = getContext().getSharedPreferences(NAV_PREFS, Context.MODE_PRIVATE);
            String dest = sp.getString(KEY_DEST, null);
            boolean wasNavigating = sp.getBoolean(KEY_NAVIGATING, false);
            if (dest != null && !dest.isEmpty()) {
                destText.setText(DEST_PREFIX + dest);
            }
            if (wasNavigating) {
                navigating = true;
                navButton.setText(BTN_STOP);
                routeText.setText(ROUTE_NAVIGATING);
            }
            Log.i(TAG, "restoreState: destination=" + dest + ", navigating=" + wasNavigating);
        } catch (Throwable e) {
            Log.w(TAG, "restoreState failed: " + e);
        }
    }

    private void persistState() {
        try {
            // The destination is recovered from the displayed text rather than a field, so the
            // stored value is whatever destText shows with the prefix removed.
            String text = destText.getText().toString();
            // 去掉显示前缀，只存目的地本身
            String dest = text.startsWith(DEST_PREFIX) ? text.substring(DEST_PREFIX.length()) : text;
            // Writes both keys in one edit; apply saves in the background and does not report
            // errors, so the catch only covers failures before that.
            getContext().getSharedPreferences(NAV_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_DEST, dest)
                    .putBoolean(KEY_NAVIGATING, navigating)
                    .apply();
        } catch (Throwable e) {
            Log.w(TAG, "persistState failed: " + e);
        }
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds. At density 2.75, 14 dp gives 38.5 + 0.5 = 39.0, which
        // truncates to 39 px.
        return (int) (getResources().getDisplayMetrics().density * v + 0.5f);
    }

    /**
     * Builds the solid rounded-rectangle button background; radiusDp is converted to pixels
     * through dp.
     */
    private GradientDrawable drawRound(int color, int radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(radiusDp));
        gd.setColor(color);
        return gd;
    }
}
