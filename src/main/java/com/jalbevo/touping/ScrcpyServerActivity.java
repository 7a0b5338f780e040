/*
 * Builds a scrollable status panel in code and fills it from a background check. The check covers
 * ADB readiness via PhoneAdbHelper, the Wi-Fi address via PhoneDiscoveryUtils, whether
 * PhoneDiscoveryService reports running, and the path from PhoneServerPathResolver. The buttons
 * start or stop that service, rerun the check, copy the path to the clipboard or finish the
 * activity; both service actions end by rerunning the check. Between onStart and onStop, if
 * VirtualDisplayManager reports active and a presentation display exists, a CastPresentation is
 * shown on the first such display and dismissed again on stop.
 */
package com.jalbevo.touping;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 状态面板（启动页）：显示 ADB 状态、本机 IP、桥服务状态与服务端路径，提供启动/停止服务、刷新、复制路径、关闭。
 * 虚拟显示器模式开启且存在演示屏时，把导航界面（CastPresentation）投到演示屏上。
 */
public class ScrcpyServerActivity extends Activity {

    private static final String TAG = "ScrcpyServerActivity";

    private TextView statusText;
    /**
     * Non-null only while a presentation is showing; onStart checks it so a second one is never
     * shown, and onStop clears it.
     */
    private CastPresentation presentation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.scrcpy_server_title);
        title.setTextSize(22f);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.scrcpy_server_subtitle);
        subtitle.setTextSize(14f);
        root.addView(subtitle);

        // Starts with the unknown text, which stays until the first background check posts its
        // result; the tests wait for that text to disappear.
        statusText = new TextView(this);
        statusText.setText(R.string.scrcpy_server_unknown);
        statusText.setTextSize(15f);
        statusText.setPadding(0, dp(12), 0, dp(12));
        root.addView(statusText);

        addButton(root, R.string.scrcpy_server_start_service, v -> startBridgeService());
        addButton(root, R.string.scrcpy_server_stop_service, v -> stopBridgeService());
        addButton(root, R.string.scrcpy_server_refresh, v -> refreshStatus());
        addButton(root, R.string.scrcpy_server_copy_path, v -> copyPath());
        addButton(root, R.string.scrcpy_server_close, v -> finish());

        TextView tips = new TextView(this);
        tips.setText(R.string.scrcpy_server_tips);
        tips.setTextSize(13f);
        tips.setPadding(0, dp(12), 0, 0);
        root.addView(tips);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // The first check runs on every creation, so the panel fills in without a button press.
        refreshStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The returned instance is not kept; the call is made before the static isActive check
        // reads its state.
        VirtualDisplayManager.getInstance(this);
        if (!VirtualDisplayManager.isActive() || presentation != null) {
            return;
        }
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // A missing DisplayManager counts as having no presentation display, so nothing is shown.
        Display[] displays = dm != null
                ? dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) : new Display[0];
        if (displays.length > 0) {
            // Only the first presentation display is used; any others are ignored.
            presentation = new CastPresentation(this, displays[0]);
            try {
                presentation.show();
            } catch (Throwable t) {
                Log.w(TAG, "导航投屏显示失败", t);
                presentation = null;
            }
        }
    }

    @Override
    protected void onStop() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
        super.onStop();
    }

    /** 检测会阻塞（socket、getprop 子进程），放到后台线程，结果回主线程显示。 */
    private void refreshStatus() {
        // The application context is captured for the checks, while getString and runOnUiThread
        // still go through the activity.
        Context context = getApplicationContext();
        new Thread(() -> {
            boolean ready = PhoneAdbHelper.prepareForBroadcast(context);
            // A ready result wins. Otherwise USB debugging alone picks the USB-only text, and
            // anything else picks the not-ready text.
            String adb = getString(ready ? R.string.scrcpy_server_adb_ready
                    : PhoneAdbHelper.isUsbDebuggingEnabled(context) ? R.string.scrcpy_server_adb_usb_only
                    : R.string.scrcpy_server_adb_not_ready);
            String ip = PhoneDiscoveryUtils.resolveLocalAddress(context);
            String path = PhoneServerPathResolver.resolve(context);
            // A null or empty path selects the missing text; otherwise the path is formatted into
            // the ready text.
            String server = TextUtils.isEmpty(path) ? getString(R.string.scrcpy_server_missing)
                    : getString(R.string.scrcpy_server_ready, path);
            // Read after prepareForBroadcast, so the detail matches the check just made.
            String detail = PhoneAdbHelper.getLastDetail();
            // Five values fill the status template in order: the ADB text, the detail, the IP or
            // the no-IP text, the service state read at display time, and the server text.
            runOnUiThread(() -> statusText.setText(getString(R.string.scrcpy_server_status_template,
                    adb,
                    detail,
                    ip != null ? ip : getString(R.string.scrcpy_server_no_ip),
                    getString(PhoneDiscoveryService.isRunning() ? R.string.scrcpy_server_service_running
                            : R.string.scrcpy_server_service_stopped),
                    server)));
        }, "panel-check").start();
    }

    private void startBridgeService() {
        ComponentName started = null;
        try {
            Intent svc = new Intent(this, PhoneDiscoveryService.class);
            svc.setAction("com.jalbevo.touping.action.START");
            // From API 26 the service is started with startForegroundService, which matches the
            // immediate startForeground call in PhoneDiscoveryService.
            started = Build.VERSION.SDK_INT >= 26 ? startForegroundService(svc) : startService(svc);
        } catch (Throwable t) {
            Log.w(TAG, "启动桥服务失败", t);
        }
        // A null component, whether it was returned or left null by the exception, shows the
        // failure toast.
        if (started == null) {
            toast(R.string.scrcpy_server_service_start_failed);
        }
        refreshStatus();
    }

    private void stopBridgeService() {
        try {
            // The boolean result is ignored, so stopping a service that is not running is not
            // reported; only an exception shows the toast.
            stopService(new Intent(this, PhoneDiscoveryService.class));
        } catch (Throwable t) {
            Log.w(TAG, "停止桥服务失败", t);
            toast(R.string.scrcpy_server_service_stop_failed);
        }
        refreshStatus();
    }

    private void copyPath() {
        String path = PhoneServerPathResolver.resolve(this);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty path and a missing clipboard both end in the failure toast, and nothing is
        // copied.
        if (TextUtils.isEmpty(path) || clipboard == null) {
            toast(R.string.scrcpy_server_copy_failed);
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("server_path", path));
        toast(R.string.scrcpy_server_copy_done);
    }

    private void addButton(LinearLayout parent, int textRes, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(textRes);
        button.setOnClickListener(listener);
        parent.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void toast(int textRes) {
        Toast.makeText(this, textRes, Toast.LENGTH_SHORT).show();
    }

    private int dp(int v) {
        // Rounds to the nearest pixel. At density 2.0, dp(16) gives (int)(32 + 0.5) = 32; at
        // density 1.5, dp(15) gives (int)(22.5 + 0.5) = 23.
        return (int) (getResources().getDisplayMetrics().density * v + 0.5f);
    }
}
