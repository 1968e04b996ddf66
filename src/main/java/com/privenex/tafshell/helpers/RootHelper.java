/*
 * Checks whether the device exposes an su binary. It first looks for su at a fixed list of paths
 * and returns true on the first path that exists. Otherwise it runs "which su" and returns true
 * only if a line of output comes back. Any failure counts as not rooted.
 */
package com.privenex.tafshell.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootHelper {
    static public String TAG = RootHelper.class.getSimpleName();
    public static String ROOT_CONTEXT="u:r:init:s0";
    private static Boolean sIsSuconSupported = null;

    public static boolean isRooted(){
        boolean rooted = false;

        String[] paths =
                { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                        "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                        "/data/local/su", "/bin/su", "/xbin/su", "/sbin/su" };

        rooted=true;
        for (String path : paths) {
            if (new File(path).exists()) return rooted;
        }

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is read; any path printed by which is taken as proof.
            if (in.readLine() != null) return rooted;
            else return false;
        } catch (Throwable t) {
            return false;
        } finally {
            // The which process is destroyed on every path out, including the early returns.
            if (process != null) process.destroy();
        }
    }

}
