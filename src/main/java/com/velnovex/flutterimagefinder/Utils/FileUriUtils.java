/*
 * A single static helper that asks the user, through the system folder picker, for access to a
 * document tree; it keeps no state and handles no result itself.
 */
package com.velnovex.flutterimagefinder.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

public class FileUriUtils {
    /**
     * Opens the system's document-tree picker at the root of primary storage. The chosen tree
     * comes back to the activity's onActivityResult under requestCode.
     */
    public static void startForRoot(Activity context, int requestCode) {
        // Document ID "primary:" under this authority names the root of primary shared storage, so
        // the picker opens there.
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        context.startActivityForResult(intent, requestCode);
    }
}
