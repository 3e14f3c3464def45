package com.privenex.taflib.interfaces;

/**
 * Completion callback of an asynchronous task: its result, whether it timed out, an error code
 * and optional data.
 */
public abstract class CallbackListener {

    public abstract void onFinish(boolean result, boolean timeouted, int errCode, Object data);
}
