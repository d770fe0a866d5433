/*
 * Runnable that calls the given BeaconService's startScan each time it runs.
 */
package com.altario.beacon.services;

class BeaconRescanTask implements Runnable {
    final BeaconService service;

    BeaconRescanTask(BeaconService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.startScan();
    }
}
