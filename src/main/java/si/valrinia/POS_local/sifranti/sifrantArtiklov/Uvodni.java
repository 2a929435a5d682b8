package si.valrinia.POS_local.sifranti.sifrantArtiklov;

/**
 * The intro block of an order: free text, the buyer's tax number and whether it is an SI VAT number.
 */
public class Uvodni {

    private String text;
    private String txtDavcnaSt;
    private boolean isSI;

    public Uvodni(String text, String txtDavcnaSt, boolean isSI) {
        this.text = text;
        this.txtDavcnaSt = txtDavcnaSt;
        this.isSI = isSI;
    }

    public String getText() {
        return text;
    }

    public String getTxtDavcnaSt() {
        return txtDavcnaSt;
    }

    public boolean isSI() {
        return isSI;
    }
}
