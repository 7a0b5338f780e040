/*
 * Keeps the CPU running and the WiFi radio in high-performance mode by holding a partial wake lock
 * and a WiFi lock in two fields. acquire() creates each lock on first use and takes it only if it
 * is not already held. release() frees whatever is held and clears both fields, so the next
 * acquire() builds fresh locks. Neither lock is reference counted, so one release() undoes any
 * number of acquire() calls.
 */
package com.jalbevo.touping;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * 持有 CPU 唤醒锁与 WiFi 锁，防止设备休眠。
 */
final class PhonePowerMonitor {
    private static final String WAKE_LOCK_TAG = "scrcpy:phone-discovery";
    private static final String WIFI_LOCK_TAG = "scrcpy:phone-discovery";

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    void acquire(Context context) {
        // With a null context, neither lock is created or taken.
        if (context == null) {
            return;
        }
        // Both system services are looked up from the application context, not from the context
        // that was passed in.
        Context appContext = context.getApplicationContext();
        // Each helper catches its own failures, so a failed wake lock still lets the WiFi lock be
        // tried.
        acquireWakeLock(appContext);
        acquireWifiLock(appContext);
    }

    void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;
    }

    private void acquireWakeLock(Context context) {
        try {
            PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                wakeLock.setReferenceCounted(false);
            }
            // The lock is taken without a timeout, so it stays held until release() runs.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Throwable ignored) {
            // 获取失败时忽略。
        }
    }

    private void acquireWifiLock(Context context) {
        try {
            WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return;
            }
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_TAG);
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Throwable ignored) {
            // 获取失败时忽略。
        }
    }
}
