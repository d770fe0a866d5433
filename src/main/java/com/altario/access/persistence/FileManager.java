package com.altario.access.persistence;

import android.graphics.Bitmap;
import android.os.Handler;

/** Local storage of the database file and of cached images. */
public interface FileManager {
    void initialize();

    Bitmap loadBitmap(String filename);

    void saveBitmap(Bitmap bitmap, String filename, boolean isProduct, boolean checkedOff);

    void fetchImageAsync(String filename, Handler handler);

    /** Downloads an image; the handler gets what 1 with the bitmap, or what -1 on failure. */
    void downloadImage(String url, Handler handler);

    void deleteImage(String filename, boolean isForProduct);

    void clearCache(boolean clearCheckedOff);

    String getImagePath(String filename);

    String getFileName(String path);
}
