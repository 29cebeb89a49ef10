/*
 * Builds, caches and saves the overlay's color scheme, chosen by a theme index from 0 to 7. Most
 * themes start from loadBaseTheme, which reads per-label colors from preferences, and then set
 * fixed bar, text, background and plate values; themes 3, 5 and 6 adjust the sizes of the default
 * or blue theme. Theme 7 reads every field from preferences, falling back to the default theme,
 * and saveTheme writes those same keys only for index 7. getCurrentTheme keeps one static cached
 * scheme, built from the stored "themePos" value, until clearCachedTheme or setThemeIndex replaces
 * it.
 */
package ds.cpuoverlay.model;

import android.content.SharedPreferences;

import ds.cpuoverlay.App;
import ds.cpuoverlay.OverlayConstants;

public class ThemeManager {

    // Default colors for labels
    private static final int[] defaultViewColors = {
            0xffffffff,
            0xffdddddd,
            0xffffffff,
            0xff55ccff,
            0xffffffff,
            0xff77ff77,
            0xffffffff,
            0xffffffff,
            0xffdddddd,
            0xffffbbff,
            0xffffffff,
            0xffffbb99,
            0xff9f91f2,
            0xffffffff,
            0xffffff00,
            0xffffffff,
            0xffffffff,
            0xffffffff,
            0xffff8080,
            0xffffff00
    };

    // Default colors for gauges and tables, standard color scheme
    private static final int[] plateColors = {
            0xff0000ff, 0xffff0000, 0xff9502be, 0xff267300, 0xff00ffff,
            0xffffff00, 0xffd0d0d0, 0xff000000, 0xffff8e08, 0xffff63f3, 0xff4cfe48, 0xff2e7dde, 0xffffffff
    };

    /**
     * Shared by all callers; null means the next getCurrentTheme call rebuilds it from
     * preferences.
     */
    private static ColorScheme cachedTheme;

    /**
     * Label colors come from keys formed as the index plus "colorView", so label 3 reads
     * "3colorView", with defaultViewColors as the fallback; that table must have at least
     * OverlayConstants.labelCount entries or the lookup throws. Plate colors are copied from the
     * fixed 13-entry table.
     */
    private static ColorScheme loadBaseTheme() {
        ColorScheme base = new ColorScheme();

        // View colors
        for (int i = 0; i < OverlayConstants.labelCount; i++) {
            base.viewColors[i] = App.cpuoverlayPrefs().getInt(i + "colorView", defaultViewColors[i]);
        }

        // Plate colors
        for (int i = 0; i < 13; i++) {
            base.plateColors[i] = plateColors[i];
        }

        return base;
    }

    /**
     * The base theme with its own bar, text, background and plate colors, and with
     * globalPlatesColor and simpleGradient on; theme 6 derives from it.
     */
    private static ColorScheme createBlueTheme() {
        ColorScheme newTheme = loadBaseTheme();

        newTheme.themeIndex = 1;
        newTheme.barColors = new int[] {0xff0084b4, 0xff20a2d3, 0xff3dbeef};
        newTheme.textColor = 0xffaaaaaa;
        newTheme.backColor = 0xff1e3b48;
        newTheme.plateColor = 0xff54caf7;

        newTheme.gaugePlateWidth = 16;
        newTheme.gaugePlateHeight = 14;
        newTheme.barWidth = 2;
        newTheme.barGap = true;
        newTheme.showHorSeparators = true;
        newTheme.globalPlatesColor = true;
        newTheme.globalTextColor = false;
        newTheme.simpleGradient = true;

        return newTheme;
    }

    public static ColorScheme getCurrentTheme() {
        // The stored "themePos" is read only when nothing is cached, so changing it in preferences
        // alone has no effect until clearCachedTheme runs; an index outside 0 to 7 leaves the
        // cache null and returns null.
        if (cachedTheme == null) {
            int index = App.cpuoverlayPrefs().getInt("themePos", 0);
            cachedTheme = createThemeByIndex(index);
        }

        return cachedTheme;
    }

