/*
 * Robolectric tests of the launcher flow. The manifest's launch intent opens SetupActivity. If
 * DAT/DATA01.BIN already exists in the app's game folder or in its external files folder,
 * SetupActivity finishes and starts FuryActivity. Otherwise it shows a setup screen whose button
 * opens the folder picker. pick() answers the picker with a temporary folder that TreeProvider
 * serves, then waits until the import either starts the game or re-enables the button. The tests
 * then check the copied files and the status line.
 */
package org.solvavik.fury;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Each test gets fresh folders, deleted afterwards, to use as picked roots.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The files folder outlives loop iterations, so tests delete the game data they create.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the home screen does, with the launch intent resolved from the manifest. */
    private SetupActivity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage("org.solvavik.fury");
        // Checking the resolved class proves the manifest declares SetupActivity as the launcher.
        assertEquals(SetupActivity.class.getName(), i.getComponent().getClassName());
        // setup() runs create, start and resume, so by the time it returns the activity has either
        // forwarded to the game or built its screen.
        return Robolectric.buildActivity(SetupActivity.class, i).setup().get();
    }

    private static View content(Activity a) {
        // The first child of the content frame is the root view given to setContentView.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Setup screen views: 0 explanation, 1 button, 2 status line. */
    private static View child(Activity a, int i) {
        return ((ViewGroup) content(a)).getChildAt(i);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static byte[] write(File f, String text) throws Exception {
        // The result of mkdirs is ignored, so a parent folder that already exists is fine.
        f.getParentFile().mkdirs();
        byte[] bytes = text.getBytes();
        Files.write(f.toPath(), bytes);
        // The bytes are returned so callers can compare the copy byte for byte.
        return bytes;
    }

    /** Asserts that a finished and started FuryActivity; returns the intent that starts it. */
    private static Intent startedGame(Activity a) {
        assertTrue(a.isFinishing());
        // This takes the intent off the shadow's queue, so a later call sees the next started
        // activity.
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(FuryActivity.class.getName(), game.getComponent().getClassName());
        return game;
    }

    /** Picks root in the folder picker, then waits for the import to finish or fail. */
    private SetupActivity pick(File root) throws Exception {
        // The provider is registered so that content URIs with this authority resolve to
        // TreeProvider inside Robolectric.
        Robolectric.setupContentProvider(TreeProvider.class, TreeProvider.AUTHORITY);
        SetupActivity a = launch();
        View button = child(a, 1);
        button.performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, root.getPath())));
        // The import finishes asynchronously, so this polls up to 500 times at 10 ms each (about 5
        // s), idling the main looper to run posted results. It stops once the activity finishes
        // (success) or the button is re-enabled (failure). A timeout does not fail here; the
        // caller's assertions catch it.
        for (int i = 0; i < 500 && !a.isFinishing() && !button.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    @Test
    public void withoutDataShowsSetupScreen() {
        SetupActivity a = launch();
        assertFalse(a.isFinishing());
        assertTrue(text(child(a, 0)).contains("The original game files are needed"));
        assertEquals("Select game folder", text(child(a, 1)));
    }

    @Test
    public void withDataStartsGameWhichLoadsSdl2First() throws Exception {
        // Both data locations are tried in turn. Each iteration writes the marker file and deletes
        // it again afterwards.
        for (File dir : new File[] { new File(app.getFilesDir(), "game"), app.getExternalFilesDir(null) }) {
            File data = new File(dir, "DAT/DATA01.BIN");
            write(data, "data");
            FuryActivity fury = Robolectric.buildActivity(FuryActivity.class, startedGame(launch())).setup().get();
            // The failure text names the first library that could not load, so this checks that
            // SDL2 is loaded first.
            assertTrue(text(content(fury)).contains("SDL2"));
            data.delete();
        }
    }

    @Test
    public void importsGameFolderOneOrTwoLevelsDown() throws Exception {
        File dest = new File(app.getFilesDir(), "game");
        // The game folder sits one level ("Fury") or two levels ("games/Fury") below the picked
        // root.
        for (String path : new String[] { "Fury", "games/Fury" }) {
            File root = tmp.newFolder(), game = new File(root, path);
            // The names are mixed case and must arrive upper-cased, for example dat/Data01.bin
            // becomes DAT/DATA01.BIN.
            byte[] data = write(new File(game, "dat/Data01.bin"), path);
            byte[] sound = write(new File(game, "Snd/jump.raw"), "sound " + path);
            byte[] intro = write(new File(game, "intro.dat"), "intro " + path);
            // Neither an unlisted folder nor a folder nested inside DAT may be copied.
            write(new File(game, "Extra/x.bin"), "extra");
            write(new File(game, "dat/Nested/y.bin"), "nested");
            startedGame(pick(root));
            assertArrayEquals(data, Files.readAllBytes(new File(dest, "DAT/DATA01.BIN").toPath()));
            assertArrayEquals(sound, Files.readAllBytes(new File(dest, "SND/JUMP.RAW").toPath()));
            assertArrayEquals(intro, Files.readAllBytes(new File(dest, "INTRO.DAT").toPath()));
            assertFalse(new File(dest, "EXTRA").exists());
            assertFalse(new File(dest, "DAT/NESTED").exists());
            // Sorting in reverse order deletes children before their folders, so every folder is
            // empty when it is deleted. Otherwise leftover data would make the next launch skip
            // setup.
            Files.walk(dest.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void importErrorsShowOnStatusLine() throws Exception {
        File noDat = tmp.newFolder(), noData = tmp.newFolder();
        // This root has SND but no DAT at any level.
        write(new File(noDat, "Fury/SND/jump.raw"), "sound");
        // This root has DAT but not DATA01.BIN.
        write(new File(noData, "DAT/DATA02.BIN"), "data");
        for (File root : new File[] { noDat, noData }) {
            SetupActivity a = pick(root);
            assertTrue(text(child(a, 2)).startsWith(root == noDat ? "No DAT folder found" : "DAT/DATA01.BIN is missing"));
            assertTrue(child(a, 1).isEnabled());
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void cancelledPickOrNoPicker() {
        SetupActivity a = launch();
        child(a, 1).performClick();
        // A cancelled pick carries no data; the screen must stay unchanged and usable.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", text(child(a, 2)));
        assertTrue(child(a, 1).isEnabled());
        assertFalse(a.isFinishing());

        // From here on, starting an intent that no activity resolves throws, so there is no picker
        // and SetupActivity must report that.
        shadowOf(app).checkActivities(true);
        a = launch();
        child(a, 1).performClick();
        assertEquals("No folder picker available on this device.", text(child(a, 2)));
    }
}
