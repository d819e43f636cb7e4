package com.fenvovo.nightsky;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Helper that runs texture creation on the GL thread and blocks the caller until it is done.
 */
public class AsyncTextureLoader {

    // load texture in async mode
    private static void loadWithIndex(final int index) {
        // make texture creation through gl thread queue
        FutureTask<Boolean> loadTask = new FutureTask<>(new Callable<Boolean>() {
            // Native texture creation needs the current GL context, which exists only on the
            // renderer thread.
            @Override
            public Boolean call() throws Exception {
                // create texture
                jniCreateTexture(index);
                // return result
                return true;
            }
        });
        // use provided gl surface to perform operation on valid context
        ApplicationGLSurface.getInstance().queueEvent(loadTask);
        // wait until operation is complete
        try {
            // This blocks until the GL thread runs the task. Calling it from the GL thread itself
            // would wait forever, because the queued task could never run.
            loadTask.get();
        }
        // catch exception (if occurred) to handle it
        catch(Exception e) {
            Log.e("AsyncTextureLoader", "Invoke on GL thread error: " + e.getMessage());
        }
    }

    // binary handle -> create texture
    private static native void jniCreateTexture(int textureIndex);
}
