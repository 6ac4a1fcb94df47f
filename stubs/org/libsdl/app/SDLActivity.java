/*
 * Only loads the libraries and shows a failure as text; SDL's own onCreate shows a dialog and
 * builds its surface.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for SDL's Java layer, which no registry serves. The native libraries (SDL2 and the
 * game itself) are not part of this source: this only loads them in order and, at the first
 * that cannot be loaded, shows which one failed and why. No renderer, no native calls.
 */
public abstract class SDLActivity extends Activity {
    protected abstract String[] getLibraries();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (Throwable e) {
                TextView text = new TextView(this);
                text.setText("Cannot load library " + lib + ": " + e.getMessage());
                setContentView(text);
                return;
            }
        }
    }
}
