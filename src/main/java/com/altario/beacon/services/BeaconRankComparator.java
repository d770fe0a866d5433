/*
 * Orders beacons by ascending rank, so sorting puts the lowest rank first; compare delegates to
 * compareByRank, which returns only 0, 1 or -1.
 */
package com.altario.beacon.services;

import com.altario.beacon.model.Beacon;

import java.util.Comparator;

public class BeaconRankComparator implements Comparator<Beacon> {

    final BeaconService service;

    public BeaconRankComparator(BeaconService service) {

        this.service = service;
    }

    public int compareByRank(final Beacon beacon1, final Beacon beacon2) {
        // Example: ranks 3 and 7 give -1, so the rank-3 beacon sorts ahead.
        return (beacon1.getRank() == beacon2.getRank() ? 0 : (beacon1.getRank() > beacon2.getRank() ? 1 : -1));
    }

    @Override
    public int compare(final Beacon beacon1, final Beacon beacon2) {
        return compareByRank(beacon1, beacon2);
    }

}
