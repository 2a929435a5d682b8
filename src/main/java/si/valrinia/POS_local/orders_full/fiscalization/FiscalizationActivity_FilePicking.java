/*
 * Opens the system document picker and passes the chosen Uri back to the activity through the
 * consumer given to the constructor. The activity forwards its onActivityResult here, and only a
 * result with the certificate request code, RESULT_OK and non-null data reaches that consumer.
 * displayName resolves a readable file name for the badge shown by the activity.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.function.Consumer;

public class FiscalizationActivity_FilePicking {

    FiscalizationActivity activity;

    static final int REQUEST_CODE_OPEN_CERTIFICATE = 1;
    Consumer<Uri> onCertificatePicked;
    Uri certificateUri = null;

    public FiscalizationActivity_FilePicking(FiscalizationActivity activity, Consumer<Uri> onCertificatePicked){
        this.activity = activity;
        this.onCertificatePicked = onCertificatePicked;
    }

    /**
     * Returns a user-friendly display name for a SAF Uri by querying
     * OpenableColumns.DISPLAY_NAME, falling back to the last path segment.
     */
    public static String displayName(Context context, Uri uri) {
        // A null Uri, a failed query and a missing segment all give an empty string, which the
        // activity uses to hide the name text.
        if (uri == null) return "";
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    return name.trim();
                }
            }
        } catch (Exception ignored) {
        }
        // Fallback when the query gives no name: the last path segment, cut after its final slash,
        // so a segment "primary:certs/shop.p12" gives "shop.p12".
        String last = uri.getLastPathSegment();
        if (last == null) return "";
        int slash = last.lastIndexOf('/');
        return slash != -1 ? last.substring(slash + 1) : last;
    }


    public void openFilePicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, so a .p12 file can be picked whatever type the provider
        // reports for it.
        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        try {


            handleOnActivityResult_ForPickingCertificateFileInFileDialogue(requestCode, resultCode, data);


        } catch (Exception ex) {
            // Any exception while handling the result is shown as a short toast instead of
            // reaching the activity.
            Toast.makeText(activity.getApplicationContext(), "Error in onActivityResult: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleOnActivityResult_ForPickingCertificateFileInFileDialogue(int requestCode, int resultCode, @Nullable Intent data) throws Exception {
        // Cancelled pickers and other request codes fall through without any message.
        if (requestCode == REQUEST_CODE_OPEN_CERTIFICATE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                onCertificatePicked.accept(uri);
            } else Toast.makeText(activity, "Error: file not found", Toast.LENGTH_SHORT).show();
        }
    }
}
