package si.valrinia.POS_local.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/** How price lists price a line: which list and rule win, when a list is open, and bundles. */
@RunWith(RobolectricTestRunner.class)
public class PricingTest {

    private static final PriceMoment MONDAY_NOON = PriceMoment.of("2026-03-02", "12:00", 1);

    /** Buyer K1's list: coffee at a fixed 1,00 €, drinks 20 % off, everything else 5 % off. */
    private static PriceList buyersList() {
        PriceList list = new PriceList("k1", "Stalna stranka");
        list.partnerCodes.add("K1");
        list.rules.add(PriceRule.fixedPrice(PriceRule.SCOPE_ARTICLE, "101", 100));
        list.rules.add(PriceRule.discount(PriceRule.SCOPE_CATEGORY, "PIJ", 20));
        list.rules.add(PriceRule.discount(PriceRule.SCOPE_CATEGORY, "TOPLO", 30));
        list.rules.add(PriceRule.discount(PriceRule.SCOPE_ALL, "", 5));
        return list;
    }

    private static PriceList forAll(String id, int discount) {
        PriceList list = new PriceList(id, "Akcija " + id);
        list.allBuyers = true;
        list.rules.add(PriceRule.discount(PriceRule.SCOPE_ALL, "", discount));
        return list;
    }

    private static PriceResolver.Resolution resolve(List<PriceList> lists, String buyer, String article, String... categories) {
        return PriceResolver.resolve(lists, buyer, article, Arrays.asList(categories), 120, MONDAY_NOON);
    }

    @Test
    public void theBuyersListPricesByArticleThenCheapestCategoryThenAll() {
        List<PriceList> lists = Arrays.asList(forAll("a", 10), buyersList());

        PriceResolver.Resolution article = resolve(lists, "K1", "101", "PIJ");
        assertEquals(100, article.unitPriceCents);
        assertEquals(0, article.discountPct);
        assertEquals("Stalna stranka", article.priceListName);
        assertFalse(article.promotion);
        assertEquals(30, resolve(lists, "K1", "102", "PIJ", "TOPLO").discountPct);
        assertEquals(5, resolve(lists, "K1", "900").discountPct);
    }

    @Test
    public void withoutAnOpenListOfTheirOwnTheCheapestListForAllApplies() {
        PriceList own = buyersList();
        own.timeFrom = "22:00";
        own.timeTo = "02:00";
        List<PriceList> lists = Arrays.asList(forAll("a", 10), own, forAll("b", 15));

        PriceResolver.Resolution noon = resolve(lists, "K1", "101");
        assertEquals(15, noon.discountPct);
        assertTrue(noon.promotion);
        assertEquals(15, resolve(lists, "", "101").discountPct);
        assertEquals(100, PriceResolver.resolve(lists, "K1", "101", null, 120,
                PriceMoment.of("2026-03-02", "01:30", 1)).unitPriceCents);

        PriceList weekend = forAll("c", 50);
        weekend.weekdays = PriceList.weekdayBit(6) | PriceList.weekdayBit(7);
        weekend.validTo = "2026-12-31";
        assertNull(resolve(Collections.singletonList(weekend), "", "101"));
        assertEquals(50, PriceResolver.resolve(Collections.singletonList(weekend), "", "101", null, 120,
                PriceMoment.of("2026-03-07", "12:00", 6)).discountPct);
    }

    @Test
    public void aBundleGivesItsFreePiecesToTheCheapestArticles() {
        PriceList list = forAll("a", 0);
        list.bundles.add(BundleRule.of("category", "PIJ", 2, 1));
        List<PriceList> lists = Collections.singletonList(list);
        List<BundlePlan.Line> bill = Arrays.asList(
                new BundlePlan.Line("101", 4, false, false, 120),
                new BundlePlan.Line("102", 1, false, false, 90),
                new BundlePlan.Line("103", 1, false, true, 10),
                new BundlePlan.Line("104", null, false, false, 10));

        Map<String, Integer> free = BundlePlan.freeTargets(bill, code ->
                BundlePlan.ruleFor(lists, "", code, Collections.singletonList("PIJ"), MONDAY_NOON));

        assertEquals(Integer.valueOf(1), free.get("102"));
        assertEquals(Integer.valueOf(0), free.get("101"));
        assertFalse("manual and non-whole lines take no part", free.containsKey("103") || free.containsKey("104"));
    }

    @Test
    public void freePiecesOfAnArticleNoLongerUnderAnOfferAreTakenBack() {
        Map<String, Integer> free = BundlePlan.freeTargets(
                Collections.singletonList(new BundlePlan.Line("101", 1, true, false, 120)), code -> null);

        assertEquals(Integer.valueOf(0), free.get("101"));
    }

    @Test
    public void aFailedSearchDoesNotOverwriteTheSharedFile() {
        TestSupport.forgetProcessState();
        Provisioning.record(EnumSet.allOf(ProvisionedItem.class));
        PriceLists.put(buyersList());
        List<String> uploads = new ArrayList<>();
        IDataAccessor flaky = (IDataAccessor) Proxy.newProxyInstance(IDataAccessor.class.getClassLoader(),
                new Class<?>[] {IDataAccessor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("Search")) throw new IOException("timeout");
                    if (method.getName().equals("UploadWithOverwrite")) uploads.add((String) args[1]);
                    return null;
                });

        PriceListSync.importFromServer(flaky);
        assertTrue(uploads.isEmpty());
    }

    @Test
    public void storedListsSurviveTheSyncFileButApplyOnlyWithTheLicence() {
        TestSupport.forgetProcessState();
        PriceLists.invalidate();
        PriceList list = buyersList();
        PriceLists.put(list);

        PriceLists.invalidate();
        assertEquals(4, PriceLists.find("k1").rules().size());
        List<PriceList> parsed = PriceLists.parse(PriceLists.serialize(PriceLists.all()));
        assertEquals("K1", parsed.get(0).partnerCodes().get(0));
        assertNull(PriceLists.parse("{}"));
        GPersistentString.Set("licenca", "2026-01-01\nfunkcije=" + LicensedModule.UPN_QR.key);
        assertTrue("a licence without price lists applies none", PriceLists.applying().isEmpty());
    }
}
