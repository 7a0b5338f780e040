/*
 * Drives the app through one scripted run inside the Robolectric sandbox. It registers an external
 * display flagged for presentation and resolves the launcher activity from the manifest instead of
 * naming it. It waits for the panel's background check, then renders the panel and any shown
 * CastPresentation to PNG. Next it sends the wake broadcast, builds the service from the intent
 * that WakeReceiver started, and waits for the notification to leave its waiting text. The display
 * must exist before the activity starts so that onStart finds it, and the service's worker must
 * finish before the run ends.
 */
package com.jalbevo.touping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * 应用的启动入口（不是测试，mvn -B test 不会运行它）：在 Robolectric 里扮演 Android 宿主。
 * 接上一块演示屏，启动清单里的 MAIN/LAUNCHER 页面，打印面板文字并写出 target/panel.png 与
 * target/navigation.png；再发车机唤醒广播，运行被拉起的桥服务，打印其通知。
 * 运行：mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int displayId = ShadowDisplayManager.addDisplay("w640dp-h360dp-xhdpi", Display.TYPE_EXTERNAL);
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        // Without FLAG_PRESENTATION the display is not listed under DISPLAY_CATEGORY_PRESENTATION,
        // and the panel would show no navigation screen.
        shadowOf(dm.getDisplay(displayId)).setFlags(Display.FLAG_PRESENTATION);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if this package declares no launcher activity, which ends the run.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends android.app.Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class);
        // setup drives create, start, resume and visible, so onStart has already tried to show the
        // presentation.
        android.app.Activity panel = Robolectric.buildActivity(activityClass).setup().get();
        View panelView = panel.getWindow().getDecorView();
        String unknown = app.getString(R.string.scrcpy_server_unknown);
        // Idling the main looper inside the loop lets the check thread's runOnUiThread update
        // land; the loop ends once the unknown text is gone.
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !TestSupport.texts(panelView).contains(unknown);
        });
        System.out.println("== 状态面板 ==\n" + TestSupport.texts(panelView));
        writePng(panelView, 720, 1440, "target/panel.png");

        // The dialog is printed only if it is a showing CastPresentation, so a run without virtual
        // display mode skips this block without failing.
        Dialog navigation = ShadowDialog.getLatestDialog();
        if (navigation instanceof CastPresentation && navigation.isShowing()) {
            Display display = ((CastPresentation) navigation).getDisplay();
            System.out.println("== 演示屏 " + display.getDisplayId() + " 上的导航界面 ==\n"
                    + TestSupport.texts(navigation.getWindow().getDecorView()));
            writePng(navigation.getWindow().getDecorView(), 1280, 720, "target/navigation.png");
        }

        // The explicit intent targets WakeReceiver directly. Idling the looper delivers it, so the
        // receiver's service start is recorded.
        app.sendBroadcast(new Intent(app, WakeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<PhoneDiscoveryService> service =
                Robolectric.buildService(PhoneDiscoveryService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String waiting = app.getString(R.string.scrcpy_server_notify_waiting);
        // Id 1 matches the service's notification id; the wait ends once the worker has replaced
        // the waiting text.
        TestSupport.waitUntil(() -> !waiting.equals(
                shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
        Notification n = shadowOf(nm).getNotification(1);
        System.out.println("== 桥服务通知 ==\n" + n.extras.getString(Notification.EXTRA_TITLE)
                + "\n" + n.extras.getString(Notification.EXTRA_TEXT));
        // destroy queues the settings restore on the service's executor, whose thread gets the
        // default pool- name prefix from Executors.
        service.destroy();
        // 服务在后台线程恢复设置：等它做完再退出
        TestSupport.joinThreads("pool-");
    }

    private static void writePng(View view, int width, int height, String file) throws Exception {
        // EXACTLY specs force the given pixel size whatever the view prefers, so the PNG has the
        // requested dimensions.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; FileOutputStream throws if the
        // target folder does not exist.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("已写出 " + file);
    }
}
