/*
 * Starts one scan cycle: if the adapter accepts the service's shared callback, it starts a scanner
 * and posts a stopper 5 seconds later on the service's handler; otherwise it asks the service to
 * schedule a rescan.
 */
package com.altario.beacon.services;

import android.bluetooth.BluetoothAdapter;

import com.altario.beacon.BeaconScanner;

class BeaconScanStarter implements Runnable {

    final BeaconService service;

    BeaconScanStarter(BeaconService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.bluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) service.getLeScanCallback())) {
            service.scanner = new BeaconScanner(service.getApplicationContext());
            service.scanner.start();
            // The stopper is handed this starter so it can reach the same service.
            service.handler.postDelayed(new BeaconScanStopper(this), 5000L);
        } else {
            service.scheduleRescan();
        }
    }
}
