package ds.cpuoverlay.xposed;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

/**
 * Hooks the system server ("android") so that the app's packages get what a person cannot grant
 * from inside the app: drawing the overlay, and seeing which app is in front for the exclusion list.
 */
class PermissionGranter {

  private static final String CLASS_PERMISSION_MANAGER = "com.android.server.pm.permission.PermissionManagerService";
  private static final String CLASS_APP_OPS = "com.android.server.appop.AppOpsService";
  /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW, which Settings.canDrawOverlays checks. */
  private static final int OP_SYSTEM_ALERT_WINDOW = 24;
  private static final String[] GRANTED = {Manifest.permission.SYSTEM_ALERT_WINDOW, "android.permission.REAL_GET_TASKS"};

  static void grant(final ClassLoader classLoader) {
    try {
      final Class<?> clsPermissionManager = XposedHelpers.findClass(CLASS_PERMISSION_MANAGER, classLoader);
      XposedHelpers.findAndHookMethod(clsPermissionManager, "checkPermission",
          String.class, String.class, int.class, new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
          if (!XposedHooks.checkPackage((String) param.args[1])) return;
          for (String permission : GRANTED)
            if (permission.equals(param.args[0])) param.setResult(PackageManager.PERMISSION_GRANTED);
        }
      });
    } catch (Throwable t) {
      XposedBridge.log(t);
    }

    try {
      final Class<?> clsAppOps = XposedHelpers.findClass(CLASS_APP_OPS, classLoader);
      XposedHelpers.findAndHookMethod(clsAppOps, "checkOperation",
          int.class, int.class, String.class, new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
          if ((Integer) param.args[0] == OP_SYSTEM_ALERT_WINDOW && XposedHooks.checkPackage((String) param.args[2]))
            param.setResult(AppOpsManager.MODE_ALLOWED);
        }
      });
    } catch (Throwable t) {
      XposedBridge.log(t);
    }
  }
}
