/*
 * Starts PhoneDiscoveryService with the START action whenever a broadcast reaches this receiver,
 * without showing any screen. It uses startForegroundService on API 26 and above and startService
 * below that. If the start throws, the failure is logged and swallowed.
 */
package com.jalbevo.touping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * 静默唤醒接收器：收到车机唤醒广播后静默拉起 PhoneDiscoveryService，不弹任何界面。
 */
public class WakeReceiver extends BroadcastReceiver {

    private static final String TAG = "WakeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 静默拉起桥服务：API 26+ 用 startForegroundService，低版本回退 startService。
        try {
            Intent svc = new Intent(context, PhoneDiscoveryService.class);
            // The broadcast's own action is never checked, so any intent delivered here triggers
            // the start.
            svc.setAction("com.jalbevo.touping.action.START");
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
            Log.i(TAG, "收到车机唤醒广播，已静默启动桥服务（不弹界面）");
        } catch (Throwable t) {
            // 拉起失败仅记日志
            Log.w(TAG, "静默启动桥服务失败", t);
        }
    }
}
