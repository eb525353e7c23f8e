/*
 * Robolectric shadow for the storage stand-in FournisseurStockage: Robolectric's ContentResolver
 * calls the old five-argument query, which DocumentsProvider refuses; it goes to the Bundle one.
 */
package stubs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class OmbreDocumentsProvider {

    @RealObject
    private DocumentsProvider reel;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return reel.query(uri, projection, (Bundle) null, null);
    }
}
