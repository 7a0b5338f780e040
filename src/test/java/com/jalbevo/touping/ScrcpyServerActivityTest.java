/*
 * Launches ScrcpyServerActivity in the sandbox and checks four things. These are the panel after
 * its background check, the start, copy and close buttons, and the CastPresentation on an added
 * presentation display while virtual display mode is on. The last is the navigation screen's
 * toggle and its demo destination. Views are found by walking the tree for a type and an exact
 * text, so the tests depend on visible strings rather than ids. Each test starts from cleared
 * stubs and a reset VirtualDisplayManager.
 */
package com.jalbevo.touping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScrcpyServerActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.clearStubs();
        // The presentation test expects a CastPresentation on its first launch after this reset,
        // so the reset must leave virtual display mode active.
        TestSupport.resetVirtualDisplayManager();
    }

    @After
    public void tearDown() throws InterruptedException {
        // 面板的检测线程会改写 PhoneAdbHelper 的静态 detail：等它们结束，免得影响下一个测试。
        TestSupport.joinThreads("panel-check");
    }

    @Test
    public void panelShowsAdbStateFromPropsAndStoppedServiceAfterCheck() throws Exception {
        TestSupport.setProp("service.adb.tcp.port", "5555");
        // Launching runs onCreate, whose refreshStatus starts the check with the 5555 property
        // already stubbed.
        View panel = launch().get().getWindow().getDecorView();
        waitForCheck(panel);
        String texts = TestSupport.texts(panel);
        // The label in front of the ready text comes from the status template, so rewording the
        // template breaks this match.
        assertTrue(texts, texts.contains("ADB：" + app.getString(R.string.scrcpy_server_adb_ready)));
        assertTrue(texts, texts.contains("5555 已就绪，车机端可直接连接。"));
        // The service is never started in this test, so the running flag stays false.
        assertTrue(texts, texts.contains(app.getString(R.string.scrcpy_server_service_stopped)));
    }

    @Test
    public void buttonsStartServiceCopyPathAndClose() throws Exception {
        ScrcpyServerActivity activity = launch().get();
        View panel = activity.getWindow().getDecorView();

        // Robolectric records the service start instead of running the service, so only the
        // recorded intent is checked.
        click(panel, R.string.scrcpy_server_start_service);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.jalbevo.touping.action.START", started.getAction());
        assertEquals(PhoneDiscoveryService.class.getName(), started.getComponent().getClassName());

        click(panel, R.string.scrcpy_server_copy_path);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected path comes from the same resolver, so any resolved path passes; an empty
        // one would produce the failure toast instead.
        assertEquals(PhoneServerPathResolver.resolve(activity),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.scrcpy_server_copy_done), ShadowToast.getTextOfLatestToast());

        click(panel, R.string.scrcpy_server_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presentationDisplayShowsNavigationOnlyWhileVirtualDisplayModeIsOn() throws Exception {
        int displayId = addPresentationDisplay();
        ActivityController<ScrcpyServerActivity> controller = launch();
        // launch already ran onStart, so the presentation was shown during setup.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof CastPresentation);
        assertTrue(shown.isShowing());
        assertEquals(displayId, ((CastPresentation) shown).getDisplay().getDisplayId());
        // Stopping the activity must dismiss the dialog through onStop.
        controller.stop();
        assertFalse(shown.isShowing());

        VirtualDisplayManager.getInstance(app).stop();
        // Resetting clears the remembered latest dialog, so a null afterwards proves the second
        // launch showed none.
        ShadowDialog.reset();
        launch();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void navigationScreenTogglesKeepsStateAndStoresDemoDestination() throws Exception {
        addPresentationDisplay();
        launch();
        CastPresentation presentation = (CastPresentation) ShadowDialog.getLatestDialog();
        View screen = presentation.getWindow().getDecorView();
        NavigationView nav = find(screen, NavigationView.class);

        // Clicking the start text turns navigating on; a newly built NavigationView also reports
        // navigating, which shows the state outlives the view.
        findText(screen, "开始导航").performClick();
        assertTrue(nav.isNavigating());
        assertTrue(new NavigationView(presentation.getContext(), new PlaceholderMapBackend()).isNavigating());

        // A long click on the unset destination stores the demo destination in the navigation
        // preferences.
        findText(screen, "目的地：未设置").performLongClick();
        assertEquals("示例目的地·人民广场", app.getSharedPreferences("xiaoxue_nav_state", Context.MODE_PRIVATE)
                .getString("destination", null));
    }

    private ActivityController<ScrcpyServerActivity> launch() {
        return Robolectric.buildActivity(ScrcpyServerActivity.class).setup();
    }

    private int addPresentationDisplay() {
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    /**
     * Each poll idles the main looper so posted UI updates land, and stops once the unknown text
     * is gone.
     */
    private void waitForCheck(View panel) throws InterruptedException {
        String unknown = app.getString(R.string.scrcpy_server_unknown);
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !TestSupport.texts(panel).contains(unknown);
        });
    }

    /**
     * Idling after the click runs whatever the handler posted to the main thread before the test
     * checks results.
     */
    private void click(View root, int textRes) {
        findText(root, app.getString(textRes)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView findText(View root, String text) {
        TextView found = find(root, TextView.class, text);
        if (found == null) {
            // The error names the missing text, so a renamed string is easy to trace.
            throw new AssertionError("no view shows " + text);
        }
        return found;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, null);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // The search is depth-first in child order and returns the first hit. A non-null text is
        // compared only when the type is TextView or a subclass, as in findText, because the cast
        // to TextView requires that.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
