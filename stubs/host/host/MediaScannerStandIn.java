// Stand-in for the phone's media scanner: a content provider for authority "media" that answers
// "scan_file" with a content Uri for the file, numbered in the order the files are first scanned,
// and with no Uri for a file that is not there.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScannerStandIn extends ContentProvider {

    private static final Uri IMAGES = Uri.parse("content://media/external/images/media");

    private final List<String> scanned = new ArrayList<>();

    @Override
    public synchronized Bundle call(String method, String path, Bundle extras) {
        Bundle result = new Bundle();
        if ("scan_file".equals(method) && new File(path).isFile()) {
            if (!scanned.contains(path))
                scanned.add(path);
            result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(IMAGES, scanned.indexOf(path) + 1));
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
