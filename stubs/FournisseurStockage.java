/*
 * Stand-in for Android's external storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks: a document id such as
 * primary:Documents/OpenSong is that path under Environment.getExternalStorageDirectory().
 * Compiled for the tests and the start only, never into the app.
 */
package stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FournisseurStockage extends DocumentsProvider {

    private File fichier(String id) {
        return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    private void ajouter(MatrixCursor curseur, String id) {
        File f = fichier(id);
        // Rows carry only id, name and MIME type here, whereas Android's external storage provider
        // also fills size, flags and last-modified time.
        curseur.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
    }

    private void supprimer(File f) {
        File[] contenu = f.listFiles();
        if (contenu != null)
            for (File enfant : contenu)
                supprimer(enfant);
        f.delete();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // This stub reports no roots, unlike Android's external storage provider, which lists its
        // storage volumes, such as the primary one.
        return new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor curseur = new MatrixCursor(projection);
        ajouter(curseur, documentId);
        return curseur;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor curseur = new MatrixCursor(projection);
        for (String nom : fichier(parentDocumentId).list())
            ajouter(curseur, parentDocumentId + "/" + nom);
        return curseur;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fichier(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        String id = parentDocumentId + "/" + displayName;
        File f = fichier(id);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile())
                return id;
        } catch (IOException e) {
        }
        throw new FileNotFoundException(id);
    }

    @Override
    public void deleteDocument(String documentId) {
        supprimer(fichier(documentId));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }
}
