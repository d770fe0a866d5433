/*
 * Ends a scan cycle: it stops the BLE scan and the scanner, has the service pick a matching beacon
 * from the beacons collected, empties the list and schedules the next cycle.
 */
package com.altario.beacon.services;

import android.bluetooth.BluetoothAdapter;

class BeaconScanStopper implements Runnable {
    final BeaconScanStarter beaconScanStarter;

    BeaconScanStopper(BeaconScanStarter beaconScanStarter) {
        this.beaconScanStarter = beaconScanStarter;
    }

    @Override
    public void run() {
        // The callback passed here must be the same instance given to startLeScan, which
        // getLeScanCallback guarantees.
        beaconScanStarter.service.bluetoothAdapter.stopLeScan(
                (BluetoothAdapter.LeScanCallback) beaconScanStarter.service.getLeScanCallback());
        beaconScanStarter.service.scanner.stop();
        // Selection and clearing share one lock, so late scan results can't land between the two
        // steps.
        synchronized (beaconScanStarter.service.beacons) {
            beaconScanStarter.service.selectBeacon();

            if (beaconScanStarter.service.beacons.size() > 0)
                beaconScanStarter.service.beacons.clear();
        }
        beaconScanStarter.service.scheduleRescan();

    }
}