    /**
     * Theme 0: fixed colors, 16 by 14 gauge plates and 2-wide bars with gaps; also the starting
     * point for themes 3 and 5 and the fallback source for theme 7.
     */
    private static ColorScheme createDefaultTheme() {
        ColorScheme newTheme = loadBaseTheme();

        newTheme.themeIndex = 0;
        newTheme.barColors = new int[] {0xff00ff00, 0xffffff00, 0xffff0000};
        newTheme.textColor = 0xffaaaaaa;
        newTheme.backColor = 0xff000000;
        newTheme.plateColor = 0xffd0d0d0;

        newTheme.gaugePlateWidth = 16;
        newTheme.gaugePlateHeight = 14;
        newTheme.barWidth = 2;
        newTheme.barGap = true;
        newTheme.showHorSeparators = true;
        newTheme.globalPlatesColor = false;
        newTheme.globalTextColor = false;
        newTheme.simpleGradient = false;

        return newTheme;
    }

    /**
     * Each call builds a new scheme; indexes not in 0 to 7 fall through to return null.
     */
    private static ColorScheme createThemeByIndex(int index) {
        // Return theme object
        switch (index) {
            case 0: {
                return createDefaultTheme();
            }
            case 1: {
                return createBlueTheme();
            }
            case 2: {
                // Theme 2 repeats the blue theme's flags and sizes with its own colors.
                ColorScheme newTheme = loadBaseTheme();

                newTheme.themeIndex = 2;
                newTheme.barColors = new int[] {0xffa0a0a0, 0xffcbcbcb, 0xfff0f0f0};
                newTheme.textColor = 0xffaaaaaa;
                newTheme.backColor = 0xff202020;
                newTheme.plateColor = 0xffb0b0b0;

                newTheme.gaugePlateWidth = 16;
                newTheme.gaugePlateHeight = 14;
                newTheme.barWidth = 2;
                newTheme.barGap = true;
                newTheme.showHorSeparators = true;
                newTheme.globalPlatesColor = true;
                newTheme.globalTextColor = false;
                newTheme.simpleGradient = true;

                return newTheme;
            }
            case 3: {
                // Theme 3 is the default theme with 7 by 7 plates and 1-wide bars without gaps.
                ColorScheme newTheme = createDefaultTheme();

                newTheme.themeIndex = 3;
                newTheme.gaugePlateWidth = 7;
                newTheme.gaugePlateHeight = 7;
                newTheme.barWidth = 1;
                newTheme.barGap = false;

                return newTheme;
            }
            case 4: {
                // Theme 4 skips loadBaseTheme and sets its own 13 plate colors, reading only the
                // label colors from preferences.
                ColorScheme newTheme = new ColorScheme();

                newTheme.themeIndex = 4;

                // Colors for labels
                for (int i = 0; i < OverlayConstants.labelCount; i++) {
                    newTheme.viewColors[i] = App.cpuoverlayPrefs().getInt(i + "colorView", defaultViewColors[i]);
                }

                newTheme.plateColors = new int[] {
                        0xff1d38ff, 0xffff1d1d, 0xffac33ce, 0xff44941d, 0xff6defea,
                        0xffffe400, 0xffd0d0d0, 0xff202020, 0xffff954e, 0xffc24cb9, 0xff74ff71,
                        0xff31d1ff, 0xffffffff
                };
                newTheme.barColors = new int[] {0xff34b6e4, 0xffffff00, 0xffff0000};
                newTheme.textColor = 0xffaaaaaa;
                newTheme.backColor = 0xff403020;
                newTheme.plateColor = 0xff7d4822;

                newTheme.gaugePlateWidth = 16;
                newTheme.gaugePlateHeight = 14;
                newTheme.barWidth = 2;
                newTheme.barGap = true;
                newTheme.showHorSeparators = true;
                newTheme.globalPlatesColor = false;
                newTheme.globalTextColor = false;
                newTheme.simpleGradient = false;

                return newTheme;
            }
            case 5: {
                // Theme 5 widens the default theme's plates to 24 and its bars to 4, keeping the
                // gaps.
                ColorScheme newTheme = createDefaultTheme();

                newTheme.themeIndex = 5;
                newTheme.gaugePlateWidth = 24;
                newTheme.gaugePlateHeight = 14;
                newTheme.barWidth = 4;

                return newTheme;
            }
            case 6: {
                // Theme 6 applies theme 3's compact sizes to the blue theme.
                ColorScheme newTheme = createBlueTheme();

                newTheme.themeIndex = 6;
                newTheme.gaugePlateWidth = 7;
                newTheme.gaugePlateHeight = 7;
                newTheme.barWidth = 1;
                newTheme.barGap = false;

                return newTheme;
            }
            case 7: {
                // The default theme supplies every fallback, so a key that was never saved yields
                // theme 0's value; its label colors are already read from the same "colorView"
                // keys.
                ColorScheme defaultTheme = createDefaultTheme();
                ColorScheme newTheme = new ColorScheme();

                newTheme.themeIndex = 7;

                // Colors for labels
                for (int i = 0; i < OverlayConstants.labelCount; i++) {
                    newTheme.viewColors[i] = App.cpuoverlayPrefs().getInt(i + "colorView", defaultTheme.viewColors[i]);
                }

                for (int i = 0; i < 13; i++) {
                    // Keys from "0colorPlate" to "12colorPlate" and from "0colorBar" to
                    // "2colorBar" match the ones written by saveTheme.
                    newTheme.plateColors[i] = App.cpuoverlayPrefs().getInt(i + "colorPlate", defaultTheme.plateColors[i]);
                }
                for (int i = 0; i < 3; i++) {
                    newTheme.barColors[i] = App.cpuoverlayPrefs().getInt(i + "colorBar", defaultTheme.barColors[i]);
                }

                newTheme.textColor = App.cpuoverlayPrefs().getInt("textColorInt", defaultTheme.textColor);
                newTheme.backColor = App.cpuoverlayPrefs().getInt("backColorInt", defaultTheme.backColor);
                newTheme.plateColor = App.cpuoverlayPrefs().getInt("plateColorInt", defaultTheme.plateColor);

                newTheme.gaugePlateWidth = App.cpuoverlayPrefs().getInt("gaugePlateWidth", defaultTheme.gaugePlateWidth);
                newTheme.gaugePlateHeight = App.cpuoverlayPrefs().getInt("gaugePlateHeight", defaultTheme.gaugePlateHeight);
                newTheme.barWidth = App.cpuoverlayPrefs().getInt("barWidth", defaultTheme.barWidth);
                newTheme.barGap = App.cpuoverlayPrefs().getBoolean("barGap", defaultTheme.barGap);
                newTheme.simpleGradient = App.cpuoverlayPrefs().getBoolean("simpleGradient", defaultTheme.simpleGradient);
                newTheme.showHorSeparators = App.cpuoverlayPrefs().getBoolean("showHorSeparators", defaultTheme.showHorSeparators);
                newTheme.globalPlatesColor = App.cpuoverlayPrefs().getBoolean("globalPlatesColor", defaultTheme.globalPlatesColor);
                newTheme.globalTextColor = App.cpuoverlayPrefs().getBoolean("globalTextColor", defaultTheme.globalTextColor);

                return newTheme;
            }
        }

        return null;
    }

