/*
 * Serves the files under a local path to the import code through content URIs. It answers every
 * query by listing a folder and every open by reading a file.
 */
package org.solvavik.fury;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test-side stand-in for the system's document provider behind the folder picker: serves a
 * local folder as a document tree. Document ids are file paths; it lists children (id, display
 * name, MIME type) and opens files for reading, nothing else.
 */
public class TreeProvider extends ContentProvider {
    /**
     * This must match the authority used to register the provider and to build the picked tree
     * URI.
     */
    static final String AUTHORITY = "org.solvavik.fury.test.tree";

    /** Child-documents and document URIs are tree/{root}/document/{id}[/children]. */
    private static File file(Uri uri) {
        // Segment 3 is the document id after "tree", the root and "document". Ids are paths, so
        // they map straight back to files.
        return new File(uri.getPathSegments().get(3));
    }

    @Override
    public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
        // The cursor keeps only the requested columns; values added for other columns are dropped.
        MatrixCursor c = new MatrixCursor(cols);
        for (File f : file(uri).listFiles())
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath())
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and files are always opened read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writing is not supported: insert, delete and update change nothing.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
