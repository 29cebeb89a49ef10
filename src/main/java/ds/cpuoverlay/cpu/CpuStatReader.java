package ds.cpuoverlay.cpu;

import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples the CPU time of every process in /proc, so that the busiest process since the previous
 * sample can be named.
 */
public class CpuStatReader {
    /**
     * Format for Process.readProcFile on /proc/stat: the first line's user, nice, system and idle
     * times.
     */
    public static final int[] PROC_STAT_FORMAT = {
            Process.PROC_SPACE_TERM | Process.PROC_COMBINE,
            Process.PROC_SPACE_TERM | Process.PROC_OUT_LONG,
            Process.PROC_SPACE_TERM | Process.PROC_OUT_LONG,
            Process.PROC_SPACE_TERM | Process.PROC_OUT_LONG,
            Process.PROC_SPACE_TERM | Process.PROC_OUT_LONG
    };
    /**
     * Format for Process.readProcFile on a file that holds one number.
     */
    public static final int[] SINGLE_VALUE_FORMAT = {Process.PROC_NEWLINE_TERM | Process.PROC_OUT_LONG};

    public static class Stats {
        public final int pid;
        public String name;
        /** CPU ticks used since the previous sample. */
        public long delta;
        long total;

        Stats(int pid) {
            this.pid = pid;
        }
    }

    private final boolean includeThreads;
    private final Map<Integer, Stats> stats = new HashMap<>();
    private final List<Stats> processes = new ArrayList<>();

    /**
     * With includeThreads, each thread of the processes counts on its own.
     */
    public CpuStatReader(boolean includeThreads) {
        this.includeThreads = includeThreads;
    }

    /** Takes the first sample, the baseline of the next update. */
    public void init() {
        update();
    }

    /** Takes a sample; each process's delta is its CPU time since the previous sample. */
    public synchronized void update() {
        processes.clear();
        List<File> dirs = new ArrayList<>();
        File[] procs = new File("/proc").listFiles();
        if (procs != null)
            for (File dir : procs) {
                if (!dir.getName().matches("\\d+")) continue;
                File[] tasks = includeThreads ? new File(dir, "task").listFiles() : null;
                if (tasks != null) Collections.addAll(dirs, tasks);
                else dirs.add(dir);
            }
        Map<Integer, Stats> seen = new HashMap<>();
        for (File dir : dirs) {
            String line;
            try {
                line = new String(Files.readAllBytes(new File(dir, "stat").toPath())).trim();
            } catch (IOException e) {
                continue; // the process has ended
            }
            // pid (comm) state ppid ... utime stime: the comm may hold spaces and parentheses
            int open = line.indexOf('('), close = line.lastIndexOf(')');
            String[] fields = line.substring(close + 2).split(" ");
            int pid = Integer.parseInt(line.substring(0, open).trim());
            long total = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            Stats st = stats.get(pid);
            if (st == null) st = new Stats(pid);
            else st.delta = total - st.total;
            st.name = line.substring(open + 1, close);
            st.total = total;
            seen.put(pid, st);
            processes.add(st);
        }
        stats.clear();
        stats.putAll(seen);
    }

    /** Orders the processes busiest first. */
    public synchronized void sort() {
        processes.sort((a, b) -> Long.compare(b.delta, a.delta));
    }

    public synchronized Stats getProcess(int index) {
        return processes.get(index);
    }
}
