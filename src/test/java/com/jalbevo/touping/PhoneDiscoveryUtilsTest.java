/*
 * Checks that resolveLocalAddress returns null when the sandbox Wi-Fi manager has no usable
 * connection info. It also checks that an address set on a shadow WifiInfo comes back in the same
 * dotted form.
 */
package com.jalbevo.touping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PhoneDiscoveryUtilsTest {

    @Test
    public void resolveLocalAddressGivesDottedWifiAddressAndNullWithoutOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(PhoneDiscoveryUtils.resolveLocalAddress(app));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.10.20.30"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("127.10.20.30", PhoneDiscoveryUtils.resolveLocalAddress(app));
    }
}
