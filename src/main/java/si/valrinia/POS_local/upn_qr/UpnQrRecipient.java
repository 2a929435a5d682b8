package si.valrinia.POS_local.upn_qr;

/** The fixed part of the code: who is paid, to which account, for what purpose. */
public final class UpnQrRecipient {

    public final String name;
    public final String address;
    public final String city;
    public final String iban;

    /** Four-letter purpose code. */
    public final String purposeCode;

    /**
     * Stored as given, with no checks. UpnQrSettings.problem() and UpnQrContent.of() do the
     * validating.
     */
    public UpnQrRecipient(String name, String address, String city, String iban, String purposeCode) {
        this.name = name;
        this.address = address;
        this.city = city;
        this.iban = iban;
        this.purposeCode = purposeCode;
    }
}
