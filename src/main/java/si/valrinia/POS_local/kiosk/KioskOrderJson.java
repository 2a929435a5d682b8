/*
 * Carries the order that the kiosk uploads for the till, as Gson-serialised fields. `of` fills the
 * header and turns each cart row into a `Line`, skipping null and separator rows. Each line total
 * is the unit price in cents times quantity, reduced by a percentage discount and rounded per
 * line, and the order total is the sum of those rounded line totals. Each instance gets a random
 * id and its creation time as soon as it is constructed.
 */
package si.valrinia.POS_local.kiosk;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Oblika narocila, ki ga kiosk prenese za blagajno (serializira se z Gson).
 */
class KioskOrderJson {

    /**
     * A new random UUID for each instance, so two uploads of the same order number still carry
     * different ids.
     */
    @SerializedName("Id")
    String id = UUID.randomUUID().toString();

    /**
     * Set at construction and formatted with colons, unlike the upload file name.
     */
    @SerializedName("CreatedAt")
    String createdAt = now();

    @SerializedName("Number")
    int number;

    @SerializedName("Device")
    String device = "";

    @SerializedName("TaxNumber")
    String taxNumber = "";

    @SerializedName("Payment")
    String payment = "";

    @SerializedName("Paid")
    boolean paid;

    @SerializedName("TotalCents")
    long totalCents;

    @SerializedName("Lines")
    List<Line> lines = new ArrayList<>();

    /**
     * Sestavi narocilo iz vrstic kosarice; prazne vrstice in locilne vrstice se
     * preskocijo.
     */
    static KioskOrderJson of(int number, boolean paid, String payment,
                             String deviceId, String taxNumber,
                             List<Row> order) {
        KioskOrderJson json = new KioskOrderJson();
        json.number = number;
        json.paid = paid;
        json.payment = payment == null ? "" : payment;
        json.device = deviceId == null ? "" : deviceId;
        json.taxNumber = taxNumber == null ? "" : taxNumber;

        // A null row list yields an order with no lines and a total of 0.
        if (order == null) {
            return json;
        }
        for (Row item : order) {
            if (item == null || OrderLines.isSeparator(item)) {
                continue;
            }
            Line line = new Line();
            line.barcode = OrderLines.get(item, 3);
            line.articleCode = OrderLines.get(item, 0);
            line.name = OrderLines.get(item, 1);
            // A missing or unreadable quantity counts as 1 rather than 0.
            line.quantity = number(OrderLines.get(item, 7), 1);

            line.unitPriceCents = cents(OrderLines.get(item, 2));
            line.comment = OrderLines.get(item, 8);

            /*
             * Popust je v odstotkih.
             */
            double discount = number(OrderLines.get(item, 9), 0);
            // Example: price "2,50" gives 250 cents; with quantity 2 and discount "10" the line
            // total is round(250 × 2 × 0.9) = 450. Rounding happens per line, before the total is
            // summed.
            line.lineTotalCents = Math.round(
                    line.unitPriceCents * line.quantity * (1 - discount / 100.0));

            json.lines.add(line);
            json.totalCents += line.lineTotalCents;
        }
        return json;
    }

    /*
     * Prikazano ceno pretvori v cente; kar ni stevilo, steje kot 0.
     */
    private static long cents(String displayed) {
        if (displayed == null) {
            return 0;
        }
        // Commas become dots, then every character except digits, dots and minus signs is dropped,
        // so "2,50 €" becomes "2.50" and then 250.
        String normal = displayed.replace(",", ".").replaceAll("[^\\d.\\-]", "");
        // A lone sign or dot is rejected here; other leftovers that still fail to parse, such as
        // "1.234.50", fall into the catch and give 0.
        if (normal.isEmpty() || "-".equals(normal) || ".".equals(normal)) {
            return 0;
        }
        try {
            return Math.round(Double.parseDouble(normal) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double number(String raw, double fallback) {
        if (raw == null) {
            return fallback;
        }
        // Unlike `cents`, only commas are replaced and other characters are kept, so "2 kos" does
        // not parse and gives the fallback.
        String normal = raw.replace(",", ".").trim();
        if (normal.isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(normal);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now() {
        // `Locale.US` keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * One entry per kept cart row; the string fields default to empty so they are not null when
     * `of` leaves them unset.
     */
    static class Line {
        @SerializedName("Barcode")
        String barcode = "";

        @SerializedName("ArticleCode")
        String articleCode = "";

        @SerializedName("Name")
        String name = "";

        @SerializedName("Quantity")
        double quantity;

        @SerializedName("UnitPriceCents")
        long unitPriceCents;

        @SerializedName("LineTotalCents")
        long lineTotalCents;

        @SerializedName("Comment")
        String comment = "";
    }
}
