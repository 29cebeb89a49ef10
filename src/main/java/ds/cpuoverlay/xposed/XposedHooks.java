/*
 * Runs as an Xposed module inside other processes to show an app-supplied bitmap in the system UI
 * status bar and, on request, to drop ongoing notifications from the app's own packages. For
 * system UI, a status bar layout hook finds the icon area, the contents area and the clock, and
 * builds a detached ImageView. Separately, makeStatusBarView is hooked to register a broadcast
 * receiver, and addNotification is hooked to filter notifications. Bitmaps, positions and the
 * block flag arrive as broadcasts and live in static fields shared by these callbacks. The app's
 * App.onCreate is hooked to mark the module ready, and the system server gets PermissionGranter's
 * hooks.
 */
package ds.cpuoverlay.xposed;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LayoutInflated;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class XposedHooks implements IXposedHookInitPackageResources, IXposedHookLoadPackage, IXposedHookZygoteInit {

  public final static String PACKAGE_NAME  = XposedHooks.class.getPackage().getName();
  public static final String STATUSBAR_PACKAGE_NAME = "com.android.systemui";
  private static final String CLASS_PHONE_STATUSBAR = 
      "com.android.systemui.statusbar.phone.PhoneStatusBar";
  /**
   * API 18 and later (above JELLY_BEAN_MR1) use the public StatusBarNotification class and older
   * releases use the internal one. The name is passed as a string so the hooked addNotification
   * signature matches the release.
   */
  private static final String CLASS_STATUSBAR_NOTIF = 
      Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 ? "android.service.notification.StatusBarNotification" : 
          "com.android.internal.statusbar.StatusBarNotification";
  /**
   * Placement codes sent in ACTION_POSITION broadcasts and read by updateViewPosition.
   * POSITION_AUTO has no case there, so it, like any unknown code, leaves the view removed.
   */
  public static final int POSITION_RIGHT = 0;
  public static final int POSITION_LEFT = 1;
  public static final int POSITION_BEHIND_CLOCK = 2;
  public static final int POSITION_AUTO = 3;

  /**
   * Actions handled by the receiver registered in makeStatusBarView. XposedManager sends them with
   * the extras "bitmap", "position" and "enable".
   */
  public static final String ACTION_UPDATE = "ds.cpuoverlay.ACTION_UPDATE";
  public static final String ACTION_POSITION = "ds.cpuoverlay.ACTION_POSITION";
  public static final String ACTION_BLOCK_NOTIFICATION = "ds.cpuoverlay.ACTION_BLOCK_NOTIFICATION";
  /** Held only by the app (signature level), so other apps' broadcasts don't reach the receiver. */
  public static final String PERMISSION_STATUS_BAR = "ds.cpuoverlay.permission.STATUS_BAR";
  private static final String TAG = "CoolTool";
  public static String MODULE_PATH = null;

  /**
   * Set by the layout hook and only used to abort that hook when the status_bar id is not found.
   */
  static ViewGroup mRootView;

  /**
   * The two candidate parents for mView. Before API 17 both refer to the same icon container.
   */
  static ViewGroup mIconArea, mSbContents;
  static Context mContext;
  /**
   * Created by the layout hook but given a parent only by updateViewPosition, so it stays off
   * screen until the first ACTION_POSITION broadcast.
   */
  static ImageView mView;
  /**
   * Captured from makeStatusBarView. Its mContext is used to register the receiver and to read the
   * block setting.
   */
  static Object mPhoneStatusBar;
  /**
   * Last received position code. It starts at 0, which is POSITION_RIGHT.
   */
  static int mContainerPosition;
  /**
   * True only when the clock is missing from the icon area but found under mSbContents. In that
   * case POSITION_RIGHT appends to mSbContents instead.
   */
  static boolean mClockInSbContents = false;
  /**
   * Restored from settings when the status bar is built, changed by ACTION_BLOCK_NOTIFICATION, and
   * checked on every addNotification call.
   */
  static boolean mShouldBlockNotification = false;

  private static XSharedPreferences prefs;

  /**
   * Registered with a null handler, so onReceive runs on the system UI main thread, where changing
   * mView is allowed.
   */
  static BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(ACTION_UPDATE)) {
        if (mView == null) {
          Log.e(TAG, "sb view container is null");
        } else {
          // A bitmap extra that is present but null leaves the current image. A missing extra
          // clears the image, which is what sendUpdateBroadcast(ctx, null) produces.
          if (intent.hasExtra("bitmap")) {
            Bitmap bm = intent.getParcelableExtra("bitmap");
            if (bm != null) {
              mView.setImageBitmap(bm);
            }
          } else {
            mView.setImageBitmap(null);
          }
        }
      } else if (intent.getAction().equals(ACTION_POSITION)) {
        // A missing extra selects POSITION_RIGHT, and the view is re-placed at once.
        mContainerPosition = intent.getIntExtra("position", POSITION_RIGHT);
        updateViewPosition();
      } else if (intent.getAction().equals(ACTION_BLOCK_NOTIFICATION)) {
        try {
          // The flag is set before it is persisted, so if writing the setting throws, the
          // in-memory value still applies until getPref reloads it.
          XposedHooks.mShouldBlockNotification = intent.getBooleanExtra("enable", false);
          savePref(context, ACTION_BLOCK_NOTIFICATION, mShouldBlockNotification);
        } catch (Exception e) {
          XposedBridge.log(e);
        }
      }
    }
  };

  /**
   * Cached result of the gemini_support property; null means it has not been read yet.
   */
  private static Boolean mHasGeminiSupport = null;

  static void log(String msg) {
    XposedBridge.log(TAG + ": " + msg);
  }

  @Override
  public void initZygote(StartupParam startupParam) {
    MODULE_PATH = startupParam.modulePath;
  }

  // status bar related stuff
  public static void init(final ClassLoader classLoader) {
    try {

      final Class<?> clsPhoneStatusbar = XposedHelpers.findClass(CLASS_PHONE_STATUSBAR, classLoader);

      // The context exists once the status bar view is built, so the receiver is registered here.
      // The block flag is restored first, before any broadcast can change it.
      XposedHelpers.findAndHookMethod(clsPhoneStatusbar, "makeStatusBarView", new XC_MethodHook() {
        @Override
        protected final void afterHookedMethod(MethodHookParam param) {
          mPhoneStatusBar = param.thisObject;
          mContext = (Context) XposedHelpers.getObjectField(mPhoneStatusBar, "mContext");
          mShouldBlockNotification = getPref(mContext, ACTION_BLOCK_NOTIFICATION);
          IntentFilter filter = new IntentFilter();
          filter.addAction(ACTION_UPDATE);
          filter.addAction(ACTION_POSITION);
          filter.addAction(ACTION_BLOCK_NOTIFICATION);
          mContext.registerReceiver(mBroadcastReceiver, filter, PERMISSION_STATUS_BAR, null);
        }
      });

      XC_MethodHook addNotificationHook = new XC_MethodHook() {

        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
          // Before API 21 the signature is (IBinder key, notification), and from API 21 it is
          // (notification, RankingMap), so the notification sits at index 1 or 0.
          Object statusBarNotification = param.args[Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 1 : 0];
          String pkg = (String) XposedHelpers.getObjectField(statusBarNotification, "pkg");
          boolean isOngoing = (Boolean) XposedHelpers.callMethod(statusBarNotification, "isOngoing");
          log("addNotificationViews: pkg=" + pkg + "; id=" + XposedHelpers.getIntField(statusBarNotification, "id")
              + "; iconId=" + ((Notification) XposedHelpers.getObjectField(statusBarNotification, "notification")).icon
              + "; ongoing=" + isOngoing
              );
          // Setting a result in a before hook skips the original addNotification, so the
          // notification never reaches the status bar. All three conditions must hold, so a
          // non-ongoing notification from the app is still shown.
          if (isOngoing && mShouldBlockNotification && checkPackage(pkg)) {
            param.setResult(null);
            log("Notification blocked");
          }
        }

      };

      // The overload must match the release's signature exactly. A mismatch throws into the outer
      // catch, which leaves the makeStatusBarView hook already in place.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        XposedHelpers.findAndHookMethod(clsPhoneStatusbar, "addNotification",
            IBinder.class, CLASS_STATUSBAR_NOTIF, addNotificationHook);
      } else {
        Class<?> rankingMapClass = XposedHelpers.findClass("android.service.notification.NotificationListenerService.RankingMap", classLoader);
        XposedHelpers.findAndHookMethod(clsPhoneStatusbar, "addNotification",
            CLASS_STATUSBAR_NOTIF, rankingMapClass, addNotificationHook);
      }
    } catch (Throwable t) {
      XposedBridge.log(t);
    }
  }

  public static void initResources(
      XC_InitPackageResources.InitPackageResourcesParam resparam) {
    try {
      // This name is first hooked with an empty callback only to probe whether hooking it works.
      // If that throws, the name falls back to gemini_super_status_bar when hasGeminiSupport() is
      // true, or to super_status_bar otherwise, and the chosen name is then hooked for real.
      String sbResName = "lenovo_gemini_super_status_bar";
      try {
        resparam.res.hookLayout(STATUSBAR_PACKAGE_NAME, "layout", sbResName, new XC_LayoutInflated() {
          @Override
          public void handleLayoutInflated(LayoutInflatedParam liparam) {
          }
        });
      } catch (Throwable t) {
        sbResName = hasGeminiSupport() ? "gemini_super_status_bar" : "super_status_bar";
      }
      resparam.res.hookLayout(STATUSBAR_PACKAGE_NAME, "layout", sbResName, new XC_LayoutInflated() {
        @Override
        public void handleLayoutInflated(LayoutInflatedParam liparam) {
          // Ids are resolved from the system UI package at inflate time. A missing status_bar or
          // icon container returns early, leaving mView null so the receiver and
          // updateViewPosition do nothing.
          mRootView = (ViewGroup) liparam.view.findViewById(liparam.res.getIdentifier("status_bar", "id", 
              STATUSBAR_PACKAGE_NAME));
          if (mRootView == null) return;
          // API 17 and later use system_icon_area plus a separate status_bar_contents. Older
          // releases use icons for both roles.
          String containerName = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? "system_icon_area" : "icons";
          mIconArea = (ViewGroup) liparam.view.findViewById(liparam.res.getIdentifier(containerName, "id", STATUSBAR_PACKAGE_NAME));
          if (mIconArea == null) return;
          mSbContents = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? (ViewGroup) liparam.view.findViewById(liparam.res.getIdentifier("status_bar_contents", "id", STATUSBAR_PACKAGE_NAME)) : mIconArea;
          // The clock is searched in the icon area first and then in mSbContents. Only a hit in
          // the second search sets mClockInSbContents.
          TextView clock = (TextView) mIconArea.findViewById(liparam.res.getIdentifier("clock", "id", STATUSBAR_PACKAGE_NAME));
          if (clock == null) {
            clock = (TextView) mSbContents.findViewById(liparam.res.getIdentifier("clock", "id", STATUSBAR_PACKAGE_NAME));
            mClockInSbContents = clock != null;
            if (mClockInSbContents) {
              log("clock in the sb content area");
            }
          } else {
            log("clock in the icon area");
          }

          // The view gets the status bar's context and vertically centered LinearLayout params.
          // MATRIX scale draws the bitmap at its own pixel size instead of fitting it to the view.
          mView = new ImageView(liparam.view.getContext());
          {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            mView.setLayoutParams(lp);
            mView.setScaleType(ImageView.ScaleType.MATRIX);
          }
        }
      });
    } catch (Throwable th) {
      XposedBridge.log(th);
    }
  }

  /**
   * Detaches mView from both possible parents first, because addView throws if the child already
   * has a parent, while removeView on a non-child does nothing. It then re-adds mView according to
   * mContainerPosition. For example, POSITION_RIGHT on API 19 with the clock in the icon area
   * inserts at index 0 of mIconArea, and POSITION_BEHIND_CLOCK appends after the icon area's last
   * child.
   */
  static void updateViewPosition() {
    if (mView == null || mSbContents == null || mIconArea == null) return;
    mSbContents.removeView(mView);
    mIconArea.removeView(mView);
    ViewGroup parent;
    ImageView view;
    int position;
    switch (mContainerPosition) {
    case POSITION_BEHIND_CLOCK:
      parent = mIconArea;
      view = mView;
      position = mIconArea.getChildCount();
      break;
    case POSITION_RIGHT:
      if (mClockInSbContents) {
        mSbContents.addView(mView);
        return;
      }
      parent = mIconArea;
      view = mView;
      // On API 16 and earlier, index 1 places the view after the first child of the icons
      // container.
      position = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? 0 : 1;
      break;
    case POSITION_LEFT:
      parent = mSbContents;
      view = mView;
      position = 0;
      break;
    // POSITION_AUTO and unknown codes return here after the removals, leaving the view detached.
    default:
      return;
    }
    parent.addView(view, position);
  }

  @Override
  public void handleInitPackageResources(
      final XC_InitPackageResources.InitPackageResourcesParam resparam) {
    if (resparam.packageName.equals(STATUSBAR_PACKAGE_NAME)) {
      log("Hook layouts");
      initResources(resparam);
    }
  }

  @Override
  public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) {
    if (lpparam.packageName.equals(STATUSBAR_PACKAGE_NAME)) {
      log("hook statusbar stuff");
      init(lpparam.classLoader);
    }

    // For the app's own packages, the static_prefs file is opened as XSharedPreferences and made
    // world readable, and App.onCreate is hooked so the app can tell the module is active.
    if (checkPackage(lpparam.packageName)) {
      log("hook cooltool stuff");
      prefs = new XSharedPreferences(lpparam.packageName, "static_prefs");
      prefs.makeWorldReadable();
      initCoolToolHooks(prefs, lpparam.classLoader);
    }

    // The system server loads under the package name "android"; the permission hooks there are
    // left to PermissionGranter.
    if (lpparam.packageName.equals("android")) {
      log("hook permissions stuff");
      PermissionGranter.grant(lpparam.classLoader);
    }
  }

  /**
   * Stores the flag as 1 or 0, keyed by the action string. It goes to Settings.Secure on API 17
   * and later and to Settings.System before that, the same tables getPref reads.
   */
  static void savePref(Context ctx, String key, boolean value) {
    ContentResolver cr = ctx.getContentResolver();
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      Settings.Secure.putInt(cr, key, value ? 1 : 0);
    } else {
      Settings.System.putInt(cr, key, value ? 1 : 0);
    }
  }

  /**
   * A missing setting throws SettingNotFoundException and yields false, so blocking stays off
   * until a broadcast enables it. Any stored value other than 1 also reads as false.
   */
  static boolean getPref(Context ctx, String key) {
    boolean ok = false;
    try {
      ContentResolver cr = ctx.getContentResolver();
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
        ok = Settings.Secure.getInt(cr, key) == 1;
      } else {
        ok = Settings.System.getInt(cr, key) == 1;
      }
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }
    return ok;
  }

  /**
   * Exact, case-sensitive match against Constants.COOLTOOL_PACKAGE_NAMES. A null pkg gives false,
   * because equals(null) is false.
   */
  public static boolean checkPackage(String pkg) {
    for (String p : Constants.COOLTOOL_PACKAGE_NAMES)
      if (p.equals(pkg)) return true;
    return false;
  }

  /**
   * After the app's App.onCreate returns, sets its static xposedReady to true. That is the field
   * XposedManager.isXposedEnabled reads.
   */
  private void initCoolToolHooks(final XSharedPreferences prefs, 
      final ClassLoader cl) {
    try {
      final Class<?> coolToolApp = XposedHelpers.findClass(
          "ds.cpuoverlay.App", cl);
      XposedHelpers.findAndHookMethod(coolToolApp, "onCreate", new XC_MethodHook() {
        @Override
        protected void afterHookedMethod(MethodHookParam param) {
          log("App.onCreate hooked");
          XposedHelpers.setStaticBooleanField(coolToolApp, "xposedReady", true);
        }
      });
    } catch (Throwable th) {
      XposedBridge.log(th);
    }
  }

  /**
   * Reads the property once through SystemProp and caches it. A failed read returns the default,
   * so false is cached too.
   */
  public static boolean hasGeminiSupport() {
    return mHasGeminiSupport != null ? mHasGeminiSupport : (mHasGeminiSupport = SystemProp.getBoolean(
        "ro.mediatek.gemini_support", false));
  }

}
