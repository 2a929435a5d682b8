package si.valrinia.POS_local.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public final class DocumentName {

    private DocumentName() {}

    /**
     * The name of a document, taken from the content resolver or from the Uri itself.
     *
     * @param context  the context used to query the content resolver
     * @param uri      the document URI, may be null
     * @return         the display name, the part after the last '/' of the last path segment, or an empty string
     */
    public static String of(Context context, Uri uri) {
        // A null Uri gives an empty string without querying.
        if (uri == null) return "";

        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(0);
                // A blank display name is ignored. A non-blank one is returned trimmed.
                if (displayName != null && !displayName.trim().isEmpty()) return displayName.trim();
            }
        } catch (Exception ignored) {
        }

        String path = uri.getLastPathSegment();
        if (path == null) return "";
        // A decoded last segment can still contain slashes, as in "primary:Download/a.pdf", which
        // gives "a.pdf".
        int cut = path.lastIndexOf('/');
        return cut == -1 ? path : path.substring(cut + 1);
    }
}
