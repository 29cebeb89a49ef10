/*
 * Stand-in for libsuperuser's Shell: one interactive sh (or su) process per session that runs
 * commands for real, one at a time, and hands each command's output to its listener.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Shell {

    public static class ShellDiedException extends Exception {
        public ShellDiedException(String message) {
            super(message);
        }
    }

    /** Called with the command's code, its exit code and its stdout and stderr lines. */
    public interface OnCommandResultListener2 {
        void onCommandResult(int commandCode, int exitCode, List<String> output, List<String> errors);
    }

    public static class SU {
        private static Boolean available;

        /** Whether su works here: true only where it runs a command as root. */
        public static synchronized boolean available() {
            if (available == null) {
                try {
                    Process process = new ProcessBuilder("su", "-c", "id -u").redirectErrorStream(true).start();
                    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                    available = process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0 && out.equals("0");
                } catch (IOException | InterruptedException e) {
                    available = false;
                }
            }
            return available;
        }
    }

    public static class Builder {
        private String shell = "sh";

        /** Sets the shell to run. */
        public Builder setShell(String shell) {
            this.shell = shell;
            return this;
        }

        /** Opens the shell. */
        public Interactive open() {
            return new Interactive(shell);
        }
    }

    /** An interactive shell session. */
    public static class Interactive {
        private final Process process;
        private final Writer stdin;
        private final BufferedReader stdout;
        private final BufferedReader stderr;
        private final ExecutorService queue = Executors.newSingleThreadExecutor();
        private Future<?> last;

        Interactive(String shell) {
            Process started;
            try {
                started = new ProcessBuilder(shell).start();
            } catch (IOException e) {
                started = null;
            }
            process = started;
            stdin = started == null ? null : new OutputStreamWriter(started.getOutputStream(), StandardCharsets.UTF_8);
            stdout = started == null ? null : reader(started.getInputStream());
            stderr = started == null ? null : reader(started.getErrorStream());
        }

        private static BufferedReader reader(InputStream in) {
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }

        /** Runs one command and waits for it; returns its exit code. */
        public int run(String command) throws ShellDiedException {
            return run(command, 0, null);
        }

        /** Queues one command; its listener gets the result once it has run. */
        public synchronized void addCommand(String command, int code, OnCommandResultListener2 listener) {
            // The listener runs on this session's worker thread; libsuperuser by default posts it
            // to the opening thread's Looper when that thread has one.
            last = queue.submit(() -> {
                try {
                    run(command, code, listener);
                } catch (ShellDiedException e) {
                    listener.onCommandResult(code, -2, new ArrayList<>(), new ArrayList<>());
                }
            });
        }

        /** Waits until every queued command has run. */
        public void waitForIdle() {
            Future<?> pending;
            synchronized (this) {
                pending = last;
            }
            try {
                if (pending != null) pending.get();
            } catch (Exception ignored) {
            }
        }

        private synchronized int run(String command, int code, OnCommandResultListener2 listener) throws ShellDiedException {
            if (process == null || !process.isAlive()) throw new ShellDiedException("shell is not running");
            String marker = UUID.randomUUID().toString();
            List<String> output = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            int exitCode;
            try {
                stdin.write(command + "\necho " + marker + " $?\necho " + marker + " >&2\n");
                stdin.flush();
                String line;
                while (true) {
                    line = stdout.readLine();
                    if (line == null) throw new ShellDiedException("shell died");
                    int at = line.indexOf(marker);
                    if (at >= 0) {
                        // output that did not end its last line stands before the marker
                        if (at > 0) output.add(line.substring(0, at));
                        exitCode = Integer.parseInt(line.substring(at + marker.length()).trim());
                        break;
                    }
                    output.add(line);
                }
                while ((line = stderr.readLine()) != null) {
                    int at = line.indexOf(marker);
                    if (at > 0) errors.add(line.substring(0, at));
                    if (at >= 0) break;
                    errors.add(line);
                }
            } catch (IOException e) {
                throw new ShellDiedException(e.toString());
            }
            if (listener != null) listener.onCommandResult(code, exitCode, output, errors);
            return exitCode;
        }

        /**
         * Does not wait for queued commands, which may then find the shell gone and report -2;
         * libsuperuser's close waits until the shell is idle.
         */
        public void close() {
            queue.shutdown();
            if (process != null) {
                try {
                    stdin.write("exit\n");
                    stdin.flush();
                } catch (IOException ignored) {
                }
                process.destroy();
            }
        }
    }
}
