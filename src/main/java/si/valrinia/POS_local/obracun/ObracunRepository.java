/*
 * Reads and writes settlement reports through ZReportStore and turns each store record into an
 * Obracun. When there is nothing to show or close, it throws a RuntimeException whose message
 * depends on whether any invoices or delivery notes exist at all.
 */
package si.valrinia.POS_local.obracun;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.ZReportStore;

public class ObracunRepository {
    private final Context context;
    private final ZReportStore store;

    public ObracunRepository(Context context) {
        this.context = context.getApplicationContext();
        this.store = ZReportStore.Factory.getStore(this.context);
    }

    /**
     * A null pending record means no documents since the last close, which becomes an exception,
     * not a null return.
     */
    public Obracun getXObracun(){
        ZReportStore.ZReport pending = store.pending();
        if(pending == null)
            throw new RuntimeException(nothingToCloseMessage());
        return toObracun(pending);
    }

    /**
     * The created record is only checked for null; callers then read it back through
     * getAllZObracun.
     */
    public void createNextZObracun(){
        ZReportStore.ZReport next = store.createNext();
        if(next == null)
            throw new RuntimeException(nothingToCloseMessage());
    }

    public List<Obracun> getAllZObracun(){
        List<ZReportStore.ZReport> reports = store.getAll();
        List<Obracun> list = new ArrayList<>();
        for(ZReportStore.ZReport report : reports)
            list.add(toObracun(report));
        return list;
    }

    /**
     * Loads and converts every report and scans them one by one for the id; returns null when none
     * matches.
     */
    public Obracun getById(long id){
        List<Obracun> list = getAllZObracun();
        for(Obracun o : list){
            if(o.getId() == id)
                return o;
        }
        return null;
    }

    public void markExported(Obracun obracun){
        store.markExported(obracun.getId());
    }

    /**
     * Says "no documents yet" only when both the invoice query and the delivery-note query come
     * back empty, and otherwise "no new documents".
     */
    private String nothingToCloseMessage(){
        if(OrderStore.Factory.getStore(context).getOrders(1,1,"racun").isEmpty()
                && OrderStore.Factory.getStore(context).getOrders(1,1,"dobavnica").isEmpty())
            return "Nimamo še nobenih dokumentov. Obračun ni potreben!";
        return "Nimamo nobenih novih dokumentov. Obračun ni potreben!";
    }

    /**
     * Numbers are turned into text with String.valueOf, and a missing issue time is replaced by
     * the current time so the date check in the Obracun constructor passes.
     */
    private static Obracun toObracun(ZReportStore.ZReport r){
        Obracun o = new Obracun(String.valueOf(r.firstRacun), String.valueOf(r.lastRacun),
                String.valueOf(r.firstDobavnica), String.valueOf(r.lastDobavnica),
                r.issuedAt == null ? nowString() : r.issuedAt, r.number, r.exported);
        o.setId(r.id);
        return o;
    }

    private static String nowString(){
        // Builds the same "yyyy-MM-dd HH:mm:ss" layout that Obracun parses, from the current local
        // time.
        return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", Calendar.getInstance());
    }
}
