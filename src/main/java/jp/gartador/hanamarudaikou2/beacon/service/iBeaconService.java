/*
 * Runs as a bound and started Android service that repeatedly scans for Bluetooth LE
 * advertisements on a background thread and forwards each parsed beacon to the registered client
 * callbacks. Clients bind with an action equal to BeaconServiceInterface's class name and then
 * call register or unregister, which the binder stub passes to a RemoteCallbackList. The scan
 * thread's LeScanCallback parses each scan record with BeaconParser and hands the fields to
 * broadcastBeacon, which is synchronized so that only one broadcast runs at a time. onCreate
 * starts the thread, onStartCommand starts a new one if it has ended, and onDestroy interrupts it.
 */
package jp.gartador.hanamarudaikou2.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import beaconparser.BeaconParser;
import beaconrecord.BeaconRecord;

public class iBeaconService extends Service {
    BluetoothManager bluetoothManager;
    Thread scanThread;
    /**
     * RemoteCallbackList keys its entries by the callback's binder, so registering the same client
     * twice keeps a single entry, and it drops any client whose process dies.
     */
    private final RemoteCallbackList<BeaconServiceCallback> callbacks = new RemoteCallbackList<>();
    private BeaconServiceInterface.BeaconServiceInterfaceStub binder = new BeaconServiceInterface.BeaconServiceInterfaceStub() {
        @Override
        public void unregister(BeaconServiceCallback cb) {
            iBeaconService.this.callbacks.unregister(cb);
        }

        @Override
        public void register(BeaconServiceCallback cb) {
            iBeaconService.this.callbacks.register(cb);
        }
    };
    /**
     * One successful cycle takes about 7000 ms (2000 scanning plus 5000 idle), so a beacon that
     * advertises continuously is reported only during the first 2 s of every 7 s.
     */
    final long scanDurationMs = 2000;
    final long scanIntervalMs = 5000;
    private String TAG = "iBeaconService";

    public class BeaconScanTask implements Runnable {
        private BluetoothAdapter adapter = null;
        private ArrayList<BeaconRecord> beacons;
        private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Each advertisement seen during the scan window is parsed and broadcast at once;
                // this callback keeps no record of earlier sightings, so a beacon is reported once
                // for every advertisement received.
                BeaconRecord record = new BeaconParser().parse(scanRecord);
                iBeaconService.this.broadcastBeacon(record.getUuid(), record.getMajor(), record.getMinor(), rssi, record.getTxPower());
            }
        };
        private boolean scanning = true;

        private BeaconScanTask(BluetoothAdapter adapter) {
            this.adapter = adapter;
            this.beacons = new ArrayList<>();
        }

        @Override
        public void run() {
            // Scan for 2 s, then pause for 5 s, until onDestroy interrupts the thread
            while (!Thread.currentThread().isInterrupted()) {
                if (this.scanning) {
                    try {
                        if (this.adapter == null) {
                            // When no adapter was available at construction, it is looked up again
                            // on every pass of the loop.
                            this.adapter = iBeaconService.this.bluetoothManager.getAdapter();
                        }
                        // When there is no adapter or Bluetooth is off, this pass does nothing and
                        // the loop checks again straight away.
                        if (this.adapter != null && this.adapter.isEnabled()) {
                            if (this.adapter.startLeScan(this.scanCallback)) {
                                Thread.sleep(iBeaconService.this.scanDurationMs);
                                // The scan must be stopped with the same callback object it was
                                // started with, which is why scanCallback is kept in a field.
                                this.adapter.stopLeScan(this.scanCallback);
                                Thread.sleep(iBeaconService.this.scanIntervalMs);
                            } else {
                                // Toast needs a thread with a Looper, so the failure message is
                                // posted to the main thread instead of being shown from the scan
                                // thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                Thread.sleep(iBeaconService.this.scanIntervalMs);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during either sleep lands here, and stopping the scan first
                        // keeps the LE scan from running on after the thread returns.
                        this.adapter.stopLeScan(this.scanCallback);
                        return;
                    }
                }
            }
        }
    }

    private synchronized void broadcastBeacon(String uuid, String major, String minor, int rssi, int txPower) {
        // beginBroadcast must always be paired with finishBroadcast, and a second one throws while a
        // broadcast is open, so sightings from several threads wait their turn. The count it
        // returns fixes the set of callbacks for this pass.
        int count = this.callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // A client whose call throws is skipped, and the rest of the list still receives
                // this sighting.
                this.callbacks.getBroadcastItem(i).notifyBeacon(uuid, major, minor, rssi, txPower);
            } catch (RemoteException e) {
            }
        }
        this.callbacks.finishBroadcast();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding with any other action, or with none, returns null, so the client gets no
        // interface.
        if (BeaconServiceInterface.class.getName().equals(intent.getAction())) {
            return this.binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService("bluetooth");
        BluetoothAdapter adapter = this.bluetoothManager.getAdapter();
        this.scanThread = new Thread(new BeaconScanTask(adapter));
        this.scanThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A sleeping thread is woken into the catch, which stops the scan; a thread that is not
        // sleeping sees the flag at its next loop check or its next sleep.
        this.scanThread.interrupt();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate has started a scan thread already; another starts only once that one has ended.
        if (!this.scanThread.isAlive()) {
            BluetoothAdapter adapter = ((BluetoothManager) getSystemService("bluetooth")).getAdapter();
            this.scanThread = new Thread(new BeaconScanTask(adapter));
            this.scanThread.start();
        }
        // START_STICKY: if the process is killed, the system recreates the service and calls
        // onStartCommand again.
        return START_STICKY;
    }
}
