/*
 * Turns a finished order into an eslog export. create builds the parameter object from the order,
 * its line rows and the current operator. Export then serializes that object to JSON with the
 * shared Gson and uploads it under a name built by getPath. The isDobavnica flag is fixed at
 * construction and changes two things: the exported number is negated and the payment method is
 * forced to Dobavnica. Amounts and quantities are sent as integers in hundredths.
 */
package si.valrinia.POS_local.orders_full.exporting.racun;

import android.app.Activity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.UUID;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class RacunExporter {

    Activity activity;
    IDataAccessor accessor;
    boolean isDobavnica;

    public RacunExporter(Activity activity, IDataAccessor accessor, boolean isDobavnica) {
        this.accessor = accessor;
        this.isDobavnica = isDobavnica;
        this.activity = activity;
    }

    public void Export(OrderViewModel o) throws Exception {
        HrvoslogParameters converted = create(o);
        Gson gson = GsonProvider.get();

        String jsonString = gson.toJson(converted);

        // The upload name is getPath's premise, device and number joined by '-', followed by
        // "-eslog.xml".
        accessor.UploadWithoutOverwriteHrvoslog(getPath(o) + "-eslog.xml", jsonString);
    }

    public String getPath(OrderViewModel o) {
        // The number part comes from exportNumber, so for a dobavnica, premise P, device D and
        // number 17 give "P-D--17".
        return o.getBusinessPremiseId() + "-" + o.getElectronicDeviceId() + "-" + exportNumber(o);
    }

    /**
     * Invoice number for the export. For a dobavnica a positive number is
     * negated; invoices and non-numeric numbers are exported unchanged.
     */
    private String exportNumber(OrderViewModel o) {
        String n = o.getInvoiceNumber();
        if (isDobavnica && n != null) {
            try {
                int v = Integer.parseInt(n.trim());
                // "17" becomes "-17", while "-17" and "0" stay as they are; surrounding spaces are
                // dropped only when parsing succeeds.
                return String.valueOf(v > 0 ? -v : v);
            } catch (NumberFormatException ignored) {
                // Non-numeric - pass through.
            }
        }
        return n;
    }

    /**
     * The eslog {@code NacinPlacila} for this export. A dobavnica always uses
     * the {@code Dobavnica} payment method.
     */
    private NacinPlacila paymentMethod(String paymentMethodName) throws Exception {
        if (isDobavnica) {
            paymentMethodName = "Dobavnica";
        }
        // An unrecognised payment name aborts the whole export with an exception.
        String code = PaymentMethods.valriniaCode(paymentMethodName);
        if (code == null)
            throw new Exception("Nacin placila ni bil razpoznan: " + paymentMethodName);
        NacinPlacila placila = new NacinPlacila();
        placila.setExternalId(code);
        placila.setName(builtInName(code));
        return placila;
    }

    // Name for the Valrinia payment code: K=Kartica, T=Dobavnica, otherwise Gotovina.
    private static String builtInName(String code) {
        if ("K".equals(code)) return "Kartica";
        if ("T".equals(code)) return "Dobavnica";
        return "Gotovina";
    }

    public HrvoslogParameters create(OrderViewModel o) throws Exception {
        ValriniaOperater loggedUser = new ValriniaOperater();
        // When nobody is logged in, the username and tax number saved at the last login are used
        // instead.
        if (GGlobals.vpisaniOperater == null) {
            loggedUser.setUsername(GPersistentString.Get("last_login_user", "last_login_user"));
            loggedUser.setTaxnum(GPersistentString.Get("last_login_user", "last_login_user_taxnum"));
        } else {
            loggedUser.setUsername(GGlobals.vpisaniOperater.username);
            loggedUser.setTaxnum(GGlobals.vpisaniOperater.taxnum);
        }

        HrvoslogParameters ret = new HrvoslogParameters();
        // Each call gets a fresh random id, so calling create twice for one order yields different
        // external ids.
        ret.setExternalId(UUID.randomUUID().toString());
        ret.setInvoiceId(exportNumber(o));

        // Buyer's tax number, or the buyer field when the tax number is blank.
        ret.setBuyerTaxnum(!o.getTxtDavcnaSt().equals("") ? o.getTxtDavcnaSt() : o.getBuyer());
        // The space in the stored date string becomes 'T', and ".000" milliseconds are appended.
        ret.setDateOfIssue(o.getDateString().replace(" ", "T") + ".000");
        ret.setValriniaUser(loggedUser);

        ret.setPaymentMethod(paymentMethod(o.getPaymentMethod()));

        ArrayList<MaloprodajnaValriniaPostavka> items = new ArrayList<>();

        Row header = o.getOriginalHeaderRow();

        for (Row r : o.getOriginalOrderList()) {
            String sifra = OrderListHelper.GetValue_ByColumnNamePostfix(r, header, "ifra artikla");

            String cenaString =
                    OrderListHelper.GetValue_ByColumnName(r, header, "Cena z davkom")
                            .replace(",", ".");

            String kolString =
                    OrderListHelper.GetValue_ByColumnNamePrefix(r, header, "Koli")
                            .replace(",", ".");

            // This is the line total in cents: price "1,50" times quantity "3" gives 1.5 * 3 * 100
            // = 450, rounded to the nearest whole number as "450".
            String cena = String.format("%d", Math.round(Double.parseDouble(cenaString) * Double.parseDouble(kolString) * 100));    // Centi
            String popust = OrderListHelper.GetValue_ByColumnName(r, header, "Popust");

            MaloprodajnaValriniaPostavka item = new MaloprodajnaValriniaPostavka(sifra, cena, popust);
            // Quantity in hundredths, negated on a storno.
            long qty = Math.round(Double.parseDouble(kolString) * 100);
            if (o.getIsStornoInvoice()) qty = -qty;
            item.setQuantity("" + qty);
            String komentar = "";
            // Only the comment lookup is guarded. If it throws, the line keeps an empty comment,
            // while a failing lookup for any other column aborts create.
            try {
                komentar = OrderListHelper.GetValue_ByColumnName(r, header, "Komentar");
            } catch (Exception e) {
            }
            item.setComment(komentar);
            items.add(item);
        }

        ret.setSpecifications(items);

        return ret;
    }
}
