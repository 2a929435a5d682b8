package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import java.util.Date;
import java.util.UUID;

/** FURS message header: a new message id and the time the message is made. */
public class SFurs_Header {
    private final String messageId;
    private final Date dateTime;

    public SFurs_Header() {
        this(UUID.randomUUID().toString(), new Date());
    }

    public SFurs_Header(String messageId, Date dateTime) {
        this.messageId = messageId;
        this.dateTime = dateTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
