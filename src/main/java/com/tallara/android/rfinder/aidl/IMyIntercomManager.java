/*
 * Written by hand in the form the AIDL compiler generates from:
 *
 * package com.tallara.android.rfinder.aidl;
 * interface IMyIntercomManager {
 *     int getPowerStatus();
 *     void intercomPowerOn();
 *     void confirmModuleVersion(int module_version);
 *     void setAMBEDateMode(int ambe_mode);
 *     int setTxRxSuppress(int type);
 *     int readAMBEData(inout ReadAMBEData read_data);
 *     void writeAMBEData(in WriteAMBEData write_data);
 * }
 */
package com.tallara.android.rfinder.aidl;

/**
 * A caller turns a binder into this interface with Stub.asInterface. Service code extends Stub and
 * implements the seven methods. Proxy carries each call across processes as a transaction code
 * plus a Parcel, and Stub.onTransact decodes it on the service side.
 */
public interface IMyIntercomManager extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IMyIntercomManager {
        /**
         * Every Proxy call writes this token first and every Stub case checks it with
         * enforceInterface, so both sides must hold the same string or the call fails with a
         * SecurityException.
         */
        private static final java.lang.String DESCRIPTOR = "com.tallara.android.rfinder.aidl.IMyIntercomManager";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Once registered, queryLocalInterface returns this object to callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IMyIntercomManager interface, generating a proxy if needed.
         */
        public static IMyIntercomManager asInterface(android.os.IBinder obj) {
            // A null binder gives null, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself comes back, and calls become plain Java calls
            // with no Parcel; the instanceof test rejects a local object with the same descriptor
            // that does not implement this interface.
            if (((iin != null) && (iin instanceof IMyIntercomManager))) {
                return ((IMyIntercomManager) iin);
            }
            // Otherwise the binder belongs to another process, and every call is marshalled by a
            // new Proxy.
            return new IMyIntercomManager.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Each code is one method; the Proxy writes arguments and the cases below read them in
            // the same order.
            switch (code) {
                // The system's descriptor query is answered without enforceInterface, since it
                // carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getPowerStatus: {
                    data.enforceInterface(descriptor);
                    int _result = this.getPowerStatus();
                    // The Proxy reads the exception marker before the result, so writeNoException
                    // must come before writeInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_intercomPowerOn: {
                    data.enforceInterface(descriptor);
                    this.intercomPowerOn();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_confirmModuleVersion: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.confirmModuleVersion(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAMBEDateMode: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.setAMBEDateMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTxRxSuppress: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _result = this.setTxRxSuppress(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_readAMBEData: {
                    data.enforceInterface(descriptor);
                    com.tallara.android.rfinder.aidl.ReadAMBEData _arg0;
                    // A leading int says whether an object follows: 0 means the caller passed
                    // null, and the method then gets null.
                    if ((0 != data.readInt())) {
                        _arg0 = com.tallara.android.rfinder.aidl.ReadAMBEData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The result goes first, then a flag and the object's new state, the order in
                    // which the Proxy reads them back; this is what makes read_data in-and-out.
                    int _result = this.readAMBEData(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    if ((_arg0 != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the write as a returned value.
                        _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_writeAMBEData: {
                    data.enforceInterface(descriptor);
                    com.tallara.android.rfinder.aidl.WriteAMBEData _arg0;
                    // The object is read but nothing is written back, so changes the
                    // implementation makes never reach the caller.
                    if ((0 != data.readInt())) {
                        _arg0 = com.tallara.android.rfinder.aidl.WriteAMBEData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.writeAMBEData(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes and the system's own codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Each method obtains two Parcels, writes the token and arguments, and calls transact with
         * flags 0, which blocks until the reply arrives. It then reads the exception marker and
         * any result, and recycles both Parcels in finally, even if transact throws.
         */
        private static class Proxy implements IMyIntercomManager {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // The wrapped remote binder is returned, not the Proxy.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getPowerStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPowerStatus, _data, _reply, 0);
                    // readException rethrows an exception written by the remote side; it must come
                    // before readInt because the reply is read in order.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void intercomPowerOn() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_intercomPowerOn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void confirmModuleVersion(int module_version) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(module_version);
                    mRemote.transact(Stub.TRANSACTION_confirmModuleVersion, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setAMBEDateMode(int ambe_mode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ambe_mode);
                    mRemote.transact(Stub.TRANSACTION_setAMBEDateMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setTxRxSuppress(int type) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_setTxRxSuppress, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int readAMBEData(com.tallara.android.rfinder.aidl.ReadAMBEData read_data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null read_data is sent as flag 0; the Stub then writes flag 0 back, so
                    // readFromParcel is never reached with null.
                    if ((read_data != null)) {
                        _data.writeInt(1);
                        read_data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_readAMBEData, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // A non-zero flag means the service sent the object's new state, and
                    // readFromParcel overwrites the caller's object in place.
                    if ((0 != _reply.readInt())) {
                        read_data.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void writeAMBEData(com.tallara.android.rfinder.aidl.WriteAMBEData write_data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // As with readAMBEData, null is sent as a 0 flag, but no object comes back in
                    // the reply.
                    if ((write_data != null)) {
                        _data.writeInt(1);
                        write_data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_writeAMBEData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, and follow declaration order, so
         * readAMBEData is 1 + 5 = 6. Both sides must agree on this order, or a call runs the wrong
         * method.
         */
        static final int TRANSACTION_getPowerStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_intercomPowerOn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_confirmModuleVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setAMBEDateMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setTxRxSuppress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_readAMBEData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_writeAMBEData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    }

    /**
     * Over a Proxy, every method can throw RemoteException, for example when the service's process
     * has died.
     */
    public int getPowerStatus() throws android.os.RemoteException;

    public void intercomPowerOn() throws android.os.RemoteException;

    public void confirmModuleVersion(int module_version) throws android.os.RemoteException;

    public void setAMBEDateMode(int ambe_mode) throws android.os.RemoteException;

    public int setTxRxSuppress(int type) throws android.os.RemoteException;

    /**
     * The returned int is whatever the implementation returns; over a Proxy, read_data is also
     * filled from the reply.
     */
    public int readAMBEData(com.tallara.android.rfinder.aidl.ReadAMBEData read_data) throws android.os.RemoteException;

    /**
     * write_data is only sent, so the caller's object is left as it was.
     */
    public void writeAMBEData(com.tallara.android.rfinder.aidl.WriteAMBEData write_data) throws android.os.RemoteException;
}
