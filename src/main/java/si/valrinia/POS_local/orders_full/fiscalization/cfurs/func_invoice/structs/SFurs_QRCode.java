/*
 * Builds the numeric text for an invoice QR code: the hexadecimal ZOI turned into a 39-digit
 * decimal number, then the tax number, then the invoice date and time as yyMMddHHmmss, then one
 * control digit. The control digit is the sum of all preceding digits modulo 10. normalize
 * rebuilds a 62-digit legacy record into this layout and gives it a fresh control digit.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

public class SFurs_QRCode
{
    private static final int DATE_LENGTH = 12;
    private static final int TAX_NUMBER_LENGTH = 8;
    private static final int ZOI_LENGTH = 39;
    private static final int LEGACY_RECORD_LENGTH = 62;
    // ZOI + tax number + date + control digit
    public static final int RECORD_LENGTH = DATE_LENGTH + TAX_NUMBER_LENGTH + ZOI_LENGTH + 1;

    private String _zoi;
    private String _tax_number;
    private Date _invoice_date;

    public SFurs_QRCode() {
        _zoi = "";
        _tax_number = "";
    }

    public SFurs_QRCode(String zoi, String tax_number, Date invoice_date) {
        _zoi = zoi;
        _tax_number = tax_number;
        _invoice_date = invoice_date;
    }

    public String getZoi() {
        return _zoi;
    }

    public void setZoi(String _zoi) {
        this._zoi = _zoi;
    }

    public String getTax_number() {
        return _tax_number;
    }

    public void setTax_number(String _tax_number) {
        this._tax_number = _tax_number;
    }

    public Date getInvoice_date() {
        return _invoice_date;
    }

    public void setInvoice_date(Date _invoice_date) {
        this._invoice_date = _invoice_date;
    }

    public String getQRCodeText() {

        // The "0" prefix lets an empty ZOI parse as zero, and %039d pads the decimal value with
        // leading zeros to 39 digits.
        String record = String.format(Locale.ROOT,"%039d", new BigInteger("0" + _zoi, 16))
                + _tax_number
                + String.format(Locale.ROOT, "%1$ty%1$tm%1$td%1$tH%1$tM%1$tS", _invoice_date);
        return appendControlCharacter(record);
    }

    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        if (value.length() == LEGACY_RECORD_LENGTH && isAllDigits(value)) {
            // Keeps characters 0-46 and 49-60 and drops positions 47, 48 and the old last digit.
            // That leaves 59 digits, and the new control digit makes 60.
            return appendControlCharacter(value.substring(0, 47) + value.substring(49, 61));
        }
        return value;
    }

    private static String appendControlCharacter(String data) {
        int checksum = 0;
        for (char digit : data.toCharArray()) {
            // Example: "123" sums to 6, giving "1236"; "99" sums to 18, giving "998".
            checksum += Character.getNumericValue(digit);
        }
        return data + (checksum % 10);
    }

    private static boolean isAllDigits(String value) {
        for (char c : value.toCharArray()) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
