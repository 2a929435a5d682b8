/*
 * Tests for the touchscreen layout: building categories and tiles from server JSON, keeping
 * category ids stable when the unsaved layout is rebuilt, and merging a server update into a
 * layout with local edits. TouchscreenSifrantStore caches a layout; invalidate() drops the cache,
 * load() rebuilds it or reads the saved one, and save() stores it. The merge reads
 * GGlobals.articleBySifra, which the tests fill and later clear.
 */
package si.valrinia.POS_local.common.touchscreen_sifrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** The touchscreen layout built from the server JSON. */
@RunWith(RobolectricTestRunner.class)
public class TouchscreenLayoutTest {

    /**
     * Four groups (element 0): "Pijače" with sifra PIJ and two tiles (element 1); "Sladice"
     * without a sifra, with one tile; and two identical "Brez strani" groups with neither a sifra
     * nor children.
     */
    private static final String SERVER_JSON = "["
            + "{\"element\":0,\"sifra\":\"PIJ\",\"opis\":\"Pijače\",\"nCol\":1,\"children\":["
            + "{\"element\":1,\"sifra\":\"101\",\"opis\":\"Kava\"},{\"element\":1,\"sifra\":\"102\",\"opis\":\"Čaj\"}]},"
            + "{\"element\":0,\"opis\":\"Sladice\",\"nCol\":2,\"children\":[{\"element\":1,\"sifra\":\"201\",\"opis\":\"Torta\"}]},"
            + "{\"element\":0,\"opis\":\"Brez strani\"},{\"element\":0,\"opis\":\"Brez strani\"}]";

    /**
     * Runs before and after each test, so the global article maps and the store's cached layout
     * never leak between tests.
     */
    @Before
    @After
    public void forget() {
        GGlobals.articleBySifra = null;
        GGlobals.articleByBarkoda = null;
        TouchscreenSifrantStore.clear();
    }

    /**
     * Returns the first category with this exact name, or null when there is none.
     */
    private static SifrantCategory byName(TouchscreenSifrant layout, String name) {
        for (SifrantCategory category : layout.getCategories())
            if (category.getName().equals(name)) return category;
        return null;
    }

    private static List<String> codes(SifrantCategory category) {
        List<String> codes = new ArrayList<>();
        for (SifrantTile tile : category.getTiles()) codes.add(tile.getCode());
        return codes;
    }

    @Test
    public void serverGroupsBecomeCategoriesWithTiles() {
        List<SifrantCategory> categories = TouchscreenSifrantBuilder.buildFrom(SERVER_JSON).getCategories();

        // Every group becomes a category, including the two with no children.
        assertEquals(4, categories.size());
        SifrantCategory drinks = categories.get(0);
        assertEquals("PIJ", drinks.getServerKey());
        assertEquals("Pijače", drinks.getName());
        // No colour is given in the JSON, so the colour is empty.
        assertEquals("", drinks.getColor());
        assertEquals("101", drinks.getTiles().get(0).getCode());
        assertEquals("Čaj", drinks.getTiles().get(1).getLabel());
        // The second group has no sifra, so it gets the key the builder makes up, here "page:2".
        assertEquals("page:2", categories.get(1).getServerKey());
    }

    @Test
    public void categoryIdsSurviveARebuildOfTheUnsavedLayout() {
        GPersistentTouchscreen.Set(SERVER_JSON);
        List<SifrantCategory> first = TouchscreenSifrantStore.load().getCategories();

        // As after a restart: nothing was saved, so the layout is built from the JSON again.
        TouchscreenSifrantStore.invalidate();
        // invalidate() drops the cached layout. Nothing was saved, so load() builds it from the
        // JSON again, and the ids must come out the same both times.
        List<SifrantCategory> again = TouchscreenSifrantStore.load().getCategories();

        for (int i = 0; i < first.size(); i++)
            assertEquals(first.get(i).getId(), again.get(i).getId());
        // Groups sharing a server key still get ids of their own.
        assertNotEquals(again.get(2).getId(), again.get(3).getId());
    }

    @Test
    public void serverUpdateKeepsLocalEditsAndPlacesNewArticles() {
        Provisioning.record(new HashSet<ProvisionedItem>());
        GPersistentTouchscreen.Set(SERVER_JSON);
        // The edits go through TouchscreenSifrantEditor: "Pijače" is deleted, and "Sladice" is
        // renamed to "Torte" and loses its only tile, 201.
        TouchscreenSifrant layout = TouchscreenSifrantEditor.layout();
        TouchscreenSifrantEditor.deleteCategory(byName(layout, "Pijače"));
        SifrantCategory sweets = byName(layout, "Sladice");
        TouchscreenSifrantEditor.renameCategory(sweets, "Torte");
        TouchscreenSifrantEditor.deleteTile(sweets, sweets.getTiles().get(0));

        GGlobals.articleBySifra = new HashMap<>();
        // Articles 101, 201 and 301 are known; 102 is not, and it does not show up after the
        // merge.
        for (String code : new String[]{"101", "201", "301"}) GGlobals.articleBySifra.put(code, new Row());
        // The update is the original JSON with its closing bracket removed and a new group "Hrana"
        // (sifra HRA) appended, holding article 301.
        String updated = SERVER_JSON.substring(0, SERVER_JSON.length() - 1)
                + ",{\"element\":0,\"sifra\":\"HRA\",\"opis\":\"Hrana\",\"children\":[{\"element\":1,\"sifra\":\"301\",\"opis\":\"Burek\"}]}]";
        // The update is merged into the stored layout, which holds the edits, and saved. After
        // invalidate(), load() returns what was saved.
        TouchscreenSifrantStore.save(TouchscreenSifrantMerger.merge(TouchscreenSifrantStore.loadStored(), updated));
        TouchscreenSifrantStore.invalidate();
        TouchscreenSifrant merged = TouchscreenSifrantStore.load();

        assertNull(byName(merged, "Pijače"));
        // The rename and the deleted tile both survive: 201 is not brought back.
        assertTrue(codes(byName(merged, "Torte")).isEmpty());
        assertEquals(Arrays.asList("301"), codes(byName(merged, "Hrana")));
        assertEquals("Burek", byName(merged, "Hrana").getTiles().get(0).getLabel());
        // The deleted group's article goes to "Novi artikli"; the deleted tile stays away.
        assertEquals(Arrays.asList("101"), codes(byName(merged, TouchscreenSifrantMerger.NEW_ARTICLES_CATEGORY_NAME)));
    }
}
