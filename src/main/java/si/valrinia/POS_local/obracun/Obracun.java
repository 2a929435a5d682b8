/*
 * Carries one settlement report: its first and last invoice numbers, first and last delivery-note
 * numbers, sequence number, export flag and issue time. The issue time is kept as text in the
 * pattern "yyyy-MM-dd HH:mm:ss", and all date setters and getters convert through that pattern.
 * The date field is named "date" for Gson.
 */
package si.valrinia.POS_local.obracun;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Obracun {
    /**
     * Elsewhere in this code an id of 0 stands for the pending report: ObracunActions passes 0 to
     * the preview, and ObracunOrdersRetriever then loads pending orders.
     */
    private long id;

    private String startingInvoiceNumber;
    private String startingDobavnicaNumber;
    private String endDobavnicaNumber;
    private String endInvoiceNumber;
    /**
     * A boxed Integer, so setNumber can store null even though both constructors take an int.
     */
    private Integer number;
    /**
     * Kept as formatted text, not as a Date, and serialized by Gson under the name "date".
     */
    @SerializedName("date")
    String date;
    private boolean exported;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    /**
     * Formats the Date through setDate, using the default time zone.
     */
    public Obracun(String startingInvoiceNumber, String endInvoiceNumber, String startingDobavnicaNumber, String endDobavnicaNumber, Date date, int number, boolean exported) {
        this.startingInvoiceNumber = startingInvoiceNumber;
        this.endInvoiceNumber = endInvoiceNumber;
        this.startingDobavnicaNumber = startingDobavnicaNumber;
        this.endDobavnicaNumber= endDobavnicaNumber;
        setDate(date);
        this.number = number;
        this.exported = exported;
    }
    /**
     * Checks the text through setDateString and wraps a ParseException in an unchecked
     * RuntimeException, so a bad date string fails the construction.
     */
    public Obracun(String startingInvoiceNumber, String endInvoiceNumber, String startingDobavnicaNumber,
                   String endDobavnicaNumber, String dateString, int number, boolean exported) {
        this.startingInvoiceNumber = startingInvoiceNumber;
        this.endInvoiceNumber = endInvoiceNumber;
        this.startingDobavnicaNumber = startingDobavnicaNumber;
        this.endDobavnicaNumber= endDobavnicaNumber;
        try {
            setDateString(dateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        this.number = number;
        this.exported = exported;
    }

    /**
     * Parses the stored text again on every call; a parse failure is rethrown as a
     * RuntimeException that carries only the message, not the cause.
     */
    public Date getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(this.date);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        return date;
    }
    public String getDateString(){
        return date;
    }
    /**
     * Parses only as a check and stores the caller's text unchanged; SimpleDateFormat is lenient
     * by default and parse(String) may stop before the end of the text, so only text whose start
     * can't be read at all is rejected.
     */
    public void setDateString(String date) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.parse(date);
        this.date = date;
    }
    /**
     * The Date is turned into text in the default time zone, so the same instant gives different
     * text on devices set to different zones.
     */
    public void setDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = dateFormat.format(date);
        this.date = formattedDate;
    }
    public String getStartingInvoiceNumber() {
        return startingInvoiceNumber;
    }
    public void setStartingInvoiceNumber(String startingInvoiceNumber) {
        this.startingInvoiceNumber = startingInvoiceNumber;
    }
    public String getEndInvoiceNumber() {
        return endInvoiceNumber;
    }
    public void setEndInvoiceNumber(String endInvoiceNumber) {
        this.endInvoiceNumber = endInvoiceNumber;
    }
    public Integer getNumber() {
        return number;
    }
    public void setNumber(Integer number) {
        this.number = number;
    }
    public boolean isExported() {
        return exported;
    }
    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public String getStartingDobavnicaNumber() {
        return startingDobavnicaNumber;
    }

    public void setStartingDobavnicaNumber(String startingDobavnicaNumber) {
        this.startingDobavnicaNumber = startingDobavnicaNumber;
    }

    public String getEndDobavnicaNumber() {
        return endDobavnicaNumber;
    }

    public void setEndDobavnicaNumber(String endDobavnicaNumber) {
        this.endDobavnicaNumber = endDobavnicaNumber;
    }

}
