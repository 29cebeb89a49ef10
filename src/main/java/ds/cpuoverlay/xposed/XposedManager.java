/*
 * Lets the app talk to the status bar hooks. Each send method builds a broadcast with one of
 * XposedHooks' actions and the extra its receiver reads, and the checks report whether injection
 * is wanted and whether the module's App.onCreate hook set App.xposedReady.
 */
package ds.cpuoverlay.xposed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import ds.cpuoverlay.App;

public class XposedManager {

  public static boolean isInjectToStatusBar() {
    return App.cpuoverlayPrefs().getBoolean("xposedSBInject", false) && isXposedEnabled();
  }

  public static boolean isXposedEnabled() {
    return App.xposedReady;
  }

  public static void sendUpdateBroadcast(Context context, Bitmap bm) {
    Intent intent = new Intent(XposedHooks.ACTION_UPDATE);
    // With a null bitmap the extra is left out, which the receiver treats as a request to clear
    // the image.
    if (bm != null) {
    intent.putExtra("bitmap", bm);
    }
    context.sendBroadcast(intent);
  }

  public static void sendPositionBroadcast(Context context, int position) {
    Intent intent = new Intent(XposedHooks.ACTION_POSITION);
    intent.putExtra("position", position);
    context.sendBroadcast(intent);
  }

  public static void sendBlockNotificationBroadcast(Context context, boolean enable) {
    Intent intent = new Intent(XposedHooks.ACTION_BLOCK_NOTIFICATION);
    intent.putExtra("enable", enable);
    context.sendBroadcast(intent);
  }


}
