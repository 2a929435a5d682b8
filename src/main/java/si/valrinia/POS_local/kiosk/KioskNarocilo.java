/*
 * Numbers kiosk orders and hands the current cart to the till as a JSON file. `next` only computes
 * a candidate number from the last one stored under a settings key, and `commit` stores a number,
 * so the sequence moves forward only when a caller commits. `upload` checks for a data connection,
 * a signed-in operator and a non-empty cart, in that order. It then builds the order view model
 * and a `KioskOrderJson` from the same cursor, writes the JSON under a timestamped name in
 * `FOLDER`, and returns the model.
 */
package si.valrinia.POS_local.kiosk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.order_finishing.OrderViewModelCreator;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/**
 * Oddaja narocila s kioska: stevilcenje narocil in prenos narocila kot JSON
 * datoteke v mapo Kiosk_narocila prek DataAccessorSingleton.
 */
final class KioskNarocilo {

    /**
     * Mapa, v katero se prenesejo kioskovska narocila.
     */
    static final String FOLDER = "Kiosk_narocila";

    private KioskNarocilo() {
    }

    /* ------------------------- identifikacija -------------------------- */

    /**
     * Naslednja stevilka narocila v razponu glede na zadnjo shranjeno. Ce
     * shranjene stevilke ni mogoce prebrati, se steje od zacetka razpona.
     */
    static int next(KioskNumberRange range, String settingsKey) {
        // Reads the stored number. Text that does not parse becomes 0, which lies below any range
        // starting at 1 or more, so `following` restarts at the bottom. With range 101–199: stored
        // "150" gives 151, "199" gives 101, "abc" gives 101.
        int last;
        try {
            last = Integer.parseInt(GPersistentString.Get(settingsKey).trim());
        } catch (NumberFormatException e) {
            last = 0;
        }
        return range.following(last);
    }

    /*
     * Shrani zadnjo uporabljeno stevilko narocila.
     */
    static void commit(String settingsKey, int number) {
        // `next` never writes, so until this is called with the number in use, `next` keeps
        // returning the same value.
        GPersistentString.Set(settingsKey, String.valueOf(number));
    }

    /* ------------------------------ poslji ----------------------------- */

    /**
     * Prenese narocilo iz kosarice kot JSON v /Kiosk_narocila/ in vrne model
     * narocila.
     */
    static OrderViewModel upload(int number, boolean paid, String paymentMethod)
            throws Exception{

        // Each failed precondition throws a plain `Exception` whose message is meant to be shown
        // to the user; nothing is uploaded in that case.
        IDataAccessor dataaccessor = DataAccessorSingleton.getInstance();

        if (dataaccessor == null) {
            throw new Exception("Kiosk ni povezan z Birokratom.");
        }
        if (GGlobals.vpisaniOperater == null) {
            throw new Exception("Na kiosku ni prijavljenega operaterja.");
        }

        ITableCursor cursor = KioskCart.cursor();
        if (cursor.getOrderList().isEmpty()) {
            throw new Exception("Naro\u010dilo je prazno.");
        }

        // The model is named "Kiosk <number>" and carries the payment method, while its table name
        // is set to the bare number.
        OrderViewModel order = new OrderViewModelCreator(cursor,
                GGlobals.vpisaniOperater)
                .setAllValues("Kiosk " + number, paymentMethod);
        order.setTableName(String.valueOf(number));

        // Fiscal data may be absent; then the device id and tax number in the JSON are empty
        // strings rather than null.
        FursFiscalData fursData = GPersistentFursData.GetOrNull();


        KioskOrderJson body = KioskOrderJson.of(number, paid, paymentMethod,
                fursData == null ? "" : fursData.getElectronicDeviceId(),
                fursData != null ? fursData.getTaxnum() : "",
                cursor.getOrderList());

        // `Locale.US` keeps the digits ASCII, and the time part has no colons. For number 105 the
        // name ends in "-Kiosk_105.json"; two uploads of the same number within one second share a
        // name, and the second overwrites the first.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HHmmss",
                Locale.US).format(new Date());
        String filename = timestamp + "-Kiosk_" + number + ".json";
        dataaccessor.UploadWithOverwrite(
                "/" + FOLDER + "/" + filename,
                GsonProvider.get().toJson(body));

        // Only the view model is returned; the uploaded JSON is not kept.
        return order;
    }
}
