package si.valrinia.POS_local.common.touchscreen_sifrant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.TouchscreenElement;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * merges a fresh server touchscreen.json into the layout built from the previous one
 * <p>
 * a category is never added twice or brought back after deletion, and an article that appears only in the
 * sifrant is added to the category the server placed it in, or to the new articles category
 */
public class TouchscreenSifrantMerger {

    /**
     * a category that collects articles without a category on the layout
     * keyed distinctly so it can never collide with a real server group key
     */
    public static final String NEW_ARTICLES_CATEGORY_KEY = "__novi_artikli__";
    /**
     * only the name given when the category is created; it is found again by its key, whatever it
     * is renamed to
     */
    public static final String NEW_ARTICLES_CATEGORY_NAME = "Novi artikli";

    /**
     * @param current the layout as it is now, or null when it has never been built
     * @param touchscreenJson the server touchscreen json
     * @return the merged layout
     */
    public static TouchscreenSifrant merge(TouchscreenSifrant current, String touchscreenJson) {
        if (current == null) {
            // a first build has no deletions or known codes to respect
            return TouchscreenSifrantBuilder.buildFrom(touchscreenJson);
        }

        List<TouchscreenElement> serverGroups = TouchscreenSifrantBuilder.categoryElements(TouchscreenSifrantBuilder.parse(touchscreenJson));
        // a hash of the raw json, compared with the one stored on the layout
        String serverJson = TouchscreenSifrantBuilder.hash(touchscreenJson);

        // new server categories are only looked for when the server json changed
        if (!serverJson.equals(current.getServerTouchscreenHash())) {
            addNewServerCategories(current, serverGroups);
        }

        // articles are only examined, and remembered as known, once the article index is loaded
        if (articlesLoaded()) {
            flagMissingTiles(current);
            addNewArticles(current, serverGroups);
            // replaced with the whole index, so each article is offered once; a later merge skips
            // it even when its tile was removed with no deletion record
            current.setKnownArticleCodes(new ArrayList<>(GGlobals.articleBySifra.keySet()));
        }

        // stored even when articles are not loaded, so this json's categories are not looked for
        // again
        current.setServerTouchscreenHash(serverJson);
        return current;
    }

    private static boolean articlesLoaded() {
        // both must hold before articleBySifra is read below
        return GGlobals.articleLookupReady() && GGlobals.articleBySifra != null;
    }

    /**
     * re-tests every code on the layout against the loaded article index
     */
    private static void flagMissingTiles(TouchscreenSifrant layout) {
        for (SifrantCategory category : layout.getCategories()) {
            for (SifrantTile tile : category.getTiles()) {
                tile.setMissing(TouchscreenSifrantBuilder.isMissing(tile.getCode()));
            }
        }
    }

    /**
     * appends categories the server newly defines, leaving every existing one in place
     * <p>
     * a server category that was deleted stays deleted: its key is on the deleted list, so defining it again does not bring it back
     */
    private static void addNewServerCategories(TouchscreenSifrant layout, List<TouchscreenElement> serverGroups) {
        Set<String> existing = new HashSet<>();
        for (SifrantCategory category : layout.getCategories()) {
            // keys of every current category, local ones included
            existing.add(category.getServerKey());
        }
        Set<String> deleted = new HashSet<>(layout.getDeletedCategoryKeys());

        for (TouchscreenElement group : serverGroups) {
            String key = TouchscreenSifrantBuilder.serverKeyOf(group);
            // a group with an empty key is never added; a key repeated in the same json is added
            // once
            if (key.isEmpty() || existing.contains(key) || deleted.contains(key)) continue;
            layout.getCategories().add(TouchscreenSifrantBuilder.toCategory(group));
            existing.add(key);
        }
    }

    /**
     * places articles from the sifrant that were never offered before, are on no tile and were not removed by the user
     * <p>
     * an article goes to the category the server json places it in when that category is on the layout,
     * otherwise to the new articles category
     */
    private static void addNewArticles(TouchscreenSifrant layout, List<TouchscreenElement> serverGroups) {
        Set<String> alreadyOffered = new HashSet<>(layout.getKnownArticleCodes());
        Set<String> onSifrant = placedCodes(layout);
        Set<String> tombstoned = removedCodes(layout);
        Map<String, ServerPlacement> serverPlacement = placementsByCode(serverGroups);

        List<String> codes = new ArrayList<>(GGlobals.articleBySifra.keySet());
        // sorted so new tiles are appended in code order, not in hash order
        Collections.sort(codes);

        for (String code : codes) {
            // a code seen on an earlier merge is skipped even when no tile holds it
            if (alreadyOffered.contains(code)) continue;
            if (onSifrant.contains(code)) continue;
            // the user removed this one
            if (tombstoned.contains(code)) continue;

            ServerPlacement placed = serverPlacement.get(code);
            // a server category that is not on the layout, such as a deleted one, sends the
            // article to the new articles category
            SifrantCategory category = placed != null ? findByServerKey(layout, placed.categoryServerKey) : null;
            if (category == null) category = ensureNewArticlesCategory(layout);

            // the server label wins when non-empty, then the article name, then the code
            String label = placed != null && !placed.label.isEmpty() ? placed.label : articleNameOf(code);
            category.getTiles().add(new SifrantTile(code, label));
        }
    }

