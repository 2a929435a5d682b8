/*
 * Builds the printable lines of a till settlement report (X or Z) from the invoices and delivery
 * notes that ObracunOrdersRetriever returns for one Obracun. Format is the entry point: it fetches
 * both lists, then appends the header, one section per document kind, the grand total, and the
 * payment, operator, discount, invoice-count and closing sections, in that fixed order, to a
 * single list. Every amount comes from running TotalPrice_ByTaxClass_OrderViewModel on a document.
 * Item rows come from GroupingUtils, keyed on item id and discount. The constructor fixes the row
 * width, the taxpayer flag and the tax number, and later methods only read them.
 */
package si.valrinia.POS_local.obracun;

import android.content.Context;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;
import si.valrinia.POS_local.till.Quantity;

/**
 * Sestavi tekstualno obliko obračuna (X ali Z) v teh razdelkih:
 * <ul>
 *   <li>header: ident. štev. za DDV (če zavezanec), naslov, datum, interval računov;</li>
 *   <li>Prodaja končnim kupcem: artikli po popustu (če
 *       {@link ObracunSettings#showArtikli()}) + razrez po davkih (če zavezanec);</li>
 *   <li>Dobavnice: ista razporeditev (artikli + davki), če obstajajo;</li>
 *   <li>NAČINI PLAČILA: računi po načinu plačila, nato dobavnice;</li>
 *   <li>PROMET PO OSEBJU: plačila posameznega operaterja in njegov skupni promet;</li>
 *   <li>SPECIFIKACIJA POPUSTOV: popusti po operaterju in stopnji popusta, seštevek;</li>
 *   <li>SPECIFIKACIJA ŠTEVILA RAČUNOV: število računov po operaterju, skupaj;</li>
 *   <li>Blagajno zaključil: operaterji in datum/ura obračuna (samo Z).</li>
 * </ul>
 *
 * Če ni ne računov ne dobavnic, se za glavo izpiše samo "SKUPAJ" z ničlo.
 */
public class ZObracunFormatter {

    /**
     * Width used for every horizontal rule; the constructor overwrites the initial 32 with
     * row_width, so rules always match the row width.
     */
    int chars = 32;

    FormatterFactory factory;
    Map<String, String> headerMap;
    Map<String, String> footerMap;
    /**
     * Gates both the VAT id line in the header and the per-rate tax breakdown in each document
     * section.
     */
    boolean zavezanec;
    int row_width;

    /**
     * Stays empty unless a FursFiscalData with a tax number is supplied; an empty value suppresses
     * the VAT id line.
     */
    private String taxNumber = "";

    /**
     * Sets chars equal to row_width so that rules and two-column rows from RowFormatter share the
     * same width.
     */
    public ZObracunFormatter(int row_width, boolean zavezanec) {
        this.zavezanec = zavezanec;
        this.factory = new FormatterFactory(true);
        this.headerMap = PersistentMap.Get("persistInvoiceHeaderContent");
        this.footerMap = PersistentMap.Get("persistInvoiceFooterContent");
        this.row_width = row_width;
        this.chars = row_width;
    }

    public ZObracunFormatter(int row_width, FursFiscalData data) {
        // A null data object means not a taxpayer, so sections get no tax breakdown.
        this(row_width, (data != null) && data.isDavcniZavezanec());
        if (data == null || data.getTaxnum() == null) {
            taxNumber = "";
        } else {
            taxNumber = data.getTaxnum();
        }
    }

