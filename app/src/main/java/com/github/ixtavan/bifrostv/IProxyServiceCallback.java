/*
 * Defines the Binder callback contract through which the service pushes state changes, traffic
 * counters and log records to a client. A client subclasses Stub and hands its asBinder to
 * IProxyService.registerCallback, and the service side wraps that binder with asInterface to get a
 * Proxy. Each of the three calls is sent one-way, so the sender never blocks on the client and
 * sees none of its exceptions. Stub.onTransact reads fields in exactly the order Proxy writes
 * them.
 */
package com.github.ixtavan.bifrostv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/** 回调接口：状态变更、流量更新、日志记录。 */
public interface IProxyServiceCallback extends IInterface {

    void stateChanged(int state, String msg) throws RemoteException;

    void trafficUpdated(long txSpeed, long rxSpeed, long txTotal, long rxTotal) throws RemoteException;

    void recordReceived(
            long time,
            int type,
            List<String> tags,
            String startedByUser,
            String src,
            String dest,
            int port,
            String log
    ) throws RemoteException;

    /** 本地 Binder 实现：客户端为本进程时直接调用，跳过 Binder 序列化。 */
    abstract class Stub extends Binder implements IProxyServiceCallback {
        private static final String DESCRIPTOR = "com.github.ixtavan.bifrostv.IProxyServiceCallback";
        /**
         * These codes are shared by Proxy and onTransact, so both ends must number the three calls
         * the same way.
         */
        static final int TRANSACTION_stateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_trafficUpdated = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_recordReceived = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // This registration lets asInterface return the same object without marshalling when
            // the callback and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when this process owns it, and
         * otherwise a Proxy.
         */
        public static IProxyServiceCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IProxyServiceCallback) {
                return (IProxyServiceCallback) iface;
            }
            return new IProxyServiceCallback.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Descriptor queries carry no token and are answered directly.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_stateChanged: {
                    // The token check must come first, since the Proxy writes the token ahead of
                    // the state and message.
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    String msg = data.readString();
                    this.stateChanged(state, msg);
                    return true;
                }
                case TRANSACTION_trafficUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    // The four values are read in the Proxy's write order: tx speed, rx speed, tx
                    // total, rx total. Because all four are longs, swapping any two would mix up
                    // values without raising an error.
                    long txSpeed = data.readLong();
                    long rxSpeed = data.readLong();
                    long txTotal = data.readLong();
                    long rxTotal = data.readLong();
                    this.trafficUpdated(txSpeed, rxSpeed, txTotal, rxTotal);
                    return true;
                }
                case TRANSACTION_recordReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    long time = data.readLong();
                    int type = data.readInt();
                    // Pairs with writeStringList, so a null tags list comes back as null, not as
                    // an empty list.
                    List<String> tags = data.createStringArrayList();
                    // The remaining fields follow Proxy.recordReceived's order exactly: user,
                    // source, destination, port, then log.
                    String startedByUser = data.readString();
                    String src = data.readString();
                    String dest = data.readString();
                    int port = data.readInt();
                    String log = data.readString();
                    this.recordReceived(time, type, tags, startedByUser, src, dest, port, log);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProxyServiceCallback {
            /**
             * The client's binder that each callback is sent through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void stateChanged(int state, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    data.writeString(msg);
                    // One-way, so a slow or failing client cannot stall the service thread that
                    // reports state.
                    mRemote.transact(TRANSACTION_stateChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void trafficUpdated(long txSpeed, long rxSpeed, long txTotal, long rxTotal) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(txSpeed);
                    data.writeLong(rxSpeed);
                    data.writeLong(txTotal);
                    data.writeLong(rxTotal);
                    mRemote.transact(TRANSACTION_trafficUpdated, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void recordReceived(
                    long time, int type, List<String> tags, String startedByUser,
                    String src, String dest, int port, String log) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(time);
                    data.writeInt(type);
                    // A null list is encoded so the receiver can rebuild it as null.
                    data.writeStringList(tags);
                    data.writeString(startedByUser);
                    data.writeString(src);
                    data.writeString(dest);
                    data.writeInt(port);
                    data.writeString(log);
                    // Every field is written before this one-way send, and the parcel is recycled
                    // right after it returns.
                    mRemote.transact(TRANSACTION_recordReceived, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
