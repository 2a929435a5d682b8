package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

/** FURS answer to a business premise request; the error is null when FURS accepted it. */
public class SFurs_BusinessPremiseResponse {
    private final SFurs_Header header;
    private final SFurs_Error error;

    public SFurs_BusinessPremiseResponse(SFurs_Header header, SFurs_Error error) {
        this.header = header;
        this.error = error;
    }

    public SFurs_Header getHeader() {
        return header;
    }

    public SFurs_Error getError() {
        return error;
    }
}
