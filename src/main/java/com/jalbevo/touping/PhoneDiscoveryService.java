/*
 * Runs as a foreground service that, on each start command, shows a low-importance ongoing
 * notification, takes the locks held by PhonePowerMonitor, and queues work on a single background
 * thread. That work applies PhoneScreenPolicy, checks ADB through PhoneAdbHelper and rewrites the
 * notification with the check's detail text. On destruction, PhoneScreenPolicy.restore is queued
 * on the same thread before it is shut down, so the restore always runs after any apply still
 * pending. The locks are then released and wireless discovery is stopped. The static running flag
 * is what the status panel reads.
 */
package com.jalbevo.touping;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 桥服务：由 WakeReceiver 静默拉起的前台服务。持有 CPU/WiFi 锁，临时修改亮屏与锁屏设置，
 * 并检测 ADB 状态，把结果显示在常驻通知里。
 */
public class PhoneDiscoveryService extends Service {

    private static final String TAG = "PhoneDiscoveryService";
    private static final String CHANNEL_ID = "phone_discovery";
    /**
     * startForeground and the later notify use the same id, so the check result replaces the
     * waiting text in place instead of adding a second notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // 供状态面板判断服务是否在运行。
    private static volatile boolean sRunning;

    private final PhonePowerMonitor powerMonitor = new PhonePowerMonitor();
    private final PhoneScreenPolicy screenPolicy = new PhoneScreenPolicy();
    // 单线程：settings 子进程与 socket 检测都会阻塞，不能放在主线程；也保证 restore 排在 apply 之后。
    private ExecutorService worker;

    static boolean isRunning() {
        return sRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
        worker = Executors.newSingleThreadExecutor();
        // Channels exist only from API 26, so older releases get no channel; buildNotification
        // makes the same split when it picks a Builder constructor.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.scrcpy_server_notify_title), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService 要求尽快进入前台。
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.scrcpy_server_notify_waiting)));
        powerMonitor.acquire(this);
        worker.execute(() -> {
            screenPolicy.apply();
            boolean ready = PhoneAdbHelper.prepareForBroadcast(this);
            Log.i(TAG, "ADB 检测结束：ready=" + ready);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIFICATION_ID, buildNotification(
                        getString(R.string.scrcpy_server_notify_text, PhoneAdbHelper.getLastDetail())));
            }
        });
        // START_STICKY asks the system to recreate the service if its process is killed; the
        // intent, which may then be null, is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        worker.execute(screenPolicy::restore);
        // shutdown still lets the restore queued just above run, but the executor accepts no new
        // tasks.
        worker.shutdown();
        powerMonitor.release();
        PhoneAdbHelper.stopWirelessDiscovery(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.scrcpy_server_notify_title))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
