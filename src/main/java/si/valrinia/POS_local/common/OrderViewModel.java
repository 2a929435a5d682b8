/*
 * Holds one order or invoice as a Gson-mapped record, with the @SerializedName keys fixing the
 * JSON names. The issue date is kept as text in the pattern yyyy-MM-dd HH:mm:ss and converted to
 * and from Date on each access. The fiscal request and response XML are kept Base64-encoded and
 * decoded on read. The QR text is either stored or rebuilt from the ZOI, company tax number and
 * date. deepCopy gives a copy whose item rows, header row and partner are independent of this
 * record.
 */
package si.valrinia.POS_local.common;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_QRCode;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class OrderViewModel{
    @SerializedName("buyer")
    String buyer;
    @SerializedName("comment")
    String comment;
    @SerializedName("date")
    String date;
    @SerializedName("content")
    String content;
    @SerializedName("total")
    String total;
    @SerializedName("exported")
    boolean exported;
    @SerializedName("izstavljalecUsername")
    String izstavljalecUsername;
    @SerializedName("izstavljalecTaxnum")
    String izstavljalecTaxnum;
    @SerializedName("invoiceNumber")
    String invoiceNumber;
    @SerializedName("paymentMethod")
    String paymentMethod;

    /**
     * Defaults to an empty string rather than null, so a record built in code carries "" until it
     * is set.
     */
    @SerializedName("businessPremiseId")
    String businessPremiseId = "";  // Prostor izdajatelja (npr. P1, P2)

    @SerializedName("electronicDeviceId")
    String electronicDeviceId = "";  // ID naprave (npr. N1)

    private Integer id;

    public String getBusinessPremiseId() {
        return businessPremiseId;
    }

    public void setBusinessPremiseId(String businessPremiseId) {
        this.businessPremiseId = businessPremiseId;
    }

    public String getElectronicDeviceId() {
        return electronicDeviceId;
    }

    public void setElectronicDeviceId(String electronicDeviceId) {
        this.electronicDeviceId = electronicDeviceId;
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }


    @SerializedName("originalOfStorno_InvoiceNumber")
    String originalOfStorno_InvoiceNumber;


    public String getOriginalOfStorno_InvoiceNumber() {
        return originalOfStorno_InvoiceNumber;
    }

    public void setOriginalOfStorno_InvoiceNumber(String originalOfStorno_InvoiceNumber) {
        this.originalOfStorno_InvoiceNumber = originalOfStorno_InvoiceNumber;
    }


    /**
     * Marked transient, so default Gson serialization skips it and it comes back null after a JSON
     * round trip.
     */
    private transient StornoReference stornoReference;

    public StornoReference getStornoReference() {
        return stornoReference;
    }

    public void setStornoReference(StornoReference stornoReference) {
        this.stornoReference = stornoReference;
    }

    @SerializedName("isStornoed")
    boolean isStornoed;

    public boolean getIsStornoed() {
        return isStornoed;
    }

    public void setIsStornoed(boolean stornoed) {
        isStornoed = stornoed;
    }


    /**
     * Exposed as getIsStornoInvoice/setIsStornoInvoice although the JSON key is isStorno; it is a
     * separate flag from isStornoed above.
     */
    @SerializedName("isStorno")
    boolean isStorno;

    public boolean getIsStornoInvoice() {
        return isStorno;
    }

    public void setIsStornoInvoice(boolean storno) {
        isStorno = storno;
    }


    /**
     * Boxed so that null can mean no count has been set; the getter returns that null as it is,
     * while increaseStevilkaKopije treats it as zero.
     */
    @SerializedName("stevilkaKopije")
    Integer stevilkaKopije;

    public Integer getStevilkaKopije() {
        return stevilkaKopije;
    }

    public void setStevilkaKopije(Integer stevilkaKopije) {
        this.stevilkaKopije=stevilkaKopije;
    }

    /**
     * Starts from zero when unset, so on a fresh record the first call leaves 1 and a second call
     * leaves 2; an existing 3 becomes 4.
     */
    public void increaseStevilkaKopije() {
        if(this.stevilkaKopije==null) {
            this.stevilkaKopije =0;
        }
        this.stevilkaKopije++;
    }

    public void resetStevilkaKopije() {
        this.stevilkaKopije =0;
    }

    /**
     * Holds the XML Base64-encoded, not as plain text, so read and write it through the getter and
     * setter; deepCopy copies the encoded form.
     */
    @SerializedName("xmlFursRequest")
    String xmlFursRequest;

    @SerializedName("xmlFursResponse")
    String xmlFursResponse;

    @SerializedName("zoi")
    String zoi;

    @SerializedName("eor")
    String eor;

    @SerializedName("qrcode")
    String qrcode;


    @SerializedName("documentType")
    String documentType;

    /**
     * Falls back to racun only on read: a null set here stays null in the field and in deepCopy,
     * but every caller of the getter sees racun.
     */
    public String getDocumentType() {
        return documentType == null ? "racun" : documentType;
    }
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    @SerializedName("tableName")
    String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @SerializedName("companyTaxNumber")
    String companyTaxNumber;

    public String getCompanyTaxNumber() {
        return companyTaxNumber;
    }

    public void setCompanyTaxNumber(String companyTaxNumber) {
        this.companyTaxNumber = companyTaxNumber;
    }


    public String getZoi() {
        return zoi;
    }

    public void setZoi(String zoi) {
        this.zoi = zoi;
    }


    public String getEor() {
        return eor;
    }

    public void setEor(String eor) {
        this.eor = eor;
    }


    /**
     * Prefers a non-empty stored code. Otherwise, when ZOI, company tax number and date are all
     * present, it builds the text through SFurs_QRCode on every call. A date string that is
     * present but fails to parse makes getDate throw a RuntimeException here.
     */
    public String getQrCode() {
        if (qrcode != null && !qrcode.isEmpty()) {
            return qrcode;
        }

        // Without a stored code, build it from ZOI, tax number and date (not cached)
        if (!(isEmpty(zoi) || isEmpty(companyTaxNumber) || isEmpty(date))) {
            SFurs_QRCode qr = new SFurs_QRCode(zoi, companyTaxNumber, getDate());
            return qr.getQRCodeText();
        }

        // Reached only when a piece needed for building is missing, so this returns the stored
        // value, which is null or empty at this point.
        return qrcode;
    }

    public void setQrCode(String qrCode) {
        this.qrcode = qrCode;
    }


    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }



    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Decodes the stored Base64 and builds the string with the platform default charset, the same
     * one the setter uses to get the bytes, so a round trip on one device gives back the same
     * text; unset yields an empty string.
     */
    public String getXmlFursRequest() {
        if (xmlFursRequest == null) return "";
        byte[] data = Base64.decode(xmlFursRequest, Base64.DEFAULT);
        return new String(data);
    }

    public void setXmlFursRequest(String xml) {
        // The xml argument must not be null; Base64.DEFAULT wraps the output into lines, which
        // decoding with the same flag accepts.
        String base64 = Base64.encodeToString(xml.getBytes(), Base64.DEFAULT);
        xmlFursRequest = base64;
    }

    public String getXmlFursResponse() {
        if (xmlFursResponse == null) return "";
        byte[] data = Base64.decode(xmlFursResponse, Base64.DEFAULT);
        return new String(data);
    }

    public void setXmlFursResponse(String xml) {
        String base64 = Base64.encodeToString(xml.getBytes(), Base64.DEFAULT);
        xmlFursResponse = base64;
    }



    public String getIzstavljalecUsername() {
        return izstavljalecUsername;
    }

    public void setIzstavljalecUsername(String izstavljalecUsername) {
        this.izstavljalecUsername = izstavljalecUsername;
    }


    public String getIzstavljalecTaxnum() {
        return izstavljalecTaxnum;
    }

    public void setIzstavljalecTaxnum(String izstavljalecTaxnum) {
        this.izstavljalecTaxnum = izstavljalecTaxnum;
    }




    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }


    public String getBuyer() {
        return buyer;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Parses with a fresh formatter on each call, in the default time zone; a null or malformed
     * date string is rethrown as a RuntimeException that keeps only the message.
     */
    public Date getDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date parsed;

        try {
            parsed = format.parse(this.date);
        } catch(Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        return parsed;
    }

    public String getDateString() {
        return date;
    }

    /**
     * Parses only to validate. A ParseException propagates and leaves the stored date untouched,
     * and on success the caller's text is kept exactly as given rather than reformatted.
     */
    public void setDateString(String dateString) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        format.parse(dateString);

        this.date = dateString;
    }

    /**
     * Formats to whole seconds, so milliseconds are dropped and a later getDate returns the time
     * truncated to the second.
     */
    public void setDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        this.date = format.format(date);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }


    @SerializedName("originalOrderList")
    ArrayList<si.valrinia.POS_local.sifranti.sifrantArtiklov.Row> originalOrderList;

    public ArrayList<si.valrinia.POS_local.sifranti.sifrantArtiklov.Row> getOriginalOrderList() {return originalOrderList;}
    public void setOriginalOrderList(ArrayList<si.valrinia.POS_local.sifranti.sifrantArtiklov.Row> originalOrderList) {this.originalOrderList = originalOrderList;}



    @SerializedName("originalHeaderRow")
    si.valrinia.POS_local.sifranti.sifrantArtiklov.Row originalHeaderRow;

    public si.valrinia.POS_local.sifranti.sifrantArtiklov.Row getOriginalHeaderRow() {return originalHeaderRow;}
    public void setOriginalHeaderRow(si.valrinia.POS_local.sifranti.sifrantArtiklov.Row originalHeaderRow) {this.originalHeaderRow = originalHeaderRow;}


    @SerializedName("originalPartner")
    Partner originalPartner;
    public Partner getOriginalPartner() {return originalPartner;}
    public void setOriginalPartner(Partner originalPartner) {this.originalPartner = originalPartner;}


    public OrderViewModel(){}

    /**
     * Copies every field. The item rows, header row and partner are cloned through their own
     * deepCopy, so edits to the copy leave this record's rows untouched, while strings and boxed
     * values are shared. A field added to this class has to be added here too, or copies will lose
     * it.
     */
    public OrderViewModel deepCopy(){
        OrderViewModel copy = new OrderViewModel();

        copy.id = this.id;
        copy.buyer = this.buyer;
        copy.comment = this.comment;
        copy.date = this.date;
        copy.content = this.content;
        copy.total = this.total;
        copy.exported = this.exported;
        copy.izstavljalecUsername = this.izstavljalecUsername;
        copy.izstavljalecTaxnum = this.izstavljalecTaxnum;
        copy.zoi = this.zoi;
        copy.eor = this.eor;
        copy.qrcode = this.qrcode;
        copy.invoiceNumber = this.invoiceNumber;
        copy.paymentMethod = this.paymentMethod;
        copy.xmlFursRequest = this.xmlFursRequest;
        copy.xmlFursResponse = this.xmlFursResponse;
        copy.stevilkaKopije = this.stevilkaKopije;

        copy.isStorno = this.isStorno;
        copy.isStornoed = this.isStornoed;

        // A null list stays null in the copy rather than becoming empty; a present list gets a new
        // ArrayList with a clone of each row in the same order.
        if(this.originalOrderList != null){
            copy.originalOrderList = new ArrayList<>();

            for(si.valrinia.POS_local.sifranti.sifrantArtiklov.Row r : this.originalOrderList){
                copy.originalOrderList.add(r.deepCopy());
            }
        }

        if(this.originalHeaderRow != null){
            copy.originalHeaderRow = this.originalHeaderRow.deepCopy();
        }

        if(this.originalPartner != null){
            copy.originalPartner = this.originalPartner.deepCopy();
        }
        copy.businessPremiseId = this.businessPremiseId;
        copy.electronicDeviceId = this.electronicDeviceId;
        copy.originalOfStorno_InvoiceNumber = this.originalOfStorno_InvoiceNumber;
        // Shared, not cloned: the copy points at the same StornoReference, and the next line
        // likewise shares the same signature Bitmap.
        copy.stornoReference = this.stornoReference;
        copy.signature = this.signature;
        copy.ellySlip = this.ellySlip;
        copy.uvodniTekst = this.uvodniTekst;
        copy.txtDavcnaSt = this.txtDavcnaSt;
        copy.buyerTaxNumber = this.buyerTaxNumber;
        copy.isSI = this.isSI;
        copy.documentType=this.documentType;
        copy.tableName=this.tableName;
        copy.companyTaxNumber=this.companyTaxNumber;
        return copy;
    }



    private Bitmap signature;

    public Bitmap getSignature() {
        return signature;
    }

    /**
     * Compresses the signature to PNG, for which the quality argument of 100 has no effect, and
     * returns it Base64-encoded with line wrapping; a non-null Bitmap must have been set first.
     */
    public String getSignatureBase64()
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }


    public void setSignature(Bitmap signature) {
        this.signature = signature;
    }

    @SerializedName("ellySlip")
    private String ellySlip;

    public String getEllySlip() {
        return ellySlip;
    }

    public void setEllySlip(String ellySlip) {
        this.ellySlip = ellySlip;
    }


    @SerializedName("uvodniTekst")
    private String uvodniTekst;

    public String getUvodniTekst() {
        return uvodniTekst;
    }

    public void setUvodniTekst(String uvodniTekst) {
        this.uvodniTekst = uvodniTekst;
    }



    /**
     * Defaults to an empty string, and the getter also turns a stored null into one, so
     * getBuyerTaxNumber never returns null.
     */
    String buyerTaxNumber = "";

    public String getBuyerTaxNumber() {
        return buyerTaxNumber == null ? "" : buyerTaxNumber;
    }

    public void setBuyerTaxNumber(String buyerTaxNumber) {
        this.buyerTaxNumber = buyerTaxNumber;
    }





    /**
     * Defaults to an empty string, but unlike getBuyerTaxNumber its getter returns null if null
     * was set.
     */
    String txtDavcnaSt = "";

    public String getTxtDavcnaSt() {
        return txtDavcnaSt;
    }

    public void setTxtDavcnaSt(String txtDavcnaSt) {
        this.txtDavcnaSt = txtDavcnaSt;
    }


    /**
     * Boxed, so setIsSI(null) is accepted and getIsSI then returns null; callers that unbox it
     * must allow for that.
     */
    Boolean isSI = false;

    public Boolean getIsSI() {
        return isSI;
    }

    public void setIsSI(Boolean isSI) {
        this.isSI = isSI;
    }
}
