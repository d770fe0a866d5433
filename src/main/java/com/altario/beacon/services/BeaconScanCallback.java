/*
 * Handles each BLE advertisement seen during a scan by building a beacon from it and adding it to
 * the service's shared beacon list, unless it is null, invalid or equal to one already collected.
 */
package com.altario.beacon.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.altario.beacon.model.Beacon;

class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {
    final BeaconService service;

    BeaconScanCallback(BeaconService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        Beacon beacon = Beacon.fromScanRecord(scanRecord,rssi,device);
        boolean isAddedYet = false;
        // The lock covers both the duplicate check and the add, and the stopper sorts and clears
        // this same list under the same lock.
        synchronized (service.beacons) {

            for (Beacon b : service.beacons) {
                isAddedYet = b.equals(beacon) ? true : isAddedYet;
            }

            if (beacon != null && !isAddedYet && beacon.isValid()) {
                service.beacons.add(beacon);
            }
        }
    }
}
