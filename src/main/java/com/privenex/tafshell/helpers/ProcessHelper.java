/*
 * Finds processes by name and kills them through a root shell. suKillProcess runs ps under su,
 * waits for it and collects the PID from each output line that contains the name. It then hands
 * all PIDs as one string to suKill, which sends SIGKILL through shSendSig. Any failure is logged
 * and reported as false.
 */
package com.privenex.tafshell.helpers;

import android.os.Process;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.StrException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessHelper {

    static public String TAG = ProcessHelper.class.getSimpleName();

    public static boolean suKillProcess(String processName)
    {

        // Takes the second whitespace-separated column as the PID, e.g. "u0_a12   4321 ..." gives
        // 4321.
        Pattern pattern = Pattern.compile("^\\S+\\s+([0-9]+).*$");
        String strPids="";
        boolean ok = true;
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        try{
            boolean runOk = task.runSu("ps");
            if (!runOk){
                throw new StrException("Failed to execute ps") ;
            }

            task.waitForWithTimeout();

            if (!task.isOk()) {
                throw new StrException("Failed to execute ps (" +task.getOutput() + ")");

            }

            for (String s : task.getOutputLines()) {

                // Plain substring test, so any line containing the name anywhere, including longer
                // names, is picked.
                if (s.contains(processName)) {
                    Matcher matcher = pattern.matcher(s);
                    if (matcher.find()) {
                        String pid = matcher.group(1);
                        strPids += " " + pid;
                    }
                }
            }

            // No matching process leaves ok true, so an absent process counts as success.
            if (!strPids.isEmpty())
            {
                ok = suKill(strPids);
                if (!ok) {
                    throw new StrException("Failed to kill pids");
                }
            }

        }catch(StrException ex){
            LogHelper.logx(ex);
            ok = false;
        }

        return ok;
    }

    public static boolean suKill(String strPids)
    {
        return shSendSig(strPids, Process.SIGNAL_KILL, true);
    }

    public static boolean shSendSig(String strPids, int sig, boolean allUsers)
    {
        boolean ok = false;


        ShellManager.ShellTask task = new ShellManager.ShellTask();
        try{

            // For example, signal 9 with " 12 34" gives "kill -9  12 34", one command for all
            // PIDs.
            String rootCmd = "kill -" + sig + " " + strPids;

            // True runs kill through su, so other users' processes can be signalled; false uses a
            // plain sh.
            if (allUsers){
                ok = task.runSu(rootCmd);

            }
            else {
                ok = task.runSh(rootCmd);
            }

            if (!ok){
                throw new StrException("Failed to send signel to pid(" +task.getOutput() + ")");

            }

            task.waitForWithTimeout();
            // The result reflects the exit code and whether the wait timed out.
            ok = task.isOk();

        }catch(StrException ex){
            LogHelper.logx(ex);
            ok = false;
        }

        return ok;
    }


}
