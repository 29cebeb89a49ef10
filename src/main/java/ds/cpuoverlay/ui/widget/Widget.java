/*
 * Declares an app widget provider that adds no overrides to the AppWidgetProvider defaults.
 */
package ds.cpuoverlay.ui.widget;

import android.appwidget.AppWidgetProvider;

public class Widget extends AppWidgetProvider {

  public Widget() {
  }
}
