/*
 * Reads and checks the card-terminal payment settings, which are stored as persisted strings under
 * the key constants below. triggerMethod resolves which payment method should start the terminal.
 * startsTerminal allows the terminal only when three things hold: the licence includes the module,
 * that method matches the caller's method, and every required setting is present.
 */
package si.valrinia.POS_local.ellypos.android;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.data.persistent.GPersistentString;

public final class EllyPaySettings {
    public static final String NACIN_PLACILA = "ELLYPOS_NACIN_PLACILA";
    public static final String ELLYPOS_URL = "ELLYPOS_URL";
    public static final String INTEGRACIJA_ELLYPOS = "INTEGRACIJA_ELLYPOS";
    public static final String ECR_ID = "ECR_ID";
    public static final String ECR_SECRET = "ECR_SECRET";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String TERMINAL_ID = "TERMINAL_ID";

    private EllyPaySettings(){}

    /**
     * A blank or missing stored method, "Gotovina" or "Dobavnica" falls back to "Kartica", so
     * those values never trigger the terminal themselves. For example, a stored "Gotovina" returns
     * "Kartica".
     */
    public static String triggerMethod(){
        String method = GPersistentString.Get(NACIN_PLACILA);

        if (isNullOrEmpty(method) || "Gotovina".equals(method) || "Dobavnica".equals(method))
            return "Kartica";

        return method;
    }

    public static void setTriggerMethod(String method){
        GPersistentString.Set(NACIN_PLACILA, method);
    }

    public static boolean startsTerminal(String myMethod) {

        // The checks short-circuit in this order, so the settings are only validated after the
        // licence and the method both pass.
        return Licence.allows(LicensedModule.ELLYPOS) && triggerMethod().equals(myMethod) && validateEllySettings();
    }

    public static boolean validateEllySettings(){

        // Only the exact string "true" enables the integration; "TRUE" or " true" returns false.
        if (!"true".equals(GPersistentString.Get(INTEGRACIJA_ELLYPOS)))
            return false;

        return !isNullOrEmpty(GPersistentString.Get(ELLYPOS_URL))
                && !isNullOrEmpty(GPersistentString.Get(TERMINAL_ID))
                && !isNullOrEmpty(GPersistentString.Get(ECR_ID))
                && !isNullOrEmpty(GPersistentString.Get(ECR_SECRET))
                && !isNullOrEmpty(GPersistentString.Get(TIMEOUT));
    }

    private static boolean isNullOrEmpty(String s){
        // Whitespace-only values count as empty, so a setting of " " fails validation.
        return s == null || s.trim().isEmpty();
    }


}
