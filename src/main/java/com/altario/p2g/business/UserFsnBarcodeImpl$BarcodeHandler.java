/*
 * Receives the result of a barcode download. On what 1, a non-null bitmap is saved as "Barcode"
 * and the loaded broadcast is sent even if the bitmap is null. On what -1, the failed broadcast is
 * sent. Other values are ignored.
 */
package com.altario.p2g.business;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.altario.access.persistence.FileManager;

class BarcodeHandler extends Handler {

	private final Context context;
	private final FileManager fileManager;

	public BarcodeHandler(Context context, FileManager fileManager) {
		this.context = context;
		this.fileManager = fileManager;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			if ((Bitmap) msg.obj != null) {
				fileManager.saveBitmap((Bitmap) msg.obj, "Barcode",
						false, false);
			}
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_BARCODE_LOADED));
		} else if (msg.what == -1)
			context.sendBroadcast(new Intent(BusinessConstants.ACTION_BARCODE_FAILED));
	}
}
