// Stand-in for Play services ads' NetworkExtras: extra targeting for one ad network.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