    /**
     * Sestavi celoten obračun vrstico po vrstici, primerno za tisk ali prikaz.
     */
    public ArrayList<String> Format(Context context, Obracun obracun, String headline) throws Exception {
        // Both lists are loaded up front; the invoice list drives the header range and the invoice
        // count, and delivery notes join it for the totals and the operator sections.
        ObracunOrdersRetriever retriever = new ObracunOrdersRetriever(context);
        List<OrderViewModel> invoices = retriever.getInvoices(obracun);
        List<OrderViewModel> dobavnice = retriever.getDobavnice(obracun);

        ArrayList<String> result = new ArrayList<>();
        RowFormatter rf = new RowFormatter(row_width);

        // Only invoices are passed, because the number range in the header is built from invoice
        // numbers.
        header(result, obracun, headline, invoices);

        if (invoices.size() > 0) {
            documentSection("Prodaja končnim kupcem", invoices, result, rf);
        }
        if (dobavnice.size() > 0) {
            documentSection("Dobavnice", dobavnice, result, rf);
        }

        // Invoices come first, so operators and payment methods are listed in order of first
        // appearance among invoices before delivery notes.
        List<OrderViewModel> vsi = new ArrayList<>(invoices);
        vsi.addAll(dobavnice);

        // Brez dokumentov izpiši samo skupni znesek nič.
        if (vsi.isEmpty()) {
            result.add(RowFormatter.hr(chars));
            result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", money(0.0)));
            return result;
        }
        result.add(RowFormatter.hr(chars));
        // The grand total recomputes every document's taxes through totalOf, even though the
        // section subtotals above already did the same work.
        result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", money(totalOf(vsi))));

        // Sections after the total run only when at least one document exists; the empty case
        // returned above.
        naciniPlacila(invoices, dobavnice, result, rf);
        prometPoOsebju(vsi, result, rf);
        specifikacijaPopustov(vsi, result, rf);
        // Counts invoices only; delivery notes are left out of the invoice-count section.
        specifikacijaSteviloRacunov(invoices, result, rf);
        blagajnoZakljucil(vsi, result, obracun);

        return result;
    }

    private void header(ArrayList<String> result, Obracun obracun, String headline, List<OrderViewModel> invoices) {
        // Both conditions are needed, because a taxpayer built without a tax number would
        // otherwise print a label with nothing after it.
        if (zavezanec && !taxNumber.isEmpty())
            result.add("Ident.št. za DDV: " + taxNumber);

        result.add(headline);

        Date date = obracun.getDate();
        if (date != null) {
            // Only the date goes in the header; the time of day is printed in the closing block of
            // a Z report.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            result.add("Datum : " + sdf.format(date));
        }

        // The stored start and end numbers are shortened to their last dash segment, e.g.
        // "P1-B1-57" becomes "57".
        String from = shortNumber(obracun.getStartingInvoiceNumber(), invoices, true);
        String to = shortNumber(obracun.getEndInvoiceNumber(), invoices, false);

        // The range line is printed only when there are invoices and both ends resolve to a number.
        if (!invoices.isEmpty() && !from.isEmpty() && !to.isEmpty())
            result.add("Računi od " + from + " do " + to);
    }

    /** Vzame del po zadnjem "-" v številki računa; če številka ni podana, vzame
     * številko prvega oziroma zadnjega računa. */
    private String shortNumber(String number, List<OrderViewModel> invoices, boolean first) {
        // The fallback applies only when the stored number is blank and invoices exist; it takes
        // the first or last invoice in list order.
        if ((number == null || number.trim().isEmpty()) && !invoices.isEmpty()) {
            OrderViewModel o = first ? invoices.get(0) : invoices.get(invoices.size() - 1);
            number = o.getInvoiceNumber();
        }
        // Null here means no number could be found, and the empty result makes header skip the
        // range line.
        if (number == null) {
            return "";
        }
        String t = number.trim();
        int dash = t.lastIndexOf('-');
        // A trailing dash, as in "57-", leaves the number whole, because nothing follows it.
        if (dash >= 0 && dash + 1 < t.length()) {
            t = t.substring(dash + 1);
        }
        return t;
    }

