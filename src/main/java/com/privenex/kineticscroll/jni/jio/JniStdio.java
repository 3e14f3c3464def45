/*
 * Singleton byte pipe between Java code and a native stdio channel. Bytes written to the output
 * stream are posted to a background handler thread and sent to native code. Bytes arriving from
 * native code are posted to the same thread and written into a piped stream, which callers read
 * through getInputStream. start creates the thread and pipe and starts native I/O, and stop tears
 * them down; both are synchronized and guarded by mIsStarted. The native listener is registered
 * once, in the constructor.
 */
package com.privenex.kineticscroll.jni.jio;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.kineticscroll.App;
import com.privenex.taflib.helpers.LogHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;

public class JniStdio {
    public static String TAG = JniStdio.class.getSimpleName();

    /**
     * Synchronized lazy creation; the constructor registers the native listener at once, before
     * start has been called.
     */
    public static synchronized JniStdio i() {
        if (sInstance == null) {
            sInstance = new JniStdio(App.getContext());
        }
        return sInstance;

    }
    // Singleton
    static JniStdio sInstance = null;

    Context mContext;
    HandlerThread mThread;
    Handler mAsyncHandler;

    private JniCallback mJniCallback;
    PipedInputStream mInputStream;
    private CallbackOutputStream mOutputStream;
    PipedOutputStream mInputStreamPipe;
    private CallbackOutputStream.Callback mOutputStreamCallback;
    private boolean mIsStarted;


    public JniStdio(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        mIsStarted  = false;
        mOutputStream = new CallbackOutputStream();
        // Only the array overload is handled, so single-byte write(int) calls are not forwarded to
        // native code.
        mOutputStreamCallback = new CallbackOutputStream.Callback() {
            @Override
            public void onWrite(byte[] buffer) {
                sendDataToNative(buffer);
            }
        };

        mOutputStream.addCallback(mOutputStreamCallback);

        mJniCallback = new JniCallback() {
            @Override
            public void onNativeDataReceived(final byte[] data) {
                // write into the input pipe on the async thread
                mAsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogHelper.log("onNativeDataReceived data.length " + data.length);

                            mInputStreamPipe.write(data, 0, data.length);
                        } catch (Exception ex) {
                            LogHelper.logx(ex);
                        }
                    }
                });
            }
        };
        jniSetListener(mJniCallback);

    }


    synchronized public boolean start() {
        LogHelper.log(TAG, "start start");
        if (mIsStarted) {
            LogHelper.log(TAG, "Already started");
        }
        else {
            try {

                // A fresh thread and pipe are created on every start, because stop quits the
                // thread and closes both ends of the pipe.
                mThread = new HandlerThread("");
                mThread.start();
                mAsyncHandler = new Handler(mThread.getLooper());
                mInputStream = new PipedInputStream();
                mInputStreamPipe = new PipedOutputStream(mInputStream);

                // A native session that is still running is stopped first, so jniStart always
                // begins from a stopped state.
                if(jniIsStarted())
                    jniStop();
                if (!jniStart()) {
                    throw new Exception("Failed to start native jniStido");
                }


                mIsStarted = true;
            }
            catch (Exception ex) {
                // On failure the thread and pipe are released and mIsStarted stays false, so a
                // later start call tries again.
                try {
                    mThread.quit();
                    mInputStreamPipe.close();
                }
                catch (Exception iex){
                    LogHelper.logx(iex);
                }

                LogHelper.logx(ex);
            }
            LogHelper.log(TAG, "start end");
        }
        // Returns true even when startup failed; use isStarted to learn the outcome.
        return true;
    }

    synchronized public void stop() {
        LogHelper.log(TAG, "stop start");
        if (!mIsStarted) {
            LogHelper.log(TAG, "Not started");
        }
        else {
            try {
                // Native I/O is stopped before the pipe is closed; any write still posted after
                // the close fails and is logged inside its runnable.
                jniStop();
                mInputStream.close();
                mInputStream = null;
                mInputStreamPipe.close();
                mInputStreamPipe = null;
                mThread.quit();
                // If an earlier close throws, the remaining steps are skipped and mIsStarted stays
                // true.
                mAsyncHandler.removeCallbacksAndMessages(null);
                mIsStarted = false;
            }
            catch (Exception ex) {
                LogHelper.logx(ex);
            }
            LogHelper.log(TAG, "stop end");
        }
    }


    synchronized  public boolean isStarted(){
        return mIsStarted;
    }

    /**
     * Null before the first start and after stop; each start replaces the stream, so callers must
     * fetch it again after a restart.
     */
    public InputStream getInputStream(){
        return mInputStream;
    }

    /**
     * This stream lasts for the singleton's whole life and stays the same across stop and start.
     */
    public OutputStream getOutputStream(){
        return mOutputStream;
    }

    /**
     * The array is passed on without copying; CallbackOutputStream already hands over a fresh
     * copy.
     */
    public void sendDataToNative(final byte[] data) {

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                jniSendData(data);
            }
        });
    }


    interface JniCallback {
        void onNativeDataReceived(byte[] data);
    }

    private static native void jniSetListener(Object listener);

    private static native boolean jniStart();

    private static native boolean jniStop();

    private static native void jniSendData(byte[] data);

    private static native boolean jniIsStarted();


    /**
     * Decodes the bytes as UTF-8; every Java platform supports UTF-8, so the null return path is
     * not reached.
     */
    String strBytes(byte[] bytes) {

        String data = null;
        try {
            data = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }



}
