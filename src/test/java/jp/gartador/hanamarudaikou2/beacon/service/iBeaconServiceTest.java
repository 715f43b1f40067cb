/*
 * Exercises iBeaconService under Robolectric through the binder it returns for the
 * BeaconServiceInterface action: callbacks register and unregister through it, and each LE scan
 * result is parsed and pushed to every registered callback as uuid, major, minor, rssi and power.
 * advertise() waits for the service's scan to put a callback on the shadow adapter, then hands it
 * BeaconParserTest's record with rssi -70.
 */
package jp.gartador.hanamarudaikou2.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import beaconparser.BeaconParserTest;

@RunWith(RobolectricTestRunner.class)
public class iBeaconServiceTest {
    /**
     * -70 is the rssi advertise() reports and -59 the frame's power byte; the other three fields
     * match BeaconParserTest's decoded values.
     */
    private static final List<Object> SIGHTING = Arrays.asList("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "32769", "65534", -70, -59);

    /** Records each sighting pushed to it. */
    static class Recorder extends BeaconServiceCallback.BeaconServiceCallbackStub {
        /**
         * Sightings are kept in arrival order, so comparing whole lists also catches a missing or
         * doubled push.
         */
        final List<List<Object>> sightings = new ArrayList<>();

        @Override
        public void notifyBeacon(String uuid, String major, String minor, int rssi, int txPower) {
            sightings.add(Arrays.asList(uuid, major, minor, rssi, txPower));
        }
    }

    /** A binder of another process: not local, so asInterface gives a proxy; it hands each call on. */
    static class Remote extends Binder {
        private final IBinder target;

        Remote(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transacting on the local target runs its onTransact, so every call is marshalled
            // into a parcel and read back on the other side.
            return target.transact(code, data, reply, flags);
        }
    }

    private static BluetoothAdapter adapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        return adapter;
    }

    private static IBinder bind() {
        return bind(Robolectric.buildService(iBeaconService.class).create().get());
    }

    private static IBinder bind(iBeaconService service) {
        // The action must be BeaconServiceInterface's class name; any other action binds to null.
        return service.onBind(new Intent(BeaconServiceInterface.class.getName()));
    }

