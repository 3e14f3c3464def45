/*
 * Queries and caches SELinux-related facts through root and shell commands: whether SuperSU is
 * present, whether SELinux is enforcing, and the security context of files as printed by ls -Z. A
 * file context is split into user, role, type and range; the app's own APK path serves as the
 * reference file, and missing parts fall back to u, object_r, app_data_file and s0. Static fields
 * keep results for the life of the process: the SuperSU checks are computed once, the app context
 * parts are loaded lazily by their getters, and isSELinuxEnforcing asks again on every call.
 * patchPolicy passes rules to supolicy --live through su when that binary can be found.
 */
package com.privenex.tafshell.helpers;

import android.content.Context;

import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.BreakException;
import com.privenex.taflib.types.StrException;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelinuxHelper {
    public static String TAG = SelinuxHelper.class.getSimpleName();

    private static Boolean sIsSELinuxSupported = null;
    private static Boolean sIsSELinuxEnforcing = null;
    /**
     * null means not yet checked; isSuconSupported sets it on its first call.
     */
    private static Boolean sIsSuconSupported = null;
    /**
     * null means not yet checked; isSupersuInstalled sets it on its first call.
     */
    private static Boolean sIsSupersuInstalled = null;
    /**
     * The four app context parts are filled together by loadAppFileContextInfo and stay null if
     * the lookup fails, so each getter retries on its next call.
     */
    static String sAppContextUser = null;
    static String sAppContextRole = null;
    static String sAppContextType = null;
    static String sAppContextRange = null;

    /**
     * Returns false without running anything when ShellHelper.findBinPath finds no supolicy;
     * otherwise true only when the su task reports success.
     */
    public static boolean patchPolicy(String params) {
        boolean res = false;
        ShellManager.ShellTask task = new ShellManager.ShellTask();
        try{
            String supolicyPath = ShellHelper.findBinPath("supolicy");
            if (supolicyPath != null){
                String cmd = "supolicy --live " + params;
                res = task.runSu(cmd);

                if (!res){
                    throw new StrException("Failed to apply supolicy ("+task.getOutput()+")");
                }

                task.waitForWithTimeout();
                res = task.isOk();
            }

        }catch (StrException e) {
            LogHelper.logx(e);
            res = false;
        } finally {
            task.release();
        }

        return res;
    }


    /**
     * Each getter loads all four parts on first use; after a failed load it returns null.
     */
    public static String getAppFileContextUser(Context context) {
        if (sAppContextUser == null){
            loadAppFileContextInfo(context);
        }
        return sAppContextUser;
    }

    public static String getAppFileContextRole(Context context) {
        if (sAppContextRole == null){
            loadAppFileContextInfo(context);
        }
        return sAppContextRole;
    }

    public static String getAppFileContextType(Context context) {
        if (sAppContextType == null){
            loadAppFileContextInfo(context);
        }
        return sAppContextType;
    }

    public static String getAppFileContextRange(Context context) {
        if (sAppContextRange == null){
            loadAppFileContextInfo(context);
        }
        return sAppContextRange;
    }

    /**
     * Asks libsuperuser on every call; the stored field is written here but not read back.
     */
    public static boolean isSELinuxEnforcing() {
        sIsSELinuxEnforcing = Shell.SU.isSELinuxEnforcing();
        return sIsSELinuxEnforcing;
    }

    /**
     * Support is the same as SuperSU being detected, and the answer is cached from the first call
     * on.
     */
    public static boolean isSuconSupported(Context context){
        boolean res = false;
        try {
            if (sIsSuconSupported != null)
                return sIsSuconSupported;

            res = isSupersuInstalled(context);
        } catch (Exception e){
            LogHelper.logx(e);
        }

        sIsSuconSupported = res;
        return res;
    }


    /**
     * Tries the installed package eu.chainfire.supersu first, then the su version strings;
     * BreakException jumps straight to caching the current result. Any other exception is logged
     * and yields false, which is cached as well.
     */
    public static boolean isSupersuInstalled(Context context){
        boolean res = false;
        try {
            if (sIsSupersuInstalled != null)
                return sIsSupersuInstalled;

            res = AppHelper.isPackageInstalled(context, "eu.chainfire.supersu");
            if (res){
                throw new BreakException();
            }

            String suVersion = Shell.SU.version(false);
            String suVersionInternal = Shell.SU.version(true);

            if (suVersion != null
                && suVersionInternal != null){

                // A display version not ending in SUPERSU stops the check with false.
                if (!suVersion.endsWith("SUPERSU")){
                    throw new BreakException();
                }

                // A non-numeric internal version throws here and is logged, leaving false.
                int internal = Integer.valueOf(suVersionInternal);

                // Only an internal version of at least 190 counts as SuperSU.
                if (internal >= 190){
                    res = true;
                    throw new BreakException();
                }
            }


        }catch (BreakException e){
        }catch (Exception e){
            LogHelper.logx(e);
        }
        sIsSupersuInstalled = res;
        return res;
    }

    /**
     * Get context info by running ls -Z file
     *
     */
    public static List<String> getContextParts(String fileName){
        // Returns null when the command fails or no context is found; otherwise a list of user,
        // role, type and range taken from the first output line only.
        List<String> res = null;

        ShellManager.ShellTask task = new ShellManager.ShellTask();
        try{
            String cmd = "ls -Z "+ fileName;
            boolean isOk = task.runSh(cmd);

            if (!isOk){
                throw new StrException("Failed to run rm command");
            }

            task.waitForWithTimeout();
            isOk = task.isOk();
            if (isOk){
                // the context is the user:role:type:range column of the ls -Z line
                List<String> output = task.getOutputLines();
                if (output!=null && output.size()>0){
                    String line = output.get(0);
                    LogHelper.log(TAG, "ls line : " + line);

                    // Needs whitespace on both sides of four colon-separated word groups; in "...
                    // root root u:object_r:app_data_file:s0 file" the match is "
                    // u:object_r:app_data_file:s0 ", which splits into u, object_r, app_data_file
                    // and s0.
                    Pattern pattern = Pattern.compile("(\\s\\w+:\\w+:\\w+:\\w+\\s)");
                    Matcher m = pattern.matcher(line);
                    if (m.find()) {
                        LogHelper.log(TAG, "context string : " + m.group());
                        String[] parts = m.group().split(":");

                        String user = null, role = null,  type = null, range = null;



                        if (parts.length>0){
                            // The match includes the surrounding whitespace, which the trims strip
                            // from user and range.
                            user = parts[0].trim();
                        }

                        if (parts.length>1){
                            role = parts[1].trim();
                        }

                        if (parts.length>2){
                            type = parts[2].trim();
                        }

                        if (parts.length>3){
                            range = parts[3].trim();
                        }

                        // the range itself may contain ':'
                        if (parts.length > 4){
                            for (int i=4; i<parts.length; ++i){
                                range+= ":" + parts[i].trim();
                            }
                        }

                        res = new ArrayList<String>();
                        res.add(user);
                        res.add(role);
                        res.add(type);
                        res.add(range);
                    }

                }

            }

        }catch (StrException e) {
            LogHelper.logx(e);
        }finally{
            task.release();
        }

        return res;
    }

    /**
     * Get context info by running ls -Z file
     *
     */
    public static String getFileContext(String fileName) {
        // Same lookup as getContextParts, but returns the matched context as one trimmed string,
        // such as u:object_r:app_data_file:s0, or null.
        String res = null;

        ShellManager.ShellTask task = new ShellManager.ShellTask();
        try{
            String cmd = "ls -Z "+ fileName;
            boolean isOk = task.runSh(cmd);

            if (!isOk){
                throw new StrException("Failed to run rm command");
            }

            task.waitForWithTimeout();
            isOk = task.isOk();
            if (isOk){
                // the context is the user:role:type:range column of the ls -Z line
                List<String> output = task.getOutputLines();
                if (output!=null && output.size()>0){
                    String line = output.get(0);
                    LogHelper.log(TAG, "ls line : " + line);

                    Pattern pattern = Pattern.compile("(\\s\\w+:\\w+:\\w+:\\w+\\s)");
                    Matcher m = pattern.matcher(line);
                    if (m.find()) {
                        res = m.group().trim();
                    }

                }

            }

        }catch (StrException e) {
            LogHelper.logx(e);
        }finally{
            task.release();
        }

        return res;
    }



    /**
     * Takes the context of the app's APK path and never returns null: when the lookup fails or a
     * part is empty, u, object_r, app_data_file and s0 are used instead.
     */
    public static ContextInfo getPathContextInfo(Context context, String path){
        List<String> parts = null;


        try {
            String apkPath = PackageHelper.getApkPath(context);
            parts = getContextParts(apkPath);
        }catch (Exception e){
            LogHelper.logx(e);
        }


        // the apk path context is used as a reference, with defaults for missing parts
        String user = (parts!=null && parts.get(0)!=null && !parts.get(0).isEmpty())? parts.get(0) : "u";
        String role = (parts!=null && parts.get(1)!=null && !parts.get(1).isEmpty())? parts.get(1) : "object_r";
        String type = (parts!=null && parts.get(2)!=null && !parts.get(2).isEmpty())? parts.get(2) : "app_data_file";
        String range = (parts!=null && parts.get(3)!=null && !parts.get(3).isEmpty())? parts.get(3) : "s0";


        return new ContextInfo(user, role, type, range);
    }




    /**
     * When the lookup returns null all four fields are left untouched, so the getters return null;
     * on success each null or empty part gets the same defaults as in getPathContextInfo.
     */
    static void loadAppFileContextInfo(Context context) {

        List<String> parts = getContextParts(PackageHelper.getApkPath(context));
        if (parts!=null){
            sAppContextUser = parts.get(0);
            sAppContextUser = (sAppContextUser!=null && !sAppContextUser.isEmpty())? sAppContextUser : "u";

            sAppContextRole = parts.get(1);
            sAppContextRole = (sAppContextRole!=null && !sAppContextRole.isEmpty())? sAppContextRole : "object_r";

            sAppContextType = parts.get(2);
            sAppContextType = (sAppContextType!=null && !sAppContextType.isEmpty())? sAppContextType : "app_data_file";

            sAppContextRange = parts.get(3);
            sAppContextRange = (sAppContextRange!=null && !sAppContextRange.isEmpty())? sAppContextRange : "s0";
        }

    }


    /**
     * Holder for the four context parts; getPathContextInfo fills every field with a non-empty
     * value.
     */
    public static class ContextInfo{
        public String user;
        public String role;
        public String type;
        public String range;

        public ContextInfo(String user, String role, String type, String range){
            this.user = user;
            this.role = role;
            this.type = type;
            this.range = range;

        }
    }

}