    /**
     * Forces the next getCurrentTheme call to rebuild from the stored "themePos".
     */
    public static void clearCachedTheme() {
        cachedTheme = null;
    }

    /**
     * Replaces the cache directly without writing "themePos", so after clearCachedTheme the stored
     * index is used again.
     */
    public static void setThemeIndex(int index) {
        cachedTheme = createThemeByIndex(index);
    }

    /**
     * Label colors are written for every theme, other fields only for theme 7, the one theme that
     * reads them back. The cached scheme is not replaced here.
     */
    public static void saveTheme(ColorScheme theme) {
        SharedPreferences.Editor ed = App.cpuoverlayPrefs().edit();

        for (int i = 0; i < OverlayConstants.labelCount; i++) {
            ed.putInt(i + "colorView", theme.viewColors[i]);
        }

        if (theme.themeIndex == 7) {
            for (int i = 0; i < 13; i++) {
                ed.putInt(i + "colorPlate", theme.plateColors[i]);
            }
            for (int i = 0; i < 3; i++) {
                ed.putInt(i + "colorBar", theme.barColors[i]);
            }

            ed.putInt("textColorInt", theme.textColor);
            ed.putInt("backColorInt", theme.backColor);
            ed.putInt("plateColorInt", theme.plateColor);

            ed.putInt("gaugePlateWidth", theme.gaugePlateWidth);
            ed.putInt("gaugePlateHeight", theme.gaugePlateHeight);
            ed.putInt("barWidth", theme.barWidth);
            ed.putBoolean("barGap", theme.barGap);
            ed.putBoolean("showHorSeparators", theme.showHorSeparators);
            ed.putBoolean("globalPlatesColor", theme.globalPlatesColor);
            ed.putBoolean("globalTextColor", theme.globalTextColor);
            ed.putBoolean("simpleGradient", theme.simpleGradient);
        }

        // commit writes synchronously before returning, unlike apply.
        ed.commit();
    }

}
