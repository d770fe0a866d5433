/*
 * Contract to request a barcode by number, check for it, and load it.
 */
package com.altario.p2g.business;

import android.graphics.Bitmap;

public interface UserFsnBarcode {

	public void requestBarcode(String fsn);

	public boolean hasBarcode();

	public Bitmap getBarcode();
}
