package com.privenex.kineticscroll.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * What Server offers a bound client. Server.onBind returns a Stub; a client in the same process
 * gets it back from queryLocalInterface and calls it directly.
 */
public interface IServer extends IInterface {
    String DESCRIPTOR = "com.privenex.kineticscroll.server.IServer";

    Flags flags();

    boolean isWidgetShowing();

    String getLog();

    abstract class Stub extends Binder implements IServer {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
