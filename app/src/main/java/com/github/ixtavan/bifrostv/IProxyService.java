/*
 * Defines the Binder contract for controlling a proxy service from another process or the same
 * one. Stub is the service-side base: onTransact checks the interface token, decodes arguments by
 * transaction code and calls the abstract methods. Proxy is the client side: it packs arguments
 * into a Parcel and sends them to the remote binder. asInterface returns the local object when the
 * binder lives in this process, and otherwise a Proxy. getState and getProfileName wait for a
 * reply, while putSettings, start, stop and the callback calls are one-way. Both ends must write
 * and read fields in the same order and share the transaction codes.
 */
package com.github.ixtavan.bifrostv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/** 代理服务接口：启动/停止代理、查询状态、下发设置更新。 */
public interface IProxyService extends IInterface {

    int getState() throws RemoteException;

    String getProfileName() throws RemoteException;

    void putSettings(String key, String value) throws RemoteException;

    void start(int profileId, Map settings) throws RemoteException;

    void stop() throws RemoteException;

    void registerCallback(IProxyServiceCallback cb) throws RemoteException;

    void unregisterCallback(IProxyServiceCallback cb) throws RemoteException;

    /** 本地 Binder 实现：客户端为本进程时直接调用，跳过 Binder 序列化。 */
    abstract class Stub extends Binder implements IProxyService {
        /**
         * The Proxy writes this as the interface token and onTransact checks it with
         * enforceInterface, so a mismatched string makes every call fail.
         */
        private static final String DESCRIPTOR = "com.github.ixtavan.bifrostv.IProxyService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION that Proxy and onTransact share; both ends
         * must use the same numbering, since the wire carries only the integer.
         */
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getProfileName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_putSettings = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface hand
            // back this object itself to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds an
         * IProxyService, and otherwise a new Proxy wrapping the binder.
         */
        public static IProxyService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IProxyService) {
                return (IProxyService) iface;
            }
            return new IProxyService.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Descriptor queries are answered before any token check, because they carry no
                // interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getState: {
                    // The token is the first thing the Proxy writes, so it must be consumed before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getState();
                    // The reply starts with the no-exception marker because Proxy.getState calls
                    // readException before readInt, so the two layouts must match.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getProfileName: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getProfileName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_putSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    // Key is read before value, matching the order Proxy.putSettings writes them;
                    // no reply is written because the call arrives one-way.
                    String key = data.readString();
                    String value = data.readString();
                    this.putSettings(key, value);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is wrapped here, so a null binder
                    // from the client becomes a null cb.
                    IProxyServiceCallback cb = IProxyServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(cb);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IProxyServiceCallback cb = IProxyServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(cb);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    int profileId = data.readInt();
                    // Pairs with writeMap in Proxy.start; this class's loader is used to resolve
                    // any non-basic values in the map.
                    Map settings = data.readHashMap(getClass().getClassLoader());
                    this.start(profileId, settings);
                    return true;
                }
                default:
                    // Codes outside the table go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProxyService {
            /**
             * Every call goes through this binder, and asBinder returns it.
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
            public int getState() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getState, data, reply, 0);
                    // This rethrows any exception the service reported, before the int is read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getProfileName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getProfileName, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void putSettings(String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(value);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting, and any
                    // exception thrown by the service's putSettings never reaches the caller.
                    mRemote.transact(TRANSACTION_putSettings, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IProxyServiceCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null cb is sent as a null binder, which the Stub turns back into null.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerCallback, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IProxyServiceCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterCallback, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stop, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void start(int profileId, Map settings) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(profileId);
                    // Each key and value must be a type Parcel can write, or writeMap throws
                    // before anything is sent.
                    data.writeMap(settings);
                    // Being one-way, start returns before the service has acted on the profile, so
                    // the caller learns the outcome only through callbacks or getState.
                    mRemote.transact(TRANSACTION_start, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
