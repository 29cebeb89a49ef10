/*
 * Constant tables for the overlay. Three parallel arrays hold a label, unit text and unit id for
 * each overlay item, regex pattern and replacement pairs reshape raw numeric readings, and lists
 * hold system file paths and store links. The tables are matched by index, so an entry must be
 * added or removed at the same position in every related array.
 */
package ds.cpuoverlay;

import android.annotation.SuppressLint;

public interface OverlayConstants {
    /**
     * labels, units and unitIds each hold 20 entries, and the three arrays are read by the same
     * index.
     */
    String[] labels = {"CPU:", "", "M:", "kk:mm ", "n:", "N:", "", "B:", "t:", "", "S:", "GPS:", "SD:", "IO:", "At:", "C1:", "C2:", "C3:", "Conn:", ""};
    String[] units = {"%", "MHz", "MB", "E d.MM", "KB/s", "true", "dB", "%", "true", "mA", "%", "", "GB", "MB/s", "true", "", "", "MB", "", ""};
    int[] unitIds = {0, 1, 2, -1, 3, -1, 4, 5, 6, -1, 7, 8, -1, 11, -1, -1, -1, -1, -1, -1};
    /**
     * Derived from labels, so it is 20 and tracks any change to that array.
     */
    int labelCount = labels.length;
    /**
     * Evaluated once, when the interface is initialised. computeEnabled always returns true.
     */
    boolean enabled = computeEnabled();

    /**
     * The first three patterns pair by index with valueReplacements. For example, "1500000" with
     * (\d+)\d{3} and $1 becomes "1500", dropping the last three digits. "4123" with (\d+)(\d{3})
     * and $1.$2 becomes "4.123". The last two patterns have no replacement entry.
     */
    String[] valuePatterns = new String[]{"(\\d+)\\d{3}", "(\\d+)(\\d{3})", ".+?(\\d+)\\d{3}.+?(\\d+)\\d{3}.+?(\\d+)\\d{3}.+"
            , "(\\d+)"
            , ".*\\n\\? \\((.+)\\).+"
    };

    String[] valueReplacements = {"$1", "$1.$2", "[$1;$2;$3]"};

    /**
     * Absolute kernel, proc and storage paths: a CPU frequency, battery voltage, meminfo, several
     * thermal-zone temperature locations, and a log file on the SD card.
     */
    @SuppressLint("SdCardPath")
    String[] sysFiles = new String[]{
            "/sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq",
            "/sys/class/power_supply/battery/voltage_now",
            "/proc/meminfo",
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
            "/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
            "/sys/kernel/debug/tegra_thermal/temp_tj",
            "/sys/devices/platform/s5p-tmu/curr_temp",
            "/mnt/sdcard/cooltool.log"
    };

    String[] cooltoolStoreUrls = new String[]{
            "https://play.google.com/store/apps/details?id=ds.cooltool",
            "https://play.google.com/store/apps/details?id=ds.cooltool",
            "samsungapps://ProductDetail/ds.cpuoverlay",
            "http://www.amazon.com/gp/mas/dl/android?p=ds.cpuoverlay&showAll=1",
            "https://play.google.com/store/apps/details?id=ds.cpuoverlay"
    };

    String[] cpuoverlayStoreUrls = new String[]{
            "https://play.google.com/store/apps/details?id=ds.cpuoverlay",
            "https://play.google.com/store/apps/details?id=ds.cpuoverlay",
            "samsungapps://ProductDetail/ds.cpuoverlay",
            "http://www.amazon.com/gp/product/B0069BWTZ8/ref=mas_pm_cool_tool",
            "https://play.google.com/store/apps/details?id=ds.cpuoverlay"
    };

    /**
     * Always true, so enabled is constant.
     */
    static boolean computeEnabled() {
        return true;
    }
}
