package si.valrinia.POS_local.printing.printer;

import com.dantsu.escposprinter.EscPosCharsetEncoding;

import java.nio.charset.Charset;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The printer code-page setting: which ESC {@code t} command is sent and which charset encodes
 * printed text.
 *
 * <ul>
 *   <li>{@code 18} → CP852 + ESC {@code t} 18 (default).</li>
 *   <li>{@code 45} → CP1250 + ESC {@code t} 45.</li>
 *   <li>{@code 47} → CP1250 + ESC {@code t} 47.</li>
 *   <li>{@code 16} → CP1252 + ESC {@code t} 16.</li>
 *   <li>{@code none} → no ESC {@code t} command, US-ASCII.</li>
 *   <li>{@code none-utf8} → no ESC {@code t} command, UTF-8; always used on Telpo.</li>
 * </ul>
 * A charset the device does not support falls back to CP1252 + ESC {@code t} 16.
 */
public final class PrinterCodePage {

    /** Preference key of the code-page setting. */
    public static final String KEY = "printerKodnaStran";

    /** Value for: no ESC {@code t} command, ASCII text. */
    public static final String NONE = "none";
    /** Value for: no ESC {@code t} command, UTF-8 text; always used on Telpo. */
    public static final String NONE_UTF8 = "none-utf8";
    /** Dropdown values and labels, parallel arrays. */
    public static final String[] VALUES = {"18", "45", "47", "16", NONE, NONE_UTF8};
    /**
     * Must keep the same order and length as VALUES and CHARSETS, because all three are read at
     * the same index.
     */
    public static final String[] LABELS = {
            "CP852 (ESC t 18)",
            "CP1250 (ESC t 45)",
            "CP1250 (ESC t 47)",
            "CP1252 (ESC t 16)",
            "Brez ukaza ESC t (ASCII)",
            "Brez ukaza ESC t (UTF-8)"
    };

    /** {@link #escPosId()} result when no ESC {@code t} command is sent. */
    public static final int NO_COMMAND = -1;

    /** Charset for each entry of {@link #VALUES}. */
    private static final String[] CHARSETS = {"IBM852", "windows-1250", "windows-1250", "windows-1252", "US-ASCII", "UTF-8"};

    /**
     * Index into VALUES. It is used when the stored value matches no entry, including an empty
     * setting.
     */
    private static final int DEFAULT = 0; // 18 = CP852
    /** Used when the chosen charset is not supported. */
    private static final String FALLBACK_CHARSET = "windows-1252";
    private static final int FALLBACK_ID = 16;

    private PrinterCodePage() {
    }

    /** ESC {@code t} value to send. {@link #NO_COMMAND} — none is sent; unsupported charset — 16. */
    public static int escPosId() {
        // Example: setting "45" gives 45 where windows-1250 is supported, and 16 where it is not.
        int index = index();
        if (isNone(index)) {
            return NO_COMMAND;
        }
        return usable(index) ? number(index) : FALLBACK_ID;
    }

    /** Encoder for printed text: charset plus ESC {@code t} command id. */
    public static EscPosCharsetEncoding encoding() {
        int index = index();
        if (isNone(index)) {
            // The charset still follows the setting: US-ASCII for "none", UTF-8 for "none-utf8".
            return new SilentEncoding(CHARSETS[index]);
        }
        return usable(index)
                ? new EscPosCharsetEncoding(CHARSETS[index], number(index))
                : new EscPosCharsetEncoding(FALLBACK_CHARSET, FALLBACK_ID);
    }

    /** Charset used to encode printed text. */
    public static Charset charset() {
        int index = index();
        // The none values need no special case here, because US-ASCII and UTF-8 are standard
        // charsets on every Java platform.
        return Charset.forName(usable(index) ? CHARSETS[index] : FALLBACK_CHARSET);
    }

    /** Dropdown label plus what actually happens. */
    public static String describe() {
        int index = index();
        // The none values always show their own label, since their charsets are always available.
        if (isNone(index) || usable(index)) {
            return LABELS[index];
        }
        return LABELS[index] + " - ni na voljo, poslan CP1252";
    }

    private static int index() {
        // Telpo always uses the UTF-8 page without a command, regardless of the setting.
        if (PrinterType.isTelpo()) {
            return indexOf(NONE_UTF8);
        }
        String value = GPersistentString.Get(KEY);
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(value)) {
                return i;
            }
        }
        // Unknown or empty stored values fall back to CP852.
        return DEFAULT;
    }

    private static int indexOf(String value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(value)) {
                return i;
            }
        }
        return DEFAULT;
    }

    private static int number(int index) {
        try {
            return Integer.parseInt(VALUES[index]);
        } catch (NumberFormatException ignored) {
            // Not reached for the none values, which callers filter out before calling this.
            return FALLBACK_ID;
        }
    }

    private static boolean usable(int index) {
        try {
            return Charset.isSupported(CHARSETS[index]);
        } catch (Exception ignored) {
            // Charset.isSupported throws on illegal names; those are treated as unsupported.
            return false;
        }
    }

    private static boolean isNone(int index) {
        return NONE.equals(VALUES[index]) || NONE_UTF8.equals(VALUES[index]);
    }

    /** Encodes to the chosen charset but emits no ESC {@code t} command. */
    private static final class SilentEncoding extends EscPosCharsetEncoding {

        private static final byte[] NOTHING = new byte[0];

        SilentEncoding(String charset) {
            // The id does not matter, because getCommand never emits it.
            super(charset, 0);
        }

        @Override
        public byte[] getCommand() {
            return NOTHING;
        }
    }
}