    private static Set<String> placedCodes(TouchscreenSifrant layout) {
        Set<String> codes = new HashSet<>();
        for (SifrantCategory category : layout.getCategories()) {
            for (SifrantTile tile : category.getTiles()) {
                codes.add(tile.getCode());
                // a tile keyed by a barcode also counts as placing the article code that barcode belongs to
                codes.add(canonicalCodeOf(tile.getCode()));
            }
        }
        return codes;
    }

    /**
     * the article code ({@code Šifra artikla}) of the article with barcode {@code code}, or {@code code} itself
     * when no such article is found
     */
    public static String canonicalCodeOf(String code) {
        try {
            // null maps and any exception from the lookup fall back to the given code
            if (GGlobals.articleByBarkoda != null) {
                Row article = GGlobals.articleByBarkoda.get(code);
                if (article != null && GGlobals.sifrantArtiklovHeaderRow != null) {
                    // the column is matched by name prefix
                    String sifra = OrderListHelper.GetValue_ByColumnNamePrefix(article, GGlobals.sifrantArtiklovHeaderRow, "\u0160ifra artikla");
                    if (sifra != null && !sifra.trim().isEmpty()) return sifra.trim();
                }
            }
        } catch (Exception ignored) {
            // falls back to the code it was given
        }
        return code;
    }

    private static Set<String> removedCodes(TouchscreenSifrant layout) {
        Set<String> codes = new HashSet<>();
        for (TouchscreenSifrant.DeletedTile deleted : layout.getDeletedTiles()) {
            codes.add(deleted.getCode());
        }
        return codes;
    }

    private static SifrantCategory findByServerKey(TouchscreenSifrant layout, String serverKey) {
        if (serverKey == null || serverKey.isEmpty()) return null;
        for (SifrantCategory category : layout.getCategories()) {
            if (category.getServerKey().equals(serverKey)) return category;
        }
        return null;
    }

    private static SifrantCategory ensureNewArticlesCategory(TouchscreenSifrant layout) {
        SifrantCategory existing = findByServerKey(layout, NEW_ARTICLES_CATEGORY_KEY);
        if (existing != null) return existing;

        // created only when an article needs it, and appended after the existing categories
        SifrantCategory created = new SifrantCategory(UUID.randomUUID().toString(), NEW_ARTICLES_CATEGORY_KEY, NEW_ARTICLES_CATEGORY_NAME, 2);
        layout.getCategories().add(created);
        return created;
    }

    private static Map<String, ServerPlacement> placementsByCode(List<TouchscreenElement> serverGroups) {
        Map<String, ServerPlacement> placements = new HashMap<>();
        for (TouchscreenElement group : serverGroups) {
            // a group with no children places nothing
            if (group.getChildren() == null) continue;
            String groupKey = TouchscreenSifrantBuilder.serverKeyOf(group);
            for (TouchscreenElement child : group.getChildren()) {
                String sifra = child.getSifra();
                if (sifra == null || sifra.trim().isEmpty()) continue;
                String code = sifra.trim();
                // the first placement of a code wins
                if (placements.containsKey(code)) continue;
                placements.put(code, new ServerPlacement(groupKey, child.getOpis()));
            }
        }
        return placements;
    }

    /**
     * the article name from the loaded article index, or the code when there is none
     */
    private static String articleNameOf(String code) {
        try {
            Row article = GGlobals.articleBySifra.get(code);
            if (article != null && GGlobals.sifrantArtiklovHeaderRow != null) {
                String name = OrderListHelper.GetValue_ByColumnNamePrefix(article, GGlobals.sifrantArtiklovHeaderRow, "Naziv");
                if (name != null && !name.trim().isEmpty()) return name.trim();
            }
        } catch (Exception ignored) {
            // falls back to the code
        }
        return code;
    }

    private static class ServerPlacement {
        final String categoryServerKey;
        final String label;

        ServerPlacement(String categoryServerKey, String label) {
            this.categoryServerKey = categoryServerKey;
            // a null label becomes empty, which addNewArticles treats as no label
            this.label = label == null ? "" : label;
        }
    }
}
