package si.valrinia.POS_local.kiosk;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What a kiosk picture's name means, and the rule for answering every question about one.
 *
 *  A picture's name is its kind, the key of the entry it belongs to, and its revision stamp. A key may hold
 *  any character, so it is escaped into one that is safe in a file name.
 *
 *  Every decision the kiosk takes from a picture -- whether it exists, which one is current, which
 *  ones belong to a key -- answers to {@link #parse}. Files that do not parse are skipped. */
public final class KioskImageNames {
    private KioskImageNames() {}

    public static final String CATEGORY = "kat";
    public static final String ARTICLE = "art";
    /** Pictures for the welcome screen. Keyed by a sequence number rather than a menu id. */
    public static final String WELCOME = "pozdrav";

    private static final String EXTENSION = ".jpg";
    /** Any of these parse; files are always written as {@link #EXTENSION}. */
    private static final String[] READABLE_EXTENSIONS = {".jpg", ".jpeg", ".png"};

    /** Escape character, followed by four hex digits of the escaped UTF-16 unit. */
    private static final char ESCAPE = '~';

    public static String category(String key, long stamp) { return build(CATEGORY, key, stamp); }
    public static String article(String key, long stamp) { return build(ARTICLE, key, stamp); }
    public static String welcome(int number, long stamp) {
        // Matches parse, which rejects a welcome number below 1.
        if (number < 1) throw new IllegalArgumentException("A welcome picture is numbered from 1: " + number);
        return build(WELCOME, String.valueOf(number), stamp);
    }

    private static boolean isKind(String kind) {
        return WELCOME.equals(kind) || CATEGORY.equals(kind) || ARTICLE.equals(kind);
    }

    /** The escaped key, then the stamp, then a human-readable label. The label is never used to identify
     *  anything; {@link #parse} ignores it.
     *
     *  A label that renders as nothing at all leaves the name as it was built. */
    public static String build(String kind, String key, long stamp, String label) {
        String bare = build(kind, key, stamp);
        String slug = label(label);
        // The label goes between the stamp and the extension, e.g. ("art", "Kava", 5, "Črna kava")
        // gives "art_Kava_5_crna-kava.jpg".
        return slug.isEmpty() ? bare
                : bare.substring(0, bare.length() - EXTENSION.length()) + "_" + slug + EXTENSION;
    }

    /** Longest label part of a name. */
    static final int LABEL_MAX = 40;

    static String label(String label) {
        if (label == null) return "";
        // Decomposing first splits accented letters into base letter and mark, so dropping the marks
        // turns č into c and š into s.
        String folded = java.text.Normalizer
                .normalize(label, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(java.util.Locale.ROOT);
        StringBuilder slug = new StringBuilder();
        // The cap counts slug characters, not input characters, and trimming below can make the
        // label shorter still.
        for (int i = 0; i < folded.length() && slug.length() < LABEL_MAX; i++) {
            char c = folded.charAt(i);
            // The slug never holds '_', so a label cannot add a field that parse would read as the
            // stamp.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.') {
                slug.append(c);
            } else if (slug.length() > 0 && slug.charAt(slug.length() - 1) != '-') {
                // Everything else -- every other letter, every space, every "#" -- becomes a dash, once,
                // so "CCF #5" and "CCF 5" come out the same.
                slug.append('-');
            }
        }
        // Trailing dashes and dots are dropped: "Kava." and "Kava #" both give "kava".
        while (slug.length() > 0) {
            char last = slug.charAt(slug.length() - 1);
            if (last != '-' && last != '.') break;
            slug.setLength(slug.length() - 1);
        }
        return slug.toString();
    }

    public static String build(String kind, String key, long stamp) {
        if (!isKind(kind)) throw new IllegalArgumentException("Not a kind of kiosk picture: " + kind);
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("A kiosk picture needs a key");
        if (stamp < 0) throw new IllegalArgumentException("A stamp is a time: " + stamp);
        // Example: ("kat", "Pice/Topli", 42) gives "kat_Pice~002FTopli_42.jpg".
        return kind + '_' + encode(key) + '_' + stamp + EXTENSION;
    }

    private static boolean isPlain(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-';
    }

    /** Everything that is not a plain letter, digit, dot or dash becomes one escape per UTF-16 unit,
     *  so a key containing "/" or "_" can never move the fields, and any character survives the round
     *  trip. */
    static String encode(String key) {
        StringBuilder out = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (isPlain(c)) out.append(c);
            else out.append(ESCAPE).append(String.format(java.util.Locale.ROOT, "%04X", (int) c));
        }
        return out.toString();
    }

    /** A parsed picture name: what it belongs to, and which revision it is. */
    public static final class Name {
        public final String kind;
        /** A category/article key, or -- for a welcome picture only -- its number, kept as text. */
        public final String key;
        public final long stamp;
        /** The bare file name. */
        public final String file;

        Name(String kind, String key, long stamp, String file) {
            this.kind = kind;
            this.key = key;
            this.stamp = stamp;
            this.file = file;
        }

        /** The key as a number -- this picture's order on the welcome screen -- or 0 when it is not one. */
        public int number() {
            // A key too large for an int also gives 0.
            try { return Integer.parseInt(key); } catch (NumberFormatException e) { return 0; }
        }
    }

    /** Reads {@code kind_key_stamp[_label].ext}, or returns null when the name is not one of ours. */
    public static Name parse(String fileName) {
        if (fileName == null) return null;
        fileName = bare(fileName);
        // Case-insensitive: "Home.JPG" is still found, but the suffix is only ever removed from the
        // real file name.
        String lowered = fileName.toLowerCase(java.util.Locale.ROOT);
        String extension = null;
        for (String candidate : READABLE_EXTENSIONS) {
            // The readable extensions never overlap as suffixes, so at most one matches.
            if (lowered.endsWith(candidate)) extension = candidate;
        }
        if (extension == null) return null;
        String body = fileName.substring(0, fileName.length() - extension.length());
        int first = body.indexOf('_');
        int second = first < 0 ? -1 : body.indexOf('_', first + 1);
        // A label follows the stamp, or is absent -- anything where the stamp should be is not one of ours.
        if (first <= 0 || second <= first + 1 || second == body.length() - 1) return null;
        int third = body.indexOf('_', second + 1);
        // Anything after a third '_' is the label and is not read.
        String stampField = third < 0 ? body.substring(second + 1) : body.substring(second + 1, third);
        String kind = body.substring(0, first);
        if (!isKind(kind)) return null;
        long stamp = digits(stampField);
        if (stamp < 0) return null;
        String key = decode(body.substring(first + 1, second));
        if (key == null || key.isEmpty()) return null;
        // Welcome pictures are numbered from 1; the key is kept as that number written plainly.
        if (WELCOME.equals(kind) && digits(key) < 1) return null;
        // Welcome keys are normalised, so "pozdrav_007_5" and "pozdrav_7_9" share the key "7" and
        // compete as revisions of one picture.
        String identity = WELCOME.equals(kind) ? String.valueOf(digits(key)) : key;
        return new Name(kind, identity, stamp, fileName);
    }

    /** The inverse of {@link #encode}, or null when the text could not have come from it. */
    static String decode(String escaped) {
        StringBuilder out = new StringBuilder(escaped.length());
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            // encode never leaves these literal, so a key holding one is not ours.
            if (c == '_' || c == '/' || c == '\\') return null;
            if (c != ESCAPE) { out.append(c); continue; }
            // Fewer than four characters follow the escape.
            if (i + 4 >= escaped.length()) return null;
            int value = 0;
            for (int j = 1; j <= 4; j++) {
                int digit = Character.digit(escaped.charAt(i + j), 16);
                if (digit < 0) return null;
                value = value * 16 + digit;
            }
            // Decoding is looser than encoding: "~0041" gives "A", the same key as a literal "A".
            out.append((char) value);
            i += 4;
        }
        return out.toString();
    }

    /** The bare file name behind a path or URI. Backslashes count as separators too. */
    public static String bare(String uriOrName) {
        String unixForm = uriOrName.replace('\\', '/');
        int slash = unixForm.lastIndexOf('/');
        return slash < 0 ? unixForm : unixForm.substring(slash + 1);
    }

    /** Unsigned decimal, or -1 when the field is not one. */
    private static long digits(String field) {
        // Eighteen digits always fit; a nineteen-digit value can exceed Long.MAX_VALUE.
        if (field.isEmpty() || field.length() > 18) return -1; // 18 digits always fit in a long
        for (int i = 0; i < field.length(); i++) {
            if (field.charAt(i) < '0' || field.charAt(i) > '9') return -1;
        }
        return Long.parseLong(field);
    }

    private static boolean newer(Name a, Name b) {
        if (a.stamp != b.stamp) return a.stamp > b.stamp;
        // Equal stamps: name order settles it, so every reader picks the same one.
        return a.file.compareTo(b.file) > 0;
    }

    /** For each kind and key, only the newest revision, sorted by file name. */
    public static List<Name> current(Collection<String> fileNames) {
        Map<String, Name> chosen = new HashMap<>();
        // A null listing gives an empty, mutable list.
        if (fileNames == null) return new ArrayList<>();
        for (String fileName : fileNames) {
            Name name = parse(fileName);
            if (name == null) continue;
            // No kind contains '\n', so the first '\n' always separates kind from key.
            String slot = name.kind + '\n' + name.key;
            Name holding = chosen.get(slot);
            if (holding == null || newer(name, holding)) chosen.put(slot, name);
        }
        List<Name> result = new ArrayList<>(chosen.values());
        Collections.sort(result, new Comparator<Name>() {
            @Override public int compare(Name a, Name b) { return a.file.compareTo(b.file); }
        });
        return result;
    }

    /** The newest picture of {@code kind}, per key, from a raw folder listing. */
    public static Map<String, Name> newestByKey(Collection<String> fileNames, String kind) {
        Map<String, Name> chosen = new HashMap<>();
        for (Name name : current(fileNames)) {
            // current already holds one name per kind and key, so this put never overwrites.
            if (name.kind.equals(kind)) chosen.put(name.key, name);
        }
        return chosen;
    }

    /** The welcome screen's pictures in showing order, by number -- gaps left by deleted ones are skipped. */
    public static List<Name> welcomeInOrder(Collection<String> fileNames) {
        List<Name> welcome = new ArrayList<>(newestByKey(fileNames, WELCOME).values());
        Collections.sort(welcome, new Comparator<Name>() {
            @Override public int compare(Name a, Name b) { return Integer.compare(a.number(), b.number()); }
        });
        return welcome;
    }

    /** The number the next welcome picture takes: one past the highest held, never a gap to be filled. */
    public static int nextWelcomeNumber(Collection<String> fileNames) {
        int highest = 0;
        // With no welcome pictures this returns 1.
        for (Name welcome : welcomeInOrder(fileNames)) highest = Math.max(highest, welcome.number());
        return highest + 1;
    }

    /** Every file belonging to one kind and key, in listing order. */
    public static List<String> allOf(Collection<String> fileNames, String kind, String key) {
        List<String> found = new ArrayList<>();
        if (fileNames == null) return found;
        for (String fileName : fileNames) {
            Name name = parse(fileName);
            // Unlike current, every revision is returned. For a welcome picture the key must be
            // given in its plain form, e.g. "7".
            if (name != null && name.kind.equals(kind) && name.key.equals(key)) found.add(name.file);
        }
        return found;
    }
}
