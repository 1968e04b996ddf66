/*
 * Stand-in for eu.chainfire:libsuperuser's Shell, which no registry serves. Only what
 * com.privenex.tafshell.helpers.ShellManager calls: it runs each command set in a real process of
 * the named shell ("sh", "su") and reports the real exit code and output lines.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Shell {

    public interface OnCommandResultListener {
        /** exitCode is the shell's exit status of the last command, or -1 when the watchdog fired. */
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    public static class Builder {
        private String mShell = "sh";
        private boolean mWantStderr;
        private int mWatchdogTimeout;

        public Builder setShell(String shell) { mShell = shell; return this; }

        public Builder setWantSTDERR(boolean want) { mWantStderr = want; return this; }

        /** Seconds a command set may run before the shell is killed; 0 waits for ever. */
        public Builder setWatchdogTimeout(int seconds) { mWatchdogTimeout = seconds; return this; }

        /**
         * The flag is ignored in this stub and nothing is logged either way, whereas the library's
         * setting changes how much it logs.
         */
        public Builder setMinimalLogging(boolean minimal) { return this; }

        public Interactive open() throws IOException {
            ProcessBuilder pb = new ProcessBuilder(mShell).redirectErrorStream(mWantStderr);
            if (!mWantStderr) pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            return new Interactive(pb.start(), mWatchdogTimeout);
        }
    }

    public static class Interactive {
        private final Process mProcess;
        private final Writer mIn;
        private final BufferedReader mOut;
        private final int mWatchdogTimeout;
        private final ExecutorService mReader = Executors.newSingleThreadExecutor();
        private final ExecutorService mCaller = Executors.newSingleThreadExecutor();

        Interactive(Process process, int watchdogTimeout) {
            mProcess = process;
            mIn = new OutputStreamWriter(process.getOutputStream());
            mOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
            mWatchdogTimeout = watchdogTimeout;
        }

        public void addCommand(final String[] commands, final int code, final OnCommandResultListener listener) {
            mCaller.execute(new Runnable() {
                @Override
                public void run() {
                    final List<String> output = new ArrayList<>();
                    int exitCode;
                    try {
                        final String marker = UUID.randomUUID().toString();
                        for (String command : commands) mIn.write(command + "\n");
                        mIn.write("echo " + marker + " $?\n");
                        mIn.flush();
                        Future<Integer> result = mReader.submit(() -> {
                            String line;
                            while ((line = mOut.readLine()) != null) {
                                // output that does not end with a new line carries the marker at its end
                                int at = line.indexOf(marker);
                                synchronized (output) { if (at != 0) output.add(at < 0 ? line : line.substring(0, at)); }
                                if (at >= 0) return Integer.parseInt(line.substring(at + marker.length()).trim());
                            }
                            return -1;
                        });
                        exitCode = mWatchdogTimeout > 0 ? result.get(mWatchdogTimeout, TimeUnit.SECONDS) : result.get();
                    } catch (TimeoutException ex) {
                        close();
                        exitCode = -1;
                    } catch (Exception ex) {
                        exitCode = -1;
                    }
                    synchronized (output) {
                        if (listener != null) listener.onCommandResult(code, exitCode, new ArrayList<>(output));
                    }
                }
            });
        }

        public boolean isRunning() {
            return mProcess.isAlive();
        }

        /**
         * This stub kills the shell process at once and drops any command sets still queued,
         * whereas the library's close first waits for queued commands to complete.
         */
        public void close() {
            mProcess.destroy();
            mReader.shutdownNow();
            mCaller.shutdown();
        }
    }
}
