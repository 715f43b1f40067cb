/*
 * Defines a Binder callback that pushes one beacon sighting (uuid, major, minor, signal strength
 * and transmit power) to a listener, which may live in another process. The sending side wraps an
 * IBinder with asInterface. This returns the listener object itself when it is in the same
 * process, and otherwise a proxy that packs the five values into a Parcel under transaction code
 * 1. On the receiving side, onTransact checks the interface token, unpacks the values in the same
 * order and calls notifyBeacon on the concrete subclass.
 */
package jp.gartador.hanamarudaikou2.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceCallback extends IInterface {
    abstract class BeaconServiceCallbackStub extends Binder implements BeaconServiceCallback {
        /**
         * The proxy writes this token first and onTransact checks it, so both sides must use the
         * same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "jp.gartador.hanamarudaikou2.beacon.service.iBeaconServiceCallback";

        private static class BeaconServiceCallbackProxy implements BeaconServiceCallback {
            private IBinder mRemote;

            BeaconServiceCallbackProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void notifyBeacon(String uuid, String major, String minor, int rssi, int txPower) throws RemoteException {
                // Parcels come from a shared pool, so the finally block returns this one even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(BeaconServiceCallbackStub.DESCRIPTOR);
                    // The write order is the wire format: onTransact reads three strings and then
                    // two ints in exactly this order, so any change here must be mirrored there.
                    data.writeString(uuid);
                    data.writeString(major);
                    data.writeString(minor);
                    data.writeInt(rssi);
                    data.writeInt(txPower);
                    // FLAG_ONEWAY makes the call one-way, so there is no reply parcel and the
                    // caller does not wait for the client.
                    this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public BeaconServiceCallbackStub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // within the same process, so local callers skip the Parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        public static BeaconServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local object of some other type registered under the same descriptor is wrapped in
            // a proxy instead of being cast.
            return (localInterface == null || !(localInterface instanceof BeaconServiceCallback)) ? new BeaconServiceCallbackProxy(iBinder) : (BeaconServiceCallback) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION arrive without one, so checking them would fail.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION is answered only by writing the descriptor into reply. No
            // other field is read or written for it.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        notifyBeacon(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt());
                        return true;
                    default:
                        // Unknown codes go to Binder's own handling, which answers the system
                        // codes it knows and returns false for the rest.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }

    void notifyBeacon(String uuid, String major, String minor, int rssi, int txPower) throws RemoteException;
}
