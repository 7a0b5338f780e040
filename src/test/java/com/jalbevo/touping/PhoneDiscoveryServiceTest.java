/*
 * Runs the whole wake path in the sandbox. The WakeReceiver broadcast must start
 * PhoneDiscoveryService with the START action. The built service must post its waiting
 * notification and hold a wake lock and one Wi-Fi lock. The worker must later replace the text
 * with the ADB detail and write the three screen settings. Destroying the service must release
 * both locks at once and clear the running flag, while the settings come back only after the
 * worker runs restore, which the test waits for.
 */
package com.jalbevo.touping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneDiscoveryServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.clearStubs();
    }

    @Test
    public void wakeBroadcastRunsServiceThatHoldsLocksAppliesSettingsAndRestoresThem() throws Exception {
        // The 5555 property makes the check ready, which fixes the detail text the notification
        // must end with; 60000 is the original value that restore must bring back.
        TestSupport.setProp("service.adb.tcp.port", "5555");
        TestSupport.putSetting("system", "screen_off_timeout", "60000");

        // 车机的显式唤醒广播
        app.sendBroadcast(new Intent(app, WakeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.jalbevo.touping.action.START", started.getAction());
        assertEquals(PhoneDiscoveryService.class.getName(), started.getComponent().getClassName());

        // create then startCommand runs onCreate and onStartCommand in order, so the channel
        // exists before startForeground is called.
        ServiceController<PhoneDiscoveryService> controller =
                Robolectric.buildService(PhoneDiscoveryService.class, started).create().startCommand(0, 1);
        PhoneDiscoveryService service = controller.get();
        // The foreground notification is the one passed to startForeground, so it still carries
        // the waiting text even if the worker has already posted an update.
        Notification first = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.scrcpy_server_notify_title),
                first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.scrcpy_server_notify_waiting),
                first.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(PhoneDiscoveryService.isRunning());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String detail = app.getString(R.string.scrcpy_server_notify_text, "5555 已就绪，车机端可直接连接。");
        // Polling is needed because the check runs on the service's executor thread, not on the
        // main looper.
        TestSupport.waitUntil(() -> detail.equals(
                shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
        // The applied values are a 15000 ms screen timeout, an 86400000 ms (24 hour) lock delay,
        // and instant locking on the power button turned off.
        assertEquals("15000", TestSupport.setting("system", "screen_off_timeout"));
        assertEquals("86400000", TestSupport.setting("secure", "lock_screen_lock_after_timeout"));
        assertEquals("0", TestSupport.setting("secure", "lockscreen.power_button_instantly_locks"));

        controller.destroy();
        assertFalse(PhoneDiscoveryService.isRunning());
        // The locks are released synchronously in onDestroy, so these hold right after destroy
        // returns, unlike the settings.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // restore 最后处理的一项被删除，说明三项都已恢复
        TestSupport.waitUntil(() -> TestSupport.setting("secure", "lockscreen.power_button_instantly_locks") == null);
        // 60000 returns because it existed before apply; lock_screen_lock_after_timeout had no
        // original value, so it is deleted rather than set.
        assertEquals("60000", TestSupport.setting("system", "screen_off_timeout"));
        assertNull(TestSupport.setting("secure", "lock_screen_lock_after_timeout"));
    }
}
