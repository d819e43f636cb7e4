package com.fenvovo.nightsky;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetsProvider {

    // assets manager
    private static AssetManager manager = null;

    // set the assets manager, or take it from the main activity if not set
    public static void setAssetManager(AssetManager value) {
        manager = value;
    }
    private static void validate() {
        // The manager is resolved lazily from the main activity, so before any setter call that
        // activity must already exist.
        if(manager == null) manager = MainActivity.getInstance().getAssets();
    }

    // check whenever file exists at provided path
    public static boolean isFileExists(String path) {
        // validate object state
        validate();
        // existence flag
        boolean exists = false;
        // check file existence
        try {
            // read the file at path
            InputStream fileStream = manager.open(path);
            // The stream is opened only to test whether it exists. Any failure, including a bad
            // path, is reported as the file not existing.
            fileStream.close();
            // switch flag to true
            exists = true;
        }
        // catch all exceptions
        catch (Exception e) {}
        // return existence flag
        return exists;
    }

    // get file descriptor for assets file at provided path
    public static AssetFileDescriptor getFileDescriptor(String path) {
        // validate object state
        validate();
        // file descriptor
        AssetFileDescriptor descriptor = null;
        // read descriptor
        try {
            // This returns null if the asset cannot be opened, for example when it is stored
            // compressed. Callers must check for null.
            descriptor = manager.openFd(path);
        }
        // catch all exceptions
        catch(Exception e) {}
        // return descriptor
        return descriptor;
    }

    // open file for read
    public static byte[] openFileForRead(String path) {
        // file data
        byte[] bytes = null;
        // validate object state
        validate();
        // enter synchronized section
        synchronized(AssetsProvider.class) {
            // attempt to open file at path for read
            BufferedInputStream fileStream;
            // The read is done under the class lock, so only one asset is read at a time across
            // threads.
            try {
                fileStream = new BufferedInputStream(manager.open(path));
            }
            // catch exception to handle error and notify user
            catch(Exception ex) {
                Log.i("AssetsProvider", "Unable to read file at path '" + path + "': " + ex.getMessage());
                // The method returns null when the file cannot be opened, rather than throwing.
                return bytes;
            }
            // attempt to read bytes
            try {
                // creates new byte array output stream which will be used to collect all data
                ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
                // read cycle
                byte[] tempData = new byte[4096];
                int size;
                // The buffer is read in 4096-byte chunks until the end of the stream, so for
                // example a 10000-byte asset takes three reads.
                while ((size = fileStream.read(tempData)) != -1) {
                    resultBuffer.write(tempData, 0, size);
                }
                // close stream
                fileStream.close();
                resultBuffer.close();
                // save bytes
                bytes = resultBuffer.toByteArray();
            }
            // catch errors to handle exception
            catch(Exception ex) {
                Log.i("AssetsProvider", "Unable to read data from the file at path '" + path + "': " + ex.getMessage());
                // On a mid-read error the method returns null rather than partial data.
                return bytes;
            }
            // successfully opened file
            Log.i("AssetsProvider", "Successfully read file at path '" + path + "'");
        }
        // return file data
        return bytes;
    }
}
