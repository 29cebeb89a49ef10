package ds.cpuoverlay.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XposedHooksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkPackageKnowsOnlyTheAppsPackages() {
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
        XposedHooks.mView = new ImageView(app);
        XposedHooks.mIconArea = new LinearLayout(app);
        XposedHooks.mSbContents = new LinearLayout(app);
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
        assertTrue(XposedHooks.getPref(app, XposedHooks.ACTION_BLOCK_NOTIFICATION));
    }
}