    /**
     * Razdelek prodaje ali dobavnic: glava, artikli po popustu
     * (če {@link ObracunSettings#showArtikli()}), razrez po davkih (če zavezanec).
     */
    void documentSection(String title, List<OrderViewModel> docs, ArrayList<String> result, RowFormatter rf) throws Exception {
        result.add(RowFormatter.hr(chars));
        result.add(title);
        result.add(RowFormatter.hr(chars));

        // The setting is read on every section call rather than once per report.
        boolean showArtikli = ObracunSettings.showArtikli();

        if (showArtikli)
            poArtiklih(docs, result);

        if (zavezanec)
            poDavkih(docs, result);

        // The subtotal covers only this section's documents, so the sales and delivery-note
        // subtotals add up to the grand total.
        result.add(rf.Fit2StringsToNCharsSpaceAround("Skupaj", money(totalOf(docs))));
    }

    /** Artikli grupirani po (itemId, popust); za skupine s popustom doda vrstico
     * "   X % popust". */
    private void poArtiklih(List<OrderViewModel> docs, ArrayList<String> result) {
        result.add(cols3("Artikel", "Kol.", "Vrednost"));
        result.add(RowFormatter.hr(chars));

        // Grouping on the pair (item id, discount) gives one row per item per discount rate; price
        // and quantity are summed within each group.
        Map<GroupingUtils.GroupKey, AggregationResult> artikli =
                GroupingUtils.groupByAttributesAndAggregateMultiple(
                        docs,
                        (InvoiceItem it) -> new GroupingUtils.GroupKey(
                                it.getItemId(), it.getDiscount()),
                        InvoiceItem::getPrice,
                        InvoiceItem::getQuantity);

        for (Map.Entry<GroupingUtils.GroupKey, AggregationResult> e : artikli.entrySet()) {
            GroupingUtils.GroupKey key = e.getKey();
            AggregationResult r = e.getValue();
            // Name and id come from the item stored with the group key, so the row label follows
            // that item's name.
            InvoiceItem it = (InvoiceItem) key.originalItem;

            String id = it.getItemId() == null ? "" : it.getItemId().trim();
            String name = it.getName() == null ? "" : it.getName().trim();
            String label = id;
            if (!name.isEmpty()) {
                // Label rules: id and name joined by a space, the name alone if the id is blank,
                // the id alone if the name is blank.
                label = (id.isEmpty() ? "" : id + " ") + name;
            }

            // Quantity sum is wrapped in a BigDecimal for Quantity.shown, and the value is the
            // group's summed price.
            result.add(cols3(label, Quantity.shown(BigDecimal.valueOf(r.getQuantitySum())), money(r.getPriceSum())));

            double discount = discountOf(key);
            // A discount of 15 adds an indented line below the item reading 15 with two decimals
            // followed by "% popust".
            if (discount != 0) {
                result.add("   " + money(discount) + " % popust");
            }
        }
    }

