/*
 * Holds one process-wide helper that answers resource, asset and storage questions through a
 * Context handed in by setContext. The folder methods build paths under external storage. The top
 * folder name depends on the app variant, and each folder is created when first asked for.
 * getBitmapFromURL builds on the cache folder: it serves a bitmap from a cached file when one
 * exists, and otherwise downloads it, scales it to 512 pixels wide and writes it back for next
 * time. setContext must be called before any method that reads the context, because the field
 * starts as null.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResourcesManager
{
    /**
     * Created lazily by getInstance; the synchronized modifier keeps two threads from each
     * creating their own instance.
     */
    private static ResourcesManager instance = null;
    private Context context;

    private ResourcesManager()
    {
        super();
    }

    public synchronized static ResourcesManager getInstance()
    {
        if(instance == null)
        {
            instance = new ResourcesManager();
        }

        return(instance);
    }

    /**
     * Pro is tested before Lite, so if both checks were true the Pro folder name would win; when
     * neither is true the plain name is used.
     */
    private String getAppFolder()
    {
        String folder = "NightSky";

        if(VersionManager.isPro(context))
        {
            folder = "NightSkyPro";
        }
        else if(VersionManager.isLite(context))
        {
            folder = "NightSkyLite";
        }

        return(folder);
    }

    public void setContext(Context value)
    {
        this.context = value;
    }

    public String getString(int resourceID)
    {
        return(context.getString(resourceID));
    }

    public Bitmap getBitmapFromURL(String src)
    {
        Bitmap bitMap = null;

        try
        {
            // The cache file is named after the last path segment of src, so a source ending in
            // .../m31.png maps to Cache/m31.png, and any two sources ending in the same file name
            // share one cache entry.
            File file = new File(getCacheFolder() + "/" + src.substring(src.lastIndexOf('/') + 1));

            if(file.exists())
            {
                bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                bitMap.setDensity(Bitmap.DENSITY_NONE);
            }
            else
            {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                bitMap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                float h = bitMap.getHeight();
                float w = bitMap.getWidth();
                // Aspect ratio as height over width: for a 1024 x 768 download, a = 0.75 and
                // destHeight = (int)(0.75 * 512) = 384.
                float a = h / w;

                int destWidth = 512;
                int destHeight = (int)(a * destWidth);

                bitMap = Bitmap.createScaledBitmap(bitMap, destWidth, destHeight, true);
                bitMap.setDensity(Bitmap.DENSITY_NONE);

                FileOutputStream fos = new FileOutputStream(file);
                // Only a lowercase png extension selects PNG; anything else, including .PNG or a
                // source with no dot at all (where substring returns the whole string), is saved
                // as JPEG at quality 100.
                String extension = src.substring(src.lastIndexOf('.') + 1);
                Bitmap.CompressFormat f = Bitmap.CompressFormat.JPEG;

                if(extension.equals("png"))
                {
                    f = Bitmap.CompressFormat.PNG;
                }

                bitMap.compress(f, 100, fos);
                fos.flush();
                fos.close();
            }
        }
        catch(Exception ex)
        {
            // Any failure ends here and returns null, whether it is a network or file error or a
            // decode that yields null and makes setDensity throw.
            bitMap = null;
        }

        return(bitMap);
    }

    /**
     * Returns the absolute path of the app folder's Cache directory on external storage, creating
     * it with its parents if missing, or an empty string when mkdirs fails.
     */
    public String getCacheFolder()
    {
        File base = Environment.getExternalStorageDirectory();
        base = new File(base + "/" + getAppFolder() + "/Cache/");

        if(!base.exists())
        {
            if(!base.mkdirs())
            {
                base = null;
            }
        }

        if(base != null)
        {
            return(base.getAbsolutePath());
        }
        else
        {
            return("");
        }
    }

    /**
     * Same pattern as getCacheFolder, for the Temp directory.
     */
    public String getTempFolder()
    {
        File base = Environment.getExternalStorageDirectory();
        base = new File(base + "/" + getAppFolder() + "/Temp/");

        if(!base.exists())
        {
            if(!base.mkdirs())
            {
                base = null;
            }
        }

        if(base != null)
        {
            return(base.getAbsolutePath());
        }
        else
        {
            return("");
        }
    }

    /**
     * Same pattern again, for the app folder itself.
     */
    public String getBaseFolder()
    {
        File base = Environment.getExternalStorageDirectory();
        base = new File(base + "/" + getAppFolder() + "/");

        if(!base.exists())
        {
            if(!base.mkdirs())
            {
                base = null;
            }
        }

        if(base != null)
        {
            return(base.getAbsolutePath());
        }
        else
        {
            return("");
        }
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened, so callers must check the
     * result.
     */
    public AssetFileDescriptor openAsset(String path)
    {
        AssetFileDescriptor descriptor = null;

        try
        {
            AssetManager am = context.getAssets();
            descriptor = am.openFd(path);
        }
        catch(Exception e)
        {
        }

        return(descriptor);
    }
}
