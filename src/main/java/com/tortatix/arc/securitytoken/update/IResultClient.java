/*
 * Defines a one-way Binder callback that carries an int result code and an optional Bundle between
 * processes. Stub is the receiving side: asInterface hands back the local object when caller and
 * callee share a process, or wraps the IBinder in a Proxy otherwise. Proxy writes the descriptor
 * token, the code, a 1/0 presence flag and then the Bundle, and Stub.onTransact reads them back in
 * exactly that order, so both sides must change together. A process-wide default implementation
 * can receive calls that the remote side did not take.
 */
package com.tortatix.arc.securitytoken.update;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultClient extends IInterface {
    void onResult(int resultCode, Bundle resultData) throws RemoteException;

    public abstract class Stub extends Binder implements IResultClient {
        /**
         * Transaction code shared by Proxy.onResult and Stub.onTransact; the two must agree.
         */
        static final int TRANSACTION_RESULT = 1;
        private static final String DESCRIPTOR = "com.tortatix.arc.securitytoken.update.IResultClient";

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so in-process
            // callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IResultClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // Same-process callers get the Stub itself and onResult runs as a direct call;
                // anything else goes through a Proxy.
                return iin != null && iin instanceof IResultClient ? (IResultClient) iin : new Proxy(obj);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_RESULT: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    Bundle _arg1;
                    // Presence flag mirroring the Proxy: 0 means a null Bundle, and any other
                    // value means Bundle data follows.
                    if (0 != data.readInt()) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }

                    this.onResult(_arg0, _arg1);
                    // No reply is written, matching the one-way flag the Proxy sends with.
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Only the first non-null implementation is kept; later calls, or a null argument, return
         * false.
         */
        public static boolean setDefaultImpl(IResultClient impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IResultClient getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IResultClient {
            public static IResultClient sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onResult(int resultCode, Bundle resultData) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resultCode);
                    if (resultData != null) {
                        _data.writeInt(1);
                        resultData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // FLAG_ONEWAY makes transact return without waiting for the receiver; the
                    // default implementation runs only when transact returns false and one has
                    // been set.
                    if (this.mRemote.transact(TRANSACTION_RESULT, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }

                    Stub.getDefaultImpl().onResult(resultCode, resultData);
                } finally {
                    _data.recycle();
                }

            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    class DefaultImpl implements IResultClient {
        public void onResult(int resultCode, Bundle resultData) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
