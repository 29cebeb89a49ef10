package ds.cpuoverlay.model;

import ds.cpuoverlay.OverlayConstants;

/**
 * One overlay colour theme, built by ThemeManager; index 7 is the user-editable theme.
 */
public class ColorScheme {
    public int themeIndex;
    /** Per-label text colours. */
    public int[] viewColors = new int[OverlayConstants.labelCount];
    /** Per-plate colours. */
    public int[] plateColors = new int[13];
    /** The three history bar gradient colours. */
    public int[] barColors = new int[3];
    public int textColor;
    public int backColor;
    public int plateColor;
    public int gaugePlateWidth;
    public int gaugePlateHeight;
    /** Width of the history bars. */
    public int barWidth;
    public boolean barGap;
    public boolean showHorSeparators;
    public boolean globalPlatesColor;
    public boolean globalTextColor;
    public boolean simpleGradient;
}
