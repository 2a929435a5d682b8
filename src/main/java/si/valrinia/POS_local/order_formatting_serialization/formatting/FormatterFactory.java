/*
 * Picks a formatter for each printed part of an order from the napredna flag. When it is true, the
 * header, wrapper and item formatters are the Napredni ones, and the footer is the Dobavnica or
 * the Racun footer. When it is false, the Osnovni variants are used. A caller that takes every
 * part and every item formatter from one factory gets a single consistent layout.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.Map;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class FormatterFactory {
    boolean napredna;
    private final boolean barkodaNaPostavki;

    public FormatterFactory(boolean napredna) {
        // barkodaNaPostavki defaults to true, so basic item lines show the barcode unless it is
        // switched off.
        this(napredna,true);
    }

    public FormatterFactory(boolean napredna, boolean barkodaNaPostavki) {
        this.napredna = napredna;
        this.barkodaNaPostavki = barkodaNaPostavki;
    }

    public IHeaderFormatter GetHeaderFormatter(Map<String, String> companyHeaderLines, FursFiscalData fursFiscalData) {
        if(napredna)
            return new NapredniHeaderFormatter(companyHeaderLines,fursFiscalData);
        else
            return new OsnovniHeaderFormatter();
    }

    public IWrapperFormatter GetBodyWrapper(RowFormatter rf1, boolean davcniZavezanec) {
        if(napredna)
            return new NapredniWrapperFormatter(rf1, davcniZavezanec);
        else
            return new OsnovniWrapperFormatter(rf1);
    }

    /**
     * barkodaNaPostavki only reaches the Osnovni item formatter, and davcniZavezanec only the
     * Napredni one.
     */
    public IPostavkaFormatter GetPostavkaFormatter(Row postavka, Row header, boolean davcniZavezanec) {
        if(napredna)
            return new NapredniPostavkaFormatter(postavka, header, davcniZavezanec);
        else
            return new OsnovniPostavkaFormatter(postavka, header, barkodaNaPostavki);
    }

    /**
     * isDobavnica and fursFiscalData are used only when napredna is true; the basic footer takes
     * neither.
     */
    public IFooterFormatter GetFooterFormatter(boolean isDobavnica, FursFiscalData fursFiscalData) {
        if(napredna) {
            if (isDobavnica)
                return new DobavnicaFooterFormatter();
            else
                return new RacunFooterFormatter(fursFiscalData);
        } else
            return new OsnovniFooterFormatter();

    }
}
