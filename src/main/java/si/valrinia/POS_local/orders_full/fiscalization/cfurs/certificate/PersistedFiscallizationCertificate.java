package si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The FURS certificate kept on the device: the PKCS#12 file fiscallization_certificate.crt in app
 * storage, with its password under CERTIFICATE_PASSWORD. One instance is shared by the app.
 */
public final class PersistedFiscallizationCertificate {

    static final String FILE_NAME = "fiscallization_certificate.crt";
    static final String PASSWORD_KEY = "CERTIFICATE_PASSWORD";

    private static IFiscallizationCertificate instance;

    private PersistedFiscallizationCertificate() {
    }

    /** Opens the stored certificate; throws when there is none or the password does not open it. */
    public static synchronized void initialize(Context context) throws Exception {
        instance = new TypedPasswordCertificate(context, GPersistentString.Get(PASSWORD_KEY));
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /** Null until a certificate was opened. */
    public static synchronized IFiscallizationCertificate getInstance() {
        return instance;
    }

    /** Stores the picked certificate. */
    public static void storeCertificate(Context context, Uri certificateUri, String password) throws Exception {
        if (certificateUri == null) throw new Exception("Izberite datoteko z digitalnim potrdilom.");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(certificateUri)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        }
        store(context, bytes.toByteArray(), password);
    }

    /** Stores a certificate given as Base64 content (as downloaded from the data server). */
    public static void storeCertificate(Context context, String certificateBase64, String password) throws Exception {
        store(context, Base64.decode(certificateBase64, Base64.DEFAULT), password);
    }

    /** The new certificate replaces the stored one only once the password has opened it. */
    private static synchronized void store(Context context, byte[] certificate, String password) throws Exception {
        String candidate = FILE_NAME + ".new";
        try (OutputStream out = context.openFileOutput(candidate, Context.MODE_PRIVATE)) {
            out.write(certificate);
        }
        try {
            new AndroidStoragePCKS12Certificate(GGlobals.IS_PRODUCTION, context, candidate, password == null ? "" : password);
        } catch (Exception e) {
            context.deleteFile(candidate);
            throw new Exception("Geslo digitalnega potrdila ni pravilno ali datoteka ni digitalno potrdilo.", e);
        }
        if (!context.getFileStreamPath(candidate).renameTo(context.getFileStreamPath(FILE_NAME))) {
            throw new Exception("Digitalnega potrdila ni bilo mogoče shraniti.");
        }
        GPersistentString.Set(PASSWORD_KEY, password == null ? "" : password);
        instance = new TypedPasswordCertificate(context, password);
    }
}
