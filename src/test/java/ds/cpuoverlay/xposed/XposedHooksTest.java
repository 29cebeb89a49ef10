package ds.cpuoverlay.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.systemui.statusbar.phone.PhoneStatusBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Member;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * XposedHooks keeps its views, position and block flag in static fields, which these tests set and
 * read directly.
 */
@RunWith(RobolectricTestRunner.class)
public class XposedHooksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkPackageKnowsOnlyTheAppsPackages() {
        // Only the app's own packages match, not the status bar.
        assertTrue(XposedHooks.checkPackage("ds.cooltool"));
        assertTrue(XposedHooks.checkPackage("ds.cpuoverlay"));
        assertFalse(XposedHooks.checkPackage("com.android.systemui"));
    }

    @Test
    public void blockNotificationSettingIsSavedAndReadBack() {
        assertFalse(XposedHooks.getPref(app, XposedHooks.ACTION_BLOCK_NOTIFICATION));
        XposedHooks.savePref(app, XposedHooks.ACTION_BLOCK_NOTIFICATION, true);
        assertTrue(XposedHooks.getPref(app, XposedHooks.ACTION_BLOCK_NOTIFICATION));
        XposedHooks.savePref(app, XposedHooks.ACTION_BLOCK_NOTIFICATION, false);
        assertFalse(XposedHooks.getPref(app, XposedHooks.ACTION_BLOCK_NOTIFICATION));
    }

    @Test
    public void receiverHandlesItsThreeActions() {
        // The receiver works on these static fields, so they are set before any broadcast is
        // delivered.
        XposedHooks.mView = new ImageView(app);
        XposedHooks.mIconArea = new LinearLayout(app);
        XposedHooks.mSbContents = new LinearLayout(app);
        // This icon holds index 0, so mView is expected at index 1 behind the clock.
        XposedHooks.mIconArea.addView(new ImageView(app));

        Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        XposedManager.sendUpdateBroadcast(app, bm);
        XposedManager.sendPositionBroadcast(app, XposedHooks.POSITION_BEHIND_CLOCK);
        XposedManager.sendBlockNotificationBroadcast(app, true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // the receiver is registered in the status bar process; deliver the broadcasts as it would
        for (android.content.Intent intent : org.robolectric.Shadows.shadowOf(app).getBroadcastIntents())
            XposedHooks.mBroadcastReceiver.onReceive(app, intent);

        assertNotNull(((BitmapDrawable) XposedHooks.mView.getDrawable()).getBitmap());
        assertEquals(XposedHooks.POSITION_BEHIND_CLOCK, XposedHooks.mContainerPosition);
        assertEquals(1, XposedHooks.mIconArea.indexOfChild(XposedHooks.mView));
        assertTrue(XposedHooks.mShouldBlockNotification);
        // The receiver also saves the block flag as the setting.
        assertTrue(XposedHooks.getPref(app, XposedHooks.ACTION_BLOCK_NOTIFICATION));
    }

    @Test
    public void statusBarHookBlocksOnlyTheAppsOngoingNotification() throws Throwable {
        // hooks is static; clearing it leaves runHooked only the hooks this test records.
        XposedHelpers.hooks.clear();
        XC_LoadPackage.LoadPackageParam load = new XC_LoadPackage.LoadPackageParam();
        load.packageName = XposedHooks.STATUSBAR_PACKAGE_NAME;
        load.classLoader = app.getClassLoader();
        new XposedHooks().handleLoadPackage(load);
        // Blocking is on from here; only a received false would turn it off.
        XposedHooks.savePref(app, XposedHooks.ACTION_BLOCK_NOTIFICATION, true);

        PhoneStatusBar statusBar = new PhoneStatusBar(app);
        runHooked(statusBar, "makeStatusBarView");
        // another installed app's broadcast does not reach the status bar; the app's own does
        PackageInfo player = new PackageInfo();
        player.packageName = "com.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        shadowOf(app.getPackageManager()).installPackage(player);
        XposedManager.sendBlockNotificationBroadcast(app.createPackageContext(player.packageName, 0), false);
        XposedManager.sendPositionBroadcast(app, XposedHooks.POSITION_LEFT);
        ShadowLooper.idleMainLooper();
        // The position arrived, so the status bar side was listening when the other package's
        // false was sent.
        assertEquals(XposedHooks.POSITION_LEFT, XposedHooks.mContainerPosition);
        Notification ongoing = new Notification.Builder(app, "overlay").setOngoing(true).build();
        for (String pkg : new String[]{"ds.cooltool", "com.example.player"})
            runHooked(statusBar, "addNotification", new StatusBarNotification(pkg, pkg, 1, null, 0, 0, ongoing, Process.myUserHandle(), null, 0), null);
        // Blocking is still on, so the app's ongoing notification is dropped and only the other
        // package's is shown.
        assertEquals(Collections.singletonList("com.example.player"), statusBar.shown);
    }

    /** Calls the object's method through the hooks that the module recorded, as the host does. */
    private static void runHooked(Object target, String name, Object... args) throws Throwable {
        // Matches by name and exact declaring class: every hooked overload of that name gets these
        // arguments, and superclass hooks never run.
        for (Map.Entry<Member, List<XC_MethodHook>> hook : XposedHelpers.hooks.entrySet())
            if (hook.getKey().getName().equals(name) && hook.getKey().getDeclaringClass() == target.getClass())
                for (XC_MethodHook callback : hook.getValue())
                    callback.call(hook.getKey(), target, args);
    }
}
