/*
 * Runs as a plain JUnit test with no Robolectric runner, using TestSupport's setting stubs seeded
 * with a 60000 screen timeout. It checks three cases: a second apply keeps the originals recorded
 * by the first, originals are still read when settings access needs root, and restore without
 * apply leaves every setting untouched.
 */
package com.jalbevo.touping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class PhoneScreenPolicyTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.clearStubs();
        TestSupport.putSetting("system", "screen_off_timeout", "60000");
    }

    @Test
    public void secondApplyKeepsFirstOriginals() {
        PhoneScreenPolicy policy = new PhoneScreenPolicy();
        // If the second apply recorded 15000 as the original, the restore below would leave the
        // timeout at 15000 and the test would fail.
        policy.apply();
        policy.apply();
        assertEquals("15000", TestSupport.setting("system", "screen_off_timeout"));

        policy.restore();
        assertEquals("60000", TestSupport.setting("system", "screen_off_timeout"));
        assertNull(TestSupport.setting("secure", "lock_screen_lock_after_timeout"));
    }

    @Test
    public void originalsReadThroughSuWhereSettingsNeedRoot() throws Exception {
        TestSupport.putSetting("secure", "lock_screen_lock_after_timeout", "5000");
        // After this call, settings access succeeds only through su, so the 5000 original coming
        // back proves it was read that way.
        TestSupport.settingsNeedRoot();
        PhoneScreenPolicy policy = new PhoneScreenPolicy();
        policy.apply();
        assertEquals("15000", TestSupport.setting("system", "screen_off_timeout"));

        policy.restore();
        assertEquals("60000", TestSupport.setting("system", "screen_off_timeout"));
        assertEquals("5000", TestSupport.setting("secure", "lock_screen_lock_after_timeout"));
    }

    @Test
    public void restoreWithoutApplyChangesNothing() throws Exception {
        TestSupport.putSetting("secure", "lock_screen_lock_after_timeout", "5000");
        new PhoneScreenPolicy().restore();
        assertEquals("60000", TestSupport.setting("system", "screen_off_timeout"));
        assertEquals("5000", TestSupport.setting("secure", "lock_screen_lock_after_timeout"));
        assertNull(TestSupport.setting("secure", "lockscreen.power_button_instantly_locks"));
    }
}
