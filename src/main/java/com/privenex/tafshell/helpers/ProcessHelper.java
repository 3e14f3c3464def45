/*
 * Static helpers that build shell command lines and run them through ShellManager.ShellTask,
 * either in a plain shell or through su. Several follow one pattern: run the command, throw
 * StrException when the launch fails, wait with a timeout, read isOk, and release the task in
 * finally. The exec family instead returns the task itself, unreleased, leaving output and release
 * to the caller. Signal helpers all funnel into the three-argument shSendSig, and suKillProcess
 * finds pids by parsing ps output before killing them with signal 9.
 */
package com.privenex.tafshell.helpers;

import android.text.TextUtils;

import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.StrException;

public class ProcessHelper {
    public static String TAG = ProcessHelper.class.getSimpleName();


    /**
     * Returns true only if the shell can run mkdir /data/testavc and the task reports success; a
     * failed launch is logged and gives false.
     */
    public static boolean testAvc() {
        boolean res = true;
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        try{
        if (!task.runSh("mkdir /data/testavc")){
            throw new StrException("Failed testavc(" + task.getOutput() +")");
        }

        task.waitForWithTimeout();
        res = task.isOk();



        }catch (StrException e) {
            LogHelper.logx(e);
            res = false;
        } finally {
            task.release();
        }

        return res;
    }

    public static boolean shIsProcessRunning(String processName) {
        return false;
    }

    /**
     * Matches processName as a plain substring of each ps line; returns true when ps works and
     * nothing matches, false when ps or the kill fails.
     */
    public static boolean suKillProcess(String processName) {
        boolean res = true;
        String pids = "";
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        try{
        if (!task.runSu("ps")){
            throw new StrException("Failed to execute ps");
        }

        task.waitForWithTimeout();
        res = task.isOk();
        if (!res){
            throw new StrException("Failed to execute ps ("+task.getOutput()+")");
        }

        // For a line such as "root 1234 1 ... myproc", the split columns are root, 1234, 1 and so
        // on, and the first all-digit column, 1234, is taken as the pid for that line.
        for (String line : task.getOutputLines()){
            if (line.contains(processName)){
                String[] splitted = line.split("\\s+");
                for (int i=0; i<splitted.length; ++i){
                    String col = splitted[i];
                    if (LangHelper.isNumeric(col)){
                        // Pids are gathered into one space-separated string, for example " 1234
                        // 5678", and sent to a single kill command.
                        pids += " " + col;
                        break;
                    }

                }
            }
        }

        // With no match, res keeps the true from the ps check.
        if (!pids.isEmpty()){
            res = suKill(pids);
            if (!res){
                throw new StrException("Failed to kill pids " + pids);
            }
        }
        }catch (StrException e) {
            LogHelper.logx(e);
            res = false;
        } finally {
            task.release();
        }
        return res;
    }


    public static ShellManager.ShellTask suconInitExecInBackground(String path, String context, String... args){
        LogHelper.log("suconInitExecInBackground");
        return exec(path, true, context, true, args);
    }

    public static ShellManager.ShellTask suExecInBackground(String path, String... args){
        return exec(path, true, null, true,  args);
    }
    public static ShellManager.ShellTask suExec(String path, String... args){
        return exec(path, true, null, false, args);
    }
    public static ShellManager.ShellTask shExecInBackground(String path, String... args){
        return exec(path, false, null, true, args);
    }
    public static ShellManager.ShellTask shExec(String path, String... args){
        return exec(path, false, null, false, args);
    }


    /**
     * Example: path /x, args a and b, background true and context foo give the command su
     * --context u:r:foo:s0 -c "/x a b &" & . Args are joined unquoted, so an argument containing
     * spaces becomes several words.
     */
    public static ShellManager.ShellTask exec(String path, boolean asSu, String context, boolean background,  String... args){
        boolean res = true;
        ShellManager.ShellTask task = new ShellManager.ShellTask();

        String cmd = path + " " + TextUtils.join(" ", args);
        if (background){
            cmd += " &";
        }
        if (context != null) {
            cmd = "su --context u:r:" + context + ":s0 -c \"" + cmd + "\" & ";
        }

        LogHelper.log("exec cmd : " + cmd);
        try{

        if (asSu)
            res = task.runSu(cmd);
        else
            res = task.runSh(cmd);

        if (!res){
            throw new StrException("Failed to execute process("+task.getOutput()+")");
        }
        // Waits without a timeout; the boolean from runSu or runSh is not returned, so callers
        // judge the outcome from the task.
        task.waitFor();

        }catch (StrException e) {
            // No release here, because the task is handed back to the caller either way.
            LogHelper.logx(e);
        }
        return task;
    }





    /**
     * Sends signal 2, SIGINT, through su.
     */
    public static boolean suIntSig(String pid){
        return shSendSig(pid, 2, true);
    }

    public static boolean shIntSig(String pid){
        return shSendSig(pid, 2, false);
    }

    /**
     * Signal 9, SIGKILL, which the process cannot catch.
     */
    public static boolean suKill(String pid){
        return shSendSig(pid, 9, true);
    }
    public static boolean shKill(String pid){
        return shSendSig(pid, 9,  false);
    }


    public static boolean suSendSig(String pid, int sig){
        return shSendSig(pid, sig,  true);
    }

    public static boolean shSendSig(String pid, int sig){
        return shSendSig(pid, sig,  false);
    }

    /**
     * pid is placed into the kill command as given, so a space-separated list signals several
     * processes at once, as suKillProcess relies on.
     */
    public static boolean shSendSig(String pid, int sig, boolean asSu){
        boolean res = true;
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        String cmd = "";

        try{

            cmd = "kill -"+ sig +" " + pid;
            if (asSu)
                res = task.runSu(cmd);
            else
                res = task.runSh(cmd);

            if (!res){
                throw new StrException("Failed to send signel to pid("+task.getOutput()+")");
            }

            task.waitForWithTimeout();
            res = task.isOk();

        }catch (StrException e) {
            LogHelper.logx(e);
            res = false;
        } finally {
            task.release();
        }
        return res;
    }


}
