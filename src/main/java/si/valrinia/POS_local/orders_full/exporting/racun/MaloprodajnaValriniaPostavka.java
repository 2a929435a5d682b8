package si.valrinia.POS_local.orders_full.exporting.racun;

/** One line of an exported invoice: article code, line total in cents, discount, quantity and comment. */
public class MaloprodajnaValriniaPostavka {
    private final String sifra;
    private final String cena;
    private final String popust;
    private String quantity;
    private String comment;

    public MaloprodajnaValriniaPostavka(String sifra, String cena, String popust) {
        this.sifra = sifra;
        this.cena = cena;
        this.popust = popust;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
