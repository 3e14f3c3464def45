/*
 * Installs, removes and launches a native server binary. setupServer creates the files, bin and
 * tmp folders and copies the binary for the current API level from the library folder into bin. It
 * then kills any running copy, copies the binary into the server folder, sets its mode and, under
 * enforcing SELinux, relabels it. deleteServerPath and unsetupServer undo this, restoring the
 * saved label first. ServerProcess runs the installed path under su, with its input and output
 * wired to JniStdio streams, and unloads ServerManager when the process ends.
 */
package com.privenex.kineticscroll.server;

import android.content.Context;
import android.os.Build;

import com.privenex.kineticscroll.jni.jio.JniStdio;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.tafshell.helpers.IOHelper;
import com.privenex.tafshell.helpers.PipeProcess;
import com.privenex.tafshell.helpers.ProcessHelper;
import com.privenex.tafshell.helpers.SelinuxHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class NativeServerHelper {
    static String TAG = NativeServerHelper.class.getSimpleName();

    static String SERVER_FOLDER;
    static String SERVER_NAME = "eventor";
    static String PIE_POSTFIX = "-pie";
    public static int SERVER_FILE_MODE = 770;
    public static int SERVER_FOLDER_MODE = 770;

    /**
     * Set by setupServer and read by deleteServerPath. These are static and not saved anywhere, so
     * after a process restart they are null, and deleteServerPath then skips restoring the label.
     */
    static String sServerNormalContext;
    static String sServerElevatedContext;

    static String NORMAL_FILE_CONTEXT = "app_data_file";
    static String ELEVATED_FILE_CONTEXT = "system_file";

    private interface ServerCheckMasks{
        int UINPUT =2;
        int MTDEV =4;
    }


    static {
        SERVER_FOLDER = "server";

    }


    public static void init(Context context) {


    }

    public static boolean isServerInstalled(Context context) {
        return serverPathExists(context);
    }

    /**
     * Gives the file name in the library folder. For example, on API 16 or later it returns
     * "eventor-pie", and on older releases "eventor".
     */
    public static String getServerTempName() {
        String serverName = SERVER_NAME;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // API 16+ uses the position-independent build
            serverName += PIE_POSTFIX;
        }
        return serverName;
    }

    public static String getServerName() {
        return SERVER_NAME;
    }

    /**
     * Uses the plain name, not the temp name, because setupServer copies the library file into bin
     * under the plain server name.
     */
    public static String getServerTempPath(Context context){
        return PackageHelper.getBinDir(context) + getServerName();
    }

    /**
     * Joined with no separator, so getFilesDir must already end with one. For example,
     * ".../files/" becomes ".../files/server/", and the trailing "/" lets getServerPath append the
     * file name directly.
     */
    public static String getServerDir(Context context) {
        String path = PackageHelper.getFilesDir(context) + SERVER_FOLDER;
        path += "/";
        return path;
    }

    public static String getServerPath(Context context) {
        return getServerDir(context) + getServerName();
    }

    public static String getServerWorkDir(Context context) {
        return PackageHelper.getTmpDir(context);
    }


    /**
     * Always returns true whatever suKillProcess reports. The kill result is only logged, so
     * callers cannot tell whether a process was stopped.
     */
    public static boolean killServer(Context context) {
        boolean ret = ProcessHelper.suKillProcess(getServerPath(context));
        LogHelper.log("killServer " + getServerPath(context));
        LogHelper.log("killServer  ret " + ret);

        return true;
    }

    public static boolean serverPathExists(Context context){
        return new File(getServerPath(context)).exists();
    }

    public static boolean serverDirExists(Context context){
        return new File(getServerDir(context)).exists();
    }

    public static boolean serverTempPathExists(Context context){
        return new File(getServerTempPath(context)).exists();
    }

    /**
     * Never throws. Any failure is logged and reported as false.
     */
    public static boolean deleteServerTempPath(Context context){
        boolean result = false;
        try{
            if (IOHelper.deletePath(getServerTempPath(context))) {
                result = true;
            } else {
                throw new Exception("Failed to delete server temporary file");
            }

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return result;
    }

    public static boolean deleteServerPath(Context context){
        LogHelper.log(TAG, "deleteServerPath");
        boolean result = false;
        try{
            if (!serverPathExists(context)) {
                throw new Exception("Server path not found");
            }

            // Restores the label saved by setupServer before removal, but only under enforcing
            // SELinux and only when a label was saved. A failed restore is logged and removal
            // still goes ahead.
            if(SelinuxHelper.isSELinuxEnforcing() && sServerNormalContext != null){
                boolean ret = IOHelper.suChcon(sServerNormalContext, getServerPath(context));
                if(!ret)
                    LogHelper.logx(new Exception("Failed to restore the server file context"));
            }

            if (IOHelper.suRemoveFile(getServerPath(context))) {
                result = true;
            } else {
                throw new Exception("Failed to delete server file");
            }

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return result;
    }

    public static boolean deleteServerFolder(Context context){
        boolean result = false;
        try{
            if (IOHelper.deletePath(getServerDir(context))) {
                result = true;
            } else {
                throw new Exception("Failed to remove the server folder");
            }
        }catch (Exception e){
            LogHelper.logx(e);
        }
        return result;
    }

    /**
     * Returns true only if every step through chmod succeeds. Any earlier failure throws to the
     * catch, is logged and returns false, and folders and files made by earlier steps stay in
     * place. A failed SELinux relabel is only logged and still yields true.
     */
    public static boolean setupServer(Context context) {


        boolean result = false;
        String dataDir = PackageHelper.getDataDir(context);
        String filesDir = PackageHelper.getFilesDir(context);
        String binDir =  PackageHelper.getBinDir(context);
        PackageHelper.getTmpDir(context);

        try {
            /*==== create files folder  ====*/
            File filesFolder = new File(filesDir);
            if (!filesFolder.exists()) {
                boolean ret = IOHelper.createFolder(PackageHelper.FILES_FOLDER, dataDir);
                if (!ret)
                    throw new Exception("Failed to create files folder");
            }


            /*==== create bin folder  ====*/
            boolean ret = IOHelper.createFolder(PackageHelper.BIN_FOLDER, filesDir);
            if (!ret)
                throw new Exception("Failed to create bin folder");


            /*==== create temp folder  ====*/
            ret = IOHelper.createFolder(PackageHelper.TMP_FOLDER, filesDir);
            if (!ret)
                throw new Exception("Failed to create tmp folder");


            /*==== copy server from lib folder  ====*/
            if(serverTempPathExists(context))
                deleteServerTempPath(context);

            // Any stale temp copy is deleted first. The API-specific library file, such as
            // "eventor-pie", then lands in bin as "eventor".
            ret = PackageHelper.copyBinaryFromLibDir(context, getServerTempName(), binDir, getServerName());
            if (!ret)
                throw new Exception("Failed to copy server from lib folder");


            /*==== kill server if running  ====*/
            ret = killServer(context);

            /*==== create server dir  ====*/
            ret = IOHelper.createFolder(getServerDir(context));
            // The killServer result is overwritten here without being checked, since that method
            // always returns true. The running copy is stopped before its installed file is
            // replaced.
            if (!ret)
                throw new Exception("Failed to create server dir");


            /*==== copy server file  ====*/
            if(serverPathExists(context))
                deleteServerPath(context);

            // An existing installed file was removed first through deleteServerPath, which also
            // restores its saved label before deletion.
            ret = IOHelper.copyFile(new File(getServerTempPath(context)), new File(getServerPath(context)) );
            if (!ret)
                throw new Exception("Failed to copy server file");


            /*==== delete server temp file  ====*/
            deleteServerTempPath(context);


            /*==== chmod server file  ====*/
            ret = IOHelper.shChmod(getServerPath(context), SERVER_FILE_MODE);
            if (!ret)
                throw new Exception("Failed to chmod server file");

            if(SelinuxHelper.isSELinuxEnforcing()) {

                // Saves the label from before elevation so deleteServerPath can put it back.
                sServerNormalContext = SelinuxHelper.getFileContext(getServerPath(context));

                SelinuxHelper.ContextInfo contextInfo = SelinuxHelper.getPathContextInfo(context, getServerPath(context));

                // Keeps the user, role and range of the file's current label and replaces only the
                // type. For example, u:object_r:app_data_file:s0 becomes
                // u:object_r:system_file:s0.
                sServerElevatedContext = contextInfo.user + ":" + contextInfo.role + ":" + ELEVATED_FILE_CONTEXT + ":" + contextInfo.range;
                ret = IOHelper.suChcon(sServerElevatedContext, getServerPath(context));
                if (!ret)
                    LogHelper.logx(new Exception("Failed to elevate the server file context"));
            }

            result = true;

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return result;
    }


    /**
     * Kills the server before removing its file. Returns true unless an exception escapes, even
     * when deleting the folder fails, since that failure is only logged.
     */
    public static boolean unsetupServer(Context context) {

        boolean result = false;
        try {

            killServer(context);

            if(serverDirExists(context)) {

                LogHelper.log(TAG, "getServerPath : "+getServerPath(context));
                if(serverPathExists(context))
                    deleteServerPath(context);

                boolean ret = IOHelper.deletePath(getServerDir(context));
                if (!ret) {
                    LogHelper.log( TAG, "unsetupServer", "Failed to delete server folder");
                }
            }

            result = true;

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return result;
    }





    /**
     * Wraps one PipeProcess per instance. The work dir and server path are resolved once in init,
     * so path changes made after construction are not seen.
     */
    public static class ServerProcess {
        public static String TAG = ServerProcess.class.getSimpleName();
        Context mContext;
        PipeProcess mPipeProcess;

        String mServerWorkDir;
        String mServerPath;


        public ServerProcess(Context context) {
            mContext = context;
            init();
        }

        /**
         * If anything throws here, the remaining fields stay null and the failure is only logged.
         */
        void init() {
            try {
                mServerWorkDir = getServerWorkDir(mContext);
                mServerPath = getServerPath(mContext);
                mPipeProcess = new PipeProcess();
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }


        /**
         * Any end of the process, successful or not, makes ServerManager unload.
         */
        PipeProcess.ProcessListener mProcessListener = new PipeProcess.ProcessListener() {
            @Override
            public void onFinish(boolean success) {
                LogHelper.log( TAG, "mProcessListener onFinish " + success);
                ServerManager.unload(mContext);
            }
        };


        /**
         * Refuses to start while the process is already running. Returns false on that or any
         * other failure, after logging it.
         */
        public boolean exec() {
            boolean ret = false;

            List<String> cmds = new ArrayList<>();

            try {

                if (mPipeProcess.isRunning())
                    throw new Exception("Server process is already running");

                InputStream is = JniStdio.i().getInputStream();
                OutputStream os = JniStdio.i().getOutputStream();

                // The server's input and output go through the JniStdio streams, so those streams
                // must exist before exec.
                mPipeProcess.redirectInput(is);
                mPipeProcess.redirectOutput(os);

                mPipeProcess.addListener(mProcessListener);



                String strCmd = mServerPath;

                // Builds a command such as "<server dir>eventor ; exit", which is passed to su as
                // the argument after "-c".
                strCmd += " ; exit";


                String bin = "su";
                cmds.add(bin);
                cmds.add("-c");
                cmds.add(strCmd);

                LogHelper.log( TAG, "Su cmd : " + strCmd);


                ret = mPipeProcess.exec(cmds);

                if (!ret)
                    throw new Exception("Failed to execute PipeProcess ");

                ret = true;

            } catch (Exception e) {
                LogHelper.logx(e);
            }

            return ret;
        }

        public boolean isRunning(){
            return mPipeProcess.isRunning();
        }

        public void stop(){
            mPipeProcess.stop();
        }


    }


}
