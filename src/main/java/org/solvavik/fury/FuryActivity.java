package org.solvavik.fury;

import org.libsdl.app.SDLActivity;

/** Entry activity: launches the SDL game. */
public class FuryActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        // SDL2 is listed first because libmain links against it.
        return new String[] { "SDL2", "main" };
    }
}
