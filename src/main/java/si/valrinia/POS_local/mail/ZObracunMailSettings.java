package si.valrinia.POS_local.mail;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Stores the operator-chosen X/Z sheet recipients as an ordinary {@code GPersistentString}.
 */
public final class ZObracunMailSettings {
    /** Prefix of the mail setting keys. */
    public static final String PREFIX = "obracun_mail_";
    /** Key of the stored recipient list. */
    public static final String RECIPIENTS = PREFIX + "recipients";

    private ZObracunMailSettings() {
    }

    /**
     * This is the stored text as is. MailRecipients.split accepts null and any mix of separators.
     */
    public static String recipients() {
        return GPersistentString.Get(RECIPIENTS);
    }
}
