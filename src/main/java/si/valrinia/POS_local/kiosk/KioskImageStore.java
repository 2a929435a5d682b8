package si.valrinia.POS_local.kiosk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;

/**
 * The kiosk pictures: the copies kept on the device, the sync with the Valrinia filesystem,
 * and the uploads and deletions, all run on one worker thread.
 */
public final class KioskImageStore {
    private static final String TAG = "KioskImages";
    /** The folder on the Valrinia filesystem. */
    public static final String FOLDER = "Kiosk_slike";
    /** Where the kiosk keeps its own copies. */
    static final String CACHE_DIR = "kiosk_images";
    /**
     * Suffix of the part-files that write renames into place.
     */
    private static final String PARTIAL = ".part";

    /** One worker, so uploads, deletions and syncs never run at the same time. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Guards syncQueued, which is read and set from any thread.
     */
    private static final Object QUEUE = new Object();
    /** A sync has been queued and has not started yet. */
    private static boolean syncQueued;
    /** Uploads and deletions queued and not finished yet. */
    private static final AtomicInteger CHANGES_WAITING = new AtomicInteger();

    private KioskImageStore() {
    }

    /** Where the cached pictures live on the device. Created on first use. */
    public static File dir(Context context) {
        // Built on the application context, so the folder is the same whichever Activity asks. If
        // mkdirs fails, listing the folder returns null and the cache reads as empty.
        File dir = new File(context.getApplicationContext().getFilesDir(), CACHE_DIR);
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /** The pictures stored on the kiosk right now. */
    static List<String> cachedNames(Context context) {
        String[] names = dir(context).list();
        // A fresh, mutable list on each call. An unreadable folder gives an empty list, not null.
        return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
    }

    /**
     * Brings the kiosk's pictures in line with the list in the Valrinia filesystem, on the
     * single worker thread. A sync already queued is not queued again.
     */
    public static void syncInBackground(Context context) {
        // The application context, so the queued task does not hold on to an Activity.
        final Context app = context.getApplicationContext();
        // Checked and set under one lock, so calls arriving before the worker starts queue only
        // one sync.
        synchronized (QUEUE) {
            if (syncQueued) {
                return;
            }
            syncQueued = true;
        }
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (QUEUE) {
                    // Cleared before the sync runs, not after it, so a change during this sync can
                    // queue another sync behind it.
                    syncQueued = false;
                }
                // The accessor is fetched when the task runs. A null one makes the listing fail,
                // and the cache stays as it is.
                sync(app, DataAccessorSingleton.getInstance());
            }
        });
    }

    /**
     * Brings the kiosk's pictures in line with the list in the Valrinia filesystem.
     *
     * When the server cannot be asked, the cached pictures are kept.
     *
     * @return true when the listing succeeded and the cache follows it
     */
    static boolean sync(Context context, IDataAccessor accessor) {
        try {
            List<String> remote = list(accessor);
            // Null means the server was not reached, so this returns before the cache is touched.
            // An empty list is different: nothing is kept, and every cached picture is deleted.
            if (remote == null) {
                return false;
            }
            File cacheDir = dir(context);
            // A snapshot taken before any download, used to find the alternatives of a picture
            // that fails.
            List<String> cached = cachedNames(context);
            Set<String> keep = new HashSet<>();
            for (KioskImageNames.Name name : KioskImageNames.current(remote)) {
                // Checked before every picture, so a waiting change never waits for a whole sync.
                // The counter is raised before the change is queued, so the new sync lands behind
                // it on the one worker. The deletion pass below is skipped, so a half-done sync
                // removes nothing.
                if (CHANGES_WAITING.get() > 0) {
                    // An upload or deletion is waiting: stop here and sync again after it.
                    KioskImages.changed();
                    syncInBackground(context);
                    return true;
                }
                keep.add(name.file);
                File local = new File(cacheDir, name.file);
                // A non-empty file under its final name is complete, since write only renames
                // finished part-files. Each upload gets a new name, so a file already here is not
                // fetched again.
                if (local.isFile() && local.length() > 0) {
                    continue;
                }
                try {
                    byte[] bytes = download(accessor, name.file);
                    // Bytes that do not decode to a size never reach the cache.
                    if (looksLikeAPicture(bytes)) {
                        write(local, bytes);
                    } else {
                        Log.w(TAG, "Not a picture, skipped: " + name.file);
                    }
                } catch (Exception e) {
                    // One failed download is logged, and the sync goes on with the next picture.
                    Log.w(TAG, "Download failed: " + name.file, e);
                }
                if (!local.isFile()) {
                    // A picture that could not be downloaded leaves the cached alternatives
                    // of the same picture in place.
                    keep.addAll(KioskImageNames.allOf(cached, name.kind, name.key));
                }
            }
            // Listed again rather than taken from the snapshot, so files written during this sync
            // are checked too. Whatever is not kept is deleted, leftover part-files included.
            for (String inCache : cachedNames(context)) {
                if (!keep.contains(inCache)) {
                    new File(cacheDir, inCache).delete();
                }
            }
            KioskImages.changed();
            return true;
        } catch (Throwable t) {
            // Every failure, Errors included, ends as false.
            Log.w(TAG, "Sync failed", t);
            return false;
        }
    }

    /**
     * The pictures stored in the Valrinia filesystem, by their bare names.
     *
     * Returns null when the store cannot be asked; an empty list when it answered that
     * there is nothing.
     */
    static List<String> list(IDataAccessor accessor) {
        // A null accessor counts as a store that cannot be asked.
        if (accessor == null) {
            return null;
        }
        List<?> found;
        try {
            found = accessor.Search(FOLDER, "");
        } catch (KeyDoesntExistException e) {
            // A missing root directory means the listing failed; any other missing key means
            // the folder is empty.
            if (e.getMessage() != null && e.getMessage().contains("root directory")) {
                Log.w(TAG, "Listing failed", e);
                return null;
            }
            return new ArrayList<>();
        } catch (JsonSyntaxException e) {
            // An answer that is not valid JSON counts as a failed listing, so the cache is kept.
            Log.w(TAG, "Listing failed", e);
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Listing failed", e);
            return null;
        }
        List<String> names = new ArrayList<>();
        // A null result counts as a failed listing.
        if (found == null) {
            return null;
        }
        for (Object entry : found) {
            // Entries that are not strings are skipped.
            if (!(entry instanceof String)) {
                continue;
            }
            String name = KioskImageNames.bare((String) entry);
            // Entries whose bare name is empty are dropped.
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Queues work on the same single worker thread that uploads and the sync run on, and
     * counts it as a waiting change until it has finished.
     */
    static void execute(Runnable work) {
        // Raised before queuing, not when the work starts, so a sync already running sees it at
        // its next picture and yields.
        CHANGES_WAITING.incrementAndGet();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    // In finally, so work that fails still lowers the count. A count stuck above
                    // zero would stop every later sync at its first picture.
                    CHANGES_WAITING.decrementAndGet();
                }
            }
        });
    }

    /**
     * Stores one picture into the Valrinia filesystem and puts it into the kiosk's own cache.
     *
     * Removes every other version under the same key on both sides.
     *
     * @return the stored file's bare name
     */
    static String upload(Context context, IDataAccessor accessor, String kind, String key,
                                String extension, byte[] bytes) throws Exception {
        if (accessor == null) {
            throw new Exception("Kiosk ni povezan z računom Valrinia. Prijavite se znova.");
        }
        // The name carries the upload time, so a new upload never takes the name of a cached older
        // version.
        String bare = KioskImageNames.build(kind, key, System.currentTimeMillis(), extension);
        String remote = FOLDER + "/" + bare;
        // Sent as one Base64 line, without line breaks.
        accessor.UploadWithOverwrite(remote, Base64.encodeToString(bytes, Base64.NO_WRAP));
        // Verified before the cache write and the removals, so a failed upload leaves the older
        // versions in place on both sides.
        verifyRoundTrip(accessor, remote, bytes);
        // Into the cache under the file's own name, so the picture is ready without waiting
        // for a sync.
        write(new File(dir(context), bare), bytes);
        // With keep set, failures on the server here are only logged, and the upload still
        // succeeds.
        removeOthers(context, accessor, kind, key, bare);
        KioskImages.changed();
        return bare;
    }

    /** Removes a picture from the Valrinia filesystem and from the cache. */
    static void remove(Context context, IDataAccessor accessor, String kind, String key)
            throws Exception {
        if (accessor == null) {
            throw new Exception("Kiosk ni povezan z računom Valrinia. Prijavite se znova.");
        }
        // A null keep removes every version and reports any failure on the server.
        removeOthers(context, accessor, kind, key, null);
        KioskImages.changed();
    }

    /**
     * Removes every version stored under the key, from the Valrinia filesystem and from the
     * cache, except the file named keep.
     *
     * When keep is null, a failure on the server is reported to the caller.
     */
    private static void removeOthers(Context context, IDataAccessor accessor, String kind,
                                            String key, String keep) throws Exception {
        List<String> remote = list(accessor);
        // Only a plain removal needs the listing. It fails before anything is deleted from the
        // cache, while an upload goes on and cleans the cache alone.
        if (remote == null && keep == null) {
            throw new Exception("Strežnik ni dosegljiv; slika ni odstranjena.");
        }
        // Cached and listed names together, so a version present on just one side is found too.
        Set<String> all = new HashSet<>(cachedNames(context));
        if (remote != null) {
            all.addAll(remote);
        }
        Exception lastFailure = null;
        for (String old : KioskImageNames.allOf(all, kind, key)) {
            if (old.equals(keep)) {
                continue;
            }
            // Only names the server listed are deleted there.
            if (remote != null && remote.contains(old)) {
                try {
                    accessor.Delete(FOLDER + "/" + old);
                } catch (Exception e) {
                    // Remembered, and the cached copy is still removed.
                    lastFailure = e;
                    Log.w(TAG, "Delete failed: " + old, e);
                }
            }
            //noinspection ResultOfMethodCallIgnored
            new File(dir(context), old).delete();
        }
        if (keep != null) {
            // After an upload, failures are neither reported nor checked again.
            return;
        }
        if (lastFailure != null) {
            throw new Exception("Slike ni bilo mogoče odstraniti s strežnika.", lastFailure);
        }
        // Rechecked only when the server had listed a version. A second listing that fails is not
        // counted as a failure.
        if (remote != null && !KioskImageNames.allOf(remote, kind, key).isEmpty()) {
            // Asks once more, to check that the server really removed it.
            List<String> again = list(accessor);
            if (again != null && !KioskImageNames.allOf(again, kind, key).isEmpty()) {
                throw new Exception("Strežnik slike ni odstranil.");
            }
        }
    }

    /**
     * Downloads the file just uploaded and compares it with what was sent. A differing copy
     * is deleted from the server and the upload fails.
     */
    private static void verifyRoundTrip(IDataAccessor accessor, String remote, byte[] bytes) throws Exception {
        byte[] back;
        try {
            // Cut to the bare name, because download adds the folder again.
            back = download(accessor, KioskImageNames.bare(remote));
        } catch (KeyDoesntExistException e) {
            Log.e(TAG, "Round trip failed, not on the server after upload: " + remote, e);
            throw new Exception("Slika se na strežniku ni shranila.");
        } catch (Exception e) {
            // Could not be read back: the upload is not failed for that.
            Log.w(TAG, "Round trip not verified, read back failed: " + remote, e);
            return;
        }
        // Lengths are compared first, so differing sizes skip the hashing.
        if (back.length == bytes.length
                && java.util.Arrays.equals(sha256(back), sha256(bytes))) {
            Log.i(TAG, "Round trip verified: " + remote + ", " + bytes.length + " bytes");
            return;
        }
        Log.e(TAG, "Round trip MISMATCH: " + remote + " sent " + bytes.length + " bytes, sha256 "
                + hex(sha256(bytes)) + "; got " + back.length + " bytes, sha256 " + hex(sha256(back)));
        try {
            accessor.Delete(remote);
        } catch (Exception ignored) {
            // The upload fails either way.
        }
        throw new Exception("Slika se na strežniku ni shranila nepoškodovana.");
    }

    /** A download from the Valrinia filesystem, from the bare name of the stored picture. */
    private static byte[] download(IDataAccessor accessor, String bare) throws Exception {
        String answer = accessor.DownloadBase64(FOLDER + "/" + bare);
        // A blank answer is an IOException, not a missing key, so the round trip lets it pass and
        // the sync skips the picture.
        if (answer == null || answer.trim().isEmpty()) {
            throw new IOException("Empty answer for " + bare);
        }
        // Input that is not Base64 throws IllegalArgumentException out of this method.
        byte[] bytes = Base64.decode(answer, Base64.DEFAULT);
        if (looksLikeAPicture(bytes)) {
            return bytes;
        }
        // Not a picture yet: the file may have been stored Base64-encoded, so decode once more.
        byte[] inside;
        try {
            inside = Base64.decode(bytes, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return bytes;   // it was not Base64 at all
        }
        // Not checked here. The sync checks the bytes before writing them, and the round trip
        // compares them with what was sent.
        return inside;
    }

    // --- pictures -------------------------------------------------------------------------------

    /** Whether the bytes decode to a picture with a size. */
    private static boolean looksLikeAPicture(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the header is read, so no pixel memory is allocated. When decoding fails, the sizes
        // stay non-positive.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Written to a part-file and renamed into place, so that a file under its final name
     * is always a complete one.
     */
    private static void write(File file, byte[] bytes) throws IOException {
        // Placed next to the final file, so the rename stays within one folder.
        File part = new File(file.getParentFile(), file.getName() + PARTIAL);
        // A write that throws leaves the part-file behind. It is in no keep set, so the next
        // complete sync deletes it.
        FileOutputStream out = new FileOutputStream(part);
        try {
            out.write(bytes);
            // Flushed to disk before the rename, so the final name never points at data still held
            // in memory.
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Could not store " + file.getName());
        }
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Masked to 0..255, so a byte of -1 prints as "ff", two digits and no sign.
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
