/*
 * Checks that VirtualDisplayManager is active right after creation, and that stop() makes it
 * inactive and stores "main" as cast_target in the xiaoxue_touping_prefs SharedPreferences. The
 * test then creates the manager again and expects it to start inactive.
 */
package com.jalbevo.touping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirtualDisplayManagerTest {

    @Test
    public void storedTargetIsReadOnCreationAndStopStoresMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.resetVirtualDisplayManager();
        VirtualDisplayManager.getInstance(app);
        assertTrue(VirtualDisplayManager.isActive());

        VirtualDisplayManager.getInstance(app).stop();
        assertFalse(VirtualDisplayManager.isActive());
        assertEquals("main", app.getSharedPreferences("xiaoxue_touping_prefs", Context.MODE_PRIVATE)
                .getString("cast_target", null));

        // Dropping the old instance here means the final isActive result comes from a newly
        // created manager that has the stored "main" target available.
        TestSupport.resetVirtualDisplayManager();
        VirtualDisplayManager.getInstance(app);
        assertFalse(VirtualDisplayManager.isActive());
    }
}
