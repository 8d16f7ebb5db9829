/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), which is outside code. It does only what
 * the app's activities rely on: onCreate loads the native libraries that getLibraries() names, makes
 * the RelativeLayout mLayout as the content view, and hands getArguments() to the native main, which
 * the native stand-in (stubs/native/SDL3.c) prints. There is no surface, audio or input bridge.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    /** The layout that the app's overlays are added to. */
    protected static ViewGroup mLayout;

    /** The libraries to load, in order; the last one holds the native main. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    /** The arguments handed to the native main. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = null;
        // An activity that gave up before starting (finish() in its prepare step) runs no native side.
        if (isFinishing()) {
            return;
        }
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        nativeRunMain(getArguments());
    }

    static native int nativeRunMain(String[] arguments);
}
