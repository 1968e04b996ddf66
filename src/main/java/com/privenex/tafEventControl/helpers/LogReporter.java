/*
 * Accumulates log lines in one static string, each prefixed and newline-terminated.
 */
package com.privenex.tafEventControl.helpers;

public class LogReporter {
    /**
     * For example, addLogVal("a") then addLogVal("b") gives "> a\n> b\n".
     */
    public static String mLogData = "";
    public static void addLogVal(String v){
        mLogData += "> " + v +"\n";
    }
}
