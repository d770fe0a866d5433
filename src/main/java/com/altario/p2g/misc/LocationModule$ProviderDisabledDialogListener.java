/*
 * Callback telling whether the user chose to open location settings or declined the location-off
 * dialog.
 */
package com.altario.p2g.misc;

public interface LocationModule$ProviderDisabledDialogListener
{

    void onOpenLocationSettings();

    void onLocationRequestDeclined();
}
