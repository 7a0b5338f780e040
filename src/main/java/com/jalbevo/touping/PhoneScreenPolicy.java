/*
 * Temporarily changes three Android settings through the settings shell command and later puts the
 * earlier values back. The three are the screen-off timeout, the delay before the lock screen
 * engages, and whether the power button locks at once. apply() records the current values only on
 * its first call after construction or restore(), then writes the targets. restore() writes the
 * recorded values back, deletes any key whose recorded value was blank or "null", and clears the
 * flag. Each command is tried through su first, then through plain sh.
 */
package com.jalbevo.touping;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 临时修改亮屏与锁屏相关的系统设置，restore() 时恢复原始值。
 */
final class PhoneScreenPolicy {
    private static final String TABLE_SYSTEM = "system";
    private static final String TABLE_SECURE = "secure";
    private static final String KEY_SCREEN_OFF_TIMEOUT = "screen_off_timeout";
    private static final String KEY_LOCK_SCREEN_LOCK_AFTER_TIMEOUT =
        "lock_screen_lock_after_timeout";
    private static final String KEY_POWER_BUTTON_INSTANTLY_LOCKS =
        "lockscreen.power_button_instantly_locks";

    // 亮屏超时 15 秒，锁屏延迟 24 小时，电源键不立即锁屏。
    private static final String TARGET_SCREEN_OFF_TIMEOUT = "15000";
    private static final String TARGET_LOCK_SCREEN_LOCK_AFTER_TIMEOUT = "86400000";
    private static final String TARGET_POWER_BUTTON_INSTANTLY_LOCKS = "0";

    /**
     * True from the first apply() until the next restore(); while it is set, the restore fields
     * hold the values seen before that first apply().
     */
    private boolean applied;
    private String restoreScreenOffTimeout;
    private String restoreLockScreenLockAfterTimeout;
    private String restorePowerButtonInstantlyLocks;

    synchronized void apply() {
        // Reading only once stops a second apply() from recording its own targets as originals;
        // without this, it would read "15000" and restore() would write that back.
        if (!applied) {
            restoreScreenOffTimeout = readSetting(TABLE_SYSTEM, KEY_SCREEN_OFF_TIMEOUT);
            restoreLockScreenLockAfterTimeout =
                readSetting(TABLE_SECURE, KEY_LOCK_SCREEN_LOCK_AFTER_TIMEOUT);
            restorePowerButtonInstantlyLocks =
                readSetting(TABLE_SECURE, KEY_POWER_BUTTON_INSTANTLY_LOCKS);
            applied = true;
        }
        // The targets are written on every call, even when already applied, so each call sets them
        // again.
        writeSetting(TABLE_SYSTEM, KEY_SCREEN_OFF_TIMEOUT, TARGET_SCREEN_OFF_TIMEOUT);
        writeSetting(TABLE_SECURE, KEY_LOCK_SCREEN_LOCK_AFTER_TIMEOUT, TARGET_LOCK_SCREEN_LOCK_AFTER_TIMEOUT);
        writeSetting(TABLE_SECURE, KEY_POWER_BUTTON_INSTANTLY_LOCKS, TARGET_POWER_BUTTON_INSTANTLY_LOCKS);
    }

    synchronized void restore() {
        // If apply() has not run, nothing was recorded, so no command is run.
        if (!applied) {
            return;
        }
        restoreSetting(TABLE_SYSTEM, KEY_SCREEN_OFF_TIMEOUT, restoreScreenOffTimeout);
        restoreSetting(
            TABLE_SECURE,
            KEY_LOCK_SCREEN_LOCK_AFTER_TIMEOUT,
            restoreLockScreenLockAfterTimeout
        );
        restoreSetting(
            TABLE_SECURE,
            KEY_POWER_BUTTON_INSTANTLY_LOCKS,
            restorePowerButtonInstantlyLocks
        );
        applied = false;
    }

    private static void restoreSetting(String table, String key, String value) {
        // A recorded null or "null" deletes the key rather than storing that literal text as the
        // value.
        if (isUnset(value)) {
            deleteSetting(table, key);
        } else {
            writeSetting(table, key, value);
        }
    }

    /**
     * Surrounding whitespace, such as the line break after command output, is ignored. Null also
     * covers a read that failed under both su and sh.
     */
    private static boolean isUnset(String value) {
        return value == null
            || value.trim().isEmpty()
            || "null".equalsIgnoreCase(value.trim());
    }

    // 与 run() 相同：先尝试 su 读取，失败时退回普通 sh。
    private static String readSetting(String table, String key) {
        String command = buildGetCommand(table, key);
        String value = runForOutput(new String[] { "su", "-c", command });
        // A null from su, meaning a non-zero exit or an exception, triggers the sh attempt. If
        // that also fails, null is returned and later treated as unset.
        return value != null ? value : runForOutput(new String[] { "sh", "-c", command });
    }

    private static void writeSetting(String table, String key, String value) {
        run(buildPutCommand(table, key, value));
    }

    private static void deleteSetting(String table, String key) {
        run(buildDeleteCommand(table, key));
    }

    private static String buildGetCommand(String table, String key) {
        return "settings get " + table + " " + key;
    }

    private static String buildPutCommand(String table, String key, String value) {
        return "settings put " + table + " " + key + " " + value;
    }

    private static String buildDeleteCommand(String table, String key) {
        return "settings delete " + table + " " + key;
    }

    // 先尝试 su 执行，失败时退回普通 sh。
    private static boolean run(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "su", "-c", command });
            // A zero exit from su ends the method; any other exit code or an exception falls
            // through to the sh attempt.
            int code = process.waitFor();
            if (code == 0) {
                return true;
            }
        } catch (Exception ignored) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        try {
            process = Runtime.getRuntime().exec(new String[] { "sh", "-c", command });
            int code = process.waitFor();
            // Returns true only when sh exits with 0; writeSetting and deleteSetting discard this
            // result.
            return code == 0;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Standard output is read to the end before waitFor(), so the child cannot block on a full
     * pipe. A non-zero exit code or any exception returns null.
     */
    private static String runForOutput(String[] command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream input = process.getInputStream();
            byte[] buffer = new byte[256];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return process.waitFor() == 0 ? output.toString("UTF-8") : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
