package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;

import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;

/**
 * reads and writes the touchscreen layout shared between stations as {@link #FILE_NAME}
 */
public class TouchscreenSifrantSync {

    public static final String FILE_NAME = "touchscreen_sifrant.json";

    /**
     * the result of reading the server's layout
     */
    public static final class ServerLayout {
        /**
         * ABSENT is a confirmed missing file; UNKNOWN is any failure that proves nothing
         */
        static final ServerLayout ABSENT = new ServerLayout(null, true);
        static final ServerLayout UNKNOWN = new ServerLayout(null, false);

        /**
         * the layout that was read, or null when there was none to read
         */
        public final TouchscreenSifrant layout;
        private final boolean absent;

        private ServerLayout(TouchscreenSifrant layout, boolean absent) {
            this.layout = layout;
            this.absent = absent;
        }

        public boolean wasRead() {
            return layout != null;
        }

        /**
         * the server answered that there is no layout file; an unreachable server proves nothing
         */
        public boolean isAbsent() {
            return absent;
        }

        /**
         * whether the local layout may be overwritten from this result
         */
        public boolean mayBeReplaced() {
            // an unknown result never allows replacing the local layout
            return wasRead() || isAbsent();
        }
    }

    /**
     * reads the server's layout.
     * an absent file and an unreadable server are told apart
     */
    public static ServerLayout fetch(IDataAccessor da) {
        if (da == null) return ServerLayout.UNKNOWN;

        ArrayList<String> paths;
        try {
            paths = da.Search("", "touchscreen_sifrant");
        } catch (KeyDoesntExistException e) {
            return ServerLayout.ABSENT;
        } catch (Exception e) {
            return ServerLayout.UNKNOWN;
        }
        // a null list proves nothing, so the result is unknown
        if (paths == null) return ServerLayout.UNKNOWN;

        // the first readable document wins; one found but unreadable makes the result unknown rather than absent
        boolean foundOne = false;
        for (String path : paths) {
            // only paths ending in the file name are considered
            if (path == null || !path.endsWith(FILE_NAME)) continue;
            try {
                TouchscreenSifrant parsed = TouchscreenSifrantStore.parse(da.DownloadFile(path));
                if (parsed != null) return new ServerLayout(parsed, false);
            } catch (Exception ignored) {
                // one bad document may not take the readable ones with it
            }
            // reached only when a matching document could not be read or parsed
            foundOne = true;
        }
        // no matching path at all means the file is absent
        if (!foundOne) return ServerLayout.ABSENT;
        return ServerLayout.UNKNOWN;
    }

    /**
     * whether this station shares one layout with the others
     */
    public static boolean sharesLayout() {
        return !Provisioning.keepsDataOnDevice() && !OwnTouchscreenLayout.isOn();
    }

    /**
     * writes the layout back for the other stations, overwriting the server file
     *
     * @throws Exception what the upload throws
     */
    public static void upload(IDataAccessor da, TouchscreenSifrant layout) throws Exception {
        // returns silently when there is nothing to send or the layout is not shared
        if (da == null || layout == null || !sharesLayout()) return;

        da.UploadWithOverwrite(FILE_NAME, TouchscreenSifrantStore.serialize(layout));
    }

    /**
     * fire-and-forget upload on a background thread; failures are ignored
     */
    public static void uploadBestEffort(String json) {
        // json is the string save returned, so the thread uploads exactly what was stored
        if (json == null || json.isEmpty() || !sharesLayout()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IDataAccessor da = DataAccessorSingleton.getInstance();
                    // no accessor means nothing is sent, and nothing is retried
                    if (da != null) da.UploadWithOverwrite(FILE_NAME, json);
                } catch (Exception ignored) {
                }
            }
        }).start();
    }
}
