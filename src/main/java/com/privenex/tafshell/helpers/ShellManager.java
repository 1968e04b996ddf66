/*
 * Runs shell commands, as root through su or as a plain sh, on one background HandlerThread. It
 * keeps one cached interactive shell of each kind from libsuperuser. A ShellTask posts its work to
 * that thread, where it gets or opens a shell and queues the command. The result listener stores
 * the exit code and output and wakes the thread blocked in waitFor. Callers run runSu or runSh,
 * then waitForWithTimeout, then read isOk and getOutputLines. release stops the thread and closes
 * both shells, and the next getInstance initializes the singleton again.
 */
package com.privenex.tafshell.helpers;

import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.helpers.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import eu.chainfire.libsuperuser.Shell;
import eu.chainfire.libsuperuser.Shell.Interactive;
import eu.chainfire.libsuperuser.Shell.OnCommandResultListener;

import java.util.ArrayList;
import java.util.List;

public class ShellManager {
    static public String TAG = ShellManager.class.getSimpleName();
    /**
     * In milliseconds; the libsuperuser watchdog takes seconds, so 9000 / 1000 gives 9 s.
     */
    public static int SHELL_TASK_TIMEOUT=9000;
    HandlerThread mHandlerThread;
    Handler mHandler;

    private boolean mIsInitialized;
    private Interactive mRootShell;
    private Interactive mShell;

    /**
     * The instance is created on first access to Loader, and JVM class initialization makes that
     * creation happen once.
     */
    private static class Loader {
        static final ShellManager INSTANCE = new ShellManager();
    }
    /**
     * Initializes again after release, so every ShellTask built from it gets a running handler
     * thread.
     */
    public synchronized static ShellManager getInstance() {

        if (!Loader.INSTANCE.isInitialized()) {
            Loader.INSTANCE.initialize();
        }
        return Loader.INSTANCE;
    }

    public static ShellManager i() {
        return getInstance();
    }

    private ShellManager() {

    }


    public synchronized void initialize() {
        if (!mIsInitialized) {
            mHandlerThread = new HandlerThread("Shell HandlerThread");
            mHandlerThread.start();
            // Runnables posted here run one after another on the shell thread, so shell setup and
            // command queueing never overlap.
            mHandler = new Handler(mHandlerThread.getLooper());
            mIsInitialized = true;

        }
    }

    public synchronized boolean isInitialized() {
        return mIsInitialized;
    }

    public synchronized void release() {
        LogHelper.log(TAG, "release start");
        if (mIsInitialized) {
            // Pending runnables are dropped before the looper quits, so none run after the shells
            // are closed.
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();

            if (mShell != null) {
                mShell.close();
            }

            if (mRootShell != null) {
                mRootShell.close();
            }


            mRootShell = null;
            mShell = null;

            mIsInitialized = false;
            LogHelper.log(TAG, "release end");
        }


    }

    public synchronized void post(Runnable runnable)
    {
        // When not initialized, the runnable is discarded and the exception is only logged, not
        // thrown.
        if (!mIsInitialized) {
            LogHelper.logx(new Exception("ShellManager not initialized"));
        }else {
            mHandler.post(runnable);
        }
    }


    /**
     * Called from the runnable on the handler thread. It reuses the cached shell of the wanted
     * kind while it is running, and otherwise opens and caches a new one. It returns null when not
     * initialized or when opening throws.
     */
    synchronized private Interactive getShell(boolean useRoot)
    {

        Shell.Interactive returnedShell = null;

        if (mIsInitialized) {


            // A shell that has died fails isRunning and falls through to be replaced.
            if (useRoot && mRootShell != null && mRootShell.isRunning())
                returnedShell = mRootShell;
            else if (!useRoot && mShell != null && mShell.isRunning())
                returnedShell = mShell;

            else {
                try {

                    Shell.Builder builder = new Shell.Builder();
                    builder
                            .setWantSTDERR(true)
                            .setWatchdogTimeout(SHELL_TASK_TIMEOUT / 1000)
                            .setMinimalLogging(true);


                    if (useRoot) {
                        builder.setShell("su");
                        mRootShell = builder.open();
                        returnedShell = mRootShell;
                    }
                    else
                    {
                        builder.setShell("sh");
                        mShell = builder.open();
                        returnedShell = mShell;
                    }

                }catch(Exception ex)
                {
                    LogHelper.logx(ex);
                }



            }
        }

        return returnedShell;
    }


    /**
     * Runs one command set at a time; the same task can run again once the previous run has
     * completed.
     */
    public static class ShellTask
    {
        String TAG = "ShellTask";
        private Interactive mShell;
        private int mExitCode;
        private String mRestoreMountCmd=null;
        private List<String> mOutput= new ArrayList<>();
        /**
         * These flags are written on the handler and result threads and read by the caller, hence
         * volatile.
         */
        private volatile boolean mIsTimedOut;
        private volatile boolean mIsCompleted=false;
        private volatile boolean mIsPreparing;
        private volatile boolean mIsExecuting=false;
        private volatile boolean mIsError;
        private String[] mCommand;
        private long mStartTime;
        /**
         * waitFor waits on this monitor and onCommandExit notifies it.
         */
        private Object mRunningMutex = new Object();
        private ShellManager mShellManager;
        private int mWaitForTimeoutMs;


        public ShellTask()
        {
            mShellManager = ShellManager.i();

        }


        /**
         * Called by runCmd before each run, so flags and output describe only the latest command.
         */
        public void reset()
        {
            mIsTimedOut=false;
            mWaitForTimeoutMs = 0;
            mIsCompleted=false;
            mIsPreparing=false;
            mIsExecuting=false;
            mOutput.clear();
            mRestoreMountCmd=null;
            mIsError=false;
            mCommand=null;
        }