    private double discountOf(GroupingUtils.GroupKey key) {
        // Index 1 is the discount, as every GroupKey in this class is built from (item id,
        // discount).
        Object discountObj = key.attributes.get(1);
        String discountStr = discountObj == null ? "" : String.valueOf(discountObj);
        // Null, blank or unparseable discounts all become 0, which callers treat as no discount.
        if (discountStr.trim().isEmpty())
            return 0;
        try {
            return Double.parseDouble(discountStr);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Razrez po davkih: % DDV, Davek (vsota DDV), Vrednost (osnova davka + DDV).
     * Dokumenti, pri katerih izračun davkov spodleti, se preskočijo. */
    private void poDavkih(List<OrderViewModel> docs, ArrayList<String> result) {
        result.add(cols3("% DDV", "Davek", "Vrednost"));
        result.add(RowFormatter.hr(chars));

        // TreeMap keeps the rates ascending, so the lowest rate prints first.
        Map<Double, double[]> byRate = new TreeMap<>();
        for (OrderViewModel doc : docs) {
            try {
                // A document whose tax calculation throws is dropped from this table only; totalOf
                // still lets the same exception reach Format.
                SFurs_TaxesPerSeller totals = new TotalPrice_ByTaxClass_OrderViewModel().Execute(doc);
                for (SFurs_VAT vat : totals.getVat_list()) {
                    double[] acc = byRate.get(vat.getTaxRate());
                    if (acc == null) {
                        // Index 0 sums the tax, index 1 the gross value; a base of 100.00 with
                        // 22.00 tax adds 22.00 and 122.00.
                        acc = new double[]{0, 0};   // [davek, skupaj (vrednost)]
                    }
                    acc[0] += vat.getTaxAmount();
                    acc[1] += vat.getTaxableAmount() + vat.getTaxAmount();
                    // The put stores a newly created array; for an existing one it stores the same
                    // reference again.
                    byRate.put(vat.getTaxRate(), acc);
                }
            } catch (Exception ignored) { }
        }

        for (Map.Entry<Double, double[]> e : byRate.entrySet()) {
            // Rates print through trimRate, so 22.0 shows as "22" and 9.5 as "9.50".
            result.add(cols3(trimRate(e.getKey()), money(e.getValue()[0]), money(e.getValue()[1])));
        }
    }

    /** Računi po načinu plačila s seštevkom, nato še znesek dobavnic, če obstajajo. */
    void naciniPlacila(List<OrderViewModel> invoices, List<OrderViewModel> dobavnice,
                               ArrayList<String> result, RowFormatter rf) throws Exception {
        result.add(RowFormatter.hr(chars));
        result.add("NAČINI PLAČILA");
        result.add(RowFormatter.hr(chars));

        // Methods appear in order of first use among invoices only; delivery notes are shown
        // separately below.
        Map<String, Double> skupno = byPaymentMethod(invoices);
        for (Map.Entry<String, Double> e : skupno.entrySet()) {
            result.add(rf.Fit2StringsToNCharsSpaceAround(e.getKey(), money(e.getValue())));
        }
        // This total covers invoices only, not the grand total printed earlier.
        result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", money(totalOf(invoices))));
        if (!dobavnice.isEmpty()) {
            // Delivery notes get one combined line and a second SKUPAJ line with the same
            // delivery-note total.
            result.add(rf.Fit2StringsToNCharsSpaceAround("Dobavnica", money(totalOf(dobavnice))));
            result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", money(totalOf(dobavnice))));
        }
    }

    /** Po operaterju: njegova plačila + skupni promet. */
    void prometPoOsebju(List<OrderViewModel> vsi, ArrayList<String> result, RowFormatter rf) throws Exception {
        result.add("");
        result.add("PROMET PO OSEBJU");
        result.add(RowFormatter.hr(chars));

        // Both invoices and delivery notes count toward an operator's turnover here, split by each
        // document's payment method.
        Map<String, List<OrderViewModel>> poOsebju = byOperator(vsi);
        for (Map.Entry<String, List<OrderViewModel>> e : poOsebju.entrySet()) {
            result.add(e.getKey());
            for (Map.Entry<String, Double> p : byPaymentMethod(e.getValue()).entrySet()) {
                result.add(rf.Fit2StringsToNCharsSpaceAround(p.getKey(), money(p.getValue())));
            }
            result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", money(totalOf(e.getValue()))));
        }
    }

    /** Razdelek se izpusti, če ni popustov. Sicer za vsakega operaterja s popusti
     * sešteje vrednosti postavk po stopnji popusta in doda skupni seštevek. */
    void specifikacijaPopustov(List<OrderViewModel> vsi, ArrayList<String> result, RowFormatter rf) {
        // An extra pass over all documents decides whether the section is printed at all.
        if (!anyDiscount(vsi))
            return;

        result.add("");
        result.add("SPECIFIKACIJA POPUSTOV");
        result.add(RowFormatter.hr(chars));

        Map<String, List<OrderViewModel>> poOsebju = byOperator(vsi);
        for (Map.Entry<String, List<OrderViewModel>> operData : poOsebju.entrySet()) {
            Map<Double, Double> byDiscount = new TreeMap<>();
            double total = 0;

            // Regrouping per operator keeps each operator's discounted item values separate.
            Map<GroupingUtils.GroupKey, AggregationResult> artikli =
                    GroupingUtils.groupByAttributesAndAggregateMultiple(
                            operData.getValue(),
                            (InvoiceItem it) -> new GroupingUtils.GroupKey(
                                    it.getItemId(), it.getDiscount()),
                        InvoiceItem::getPrice,
                        InvoiceItem::getQuantity);

            for (Map.Entry<GroupingUtils.GroupKey, AggregationResult> e : artikli.entrySet()) {
                double discount = discountOf(e.getKey());
                // Groups without a discount are skipped, so only discounted sales feed the
                // per-rate sums.
                if (discount == 0) {
                    continue;
                }
                Double existing = byDiscount.get(discount);
                // The summed value is the items' price sum, not the discount amount; two 10 %
                // groups worth 5.00 and 3.00 yield one 10 % row of 8.00.
                byDiscount.put(discount, (existing == null ? 0 : existing) + e.getValue().getPriceSum());
            }

            // Operators with no discounted items are left out entirely, name included.
            if (byDiscount.isEmpty()) {
                continue;
            }

            result.add(operData.getKey());
            for (Map.Entry<Double, Double> e : byDiscount.entrySet()) {
                // The operator total accumulates while rows are written, so it equals the sum of
                // the printed rates.
                total += e.getValue();
                result.add(rf.Fit2StringsToNCharsSpaceAround(trimRate(e.getKey()) + " %", money(e.getValue())));
            }
            result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", money(total)));
        }
    }

    private boolean anyDiscount(List<OrderViewModel> vsi) {
        // Uses the same grouping as the other item sections and returns true at the first non-zero
        // discount key.
        Map<GroupingUtils.GroupKey, AggregationResult> artikli =
                GroupingUtils.groupByAttributesAndAggregateMultiple(
                        vsi,
                        (InvoiceItem it) -> new GroupingUtils.GroupKey(
                                it.getItemId(), it.getDiscount()),
                        InvoiceItem::getPrice,
                        InvoiceItem::getQuantity);
        for (GroupingUtils.GroupKey key : artikli.keySet()) {
            if (discountOf(key) != 0)
                return true;
        }
        return false;
    }

    void specifikacijaSteviloRacunov(List<OrderViewModel> invoices, ArrayList<String> result, RowFormatter rf) {
        // With only delivery notes present this section is skipped.
        if (invoices.isEmpty())
            return;

        result.add("");
        result.add("SPECIFIKACIJA ŠTEVILA RAČUNOV");
        result.add(RowFormatter.hr(chars));

        int total = 0;
        Map<String, List<OrderViewModel>> poOsebju = byOperator(invoices);
        for (Map.Entry<String, List<OrderViewModel>> e : poOsebju.entrySet()) {
            // Each list holds one operator's invoices, so its size is that operator's invoice
            // count.
            int stevilo = e.getValue().size();
            total += stevilo;
            result.add(rf.Fit2StringsToNCharsSpaceAround(e.getKey(), String.valueOf(stevilo)));
        }
        result.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ", String.valueOf(total)));
    }

    private void blagajnoZakljucil(List<OrderViewModel> vsi, ArrayList<String> result, Obracun obracun) {
        // X-obračun ima id = 0 in nima zaključka blagajne.
        if (obracun.getId() == 0)
            return;

        result.add("");
        result.add("Blagajno zaključil:");

        // Each operator of the period is listed once, in order of first appearance.
        for (String op : byOperator(vsi).keySet())
            result.add(op);

        Date date = obracun.getDate();
        // Without a stored date the current moment is printed instead.
        if (date == null)
            date = new Date();
        SimpleDateFormat d = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat t = new SimpleDateFormat("HH:mm");
        // Produces the date, the word "ob" and the time, e.g. 05.03.2023 ob 14:30.
        result.add(d.format(date) + " ob " + t.format(date));
    }

    // ---------- Agregacija in seštevek ----------

    double totalOf(List<OrderViewModel> docs) throws Exception {
        // Each document contributes its total tax plus its total untaxed amount; an exception from
        // the calculation stops the whole report.
        double total = 0;
        for (OrderViewModel doc : docs) {
            SFurs_TaxesPerSeller totals = new TotalPrice_ByTaxClass_OrderViewModel().Execute(doc);
            total += TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(totals)
                    + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(totals);
        }
        return total;
    }

    private Map<String, Double> byPaymentMethod(List<OrderViewModel> docs) throws Exception {
        Map<String, Double> result = new LinkedHashMap<>();
        for (OrderViewModel doc : docs) {
            String method = doc.getPaymentMethod();
            // Blank or missing methods are pooled under "Neznano".
            if (method == null || method.trim().isEmpty())
                method = "Neznano";
            Double existing = result.get(method);
            // A one-element list lets the per-document total reuse totalOf.
            result.put(method, (existing == null ? 0 : existing) + totalOf(Arrays.asList(doc)));
        }
        return result;
    }

    private Map<String, List<OrderViewModel>> byOperator(List<OrderViewModel> docs) {
        Map<String, List<OrderViewModel>> result = new LinkedHashMap<>();
        for (OrderViewModel doc : docs) {
            String operator = doc.getIzstavljalecUsername();
            // Blank or missing usernames are pooled under "Neznan"; LinkedHashMap keeps
            // first-appearance order.
            if (operator == null || operator.trim().isEmpty())
                operator = "Neznan";
            List<OrderViewModel> list = result.get(operator);
            if (list == null) {
                list = new ArrayList<>();
                result.put(operator, list);
            }
            list.add(doc);
        }
        return result;
    }

    // ---------- Formatiranje vrstic "tri stolpci" ----------

    /** Artikel + Kol + Vrednost: stolpec za količino je širok 5, za vrednost 9 znakov. */
    private String cols3(String left, String qty, String value) {
        // širina levega stolpca = row_width − (kol + vrednost)
        int leftWidth = row_width - 5 - 9;
        // When row_width is 14 or less there is no room for a label column, so the parts are just
        // joined with spaces.
        if (leftWidth < 1) {
            return left + " " + qty + " " + value;
        }
        if (left.length() > leftWidth) {
            // For row_width 32 the label column is 18 characters, so longer labels are cut to 18.
            left = left.substring(0, leftWidth);
        }
        // The padding helpers only add spaces, so a quantity over 5 or a value over 9 characters
        // is not shortened.
        return padRight(left, leftWidth) + padLeft(qty, 5) + padLeft(value, 9);
    }

    private static String padRight(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        // Right-pads with spaces up to width; a longer string is returned unchanged.
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String padLeft(String s, int width) {
        StringBuilder sb = new StringBuilder();
        // Left-pads so the text ends at width; a longer string is returned unchanged.
        while (sb.length() + s.length() < width) {
            sb.append(' ');
        }
        return sb + s;
    }

    // ---------- Formatiranje zneskov ----------

    static String money(double v) {
        // Always two decimals, with the decimal separator of RowFormatter.PRINT_LOCALE.
        return String.format(RowFormatter.PRINT_LOCALE, "%.2f", v);
    }

    private static String trimRate(double rate) {
        // Whole rates print without decimals; the infinity check is needed because floor of
        // infinity equals itself and the long cast would clamp it.
        if (rate == Math.floor(rate) && !Double.isInfinite(rate))
            return String.valueOf((long) rate);
        return String.format(RowFormatter.PRINT_LOCALE, "%.2f", rate);
    }
}
