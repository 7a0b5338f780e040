/*
 * Test helpers that keep stub state as one-value files under the directory named by
 * TOUPING_STUBS_DIR: props/<key>, settings/<table>/<key>, and a root-only marker file. Every
 * writer goes through write, which creates the parent directories and appends a newline; setting
 * trims that newline back off, so a value stored with putSetting reads back unchanged. clearStubs
 * removes the whole tree. The remaining helpers poll a condition, join threads by name prefix, and
 * gather TextView text from a view tree.
 */
package com.jalbevo.touping;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * 测试辅助：读写 stubs/settings 与 stubs/getprop 的值文件（目录由 TOUPING_STUBS_DIR 给出），等待后台线程。
 */
final class TestSupport {
    /**
     * Read once when the class loads; if the variable is unset, Paths.get receives null and class
     * initialization fails.
     */
    private static final Path DIR = Paths.get(System.getenv("TOUPING_STUBS_DIR"));

    private TestSupport() {
    }

    /** 清空所有 settings 与属性。 */
    static void clearStubs() throws IOException {
        if (Files.exists(DIR)) {
            try (Stream<Path> files = Files.walk(DIR)) {
                // Reverse order visits children before their parent directories, so each directory
                // is already empty when its own delete runs; the root is deleted as well, and
                // delete results are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** VirtualDisplayManager 单例在沙箱里跨测试存活：测试各自从头创建。 */
    static void resetVirtualDisplayManager() throws ReflectiveOperationException {
        Field instance = VirtualDisplayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        instance.set(null, null);
    }

    static void setProp(String key, String value) throws IOException {
        write(DIR.resolve("props").resolve(key), value);
    }

    static void putSetting(String table, String key, String value) throws IOException {
        write(DIR.resolve("settings").resolve(table).resolve(key), value);
    }

    /** 此后 stubs/settings 只在 stubs/su 下运行，如同需要 root 才能读写设置的设备。 */
    static void settingsNeedRoot() throws IOException {
        write(DIR.resolve("root-only"), "");
    }

    /** 设置的当前值；未设置时为 null。 */
    static String setting(String table, String key) {
        Path file = DIR.resolve("settings").resolve(table).resolve(key);
        try {
            // trim strips the newline added by write, e.g. putSetting("system", "k", "1") stores
            // "1\n" and this returns "1".
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms for up to 15 s, and it is checked again before each
        // deadline test.
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the background work");
            }
            Thread.sleep(20);
        }
    }

    /** 等名字以 prefix 开头的后台线程结束。 */
    static void joinThreads(String prefix) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The calling thread is skipped, because joining itself would block for the full
            // timeout. Only threads alive at the snapshot are joined, each for up to 15 s.
            if (thread.getName().startsWith(prefix) && thread != Thread.currentThread()) {
                thread.join(15_000L);
            }
        }
    }

    /** 视图树里所有 TextView 的文字，一行一个。 */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Text is collected depth first in child order, and empty text still adds a line; views
        // that are neither type add nothing.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static void write(Path file, String value) throws IOException {
        Files.createDirectories(file.getParent());
        // Any existing file is overwritten.
        Files.write(file, (value + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