        public boolean runSu(String cmd){
           return  runCmd(true, cmd);
        }

        public boolean runSh(String cmd){
            return  runCmd(false, cmd);
        }

        public void waitForWithTimeout() {
            mWaitForTimeoutMs = SHELL_TASK_TIMEOUT;
            waitFor(mWaitForTimeoutMs);
        }

        /**
         * Returns on completion or timeout; a timeout sets mIsTimedOut, which makes isOk false.
         * For example, with 9000 ms and a wakeup after 3000 ms, it waits about 6000 ms more. An
         * interrupt prints the trace and returns without marking a timeout.
         */
        public void waitFor(int timeoutMs) {
            mWaitForTimeoutMs = timeoutMs;
            synchronized (mRunningMutex){
                 try {
                    // Waits only while not completed, so a result that came first is not missed
                    // and a spurious wakeup waits again for the time left.
                    long end = System.currentTimeMillis() + mWaitForTimeoutMs;
                    for (long left = mWaitForTimeoutMs; !mIsCompleted && left > 0; left = end - System.currentTimeMillis())
                        mRunningMutex.wait(left);
                    if (!mIsCompleted){
                        mIsTimedOut = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns true as soon as the work is posted, not when the command finishes; the outcome
         * comes through waitFor and isOk. Returns false while a previous run is still active.
         */
        public boolean runCmd(final boolean useRoot, final String... cmds)
        {
            boolean ok = true;
            if (isRunning()){
                LogHelper.log(TAG, "runSu", "It 's already running");
                ok = false;
            }else {

                reset();

                mStartTime = System.currentTimeMillis();
                // Set before posting, so isRunning reports true at once, even before the handler
                // thread picks the work up.
                mIsPreparing = true;
                try {


                    mShellManager.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean setupOk = setupShell(useRoot);
                            if (setupOk) {
                                setupCommand(cmds);
                                runCmdTask();
                            } else {
                                // No shell: the task ends at once as failed, so waitFor returns
                                // and later runs are accepted.
                                mIsError = true;
                                mIsPreparing = false;
                                onCommandExit();
                            }
                        }
                    });


                } catch (Exception ex) {
                    LogHelper.logx(ex);
                    mIsError = true;
                    ok = false;
                }
            }

            return ok;
        }



        /**
         * False after a nonzero exit code, a shell that could not be obtained, or a timed-out
         * wait.
         */
        public boolean isOk()
        {
            LogHelper.log("mIsError : " + mIsError);
            LogHelper.log("mIsTimouted : " + mIsTimedOut);

            return  ( !mIsError && !mIsTimedOut);
        }

        /**
         * Preparing counts as running; after that the task runs only while a command is set and
         * not completed. The failed-setup path leaves mCommand null, so it reads as not running.
         */
        public boolean isRunning()
        {
            boolean ok = true;
            if (!mIsPreparing){
                if (mCommand!=null) {
                    if (mIsCompleted)
                        ok = false;
                }else {
                    ok = false;
                }
            }
            return ok;
        }


        /**
         * Returns the list itself; once the command completes it is the list handed over by the
         * result listener.
         */
        public List<String> getOutputLines()
        {
            return mOutput;
        }

        public void printOutput()
        {
            for (String str: mOutput) {
                LogHelper.log(str);
            }
        }

        /**
         * Each line is followed by a newline, and the result is empty when there was no output.
         */
        public String getOutput()
        {
            String str ="";
            for (String outputStr: mOutput) {
                str += outputStr + "\n";
            }
            return str;
        }


        boolean setupShell(boolean useRoot){
            boolean ok = true;
            try{
                mShell = mShellManager.getShell(useRoot);
                if (mShell == null)
                    throw new Exception("Failed to get shell instance");
            }catch(Exception ex){
                LogHelper.logx(ex);
                ok = false;
            }
            return ok;
        }

        void setupCommand(String[] cmds)
        {
            // The joined string is used only for the log line; mCommand keeps the array, and
            // libsuperuser runs each entry.
            String joinedCmds=null;
            for (String cmd:cmds
                 ) {
                LogHelper.log(TAG,"setupCommand", cmd);
                if (joinedCmds!=null)
                    joinedCmds += " && " + cmd;
                else
                    joinedCmds = cmd;
            }

            LogHelper.log(TAG,"setupCommand", "Joined cmds : " + joinedCmds);

            mCommand = cmds;

        }


        void runCmdTask()
        {
            try{
                // Queues the command on the shell; the listener fires when it ends and reports its
                // exit code and output lines.
                mShell.addCommand(
                        mCommand,
                        0,
                        new OnCommandResultListener() {
                            @Override
                            public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                                mExitCode = exitCode;
                                mOutput = output;
                                onCommandExit();
                            }
                        });

            }catch(Exception ex)
            {
                LogHelper.logx(ex);

            }finally{
                // Cleared after queueing, so isRunning depends on mIsCompleted from here on.
                mIsPreparing=false;
            }
        }

        private void onCommandExit()
        {
            // A nonzero exit marks the run as failed, and the output is printed only in debug
            // builds.
            if (mExitCode!=0) {

                LogHelper.log("mExitCode : " + mExitCode);

                if (Gtaf.isDebug()){
                    printOutput();
                }
                mIsError=true;
            }

            // The flag is set before the notify under the mutex, and waitFor checks it under the
            // same mutex. A completion that comes before waitFor is therefore seen and not waited
            // for.
            mIsCompleted=true;
            synchronized (mRunningMutex) {
                LogHelper.log("Notifying");
                // notify wakes a single waiter, so only one thread should block in waitFor per
                // run.
                mRunningMutex.notify();
            }
        }



    }
}
