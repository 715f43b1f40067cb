/*
 * Defines the Binder interface that a client uses to subscribe to and unsubscribe from beacon
 * sightings, passing its BeaconServiceCallback across the process boundary. asInterface returns
 * the local stub in the same process and a proxy otherwise. The proxy sends the callback's binder
 * under code 1 for register and code 2 for unregister. onTransact turns the received binder back
 * into a callback with BeaconServiceCallbackStub.asInterface before it dispatches to the subclass.
 * Both calls are one-way, so the client does not learn when, or whether, the change took effect.
 */
package jp.gartador.hanamarudaikou2.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceInterface extends IInterface {
    abstract class BeaconServiceInterfaceStub extends Binder implements BeaconServiceInterface {
        private static final String DESCRIPTOR = "jp.gartador.hanamarudaikou2.beacon.service.iBeaconServiceInterface";

        private static class BeaconServiceInterfaceProxy implements BeaconServiceInterface {
            private IBinder mRemote;

            BeaconServiceInterfaceProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void register(BeaconServiceCallback beaconServiceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(BeaconServiceInterfaceStub.DESCRIPTOR);
                    // The callback travels as its binder object, and the receiving side gets a
                    // proxy to it, so later notifyBeacon calls go back to the client's process.
                    data.writeStrongInterface(beaconServiceCallback);
                    // One-way: there is no reply parcel, and the caller returns without waiting
                    // for the service to record the callback.
                    this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregister(BeaconServiceCallback beaconServiceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(BeaconServiceInterfaceStub.DESCRIPTOR);
                    data.writeStrongInterface(beaconServiceCallback);
                    // Code 2 must match the unregister case in onTransact; these codes are
                    // numbered per interface, so they do not collide with the callback interface's
                    // own code 1.
                    this.mRemote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public BeaconServiceInterfaceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BeaconServiceInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof BeaconServiceInterface)) ? new BeaconServiceInterfaceProxy(iBinder) : (BeaconServiceInterface) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // A call whose token names a different interface is rejected here, before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        // A null binder in the parcel becomes a null callback, because asInterface
                        // returns null for it.
                        register(BeaconServiceCallback.BeaconServiceCallbackStub.asInterface(data.readStrongBinder()));
                        return true;
                    case 2:
                        unregister(BeaconServiceCallback.BeaconServiceCallbackStub.asInterface(data.readStrongBinder()));
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // For INTERFACE_TRANSACTION the descriptor is the whole answer, and it tells the other
            // side which interface this binder implements.
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }

    void register(BeaconServiceCallback beaconServiceCallback) throws RemoteException;

    void unregister(BeaconServiceCallback beaconServiceCallback) throws RemoteException;
}
