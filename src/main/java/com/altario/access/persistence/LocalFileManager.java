/*
 * Manages local files for the app. initialize first installs the bundled database, copying it when
 * it is missing or the configured version has changed, then creates the productImages/active and
 * productImages/checkedOff directories under the files dir. Bitmaps are saved as PNG either
 * directly in the files dir or, for products, in one of the two product directories. Loading and
 * deleting search those locations in a fixed order. Async fetches and downloads each run on a new
 * thread and hand their result to the caller's Handler. Methods that touch product directories
 * need initialize to have run first.
 */
package com.altario.access.persistence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.p2g.business.StoreManager;
import com.altario.util.DataUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class LocalFileManager implements FileManager 
{
    private final Context context;
    /**
     * imagesDir, activeDir and checkedOffDir stay null until createImageDirs runs from initialize.
     */
    private File imagesDir;
    private File activeDir;
    private File checkedOffDir;

    public LocalFileManager(Context context) 
    {
        this.context = context;
    }

    /**
     * Runs only with a context. When an existing database must be replaced, the store list is
     * loaded and the adapter closed before the copy, so the open file is not swapped underneath
     * it. Afterwards the adapter is reopened and a store sync starts with the saved list.
     */
    private void installDatabase() 
    {
        if (context != null) 
        {
            // make sure folder exists first...
            File databaseDir = new File(context.getFilesDir().getParent(), "databases");
            if (!databaseDir.exists()) 
            {
                // The mkdir result is ignored. A failure shows up later as an IOException, which
                // the handlers below catch and print.
                databaseDir.mkdir();
            }
            ArrayList storeList = new ArrayList();
            File databaseFile = new File(databaseDir, "database");
            boolean isExisting = databaseFile.exists();
            if (!isExisting || ConfigurationManager.getInstance().isVersionChanged())
            {
                if(isExisting)
                {
                    if(ConfigurationManager.getInstance().isVersionChanged())
                        storeList = ApplicationDatabaseAdapter.getInstance().loadStores();
                    ApplicationDatabaseAdapter.getInstance().close();
                }
                // open the bundled database resource
                InputStream inputStream = context.getResources().openRawResource(R.raw.data);
                // the copy goes to a temporary file that replaces the database only when complete
                File tempFile = new File(databaseDir, "database.tmp");
                boolean copied = false;
                try 
                {
                    // createNewFile returns false for an existing file; FileOutputStream then
                    // truncates it, so a leftover temporary file is overwritten.
                    tempFile.createNewFile();
                    try 
                    {
                        OutputStream myOutput = new FileOutputStream(tempFile);
                        try 
                        {
                            byte[] buffer = new byte[1024];
                            int length;
                            // read returns -1 at end of stream, which ends the loop.
                            while ((length = inputStream.read(buffer)) > 0) 
                            {
                                myOutput.write(buffer, 0, length);
                            }
                            inputStream.close();
                            myOutput.close();
                            // copied becomes true only after the whole resource is written and the
                            // rename succeeds. Until this rename the existing database file is
                            // untouched.
                            copied = tempFile.renameTo(databaseFile);
                        } 
                        catch (Exception e) 
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            myOutput.close();
                        }
                    } 
                    catch (FileNotFoundException e) 
                    {
                        e.printStackTrace();
                    }

                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // After a failed copy or rename, the temporary file is removed and the
                    // database stays as it was.
                    if (!copied)
                    {
                        tempFile.delete();
                    }
                }
                // The adapter is reopened and the sync started even when the copy failed, since
                // the old file is still in place.
                if(isExisting)
                {
                    ApplicationDatabaseAdapter.getInstance().open();
                    StoreManager.getInstance().startSync((ArrayList) storeList);
                }
            }
        }
    }

    /**
     * mkdir creates one level only, so productImages must exist before active and checkedOff can
     * be created inside it.
     */
    private void createImageDirs() 
    {
        imagesDir = new File(context.getFilesDir(), "productImages");
        if (!imagesDir.exists()) 
        {
            imagesDir.mkdir();
        }
        activeDir = new File(imagesDir, "active");
        if (!activeDir.exists()) 
        {
            activeDir.mkdir();
        }
        checkedOffDir = new File(imagesDir, "checkedOff");
        if (!checkedOffDir.exists()) 
        {
            checkedOffDir.mkdir();
        }
    }

    /**
     * Looks in the files dir, then active, then checkedOff, and decodes the first file found.
     * Returns null for a blank name or when no file exists. decodeFile can also return null for
     * content it cannot decode.
     */
    @Override
    public Bitmap loadBitmap(String filename) 
    {
        if (!DataUtils.isBlank(filename)) 
        {
            File file = new File(context.getFilesDir(), filename);
            if (file.exists()) 
            {
                return BitmapFactory.decodeFile(file.getPath());
            }
            else
            {
                file = new File(activeDir, filename);
                if (file.exists()) 
                {
                    return BitmapFactory.decodeFile(file.getPath());
                }
                else
                {
                    file = new File(checkedOffDir, filename);
                    if (file.exists()) 
                    {
                        return BitmapFactory.decodeFile(file.getPath());
                    }
                }
            }
        }
        return null;
    }

    /**
     * The database is installed before the image directories are created. Call this before any
     * method that uses the product directories.
     */
    @Override
    public void initialize() 
    {
        installDatabase();
        createImageDirs();
    }

    /**
     * Product images go to checkedOff or active by the flag, and others go to the files dir. An
     * existing file is kept, not overwritten, so delete it first to replace it. The quality value
     * is ignored for lossless PNG. bitmap must be non-null.
     */
    @Override
    public void saveBitmap(Bitmap bitmap, String filename, boolean isProduct, boolean checkedOff) 
    {
        File file;
        if (isProduct) 
        {
            file = checkedOff ? new File(checkedOffDir, filename) : new File(activeDir, filename);
        }
        else
        {
            file = new File(context.getFilesDir(), filename);
        }
        if (!file.exists()) 
        {
            try 
            {
                file.createNewFile();
                FileOutputStream ostream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.close();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success, sends what 0 with the bitmap as obj. When loadBitmap returns null, no message is
     * sent at all.
     */
    @Override
    public void fetchImageAsync(final String filename, final Handler handler) 
    {
        new Thread(new Runnable() {
            public void run() 
            {
                Bitmap b = loadBitmap(filename);
                if (b != null) 
                {
                    Message msg = handler.obtainMessage(0, b);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Always sends one message: what 1 with the bitmap, or what -1 with a null obj when the stream
     * fails to open or read, or when the data cannot be decoded.
     */
    @Override
    public void downloadImage(final String url, final Handler handler) 
    {
        new Thread(new Runnable() {
            public void run() 
            {
                Bitmap b = null;
                try 
                {
                    InputStream in = new java.net.URL(url).openStream();
                    b = BitmapFactory.decodeStream(in);
                    in.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
                handler.sendMessage(handler.obtainMessage(b != null ? 1 : -1, b));
            }
        }).start();
    }

    /**
     * Product images are searched in the productImages root, then active, then checkedOff, and
     * only the first matching regular file is deleted. Other images are looked up in the files dir
     * only. A null filename or a directory match deletes nothing.
     */
    @Override
    public void deleteImage(String filename, boolean isForProduct) 
    {
        if (isForProduct) 
        {
            if (filename != null) 
            {
                File file = new File(imagesDir, filename);
                if (file.exists() && file.isFile()) 
                {
                    file.delete();
                }
                else
                {
                    file = new File(activeDir, filename);
                    if (file.exists() && file.isFile()) 
                    {
                        file.delete();
                    }
                    else
                    {
                        file = new File(checkedOffDir, filename);
                        if (file.exists() && file.isFile()) 
                        {
                            file.delete();
                        }
                    }
                }
            }
        }
        else
        {
            if (filename != null) 
            {
                File file = new File(context.getFilesDir(), filename);
                if (file.exists() && file.isFile()) 
                {
                    file.delete();
                }
            }
        }
    }

    /**
     * The flag selects a single directory: false empties active, true empties checkedOff. One call
     * never clears both. delete fails on non-empty subdirectories, so those remain.
     */
    @Override
    public void clearCache(boolean clearCheckedOff) 
    {
        if (!clearCheckedOff) 
        {
            if (activeDir.listFiles().length != 0) 
            {
                for (File file : activeDir.listFiles()) 
                {
                    file.delete();
                }
            }
        }
        if (clearCheckedOff && checkedOffDir != null && checkedOffDir.listFiles() != null) 
        {
            for (File file : checkedOffDir.listFiles()) 
            {
                file.delete();
            }
        }
    }

    /**
     * Resolves filename against the files dir only. Returns its path if the file exists, otherwise
     * null.
     */
    @Override
    public String getImagePath(String filename) 
    {
        if (filename != null) 
        {
            File file = new File(context.getFilesDir(), filename);
            if (file.exists()) 
            {
                return file.getPath();
            }
        }
        return null;
    }

    /**
     * Returns the text after the last "/": "a/b/c.png" gives "c.png", and a name with no "/" is
     * returned whole. split drops trailing empty strings, so "a/b/" gives "b".
     */
    @Override
    public String getFileName(String path) 
    {
        if (path != null) 
        {
            final String[] parts = path.split("/");
            return parts[parts.length - 1];
        }
        else
        {
            return null;
        }
    }

}
