/*
 * Restores the app's local database from a backup. onDevice lists the non-empty .gz files in the
 * app's backup folder, and each restore overload opens a stream and passes it to restore(Context,
 * InputStream). That method writes the content to a staging file in the cache directory. It picks
 * ZIP, Gzip or raw SQLite from the leading bytes, not from the file name. DatabaseFile's integrity
 * and schema checks then run on the staged copy, and only after both pass does it call
 * releaseForOverwrite and copy the staged file over the live database path. The staging file is
 * deleted whether the restore succeeds or fails.
 */
package si.valrinia.POS_local.data;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Obnovi lokalno bazo iz varnostne kopije.
 * <p>
 * Podprti formati so arhiva ZIP z bazo pos.db, Gzip ter navaden SQLite.
 * Bazo je najprej treba preizkusiti in šele nato nadomestiti trenutno.
 */
public final class LocalRestore {

    /**
     * Subdirectory of the app's private files directory that onDevice scans; only files ending in
     * .gz there become candidates.
     */
    private static final String UNSENT_DIR = "backup";

    /**
     * Leading signature bytes that unpack compares with the first four bytes returned by peek; ZIP
     * and GZIP match on their two bytes, SQLITE needs all four.
     */
    private static final byte[] ZIP = {0x50, 0x4B};
    private static final byte[] GZIP = {0x1F, (byte) 0x8B};
    private static final byte[] SQLITE = {0x53, 0x51, 0x4C, 0x69};

    private LocalRestore() {
    }

