/*
 * Runs an external command through ProcessBuilder and wires it to caller-supplied streams: bytes
 * from the source stream are copied into the process's stdin, its stdout is copied into the
 * destination stream, and its stderr lines are collected and logged. Callers set both streams with
 * redirectInput and redirectOutput before exec, because exec hands them to the piping threads as
 * it starts. exec starts three worker threads plus a watcher thread that waits for the process to
 * exit, calls stop, and then tells the registered listeners whether the exit code was 0. exec,
 * stop and isRunning synchronize on the instance and share mIsRunning, so a second exec is refused
 * until stop has cleared it.
 */
package com.privenex.tafshell.helpers;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class PipeProcess
{
    public static String TAG = PipeProcess.class.getSimpleName();

    /**
     * Reused across runs; each exec replaces its command list before starting.
     */
    ProcessBuilder mProcessBuilder;
    /**
     * The process from the latest successful start; stop destroys it.
     */
    Process mProcess;

    /**
     * Data fed into the process's stdin by mInputThread.
     */
    private InputStream mSourceStream;
    private OutputStream mDestinationStream;

    PipingThread mInputThread;
    PipingThread mOutputThread;
    ErrorStreamThread mErrorStreamThread;
    /**
     * True from a successful start until stop runs; exec checks it to refuse overlapping runs.
     */
    boolean mIsRunning;

    /**
     * Listeners registered through addListener; each is called from the watcher thread when a
     * started run ends.
     */
    private WeakArrayList<ProcessListener> mProcessListeners;

    public PipeProcess() {
        mProcessBuilder = new ProcessBuilder();
        mProcessListeners = new WeakArrayList<ProcessListener>();
    }

    public void redirectInput(InputStream stream) {
        mSourceStream = stream;
    }
    public void redirectOutput(OutputStream stream) {
        mDestinationStream = stream;
    }


    /**
     * Returns true once the process and its threads have started, not when the command succeeds;
     * the outcome arrives later through onFinish. Returns false when a run is active or when
     * starting fails, and in that case no listener is notified.
     */
    public synchronized boolean exec(List<String> commands) {
        boolean res = true;
        if (mIsRunning) {
            LogHelper.log(TAG, "Already running");
            return false;
        }

        try {
            mProcessBuilder.command(commands);
            mProcess = mProcessBuilder.start();
            // Set only after start succeeds, so a failed start leaves the instance ready for
            // another exec.
            mIsRunning = true;

            // The process's output stream is its stdin, so this thread writes the source data into
            // the command.
            mInputThread = new PipingThread(mSourceStream, mProcess.getOutputStream());
            // getInputStream is the process's stdout, which this thread copies to the destination.
            mOutputThread = new PipingThread(mProcess.getInputStream(), mDestinationStream);

            // stderr is drained too, so a command that writes much to it does not block on a
            // full pipe.
            mErrorStreamThread = new ErrorStreamThread(mProcess.getErrorStream());

            mInputThread.start();
            mOutputThread.start();
            mErrorStreamThread.start();

            // Wait for the process to end, then stop the pipes and report the result
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays -1 if waitFor is interrupted or throws, which listeners then see as
                    // failure.
                    int exitCode = -1;
                    try {
                        exitCode = mProcess.waitFor();
                        // Runs under the instance lock once the process has exited, clearing the
                        // run flags and destroying the process.
                        stop();

                    }catch (InterruptedException e) {
                        LogHelper.logx(e);
                    }catch (Exception e) {
                        LogHelper.logx(e);
                    } finally {
                        // In finally so listeners hear once per started run even when the wait
                        // fails; the result is true only for exit code 0.
                        notifyOnFinishListeners(exitCode==0);
                    }

                }
            }).start();

        } catch (Exception e) {
            LogHelper.logx(e);
            mIsRunning =false;
            res = false;
        }
        return res;
    }

    public synchronized boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Clearing the thread flags does not wake a thread blocked in a read; each copy loop only ends
     * once its current read returns.
     */
    public synchronized void stop() {
        try {
            mIsRunning =false;
            if (mInputThread != null)
                mInputThread.terminate();
            if (mOutputThread != null)
                mOutputThread.terminate();
            if (mErrorStreamThread != null)
                mErrorStreamThread.terminate();


        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            // In finally so the process is destroyed even if stopping a thread throws.
            if (mProcess != null)
            {
                LogHelper.log("destroy process");
                mProcess.destroy();
                LogHelper.log("after destroy process");
            }
        }
    }

    /**
     * Only drops the listeners; it neither stops the process nor clears the streams.
     */
    public synchronized void release() {
        mProcessListeners.clear();
    }


    public void addListener(ProcessListener listener) {
        mProcessListeners.addUnique(listener);
    }
    public void removeListener(ProcessListener listener) {
        mProcessListeners.remove(listener);
    }

    /**
     * Called from the watcher thread, so onFinish runs off the thread that called exec.
     */
    public void notifyOnFinishListeners(boolean result) {
        for (ProcessListener listener : mProcessListeners) {
            listener.onFinish(result);
        }
    }


    public interface ProcessListener {
         void onFinish(boolean result);
    }


    /**
     * Reads stderr line by line until end of stream or terminate, then logs everything read as one
     * exception message.
     */
    class ErrorStreamThread extends Thread {
        InputStream mInputStream;
        boolean mIsRunning;

        public ErrorStreamThread(InputStream stream){
            mInputStream = stream;
            init();
        }

        private void init(){
            mIsRunning = false;
        }

        public void terminate(){
            mIsRunning = false;
        }

        @Override
        public void run() {
            try {
                mIsRunning = true;
                BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream));
                StringBuffer errorSb = new StringBuffer();
                String line;

                while (mIsRunning) {
                    line = reader.readLine();
                    if (line == null) break;
                    // Lines are appended without separators, so the logged message joins all
                    // stderr lines together.
                    errorSb.append(line);
                }

                // Nothing is logged when stderr stayed empty.
                if (errorSb.length()>0)
                    LogHelper.logx(new Exception("Process error : " + errorSb.toString()));


            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }

    }



    /**
     * Copies bytes from one stream to another on its own thread until the input ends or terminate
     * is called.
     */
    static class PipingThread extends Thread {
        InputStream mInputStream;
        OutputStream mOutputStream;
        boolean mIsRunning;

        public PipingThread(InputStream in, OutputStream out){
            mInputStream = in;
            mOutputStream = out;
            init();
        }

        private void init(){
            mIsRunning = false;
        }

        public void terminate(){
            mIsRunning = false;
        }

        @Override
        public void run() {
            try {
                mIsRunning = true;
                pipeStream(mInputStream, mOutputStream);

            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }

        private void pipeStream(InputStream inputStream, OutputStream outputStream)  throws IOException {
            LogHelper.log(TAG, "pipeStream start ");
            // Data is copied as raw bytes, in chunks of up to 1024 bytes.
            byte[] buffer = new byte[1024];
            BufferedInputStream in = new BufferedInputStream(inputStream);
            BufferedOutputStream out = new BufferedOutputStream(outputStream);

            int size;
            while (mIsRunning) {
                size = in.read(buffer);
                // read returns -1 at end of stream, which ends the copy.
                if (size <= -1)
                    break;

                out.write(buffer, 0, size);
                // Flushing after every chunk passes each piece on at once instead of waiting for
                // the buffer to fill.
                out.flush();
            }

            // Closing the buffered stream closes the wrapped one too: for the input thread the
            // process sees end of stdin, and for the output thread the caller's destination stream
            // is closed.
            out.close();
        }

    }
}
