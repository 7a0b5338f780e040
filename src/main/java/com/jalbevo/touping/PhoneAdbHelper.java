/*
 * Checks whether the phone accepts ADB connections and records a status message explaining the
 * result. prepareForBroadcast tries three routes in order: TCP port 5555, found through adb system
 * properties or a socket connect; then wireless debugging, found through a settings flag or
 * properties; then USB debugging. When wireless debugging is on, it starts DNS-SD discovery for
 * the TLS connect and pairing services. Each resolved port goes into volatile statics that share
 * one timestamp and is persisted to SharedPreferences. Port lookups trust that cache for 15
 * seconds, after which the debug port falls back to a /proc/net/tcp scan.
 */
package com.jalbevo.touping;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 手机端 ADB 辅助：检测 5555、无线调试与 USB 调试状态。
 */
final class PhoneAdbHelper {

    private static final String TAG = "PhoneAdbHelper";
    // 无线调试的 NSD 服务类型
    private static final String CONNECT_SERVICE_TYPE = "_adb-tls-connect._tcp.";
    /**
     * Both service types are browsed at once, each with its own listener, so connect and pairing
     * ports are tracked separately.
     */
    private static final String PAIRING_SERVICE_TYPE = "_adb-tls-pairing._tcp.";
    /**
     * Bounds each connect probe, so isTcp5555Ready can block for up to 2400 ms when both the
     * loopback and the preferred address fail to answer.
     */
    private static final int SOCKET_CHECK_TIMEOUT_MS = 1200;

    // 进程内缓存：最近一次解析到的无线调试端口。
    private static volatile int sWirelessDebugPort = -1;

    // 进程内缓存：最近一次解析到的无线配对端口。
    private static volatile int sWirelessPairingPort = -1;

    // 进程内缓存：最近一次解析结果时间戳（毫秒）。
    private static volatile long sWirelessTs = 0L;

    /**
     * Refreshed by every isWirelessDebuggingEnabled call with a non-null context. It is returned
     * in place of a fresh check when the context is null.
     */
    private static volatile boolean sWirelessEnabledCached = false;

    /**
     * Freshness window measured against sWirelessTs. Because both ports share that one timestamp,
     * resolving either port renews the other as well.
     */
    private static final long WIRELESS_TTL_MS = 15_000L;

    /**
     * Set while discovery is active. startNsd and stopNsd flip it with getAndSet, so only one
     * caller starts discovery and only one tears it down.
     */
    private static final AtomicBoolean sNsdStarted = new AtomicBoolean(false);

    /**
     * Set by startNsd and cleared by stopNsd. resolve() reads it, so services found after a stop
     * are ignored.
     */
    private static NsdManager sNsdManager;
    private static NsdManager.DiscoveryListener sConnectListener;
    private static NsdManager.DiscoveryListener sPairingListener;
    /**
     * The application context is kept rather than the caller's context; it is used for the
     * NsdManager and the SharedPreferences file.
     */
    private static Context sAppContext;

    /**
     * Overwritten by each prepareForBroadcast branch and read through getLastDetail. Both methods
     * are synchronized on the class.
     */
    private static String lastDetail = "";

    private PhoneAdbHelper() {
        // utility class
    }

    /**
     * The probes run in order and return early: a reachable 5555 wins even when wireless debugging
     * is also on. The wireless branch returns true before any port is known; the status text then
     * says resolution is still pending. With a null context, the method uses the cached wireless
     * flag and skips discovery, and the USB check counts as off.
     */
    static synchronized boolean prepareForBroadcast(Context context) {
        String localAddress = context != null ? PhoneDiscoveryUtils.resolveLocalAddress(context) : null;
        if (isTcp5555Ready(localAddress)) {
            lastDetail = "5555 已就绪，车机端可直接连接。";
            return true;
        }

        if (isWirelessDebuggingEnabled(context)) {
            ensureWirelessDiscoveryStarted(context);
            int port = resolveWirelessDebugPort();
            if (port > 0) {
                lastDetail = "无线调试已开启，TLS 端口 " + port + " 已就绪（车机需先配对）。";
            } else {
                lastDetail = "无线调试已开启，正在解析 TLS 端口（请稍候）…";
            }
            return true;
        }

        // 只检测“是否开启 USB 调试”。
        boolean usbDebugEnabled = context != null && isUsbDebuggingEnabled(context);
        if (usbDebugEnabled) {
            lastDetail = "检测到 USB 调试已开启，但 5555 未就绪，请外部手动执行 adb tcpip 5555。";
        } else {
            lastDetail = "5555 未就绪，手机端不再管理无线调试，请外部手动开启。";
        }
        return false;
    }

