package si.valrinia.POS_local.common.touchscreen_sifrant;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.TouchscreenElement;

/**
 * Builds the tablet's editable model from the server touchscreen JSON: each
 * group element becomes a category, its children become the tiles.
 */
public class TouchscreenSifrantBuilder {

    /**
     * Element type 0 marks a group; every other type is a tile or a page.
     */
    public static final int CATEGORY_ELEMENT = 0;

    public static TouchscreenSifrant buildFrom(String touchscreenJson) {
        TouchscreenSifrant sifrant = new TouchscreenSifrant();
        sifrant.setSchemaVersion(TouchscreenSifrant.SCHEMA_VERSION);
        // The hash covers the raw string, so even a whitespace change counts as a different server
        // layout.
        sifrant.setServerTouchscreenHash(hash(touchscreenJson));
        // This is a snapshot of the article codes at build time; it is not updated later.
        sifrant.setKnownArticleCodes(currentArticleCodes());

        List<SifrantCategory> categories = new ArrayList<>();
        // Unreadable JSON gives a sifrant with no categories but still a hash and a schema
        // version.
        Map<String, Integer> keyCount = new HashMap<>();
        for (TouchscreenElement element : categoryElements(parse(touchscreenJson))) {
            SifrantCategory category = toCategory(element);
            // The id follows from the server key (and its repeat count), so a layout built again
            // from the same groups, after a restart or a reset, keeps the ids price rules point at.
            String key = category.getServerKey() + "#" + keyCount.merge(category.getServerKey(), 1, Integer::sum);
            category.setId(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
            categories.add(category);
        }
        sifrant.setCategories(categories);
        return sifrant;
    }

    /** True for elements of the category element type. */
    public static boolean isCategory(TouchscreenElement element) {
        return element.getElement() == CATEGORY_ELEMENT;
    }

    /**
     * The group elements among the top-level ones: the category elements;
     * if there are none, every top-level element that carries children.
     */
    public static List<TouchscreenElement> categoryElements(List<TouchscreenElement> elements) {
        List<TouchscreenElement> categories = new ArrayList<>();
        for (TouchscreenElement e : elements) if (isCategory(e)) categories.add(e);
        // The fallback applies only when there are no category elements at all. In a mixed list,
        // other elements that have children are ignored.
        if (categories.isEmpty()) {
            for (TouchscreenElement e : elements)
                if (e.getChildren() != null && e.getChildren().size() > 0) categories.add(e);
        }
        return categories;
    }

    public static List<TouchscreenElement> parse(String json) {
        // Null or empty input, as well as any parse error, gives an empty list rather than an
        // exception.
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Type type = new TypeToken<List<TouchscreenElement>>() {}.getType();
            List<TouchscreenElement> parsed = GsonProvider.get().fromJson(json, type);
            // fromJson() returns null for the JSON literal null.
            return parsed == null ? new ArrayList<TouchscreenElement>() : parsed;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static SifrantCategory toCategory(TouchscreenElement element) {
        // The id is random here; buildFrom() replaces it with one that follows from the server key.
        SifrantCategory category = new SifrantCategory(UUID.randomUUID().toString(),
                serverKeyOf(element), element.getOpis(), element.getnCol());
        if (element.getChildren() != null) {
            for (TouchscreenElement child : element.getChildren()) {
                // Every child becomes a tile whatever its element type. Children of children are
                // not read.
                SifrantTile tile = new SifrantTile(child.getSifra(), child.getOpis());
                // The missing flag reflects the article lookup as it is at build time.
                tile.setMissing(isMissing(tile.getCode()));
                category.getTiles().add(tile);
            }
        }
        return category;
    }

    public static String serverKeyOf(TouchscreenElement element) {
        String sifra = element.getSifra();
        // A blank sifra counts as absent.
        if (sifra != null && !sifra.trim().isEmpty()) return sifra.trim();
        // No sifra: fall back to the page number, then to the description.
        if (element.getnCol() > 0) return PAGE_KEY_PREFIX + element.getnCol();
        // This can return "", so several keyless groups may share the same key.
        return element.getOpis() == null ? "" : element.getOpis().trim();
    }

    /** Marks the server-keys that stand for a page rather than a group. */
    public static final String PAGE_KEY_PREFIX = "page:";

    /**
     * True when no local article carries this code. While the article lookup
     * is not ready nothing is flagged.
     */
    public static boolean isMissing(String code) {
        // Until the lookup is ready, every tile counts as present.
        if (!GGlobals.articleLookupReady()) return false;
        return !GGlobals.articleExists(code);
    }

    private static List<String> currentArticleCodes() {
        List<String> codes = new ArrayList<>();
        // A null map gives an empty list.
        if (GGlobals.articleBySifra != null) codes.addAll(GGlobals.articleBySifra.keySet());
        return codes;
    }

    /**
     * SHA-256 of the touchscreen JSON exactly as received, as lowercase hex.
     */
    public static String hash(String json) {
        String content = json == null ? "" : json;
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // %02x renders each byte as two unsigned hex digits, negative bytes included, so the
            // result is 64 characters.
            for (byte b : bytes) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // The fallback looks like "len120" and is never equal to a real SHA-256 hex string.
            return "len" + content.length();
        }
    }
}
