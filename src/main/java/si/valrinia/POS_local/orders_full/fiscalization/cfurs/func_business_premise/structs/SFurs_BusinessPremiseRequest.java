/*
 * Pairs the message header with the premise to register or close; CFurs_BusinessPremise writes the
 * header first, then the premise.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

public class SFurs_BusinessPremiseRequest {
    private final SFurs_Header header;
    private final SFurs_BusinessPremise businessPremise;

    public SFurs_BusinessPremiseRequest(SFurs_Header header, SFurs_BusinessPremise businessPremise) {
        this.header = header;
        this.businessPremise = businessPremise;
    }

    public SFurs_Header getHeader() {
        return header;
    }

    public SFurs_BusinessPremise getBusinessPremise() {
        return businessPremise;
    }
}
