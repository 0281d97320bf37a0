/*
 * Serves document ids made of "primary:" plus the path relative to a plain folder, and answers
 * queries, opens and creates directly with java.io.File calls.
 */
package standin;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's storage documents provider (the host behind SAF on a device), over a
 * plain folder: document ids are "primary:" plus the path under that folder. It answers what the
 * picker's Uris and FileReplacerCore call: query a document, query children, open, create.
 */
public class StorageProviderStandIn extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PREFIX = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    static File folder;

    /** The document Uri that the system picker hands back for a file under the folder. */
    public static Uri documentUri(File f) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, docId(f));
    }

    /** The tree Uri that the folder picker hands back for a folder under the folder. */
    public static Uri treeUri(File dir) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, docId(dir));
    }

    private static String docId(File f) {
        return PREFIX + folder.toPath().relativize(f.toPath());
    }

    private static File file(String docId) throws FileNotFoundException {
        File f = new File(folder, docId.substring(docId.startsWith(PREFIX) ? PREFIX.length() : 0));
        if (!docId.startsWith(PREFIX) || !f.exists()) throw new FileNotFoundException(docId);
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE});
        c.addRow(new Object[]{"primary", PREFIX, folder.getName()});
        return c;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(c, file(documentId));
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor children = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] kids = file(parentDocumentId).listFiles();
        if (kids != null) for (File k : kids) addRow(children, k);
        return children;
    }

    private static void addRow(MatrixCursor c, File f) {
        MatrixCursor.RowBuilder row = c.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, docId(f));
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        // Every file gets application/octet-stream here, whereas the platform's external storage
        // provider derives a file's MIME type from its extension.
        row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, f.length());
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File f = new File(file(parentDocumentId), displayName);
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile();
            // A name that already exists throws here, whereas the platform's provider picks a
            // unique name instead, such as one with a number in parentheses added.
            if (!made) throw new FileNotFoundException("exists: " + f.getName());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return docId(f);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }
}
