package com.altario.p2g.activities.callback;

/**
 * Host of a screen that can ask for a scan; the scan type is one of NavigationActivity's SCAN_* codes.
 */
public interface ScanNavigationCallback {
    void onScanRequested(int scanType);
}