    static synchronized String getLastDetail() {
        return lastDetail;
    }

    /**
     * Without an address, only the adb port properties and a loopback connect are checked.
     */
    static synchronized boolean isLegacyTcpReady() {
        return isTcp5555Ready(null);
    }

    static synchronized boolean isLegacyTcpReady(String address) {
        return isTcp5555Ready(address);
    }

    /**
     * The first source that reports enabled wins: the adb_wifi_enabled global setting equal to 1,
     * then either TLS-server property equal to "1". Reading the setting may throw, and that is
     * swallowed, so the property fallback still runs. Each property read spawns a getprop process.
     */
    static synchronized boolean isWirelessDebuggingEnabled(Context context) {
        if (context == null) {
            return sWirelessEnabledCached;
        }

        boolean enabled = false;
        try {
            int adbWifi = Settings.Global.getInt(context.getApplicationContext().getContentResolver(),
                    "adb_wifi_enabled",
                    0);
            enabled = (adbWifi == 1);
        } catch (Throwable ignored) {
            // Ignore
        }

        // 设置项未开启时，再参考系统属性做辅助判断。
        if (!enabled) {
            if ("1".equals(getSystemProperty("persist.adb.tls_server.enable"))
                    || "1".equals(getSystemProperty("service.adb.tls_server.enable"))) {
                enabled = true;
            }
        }

        // Stored even when false, so a later null-context call sees the latest result rather than
        // a stale true.
        sWirelessEnabledCached = enabled;
        return enabled;
    }

    static boolean isWirelessDebuggingEnabledCached() {
        return sWirelessEnabledCached;
    }

    /**
     * Example: a port resolved 10 s ago is returned as is; at 20 s old it is ignored and the table
     * scan runs instead. If the scan finds nothing, -1 comes back even though the old value is
     * still in memory.
     */
    static int resolveWirelessDebugPort() {
        long now = System.currentTimeMillis();
        if (sWirelessDebugPort > 0 && (now - sWirelessTs) < WIRELESS_TTL_MS) {
            return sWirelessDebugPort;
        }

        // 直接扫描 /proc/net/tcp：找 adbd 第一个 LISTEN 且端口 != 5555 的端口。
        return scanProcNetTcp();
    }

    /**
     * Unlike the debug port there is no fallback, so -1 means no pairing service was resolved
     * within the last 15 seconds.
     */
    static int resolveWirelessPairingPort() {
        long now = System.currentTimeMillis();
        if (sWirelessPairingPort > 0 && (now - sWirelessTs) < WIRELESS_TTL_MS) {
            return sWirelessPairingPort;
        }
        return -1;
    }

    static int getWirelessDebugPort() {
        return resolveWirelessDebugPort();
    }

    static int getWirelessPairingPort() {
        return resolveWirelessPairingPort();
    }

    static void startWirelessDiscovery(Context context) {
        ensureWirelessDiscoveryStarted(context);
    }

    static void stopWirelessDiscovery(Context context) {
        stopNsd();
    }

    /**
     * Stopping first clears the started flag. Without that, ensureWirelessDiscoveryStarted would
     * return at once. The restart also reloads the persisted ports.
     */
    static void refreshWirelessPorts(Context context) {
        stopNsd();
        ensureWirelessDiscoveryStarted(context);
    }

    /**
     * Loading persisted ports before discovery lets recent results survive a process restart. They
     * are still subject to the TTL: a port saved 60 s before loading fails the 15 s check and is
     * not returned from cache.
     */
    private static void ensureWirelessDiscoveryStarted(Context context) {
        if (sNsdStarted.get()) {
            return;
        }
        if (context == null) {
            return;
        }
        sAppContext = context.getApplicationContext();
        loadWirelessPorts();
        startNsd();
    }

