/*
 * Groups static helpers used by the beacon code. The configuration is stored by serializing the
 * Configuration and Base64-encoding it with toBase64. That string is then written as a serialized
 * object to configuration.settings under the files directory. syncConfiguration reverses this
 * through readObjectFromFile and fromBase64 into ConfigurationHolder. The storage helpers report
 * the failures they catch as null or false. The rest covers hex formatting, an inStore preference,
 * log wrappers, and building a proximity Intent whose action derives from the app name.
 */
package com.altario.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import com.altario.beacon.business.ConfigurationHolder;
import com.altario.beacon.model.Configuration;
import com.altario.beacon.model.Notification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class Utils {
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static boolean isJellyBeanMr2OrHigher() {
		return Build.VERSION.SDK_INT >= 18;
	}

	/**
	 * Loads the configuration from disk when none is held yet; otherwise
	 * writes the held one to disk if saveToDisk is set.
	 */
	public static void syncConfiguration(Context context, boolean saveToDisk) {
		String filePath = Utils.getConfigurationFilePath(context);

		Configuration configuration = null;
		// Loading wins whenever the holder is empty, so saveToDisk is ignored in that case. A
		// missing or unreadable file makes readObjectFromFile return null. fromBase64 then fails
		// inside its own catch, and the holder is set to null.
		if (ConfigurationHolder.INSTANCE.getConfiguration() == null) {
			String configurationString = (String) Utils
					.readObjectFromFile(filePath);
			configuration = (Configuration) Utils.fromBase64(configurationString);
			ConfigurationHolder.INSTANCE.setConfiguration(configuration);
		} else if (saveToDisk) {
			Utils.writeObjectToFile(filePath, Utils.toBase64(ConfigurationHolder.INSTANCE.getConfiguration()));
		}
	}

	/**
	 * Reverses toBase64 by decoding with default Base64 flags and then deserializing. Any
	 * exception, including a null argument or an unknown class, returns null instead of throwing.
	 */
	public static Object fromBase64(String toDecode) {
		Object o;
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(toDecode.getBytes());
			Base64InputStream base64InputStream = new Base64InputStream(bais,
					0);
			ObjectInputStream in = new ObjectInputStream(base64InputStream);

			o = in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return o;
	}

	/**
	 * Returns the absolute path of the files dir, or an empty string if there
	 * is none.
	 */
	public static String getFilesDirPath(Context context) {
		String filesDirectoryPath = "";
		if (context.getFilesDir() != null) {
			filesDirectoryPath = context.getFilesDir().getAbsolutePath();
		}
		return filesDirectoryPath;
	}

	/**
	 * Serializes with Java object streams, then Base64-encodes those bytes with default flags. An
	 * IOException returns null.
	 */
	public static String toBase64(Serializable serializable) {
		String toEncode;
		ByteArrayOutputStream rawByteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					rawByteArrayOutputStream);
			out.writeObject(serializable);
			byte[] toHash = rawByteArrayOutputStream.toByteArray();

			rawByteArrayOutputStream.close();

			// Encoding
			ByteArrayOutputStream base64ByteArrayOutputStream = new ByteArrayOutputStream();
			Base64OutputStream base64OutputStream = new Base64OutputStream(
					base64ByteArrayOutputStream, 0);
			base64OutputStream.write(toHash);

			// Closing the Base64 stream writes its last partial group and padding, so the close
			// has to happen before the bytes are read out below.
			base64OutputStream.close();
			base64ByteArrayOutputStream.close();

			toEncode = new String(base64ByteArrayOutputStream.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			toEncode = null;
		}
		return toEncode;
	}

	/**
	 * Produces two lowercase hex digits per byte. The & 0xFF keeps negative bytes from
	 * sign-extending into a negative index. For example, byte -1 gives k = 255, with high and low
	 * nibbles both 15, so "ff"; byte 10 gives "0a".
	 */
	public static String toHexString(byte[] b) {
		char[] buf = new char[2 * b.length];
		for (int i = 0; i < b.length; i++) {
			int k = b[i] & 0xFF;
			buf[2 * i] = HEX_DIGITS[k >>> 4];
			buf[2 * i + 1] = HEX_DIGITS[k & 0xF];
		}
		return new String(buf);
	}

	/**
	 * Stores the int under inStore in the private DART preferences. apply writes to disk
	 * asynchronously.
	 */
	public static void setInStore(Context context, int status) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"DART", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("inStore", status);
		editor.apply();
	}

	/**
	 * The string is written as a serialized Java object, not plain text, so it must be read back
	 * with readObjectFromFile. Any exception returns false. The finally closes the file stream
	 * even if the object stream fails to open.
	 */
	public static boolean writeObjectToFile(String file, String obj) {
		try {
			FileOutputStream fileOut = new FileOutputStream(file);
			try {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(
						fileOut);
				objectOutputStream.writeObject(obj);
				objectOutputStream.flush();
				objectOutputStream.close();
				return true;
			} finally {
				fileOut.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null on a missing file or on any read or deserialization failure.
	 */
	public static Object readObjectFromFile(String file) {
		try {

			FileInputStream fileInent = new FileInputStream(file);
			try {
				ObjectInputStream objectInputStream = new ObjectInputStream(
						fileInent);
				Object obj = objectInputStream.readObject();
				objectInputStream.close();
				return obj;
			} finally {
				fileInent.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static String getConfigurationFilePath(Context context) {
		return Utils.getFilesDirPath(context) + File.separator
				+ "configuration.settings";
	}

	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Every .debug and .qa substring is removed, not just a suffix: com.a.debug becomes
	 * com.a.PROXIMITY_ACTION.
	 */
	public static String buildActionName(String appName) {
		return appName.replace(".debug", "").replace(".qa", "")
				+ ".PROXIMITY_ACTION";
	}

	public static Intent createProximityIntent(Notification notification,
			String currentStoreId, String forceNotification, String appNameFull) {
		String actionName = Utils.buildActionName(appNameFull);

		Intent proximityAction = new Intent(actionName);
		proximityAction.putExtra(appNameFull, notification);
		proximityAction.putExtra("currentStoreId", currentStoreId);
		// forceNotification is the key of an extra whose value is always true; it is not the value
		// itself.
		proximityAction.putExtra(forceNotification, true);

		return proximityAction;
	}

	/**
	 * Matching ignores case: IMMEDIATE gives 1, NEAR 2, FAR 3, and anything else 4. A null
	 * argument throws NullPointerException.
	 */
	public static int parseProximity(String proximity) {
		int proximityLevel;
		if (proximity.equalsIgnoreCase("IMMEDIATE")) {
			proximityLevel = 1;
		} else if (proximity.equalsIgnoreCase("NEAR")) {
			proximityLevel = 2;
		} else if (proximity.equalsIgnoreCase("FAR")) {
			proximityLevel = 3;
		} else {
			proximityLevel = 4;
		}
		return proximityLevel;
	}
}
