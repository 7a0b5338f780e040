/*
 * Finds a path for the running code. It takes the first entry of the java.class.path property,
 * falls back to the application's sourceDir, and returns an empty string if neither is available.
 */
package com.jalbevo.touping;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * 从当前进程的 classpath 解析正在运行的 jar 路径，取不到时退回应用的 sourceDir。
 */
final class PhoneServerPathResolver {
    private PhoneServerPathResolver() {
    }

    static String resolve(Context context) {
        String classPath = System.getProperty("java.class.path");
        if (!TextUtils.isEmpty(classPath)) {
            String[] parts = classPath.split(File.pathSeparator);
            // For example, "a.jar:b.jar" gives "a.jar", while ":b.jar" has an empty first entry
            // and falls through to sourceDir.
            if (parts.length > 0 && !TextUtils.isEmpty(parts[0])) {
                return parts[0];
            }
        }
        if (context != null && context.getApplicationInfo() != null) {
            return context.getApplicationInfo().sourceDir;
        }
        return "";
    }
}
