package jp.gartador.hanamarudaikou2.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the beacon service pushes each sighting to a bound client. Its
 * one call, notifyBeacon, is one-way.
 */
public interface BeaconServiceCallback extends IInterface {
    abstract class BeaconServiceCallbackStub extends Binder implements BeaconServiceCallback {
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
                Parcel obtain = Parcel.obtain();
                try {
                    // The token must equal DESCRIPTOR, because the receiving stub's onTransact
                    // checks it with enforceInterface before reading any field.
                    obtain.writeInterfaceToken(BeaconServiceCallbackStub.DESCRIPTOR);
                    obtain.writeString(uuid);
                    obtain.writeString(major);
                    obtain.writeString(minor);
                    // onTransact reads the fields back in this order: three strings, then rssi,
                    // then txPower. Changing the order on only one side scrambles the values.
                    obtain.writeInt(rssi);
                    obtain.writeInt(txPower);
                    // Flag 1 makes the call one-way, so there is no reply parcel and the caller
                    // does not wait for the client.
                    this.mRemote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }

        public BeaconServiceCallbackStub() {
            attachInterface(this, "jp.gartador.hanamarudaikou2.beacon.service.iBeaconServiceCallback");
        }

        public static BeaconServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("jp.gartador.hanamarudaikou2.beacon.service.iBeaconServiceCallback");
            // A binder from this process yields the stub itself, so calls skip parceling. Any
            // other binder is wrapped in a proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof BeaconServiceCallback)) ? new BeaconServiceCallbackProxy(iBinder) : (BeaconServiceCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user range carry an interface token. System codes, such as the
            // descriptor query below, skip the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("jp.gartador.hanamarudaikou2.beacon.service.iBeaconServiceCallback");
            }
            // 1598968902 is answered only by writing the descriptor into reply. No other field is
            // read or written for it.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        notifyBeacon(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt());
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString("jp.gartador.hanamarudaikou2.beacon.service.iBeaconServiceCallback");
            return true;
        }
    }

    void notifyBeacon(String str, String str2, String str3, int i, int i2) throws RemoteException;
}