    private static void startNsd() {
        // Claiming the flag up front blocks a second concurrent start. Every early exit below
        // resets it so a later call can retry.
        if (sNsdStarted.getAndSet(true)) {
            return;
        }
        if (sAppContext == null) {
            sNsdStarted.set(false);
            return;
        }

        NsdManager nsd = (NsdManager) sAppContext.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) {
            sNsdStarted.set(false);
            return;
        }

        sNsdManager = nsd;

        sConnectListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // A failed start on either service type tears down both discoveries and clears the
                // started flag.
                Log.w(TAG, "connect discovery start failed: " + errorCode);
                stopNsd();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Every found service is resolved, and a later resolution overwrites the port
                // stored by an earlier one.
                resolve(serviceInfo, true);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };

        sPairingListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "pairing discovery start failed: " + errorCode);
                stopNsd();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                resolve(serviceInfo, false);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };

        // If the first call throws, the second is not attempted and the flag is reset.
        try {
            nsd.discoverServices(CONNECT_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, sConnectListener);
            nsd.discoverServices(PAIRING_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, sPairingListener);
        } catch (Throwable t) {
            Log.w(TAG, "discoverServices failed", t);
            sNsdStarted.set(false);
        }
    }

    private static void stopNsd() {
        // Running only when the flag was set makes repeated stops harmless.
        if (!sNsdStarted.getAndSet(false)) {
            return;
        }

        NsdManager nsd = sNsdManager;
        if (nsd != null) {
            // Each stop has its own try block, so a failure on the connect listener does not
            // prevent stopping the pairing listener.
            try {
                if (sConnectListener != null) {
                    nsd.stopServiceDiscovery(sConnectListener);
                }
            } catch (Throwable ignored) {
                // Ignore
            }
            try {
                if (sPairingListener != null) {
                    nsd.stopServiceDiscovery(sPairingListener);
                }
            } catch (Throwable ignored) {
                // Ignore
            }
        }

        sNsdManager = null;
        sConnectListener = null;
        sPairingListener = null;
    }

    /**
     * Resolution is asynchronous. The listener captures isConnect to decide which static receives
     * the port, and a failure is only logged, leaving the previous port in place.
     */
    private static void resolve(NsdServiceInfo serviceInfo, boolean isConnect) {
        NsdManager nsd = sNsdManager;
        if (nsd == null || serviceInfo == null) {
            return;
        }

        try {
            nsd.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo failed, int errorCode) {
                    Log.w(TAG, (isConnect ? "connect" : "pairing") + " resolve failed: " + errorCode);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo resolved) {
                    int port = resolved != null ? resolved.getPort() : -1;
                    // A resolved service with port 0 or no info leaves the cache and its timestamp
                    // untouched.
                    if (port <= 0) {
                        return;
                    }
                    if (isConnect) {
                        sWirelessDebugPort = port;
                    } else {
                        sWirelessPairingPort = port;
                    }
                    sWirelessTs = System.currentTimeMillis();
                    persistWirelessPorts();
                    Log.i(TAG, (isConnect ? "connect" : "pairing") + " port resolved: " + port);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "resolveService failed", t);
        }
    }

    /**
     * All three values are written together, so unresolved ports are saved as -1. apply() commits
     * in the background without blocking the resolve callback.
     */
    private static void persistWirelessPorts() {
        if (sAppContext == null) {
            return;
        }

        try {
            SharedPreferences prefs = sAppContext.getSharedPreferences("xiaoxue_touping_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .putInt("wdb_port", sWirelessDebugPort)
                    .putInt("wdb_pairing_port", sWirelessPairingPort)
                    .putLong("wdb_ts", sWirelessTs)
                    .apply();
        } catch (Throwable ignored) {
            // Ignore
        }
    }

    /**
     * The defaults of -1 and 0 leave both ports unresolved when nothing has been saved yet.
     */
    private static void loadWirelessPorts() {
        if (sAppContext == null) {
            return;
        }

        try {
            SharedPreferences prefs = sAppContext.getSharedPreferences("xiaoxue_touping_prefs", Context.MODE_PRIVATE);
            sWirelessDebugPort = prefs.getInt("wdb_port", -1);
            sWirelessPairingPort = prefs.getInt("wdb_pairing_port", -1);
            sWirelessTs = prefs.getLong("wdb_ts", 0L);
        } catch (Throwable ignored) {
            // Ignore
        }
    }

    private static int scanProcNetTcp() {
        BufferedReader reader = null;
        try {
            // Each data row lists a socket with hex-encoded local address and port. The first line
            // is the column header, which the loop skips.
            reader = new BufferedReader(new FileReader("/proc/net/tcp"));
            String line;
            boolean header = true;
            while ((line = reader.readLine()) != null) {
                if (header) {
                    header = false;
                    continue;
                }

                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                // 格式示例：
                // 0: 0100007F:15B3 00000000:0000 0A 00000000:00000000 00:00000000 00000000     0        0 ...
                String[] parts = line.split("\\s+");
                // Index 3 holds the state column, index 7 the owner's uid, and index 0 is the slot
                // label such as "0:".
                if (parts.length < 8) {
                    continue;
                }

                String local = parts[1];
                String state = parts[3];
                // 0A is the kernel's code for a listening socket, so established and other
                // connections are skipped.
                if (!"0A".equalsIgnoreCase(state)) {
                    continue;
                }

                int idx = local.indexOf(':');
                if (idx < 0) {
                    continue;
                }

                String portHex = local.substring(idx + 1);
                // The port is hex. For example, "15B3" parses to 5555 and is excluded. A malformed
                // value throws, and the catch below ends the scan with -1.
                int port = Integer.parseInt(portHex, 16);
                // Only adbd's sockets count, and adbd runs as the shell user (uid 2000). The first
                // match other than 5555 in file order wins, and the result is not cached.
                if (port > 0 && port != 5555 && "2000".equals(parts[7])) {
                    return port;
                }
            }
        } catch (Throwable ignored) {
            // System might restrict access
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
                // Ignore
            }
        }

        return -1;
    }

    /**
     * The global adb_enabled value is checked first, then the same key in the secure table. Any
     * read failure counts as disabled.
     */
    static synchronized boolean isUsbDebuggingEnabled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            int enabledGlobal = Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0);
            if (enabledGlobal == 1) {
                return true;
            }
            int enabledSecure = Settings.Secure.getInt(resolver, Settings.Global.ADB_ENABLED, 0);
            return enabledSecure == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The cheap property check comes first. The connect probes follow, loopback and then the
     * caller's address, and the first success returns true.
     */
    private static boolean isTcp5555Ready(String preferredAddress) {
        if (matchesSystemTcpPort(5555)) {
            return true;
        }
        if (isHostPortOpen("127.0.0.1", 5555)) {
            return true;
        }
        // A null or empty address skips the third probe.
        if (!TextUtils.isEmpty(preferredAddress) && isHostPortOpen(preferredAddress, 5555)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first non-empty property is examined. A value of "0" there stops the chain and
     * gives false without consulting the later keys. A value matches when it is exactly the port
     * or ends with a colon and the port, as in "tcp:5555".
     */
    private static boolean matchesSystemTcpPort(int port) {
        String propPort = getSystemProperty("service.adb.tcp.port");
        if (TextUtils.isEmpty(propPort)) {
            propPort = getSystemProperty("persist.adb.tcp.port");
        }
        if (TextUtils.isEmpty(propPort)) {
            propPort = getSystemProperty("service.adb.listen_addrs");
        }
        if (TextUtils.isEmpty(propPort)) {
            return false;
        }
        String trimmed = propPort.trim();
        if (String.valueOf(port).equals(trimmed)) {
            return true;
        }
        return trimmed.endsWith(":" + port);
    }

    /**
     * Returns the first output line, trimmed, or an empty string on no output or any failure.
     * Standard error is merged into the same stream, so the line read may come from either.
     */
    private static String getSystemProperty(String key) {
        BufferedReader reader = null;
        Process process = null;
        try {
            process = new ProcessBuilder("getprop", key).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            // Waiting before returning, and destroying the process in finally, keeps each lookup
            // from leaving a getprop child running.
            process.waitFor();
            return line != null ? line.trim() : "";
        } catch (Throwable ignored) {
            return "";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
                // Ignore
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * A completed connect only shows that something accepts on that port; the socket is closed
     * right away without any protocol exchange.
     */
    private static boolean isHostPortOpen(String host, int port) {
        if (TextUtils.isEmpty(host) || port <= 0) {
            return false;
        }

        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), SOCKET_CHECK_TIMEOUT_MS);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) {
                // Ignore
            }
        }
    }
}
