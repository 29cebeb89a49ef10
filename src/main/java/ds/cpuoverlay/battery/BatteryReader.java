package ds.cpuoverlay.battery;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

/**
 * Reads the battery current through a shell, for devices where the app itself may not read the
 * battery's sysfs node.
 */
public class BatteryReader {
    /**
     * The kernel's power supply node; it reports microamps.
     */
    private static final String CURRENT_NOW = "/sys/class/power_supply/battery/current_now";

    /**
     * The battery current in mA, or null where none can be read.
     */
    public static Long readCurrent(Shell.Interactive shell) {
        final Long[] current = new Long[1];
        shell.addCommand("cat " + CURRENT_NOW, 0, (code, exitCode, output, err) -> {
            if (exitCode == 0 && !output.isEmpty()) {
                try {
                    current[0] = Long.parseLong(output.get(0).trim()) / 1000;
                } catch (NumberFormatException ignored) {
                }
            }
        });
        shell.waitForIdle();
        return current[0];
    }
}
