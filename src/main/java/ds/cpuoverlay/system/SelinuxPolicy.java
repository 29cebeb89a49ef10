/*
 * Adds live SELinux allow rules for untrusted_app through the supolicy command, run in one lazily
 * opened shell. Each apply method builds quoted rules with buildAllowRule, joins them into one
 * command with buildCommand, and marks itself done, so it runs at most once per instance. getShell
 * opens su on Android 7.0 and later when root is available, and sh otherwise. close releases the
 * shell, and a later getShell opens a new one.
 */
package ds.cpuoverlay.system;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import eu.chainfire.libsuperuser.Shell;

import java.io.Closeable;

public class SelinuxPolicy implements Closeable {

    private Shell.Interactive shell;

    private boolean batteryPolicyApplied = false;
    private boolean sysfsPolicyApplied = false;
    private boolean procStatPolicyApplied = false;

    public SelinuxPolicy(Context context) {
    }

    private String buildCommand(String... commands) {
        // For example, two rules give supolicy --live followed by both rules, as one command.
        return "supolicy --live " + TextUtils.join(" ", commands);
    }

    private String buildAllowRule(String source, String target, String action) {
        // Quoting keeps each rule as one shell argument; for example, ("sysfs", "dir", "{ read
        // open }") gives allow untrusted_app sysfs dir { read open } inside double quotes.
        return "\"allow untrusted_app " + source + " " + target + " " + action + "\"";
    }

    public void applyBatteryPolicy() {

        if (!batteryPolicyApplied) {
            if (Shell.SU.available()) {
                Shell.Interactive shell = getShell();

                String file = buildAllowRule("sysfs_battery_supply", "file", "{ read search open getattr }");
                String dir = buildAllowRule("sysfs_battery_supply", "dir", "{ search read }");

                try {
                    shell.run(buildCommand(file, dir));
                } catch (Shell.ShellDiedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Set even when su is missing or the shell died, so this instance does not retry a failed
        // attempt.
        batteryPolicyApplied = true;
    }

    public void applySysfsPolicy() {

        if (!sysfsPolicyApplied) {
            if (Shell.SU.available()) {
                Shell.Interactive shell = getShell();

                String dir = buildAllowRule("sysfs", "dir", "{ read open }");
                String file = buildAllowRule("sysfs", "file", "{ read open getattr }");

                try {
                    shell.run(buildCommand(dir, file));
                } catch (Shell.ShellDiedException e) {
                    e.printStackTrace();
                }
            }
        }

        sysfsPolicyApplied = true;
    }

    @Override
    public void close() {
        if (shell != null) {
            shell.close();
            shell = null;
        }
    }

    public void applyProcStatPolicy() {
        // The shell is opened before the flag and root checks, so it exists even when no rule is
        // sent.
        Shell.Interactive shell = getShell();

        // Allow read access to global cpu usage stats
        if (!procStatPolicyApplied && Shell.SU.available()) {
            String statsrc = buildAllowRule("proc_stat", "file", "{ read open }");

            try {
                shell.run(buildCommand(statsrc));
            } catch (Shell.ShellDiedException e) {
                e.printStackTrace();
            }
        }

        procStatPolicyApplied = true;
    }

    public synchronized Shell.Interactive getShell() {
        if (shell == null) {
            String bin;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Shell.SU.available()) {
                bin = "su";
            } else {
                bin = "sh";
            }

            Shell.Builder builder = new Shell.Builder();
            builder.setShell(bin);
            shell = builder.open();
        }

        return shell;
    }
}