    /** Vrne arhive neposlanih računov, najnovejše najprej. */
    public static List<Candidate> onDevice(Context context) {
        List<Candidate> candidates = new ArrayList<>();
        // A missing or unreadable directory makes collect add nothing, so the result is then an
        // empty list rather than an error.
        collect(candidates, new File(context.getFilesDir(), UNSENT_DIR), ".gz", "neposlana kopija");
        Collections.sort(candidates, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate first, Candidate second) {
                // Comparing second against first sorts by modification time in descending order,
                // so the most recently written archive comes first.
                return Long.valueOf(second.file.lastModified()).compareTo(first.file.lastModified());
            }
        });
        return candidates;
    }

    private static void collect(List<Candidate> out, File dir, String extension, String label) {
        // listFiles returns null when the path is not a directory or cannot be read, which the
        // next check turns into no candidates.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Directories, zero-length files and names not ending exactly with the extension (the
            // match is case-sensitive) are skipped.
            if (file.isFile() && file.length() > 0 && file.getName().endsWith(extension)) {
                out.add(new Candidate(file, label));
            }
        }
    }

    /** Obnovi bazo iz izbrane datoteke. */
    public static void restore(Context context, File archive) throws Exception {
        // The stream is opened and closed here; the stream-based restore below never closes what
        // it is given.
        InputStream input = new FileInputStream(archive);
        try {
            restore(context, input);
        } finally {
            close(input);
        }
    }

    /** Obnovi bazo iz vsebine, ki jo uporabnik izbere prek sistemskega menija. */
    public static void restore(Context context, Uri source) throws Exception {
        // ContentResolver may return null instead of a stream, so that case becomes an exception
        // with a readable message.
        InputStream input = context.getContentResolver().openInputStream(source);
        if (input == null) {
            throw new Exception("Izbrane datoteke ni bilo mogoče odpreti.");
        }
        try {
            restore(context, input);
        } finally {
            close(input);
        }
    }

    /**
     * Runs the whole restore on an already open stream, which the caller keeps owning and closing.
     * Each step must succeed before the next: if unpacking, the integrity check or the schema
     * check throws, releaseForOverwrite and the final copy are never reached and the live database
     * file is left as it was.
     */
    public static void restore(Context context, InputStream input) throws Exception {
        // The staging file has a fixed name, so any leftover from an earlier run is removed before
        // unpacking.
        File staged = new File(context.getCacheDir(), "restore_local.db");
        //noinspection ResultOfMethodCallIgnored
        if (staged.exists()) {
            staged.delete();
        }
        try {
            unpack(input, staged);
            DatabaseFile.verifyIntegrity(staged);
            DatabaseFile.verifySchema(staged);
            DatabaseFile.releaseForOverwrite(context);
            // The copy truncates the live database file and rewrites it in place.
            copy(staged, DatabaseFile.of(context));
        } finally {
            // Runs on success and on failure, so no staged copy stays behind in the cache.
            if (staged.exists()) {
                //noinspection ResultOfMethodCallIgnored
                staged.delete();
            }
        }
    }

    /**
     * Iz vsebine datoteke izlušči bazo in jo zapiše na podano mesto. Datoteko
     * razpozna po podpisu, ne po priponi.
     */
    private static void unpack(InputStream input, File target) throws Exception {
        // Buffering makes mark and reset in peek possible, so the chosen branch reads the stream
        // again from its first byte.
        BufferedInputStream buffered = new BufferedInputStream(input);
        // A stream shorter than four bytes gives an empty header, which matches no signature and
        // ends in the exception below.
        byte[] header = peek(buffered, 4);
        if (starts(header, ZIP)) {
            unzip(buffered, target);
        } else if (starts(header, GZIP)) {
            OutputStream output = new FileOutputStream(target);
            try {
                // Gzip content is decompressed while it is written, so the target holds the plain
                // database.
                copy(new GZIPInputStream(buffered), output);
            } finally {
                close(output);
            }
        } else if (starts(header, SQLITE)) {
            OutputStream output = new FileOutputStream(target);
            try {
                // Raw SQLite content is copied byte for byte, including the header bytes that peek
                // already looked at.
                copy(buffered, output);
            } finally {
                close(output);
            }
        } else {
            throw new Exception("Izbrana datoteka ni varnostna kopija blagajne.");
        }
    }

    private static void unzip(InputStream input, File target) throws Exception {
        ZipInputStream zip = new ZipInputStream(input);
        ZipEntry entry;
        // Entries are read in archive order and only the first non-directory entry whose name ends
        // with pos.db is extracted, so a name with a folder in front, such as backup/pos.db, also
        // matches.
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            if (!entry.isDirectory() && name.endsWith("pos.db")) {
                OutputStream output = new FileOutputStream(target);
                try {
                    // A ZipInputStream stops reading at the end of the current entry, so only that
                    // entry's bytes reach the target.
                    copy(zip, output);
                } finally {
                    close(output);
                }
                return;
            }
            zip.closeEntry();
        }
        // Reached when no entry matches, including an empty archive.
        throw new Exception("V arhivu ni baze pos.db.");
    }

    /** Prebere začetne bajte in vhod vrne na začetek. */
    private static byte[] peek(BufferedInputStream input, int count) throws IOException {
        // Marking with the same count keeps reset valid as long as no more than count bytes are
        // read, which the loop ensures.
        input.mark(count);
        byte[] header = new byte[count];
        int read = 0;
        // A single read may return fewer bytes than asked, so it repeats until count bytes arrive
        // or the stream ends.
        while (read < count) {
            int result = input.read(header, read, count - read);
            if (result == -1) {
                break;
            }
            read += result;
        }
        input.reset();
        // Example: a two-byte stream ends with read 2 against count 4, so an empty array is
        // returned instead of a half-filled header.
        return read == count ? header : new byte[0];
    }

    private static boolean starts(byte[] data, byte[] sequence) {
        // An empty or shorter array never matches, which is how the empty result from peek falls
        // through to the unknown-format error.
        if (data.length < sequence.length) {
            return false;
        }
        for (int i = 0; i < sequence.length; i++) {
            if (data[i] != sequence[i]) {
                return false;
            }
        }
        return true;
    }

    private static void copy(File source, File target) throws IOException {
        InputStream input = new FileInputStream(source);
        // FileOutputStream truncates an existing target, so its old contents are replaced, not
        // appended to.
        OutputStream output = new FileOutputStream(target);
        try {
            copy(input, output);
        } finally {
            close(input);
            close(output);
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Loops until read signals the end of the stream with -1, writing chunks of at most 8192
        // bytes.
        while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
        }
        output.flush();
    }

    /**
     * Null-safe and swallows IOException from close, so cleanup in finally blocks never replaces
     * an exception that is already propagating.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Datoteka lokalne varnostne kopije z oznako za prikaz. */
    public static class Candidate {
        public final File file;
        public final String label;

        /**
         * The label is the file's modification time as day.month.year hour:minute in the default
         * time zone, followed by two spaces and the origin in parentheses; Locale.US fixes the
         * formatting locale whatever the device language.
         */
        Candidate(File file, String origin) {
            this.file = file;
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
            this.label = format.format(new Date(file.lastModified())) + "  (" + origin + ")";
        }
    }
}
