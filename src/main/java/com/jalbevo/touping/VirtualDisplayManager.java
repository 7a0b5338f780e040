/*
 * Records whether casting should target a virtual display or the main display, as a lazily created
 * process-wide singleton. The flag is loaded from SharedPreferences when the instance is built and
 * written back on every change. start() and stop() flip the volatile flag under the instance lock
 * and save "virtual" or "main". isActive() reads the flag without creating the instance, so it
 * returns false until getInstance has run once. No display is created here, and getDisplayId
 * always returns INVALID_DISPLAY.
 */
package com.jalbevo.touping;

import android.content.Context;
import android.util.Log;
import android.view.Display;

/**
 * “虚拟显示器模式”开关。
 *
 * <p>本类不自己创建 VirtualDisplay，虚拟显示器由车机端 scrcpy（--new-display）创建并原生绘制桌面。
 * 本类只做两件事：
 * <ol>
 *   <li>记住“当前投屏目标”（虚拟屏 vs 主屏）到 SharedPreferences；</li>
 *   <li>提供 isActive() 供调用方判断当前是否投虚拟屏。</li>
 * </ol>
 *
 * <p>线程安全：状态读写走 volatile + synchronized。
 */
public class VirtualDisplayManager {

    private static final String TAG = "XiaoxueVD";

    private static final String PREFS_NAME = "xiaoxue_touping_prefs";
    private static final String KEY_CAST_TARGET = "cast_target"; // "virtual" | "main"

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile VirtualDisplayManager instance;

    private final Context appContext;
    private volatile boolean running; // true=投虚拟屏(车机端 --new-display)，false=主屏

    public static VirtualDisplayManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VirtualDisplayManager.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new VirtualDisplayManager(context);
                }
            }
        }
        return instance;
    }

    /** 可能为 null（未经 getInstance 创建）。不触发初始化。 */
    public static VirtualDisplayManager peekInstance() {
        return instance;
    }

    /** 当前是否处于“虚拟显示器模式”（投目标=虚拟屏）。 */
    public static boolean isActive() {
        VirtualDisplayManager m = instance;
        return m != null && m.running;
    }

    private VirtualDisplayManager(Context context) {
        // Keeping the application context rather than the caller's avoids pinning an Activity for
        // the life of the process.
        this.appContext = context.getApplicationContext();
        // 以持久化的“投屏目标”初始化 running
        this.running = readCastTarget().equals("virtual");
        Log.i(TAG, "虚拟显示器模式初始化：running=" + running + "（来自持久化投屏目标）");
    }

    /** 读取持久化的投屏目标，读取失败按默认“虚拟屏”处理。 */
    private String readCastTarget() {
        try {
            return appContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_CAST_TARGET, "virtual");
        } catch (Throwable t) {
            Log.w(TAG, "读取投屏目标失败，按默认虚拟屏处理: " + t);
            return "virtual";
        }
    }

    /** 持久化投屏目标。 */
    private void persistCastTarget(String target) {
        try {
            appContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CAST_TARGET, target)
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "持久化投屏目标失败: " + t);
        }
    }

    /**
     * 开启虚拟显示器模式：仅做状态 + 持久化，【不】创建任何 VirtualDisplay。
     * 幂等：重复调用无副作用。
     */
    public synchronized void start() {
        if (running) {
            Log.i(TAG, "虚拟显示器模式已在运行");
            return;
        }
        // The flag is set before the save, so if the write fails the in-memory mode still switches
        // and the failure is only logged.
        running = true;
        persistCastTarget("virtual");
        Log.i(TAG, "虚拟显示器模式已开启：由车机端 scrcpy --new-display 自建虚拟显示，桌面由车机端原生绘制");
    }

    /**
     * 关闭虚拟显示器模式：仅做状态 + 持久化复位。
     * 即使未启动也可安全调用（幂等）。
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Persisting "main" means the next construction, for example after a process restart,
        // starts with running false.
        running = false;
        persistCastTarget("main");
        Log.i(TAG, "虚拟显示器模式已关闭（投主屏）");
    }

    /** 恒为 -1（虚拟屏由车机端 scrcpy 创建，手机端不持有）。 */
    public synchronized int getDisplayId() {
        return Display.INVALID_DISPLAY;
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
