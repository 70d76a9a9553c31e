/*
 * Parcelable callback that carries results, tagged by integer keys, back to the side that created
 * it. A local instance delivers results to onResultReceived directly or through its Handler. When
 * written to a parcel, it lazily creates a binder stub and sends it with its identity hash and
 * keys. The copy read in another process holds a remote proxy and forwards dispatchResult over
 * binder, where the stub posts the result to the original's handler.
 */
package com.tortatix.arc.securitytoken.update;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ResultClient implements Parcelable {
    final Handler handler;
    final boolean isLocal;
    protected int[] keys;
    IResultClient remote;
    private int identityHash;

    public ResultClient(Handler handler, int[] requestKeys) {
        isLocal = true;
        this.handler = handler;
        // Object identity hash of the creating instance. Parceled copies carry it, so every copy
        // of one client equals the others and hashes alike.
        this.identityHash = super.hashCode();
        this.keys = requestKeys;
    }

    @Override
    public int hashCode() {
        return identityHash;
    }

    ResultClient(Parcel in) {
        isLocal = false;
        handler = null;
        remote = IResultClient.Stub.asInterface(in.readStrongBinder());
        identityHash = in.readInt();
        // The explicit count sizes the array; readIntArray then checks it against the length that
        // writeIntArray stored itself.
        keys = new int[in.readInt()];
        in.readIntArray(keys);
    }

    public boolean hasKey(int key) {
        // Linear scan; an empty key array matches nothing.
        for (int k : keys) {
            if (k == key) {
                return true;
            }
        }
        return false;
    }

    public static final Creator<ResultClient> CREATOR = new Creator<ResultClient>() {
        @Override
        public ResultClient createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ResultClient[] newArray(int size) {
            return newArrayOf(size);
        }

        public ResultClient readFromParcel(Parcel in) {
            return new ResultClient(in);
        }

        public ResultClient[] newArrayOf(int size) {
            return new ResultClient[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void dispatchResult(int key, Bundle resultData) {
        if (isLocal) {
            // Without a handler, onResultReceived runs on the calling thread.
            if (handler != null) {
                handler.post(new DispatchRunnable(key, resultData));
            } else {
                onResultReceived(key, resultData);
            }
        } else {
            if (remote != null) {
                try {
                    remote.onResult(key, resultData);
                } catch (RemoteException e) {
                }
            }
        }
    }

    protected void onResultReceived(int key, Bundle resultData) {
    }

    class DispatchRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        DispatchRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onResultReceived(resultCode, resultData);
        }

    }

    class BinderCallback extends IResultClient.Stub {
        @Override
        public void onResult(int resultCode, Bundle resultData) {
            // Called on a binder thread; with a handler, the result moves to that handler's
            // thread.
            if (handler != null) {
                handler.post(new DispatchRunnable(resultCode, resultData));
            } else {
                onResultReceived(resultCode, resultData);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ResultClient) {
            return identityHash == ((ResultClient) o).identityHash;
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Synchronized so two concurrent writes create one stub and send the same binder.
        synchronized (this) {
            if (remote == null) {
                remote = new BinderCallback();
            }
            dest.writeStrongBinder(remote.asBinder());
            dest.writeInt(identityHash);
            dest.writeInt(keys.length);
            dest.writeIntArray(keys);
        }
    }
}
