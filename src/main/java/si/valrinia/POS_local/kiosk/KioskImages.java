package si.valrinia.POS_local.kiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Which picture belongs to which article or category, and decoding them for display.
 *
 * The cached folder is listed once into an in-memory index, which is dropped by
 * {@link #changed()} after every upload, deletion and sync.
 *
 * {@link #into} shows a bitmap already in memory right away; otherwise it decodes on a worker
 * thread, keeps the result in a memory cache, and sets it only if the view still wants it.
 */
public final class KioskImages {
    private static final String TAG = "KioskImages";

    /**
     * Created once by get and read by changed, both under the class lock.
     */
    private static KioskImages instance;

    /** Run on the main thread after every upload, deletion and sync. */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most two pictures are decoded at a time.
     */
    private final ExecutorService decoder = Executors.newFixedThreadPool(2);
    /** What each ImageView is currently waiting for. */
    private final Map<ImageView, String> wanted = new WeakHashMap<>();
    /** Keys whose decoding failed, so it is not tried again until the folder changes. */
    private final Set<String> undecodable = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final LruCache<String, Bitmap> bitmaps;

    /** The cached folder as last listed; null until it is needed again. */
    private final Object indexLock = new Object();
    private Map<String, Map<String, File>> index;
    private List<File> welcome;

    private KioskImages(Context context) {
        // The application context, since the one instance outlives any Activity.
        this.context = context.getApplicationContext();
        // An eighth of the heap, in kilobytes.
        final int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        this.bitmaps = new LruCache<String, Bitmap>(kb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // In kilobytes, to match the limit, and at least 1, so a tiny bitmap still counts.
                // A 300×300 ARGB_8888 bitmap is 360000 bytes, or 351 KB.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /** Safe to call from any thread. */
    public static synchronized KioskImages get(Context context) {
        if (instance == null) {
            instance = new KioskImages(context);
        }
        return instance;
    }

    // --- who gets which picture ------------------------------------------

    /** The article's picture, or null. */
    public File article(String pCode) {
        return lookup("art", pCode);
    }

    /** The category's picture, or null. */
    public File category(String category) {
        return lookup("kat", category);
    }

    /** The pictures for the welcome collection, in the order fixed by their names. */
    public List<File> welcome() {
        synchronized (indexLock) {
            ensureIndex();
            // An unmodifiable list. A later change builds a new one, so callers may keep this one.
            return welcome;
        }
    }

    private File lookup(String kind, String category) {
        // A null or empty key has no picture, and the folder is not listed for it.
        if (category == null || category.isEmpty()) {
            return null;
        }
        synchronized (indexLock) {
            ensureIndex();
            Map<String, File> of = index.get(kind);
            return of == null ? null : of.get(category);
        }
    }

    /**
     * The caller holds indexLock, so concurrent lookups wait for one listing instead of each
     * listing the folder.
     */
    private void ensureIndex() {
        if (index != null) {
            return;
        }
        File cache = KioskImageStore.dir(context);
        List<String> names = KioskImageStore.cachedNames(context);
        Map<String, Map<String, File>> byKind = new HashMap<>();
        // Which of several alternatives counts is decided by KioskImageNames.current, the same
        // as in the sync.
        for (KioskImageNames.Name current : KioskImageNames.current(names)) {
            Map<String, File> of = byKind.get(current.kind);
            if (of == null) {
                of = new HashMap<>();
                byKind.put(current.kind, of);
            }
            of.put(current.key, new File(cache, current.file));
        }
        List<File> welcomeList = new ArrayList<>();
        for (KioskImageNames.Name current : KioskImageNames.welcomeInOrder(names)) {
            welcomeList.add(new File(cache, current.file));
        }
        // Both are set together at the end, so index is never non-null while welcome is still
        // null.
        index = byKind;
        welcome = Collections.unmodifiableList(welcomeList);
    }

    public static void addListener(Runnable listener) {
        if (listener != null) {
            // Not deduplicated: a listener added twice runs twice.
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Drops the in-memory index, so the next lookup relists the folder, and notifies the
     * listeners on the main thread.
     */
    static void changed() {
        final KioskImages it;
        synchronized (KioskImages.class) {
            // Read under the same lock as get. Before the first get, only the listeners are told.
            it = instance;
        }
        if (it != null) {
            synchronized (it.indexLock) {
                it.index = null;
                it.welcome = null;
            }
            // A file may have been stored again under the same name and may decode now.
            it.undecodable.clear();
        }
        // Usually called from the worker, so the listeners are posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Runnable listener : LISTENERS) {
                    try {
                        listener.run();
                    } catch (Exception e) {
                        Log.w(TAG, "Listener failed", e);
                    }
                }
            }
        });
    }

    // --- displaying them with less memory ---------------------------

    /**
     * Shows the picture if it is already in memory, otherwise decodes it on a worker thread.
     * Never reads the disk on the UI thread.
     */
    public void into(final ImageView view, final File file, final int widthPx, final int heightPx) {
        if (file == null) {
            // Forgetting the view drops any decode still pending for it when that decode finishes.
            wanted.remove(view);
            view.setImageDrawable(null);
            return;
        }
        final String key = cacheKey(file, widthPx, heightPx);
        Bitmap cached = bitmaps.get(key);
        if (cached != null) {
            // Forgotten here too, so an older pending decode cannot replace this picture.
            wanted.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        if (key.equals(wanted.get(view))) {
            // The same picture is already being decoded for this view, so no second job is queued
            // and the view is not cleared.
            return;
        }
        wanted.put(view, key);
        // Cleared so the previous picture does not stay in view while decoding.
        view.setImageDrawable(null);
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(file, widthPx, heightPx);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been asked for another picture in the meantime.
                        if (key.equals(wanted.get(view))) {
                            wanted.remove(view);
                            // A picture that failed to decode leaves the view empty.
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /** Decodes the file sampled down to about the requested size, using the memory cache. */
    public Bitmap decode(File file, int widthPx, int heightPx) {
        if (file == null) {
            return null;
        }
        String key = cacheKey(file, widthPx, heightPx);
        Bitmap cached = bitmaps.get(key);
        if (cached != null) {
            return cached;
        }
        // A failure is remembered per file and size, so the same request is not decoded again
        // until changed clears it.
        if (undecodable.contains(key)) {
            return null;
        }
        Bitmap bitmap = decodeUncached(file, widthPx, heightPx);
        if (bitmap == null) {
            undecodable.add(key);
        } else {
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    private Bitmap decodeUncached(File file, int widthPx, int heightPx) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                // These bytes are not a picture at all.
                return null;
            }
            int rotation = rotationOf(file);
            // Dimensions as shown, after the EXIF rotation.
            int width = rotation % 180 == 0 ? bounds.outWidth : bounds.outHeight;
            int height = rotation % 180 == 0 ? bounds.outHeight : bounds.outWidth;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(width, height, widthPx, heightPx);
            // JPEG has no transparency, so half the memory per pixel is enough.
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                // Chosen by the file name, not the content. Other formats keep the default config,
                // so transparency survives.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) {
                return null;
            }
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may hand back the same bitmap, which must not be recycled in that
                // case.
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                return rotated;
            }
            return bitmap;
        } catch (Throwable t) {
            Log.w(TAG, "Decode failed: " + file.getName(), t);
            return null;
        }
    }

    /**
     * A power of two: doubled while the next size would still cover the request, or while
     * the area is still more than four times the requested one.
     */
    static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int size = 1;
        // Without a positive requested size, 1 is returned and the picture decodes at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            long wanted = (long) reqWidth * reqHeight;
            while (true) {
                // 4000×3000 asked at 1000×750: sizes 2 and 4 still cover it, and 8 would give only
                // 500 wide. At 4 the area, 1000×750, is within four times the request, so the
                // answer is 4.
                int bigger = size * 2;
                if ((width / bigger < reqWidth || height / bigger < reqHeight)
                        && (long) (width / size) * (height / size) <= 4L * wanted) {
                    return size;
                }
                size = bigger;
            }
        }
        return size;
    }

    /** The EXIF rotation of the photo, in degrees. */
    static int rotationOf(File file) {
        try {
            return degrees(new ExifInterface(file.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            // No attributes, no rotation.
            return 0;
        }
    }

    /** The EXIF orientation in degrees. Mirrored orientations count as none. */
    static int degrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored, transposed and unknown values give 0, so those photos are shown as stored.
            default:
                return 0;
        }
    }

    private static String cacheKey(File file, int widthPx, int heightPx) {
        // The requested size is part of the key, so one file at two sizes is cached twice, as in
        // "a.jpg@300x200".
        return file.getName() + '@' + widthPx + 'x' + heightPx;
    }
}
