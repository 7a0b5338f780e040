/*
 * Confirms that MapProvider falls back to PlaceholderMapBackend for the NONE choice, for whatever
 * createBackend picks by default, and for AMAP when that backend class is absent.
 */
package com.jalbevo.touping;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapProviderTest {

    @Test
    public void placeholderServesNoneAndMissingBackends() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(MapProvider.NONE.create(app) instanceof PlaceholderMapBackend);
        assertTrue(MapProvider.createBackend(app) instanceof PlaceholderMapBackend);
        // 应用里没有 AMapBackend 类：回退占位
        assertTrue(MapProvider.AMAP.create(app) instanceof PlaceholderMapBackend);
    }
}
