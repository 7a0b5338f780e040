/*
 * Feeds PhoneAdbHelper stubbed system properties, Global settings and preferences, then checks
 * both the boolean from prepareForBroadcast and the detail text it leaves behind. Port 5555
 * announced by either property counts as ready. Wireless debugging counts as ready, but names a
 * TLS port only once a fresh stored one exists. USB debugging alone, or nothing turned on, is not
 * ready, and each case has its own text. Stubs are cleared before each test because they outlive a
 * single test.
 */
package com.jalbevo.touping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneAdbHelperTest {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        TestSupport.clearStubs();
    }

    @After
    public void tearDown() {
        // 无线发现是静态状态，在沙箱里跨测试存活。
        PhoneAdbHelper.stopWirelessDiscovery(null);
    }

    @Test
    public void port5555AnnouncedByPropertyIsReady() throws Exception {
        TestSupport.setProp("service.adb.tcp.port", "5555");
        assertTrue(PhoneAdbHelper.prepareForBroadcast(app));
        assertEquals("5555 已就绪，车机端可直接连接。", PhoneAdbHelper.getLastDetail());

        // Clearing the stubs between the halves ensures the second result comes from listen_addrs
        // alone.
        TestSupport.clearStubs();
        TestSupport.setProp("service.adb.listen_addrs", "tcp:5555");
        assertTrue(PhoneAdbHelper.prepareForBroadcast(app));
        assertEquals("5555 已就绪，车机端可直接连接。", PhoneAdbHelper.getLastDetail());
    }

    @Test
    public void wirelessDebuggingNamesOnlyAdbdTlsPort() throws Exception {
        Settings.Global.putInt(resolver, "adb_wifi_enabled", 1);
        // 别的应用的监听端口（不属于 adbd 的 uid 2000）不算 TLS 端口。
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The loopback socket on a port the system picks stays open only for this call, so the
            // helper sees a listener that does not belong to adbd.
            assertTrue(PhoneAdbHelper.prepareForBroadcast(app));
            assertEquals("无线调试已开启，正在解析 TLS 端口（请稍候）…", PhoneAdbHelper.getLastDetail());
        }

        // NSD 上次解析并保存的端口在 15 秒内有效。
        PhoneAdbHelper.stopWirelessDiscovery(app);
        // The preference file and keys must match what PhoneAdbHelper reads; a timestamp of now
        // keeps the stored port fresh.
        app.getSharedPreferences("xiaoxue_touping_prefs", 0).edit()
                .putInt("wdb_port", 37123).putLong("wdb_ts", System.currentTimeMillis()).commit();
        assertTrue(PhoneAdbHelper.prepareForBroadcast(app));
        assertEquals("无线调试已开启，TLS 端口 37123 已就绪（车机需先配对）。", PhoneAdbHelper.getLastDetail());
    }

    @Test
    public void usbDebuggingAloneIsNotReady() {
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        assertFalse(PhoneAdbHelper.prepareForBroadcast(app));
        assertEquals("检测到 USB 调试已开启，但 5555 未就绪，请外部手动执行 adb tcpip 5555。",
                PhoneAdbHelper.getLastDetail());
    }

    @Test
    public void nothingOnIsNotReady() {
        // With no property stubs and no debugging settings, every source is absent.
        assertFalse(PhoneAdbHelper.prepareForBroadcast(app));
        assertEquals("5555 未就绪，手机端不再管理无线调试，请外部手动开启。", PhoneAdbHelper.getLastDetail());
    }
}
