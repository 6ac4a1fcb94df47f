/*
 * Shows a setup screen only when no game data can be found, lets the user pick a folder with the
 * system tree picker, and copies the game folders into private storage before launching the game.
 * The flow runs onCreate, then openPicker, then onActivityResult, which calls importTree on a
 * background thread. importTree uses findGameDir and children to walk the picked tree and calls
 * copy once per file. It returns null on success or an error message, and the UI thread either
 * starts the game or shows that message. The existence of DAT/DATA01.BIN, tested by hasData, is
 * the completeness marker used both before setup and after an import.
 */
package org.solvavik.fury;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * First-run screen. Lets the user choose the folder containing the original
 * game data (the DAT/DEC/... directories and INTRO.DAT) via the system
 * document picker, then copies it into the app's private storage.
 * Skips itself when data is already present.
 */
public class SetupActivity extends Activity {
    /**
     * Request code checked in onActivityResult, so results from any other request are ignored.
     */
    private static final int PICK = 1;
    /**
     * Only subfolders with these names are imported; they are matched against upper-cased display
     * names, so a folder named "dat" also qualifies.
     */
    private static final List<String> DIRS = Arrays.asList("DAT", "DEC", "KMD", "PIC", "SND", "SPR");

    /**
     * status and pick exist only once the setup UI is built; onActivityResult relies on them and
     * is reached only after the button has opened the picker.
     */
    private TextView status;
    private Button pick;

    /** True when dir looks like a complete game data folder. */
    static boolean hasData(File dir) {
        return dir != null && new File(dir, "DAT/DATA01.BIN").isFile();
    }

    /**
     * Checks three sources in order: the external files folder, the private "game" folder that
     * importTree fills, and a bundled asset list; opening the asset only tests that it exists, and
     * any exception counts as absent.
     */
    private boolean dataReady() {
        if (hasData(getExternalFilesDir(null)))
            return true;
        if (hasData(new File(getFilesDir(), "game")))
            return true;
        try {
            getAssets().open("fury/files.txt").close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void startGame() {
        startActivity(new Intent(this, FuryActivity.class));
        // Finishing here means Back from the game does not return to this setup screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (dataReady()) {
            startGame();
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.BLACK);
        // Converts 24 dp to pixels; for example, a density of 2.0 gives 48 px, which is also
        // reused as the top margin below.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        TextView text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setText("Fury of the Furries\n\n"
                + "The original game files are needed (DAT, DEC, KMD, PIC, SND, SPR "
                + "folders and INTRO.DAT).\n"
                + "Copy them to the phone (for example to Download/Fury), then select "
                + "that folder.");
        box.addView(text);

        pick = new Button(this);
        pick.setText("Select game folder");
        pick.setOnClickListener(v -> openPicker());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        box.addView(pick, lp);

        status = new TextView(this);
        status.setTextColor(Color.LTGRAY);
        status.setGravity(Gravity.CENTER);
        // The same layout params are reused, so the status text gets the same top margin as the
        // button.
        box.addView(status, lp);
        setContentView(box);
    }

    private void openPicker() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            // When no app handles the tree intent, this throws, and the exception is reported in
            // the status text.
            startActivityForResult(i, PICK);
        } catch (Exception e) {
            status.setText("No folder picker available on this device.");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK || res != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri tree = data.getData();
        // Disabling the button stops a second import from starting while a copy is running.
        pick.setEnabled(false);
        status.setText("Copying...");
        // The copy runs off the UI thread, and every view update goes back through runOnUiThread.
        new Thread(() -> {
            String err = importTree(tree);
            runOnUiThread(() -> {
                if (err == null) {
                    startGame();
                } else {
                    status.setText(err);
                    pick.setEnabled(true);
                }
            });
        }).start();
    }

    /**
     * One child document; name is upper-cased at load time so that every later comparison ignores
     * case.
     */
    private static class Doc {
        String id, name;
        boolean dir;
    }

    private List<Doc> children(Uri tree, String docId) {
        List<Doc> out = new ArrayList<>();
        // Lists only the direct children of docId; a null cursor yields an empty list, and a null
        // display name becomes "".
        Uri q = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        String[] cols = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE };
        try (Cursor c = getContentResolver().query(q, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Doc d = new Doc();
                d.id = c.getString(0);
                d.name = c.getString(1) == null ? "" : c.getString(1).toUpperCase(Locale.ROOT);
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                out.add(d);
            }
        }
        return out;
    }

    /** Finds the folder that directly contains DAT: the given one, or a
     *  subfolder up to the given number of levels deep. */
    private String findGameDir(Uri tree, String docId, int levels) {
        // Depth-first search: the current folder wins before any descent. For example, picking
        // Download when the data sits in Download/Fury finds Fury on the first recursive call.
        List<Doc> kids = children(tree, docId);
        for (Doc d : kids)
            if (d.dir && d.name.equals("DAT"))
                return docId;
        if (levels > 0)
            for (Doc d : kids)
                if (d.dir) {
                    String r = findGameDir(tree, d.id, levels - 1);
                    if (r != null)
                        return r;
                }
        return null;
    }

    private void copy(Uri tree, String docId, File to) throws Exception {
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
        try (InputStream in = getContentResolver().openInputStream(doc);
             OutputStream out = new FileOutputStream(to)) {
            // Copies in 64 KiB chunks until read signals the end, and overwrites any existing file
            // at the destination.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        }
    }

    private String importTree(Uri tree) {
        try {
            String root = DocumentsContract.getTreeDocumentId(tree);
            // A depth of 2 checks the picked folder, its children and its grandchildren.
            String gameDoc = findGameDir(tree, root, 2);
            if (gameDoc == null)
                return "No DAT folder found in the selected folder. "
                        + "Select the folder that contains DAT, DEC, KMD, PIC, SND and SPR.";
            File dest = new File(getFilesDir(), "game");
            dest.mkdirs();
            // Only direct files inside the DIRS folders and a top-level INTRO.DAT are copied;
            // deeper subfolders are not entered.
            for (Doc d : children(tree, gameDoc)) {
                if (d.dir && DIRS.contains(d.name)) {
                    File sub = new File(dest, d.name);
                    sub.mkdirs();
                    for (Doc f : children(tree, d.id))
                        if (!f.dir)
                            copy(tree, f.id, new File(sub, f.name));
                } else if (!d.dir && d.name.equals("INTRO.DAT")) {
                    copy(tree, d.id, new File(dest, "INTRO.DAT"));
                }
            }
            // The completeness marker is rechecked, so an import that copied nothing useful is
            // reported as an error.
            if (!hasData(dest))
                return "DAT/DATA01.BIN is missing from the selected folder.";
            return null;
        } catch (Exception e) {
            // A failed import must not leave DAT/DATA01.BIN behind, or dataReady would skip setup.
            new File(getFilesDir(), "game/DAT/DATA01.BIN").delete();
            return "Copy failed: " + e.getMessage();
        }
    }
}
