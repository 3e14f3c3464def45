/*
 * OutputStream that passes written data on to callbacks held in a weak list instead of storing it.
 * Single bytes and array slices reach separate callback overloads, and the write methods are
 * synchronized, so callbacks from different writers never overlap.
 */
package com.privenex.kineticscroll.jni.jio;

import com.privenex.taflib.types.WeakArrayList;

import java.io.OutputStream;
import java.util.Arrays;

// Output stream that hands every written chunk to the registered callbacks
public class CallbackOutputStream extends OutputStream {

    WeakArrayList<Callback> mCallbacks = new WeakArrayList<>();

   synchronized public void write(int oneByte) {
        notifyCallbacks((byte)oneByte);
    }


    synchronized public void write(byte[] buffer, int offset, int count) {
        // Copies exactly the requested slice, so callbacks receive a fresh array they can keep
        // after the caller reuses its buffer.
        notifyCallbacks(Arrays.copyOfRange(buffer, offset, offset + count));
    }

   public  void addCallback(Callback callback){
       mCallbacks.add(callback);
    }

    public  void removeCallback(Callback callback){
        mCallbacks.remove(callback);
     }

    private void notifyCallbacks(byte[] buffer) {
        for(Callback callback: mCallbacks){
            callback.onWrite(buffer);
        }
    }

    private void notifyCallbacks(byte data) {
        for(Callback callback: mCallbacks){
            callback.onWrite(data);
        }
    }



    /**
     * Empty defaults let a subclass override only the overload it needs; JniStdio handles only the
     * array form.
     */
    public static class Callback{
        public void onWrite(byte[] buffer){}
        public void onWrite(byte data){}
    }

}
