/*
 * Downloads a UPC-A barcode image, 300 by 200, for the given number from the configured content
 * service, and keeps it as the single "Barcode" image in FileManager. requestBarcode builds the
 * URL and passes it to FileManager.downloadImage along with a BarcodeHandler, which saves the
 * bitmap and broadcasts success or failure. hasBarcode and getBarcode then read that same saved
 * image.
 */
package com.altario.p2g.business;

import android.content.Context;
import android.graphics.Bitmap;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.persistence.FileManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.common.MWGApp;

import javax.inject.Inject;

public class UserFsnBarcodeImpl extends WebServiceManager implements
		UserFsnBarcode {

	private final ConfigurationManager configurationManager;
	private final FileManager fileManager;
	private final Context context;


        @Inject
	public UserFsnBarcodeImpl(Context context, ConfigurationManager configurationManager, FileManager fileManager) {
		this.fileManager = fileManager;
		MWGApp.getComponent().inject(this);
		this.configurationManager = configurationManager;
		this.context = context;
	}

	@Override
	public void requestBarcode(String fsn) {
		// Barcode/upca/<fsn>/<width>/<height>
		StringBuilder builder = new StringBuilder(registerConnectionReceiver());
		builder.append("Barcode/")
				.append("upca")
				.append("/")
				.append(fsn)
				.append("/")
				.append(300)
				.append("/")
				.append(200);
		BarcodeHandler handler = new BarcodeHandler(context, fileManager);
		fileManager.downloadImage(builder.toString(), handler);
	}

	@Override
	public boolean hasBarcode() {
		return fileManager.getImagePath("Barcode") != null;
	}
	
	/**
	 * Returns the "ContentServiceURL" app setting.
	 */
	String registerConnectionReceiver() {
		return configurationManager.getAppSetting("ContentServiceURL");
	}

	@Override
	public Bitmap getBarcode() {
		return fileManager.loadBitmap("Barcode");
	}

}