    /** Waits (at most 5 s) for the scan thread to start a scan, then feeds it the iBeacon frame. */
    private static void advertise(BluetoothAdapter adapter) throws InterruptedException {
        // The for's update step sleeps 10 ms between polls; the assertion fails the test once 5000
        // ms pass with no scan callback registered.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(adapter).getLeScanCallbacks().isEmpty(); Thread.sleep(10)) {
            assertTrue("no scan started", System.currentTimeMillis() < end);
        }
        // Iterates over a copy so a callback that changes the registered scan callbacks while
        // handling the result does not disturb the loop.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -70, BeaconParserTest.IBEACON);
        }
    }

    @Test
    public void pushesEachSightingToEveryCallback() throws Exception {
        BluetoothAdapter adapter = adapterOn();
        // asInterface on the service's own binder gives the local stub, so these calls skip
        // parcels; carriesCallsAcrossProcesses covers the proxy path.
        BeaconServiceInterface service = BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface(bind());
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        service.register(first);
        service.register(second);
        advertise(adapter);
        assertEquals(Arrays.asList(SIGHTING), first.sightings);
        assertEquals(Arrays.asList(SIGHTING), second.sightings);
    }

    @Test
    public void pushesSightingsThatArriveTogether() throws Exception {
        BluetoothAdapter adapter = adapterOn();
        Recorder slow = new Recorder() {
            @Override
            public void notifyBeacon(String uuid, String major, String minor, int rssi, int txPower) {
                super.notifyBeacon(uuid, major, minor, rssi, txPower);
                // Parking 100 ms inside each push keeps a first delivery running while the second
                // sighting arrives from the other thread.
                LockSupport.parkNanos(100_000_000);
            }
        };
        BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface(bind()).register(slow);
        Callable<Object> scan = () -> {
            advertise(adapter);
            return null;
        };
        // Two pool threads run advertise at the same time; get() rethrows any failure from either.
        for (Future<Object> result : Executors.newFixedThreadPool(2).invokeAll(Arrays.asList(scan, scan))) {
            result.get();
        }
        assertEquals(Arrays.asList(SIGHTING, SIGHTING), slow.sightings);
    }

    @Test
    public void runsOneScanUntilDestroyed() throws Exception {
        // A service destroyed while the adapter is still off must still end its scan thread within
        // a second.
        ServiceController<iBeaconService> off = Robolectric.buildService(iBeaconService.class).create().destroy();
        off.get().scanThread.join(1000);
        assertFalse(off.get().scanThread.isAlive());
        BluetoothAdapter adapter = adapterOn();
        // startCommand after create mimics a start request reaching a running service, such as the
        // one RootActivityImpl sends, and must not start a second scan.
        ServiceController<iBeaconService> controller = Robolectric.buildService(iBeaconService.class).create().startCommand(0, 1);
        Recorder recorder = new Recorder();
        BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface(bind(controller.get())).register(recorder);
        Thread.sleep(200); // lets a second scan thread start, were there one
        advertise(adapter);
        // advertise() feeds every registered scan callback, so a second scan would show up here as
        // a second sighting.
        assertEquals(Arrays.asList(SIGHTING), recorder.sightings);
        controller.destroy();
        controller.get().scanThread.join(1000);
        assertFalse(controller.get().scanThread.isAlive());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bindsOnlyItsActionAndStopsPushingAfterUnregister() throws Exception {
        BluetoothAdapter adapter = adapterOn();
        iBeaconService created = Robolectric.buildService(iBeaconService.class).create().get();
        assertNull(created.onBind(new Intent("other")));
        BeaconServiceInterface service = BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface(bind(created));
        Recorder gone = new Recorder();
        Recorder kept = new Recorder();
        service.register(gone);
        service.register(kept);
        service.unregister(gone);
        advertise(adapter);
        assertTrue(gone.sightings.isEmpty());
        assertEquals(Arrays.asList(SIGHTING), kept.sightings);
    }

    @Test
    public void carriesCallsAcrossProcesses() throws Exception {
        BluetoothAdapter adapter = adapterOn();
        IBinder stub = bind();
        // Wrapping the stub in a non-local binder forces asInterface to build a proxy, so register
        // and unregister travel through parcels.
        Remote remoteService = new Remote(stub);
        BeaconServiceInterface service = BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface(remoteService);
        assertNotSame(stub, service);
        Recorder recorder = new Recorder();
        Remote remoteCallback = new Remote(recorder);
        BeaconServiceCallback callback = BeaconServiceCallback.BeaconServiceCallbackStub.asInterface(remoteCallback);
        assertNotSame(recorder, callback);
        service.register(callback);
        advertise(adapter);
        service.unregister(callback);
        // After unregister a second sighting must reach nobody, so the list still holds only the
        // first.
        advertise(adapter);
        assertEquals(Arrays.asList(SIGHTING), recorder.sightings);

        for (Remote remote : new Remote[] {remoteService, remoteCallback}) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // INTERFACE_TRANSACTION is answered with the interface descriptor written into the
            // reply.
            assertTrue(remote.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
            // These descriptors are not the Java class names, so renaming BeaconServiceInterface
            // or BeaconServiceCallback must leave these strings as they are.
            assertEquals(remote == remoteService ? "jp.gartador.hanamarudaikou2.beacon.service.iBeaconServiceInterface"
                    : "jp.gartador.hanamarudaikou2.beacon.service.iBeaconServiceCallback", reply.readString());
        }
    }

    @Test
    public void showsFailedWhenTheScanCannotStart() throws Exception {
        // The service starts while the adapter is off; idling the main looper clears whatever
        // creation posted before the failure is awaited.
        Robolectric.buildService(iBeaconService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Airplane mode is on when the adapter is enabled, the state in which this test expects
        // the scan to fail; finally turns it off even when the wait fails.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        try {
            adapterOn();
            // Busy-waits until something is posted to the main looper, failing after 5000 ms.
            for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle(); ) {
                assertTrue("no toast", System.currentTimeMillis() < end);
            }
            // The extra 100 ms gives an immediate retry time to post a second message, which the
            // idle check below would then catch.
            Thread.sleep(100);
        } finally {
            Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
        // A failed pass waits before it tries again, so no second toast follows at once.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void scansOnceAnAdapterAppears() throws Exception {
        // Bluetooth is unsupported when the service is created and bound, so it starts without an
        // adapter; support and an enabled adapter come only afterwards.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        IBinder binder = bind();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothAdapter adapter = adapterOn();
        Recorder recorder = new Recorder();
        BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface(binder).register(recorder);
        advertise(adapter);
        assertEquals(Arrays.asList(SIGHTING), recorder.sightings);
    }
}
