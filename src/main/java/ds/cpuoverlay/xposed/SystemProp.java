/*
 * Reads a boolean system property by calling the hidden android.os.SystemProperties.getBoolean
 * through Xposed reflection helpers, and returns the default if the lookup or the call throws.
 */
package ds.cpuoverlay.xposed;

import de.robv.android.xposed.XposedHelpers;

class SystemProp {

  private SystemProp() {
  }

  public static Boolean getBoolean(String property, boolean defaultValue)  {
    Boolean value = defaultValue;
    try {
      value = (Boolean) XposedHelpers.callStaticMethod(
              XposedHelpers.findClass("android.os.SystemProperties", null),
              "getBoolean", property, defaultValue);
    } catch (Throwable ignore) {}
    return value;
  }
}
