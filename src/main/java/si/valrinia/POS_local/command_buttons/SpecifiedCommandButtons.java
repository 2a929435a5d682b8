/*
 * Builds the list of command button identifiers for the order screen. It starts from a fixed base
 * list and adds or removes the separation, scan and print entries according to persisted string
 * settings. The result lives in one shared static array, commandButtonsBirobox, which
 * getCommandButtonsBirobox rebuilds on each call and the setters replace with a new array after
 * each change. The setters do nothing until the getter has run once, and the next getter call
 * discards whatever they changed.
 */
package si.valrinia.POS_local.command_buttons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.data.persistent.GPersistentString;

public class SpecifiedCommandButtons {

    public static final String COMMAND_BUTTON_UVODNITEKST = "btnUvodniTekst";

    public static final String COMMAND_BUTTON_KOLICINA      = "btnKolicina";
    public static final String COMMAND_BUTTON_CHOOSE_ARTICLE= "btnChooseArticle";
    public static final String COMMAND_BUTTON_DISCOUNT      = "btnDiscount";
    public static final String COMMAND_BUTTON_CENA          = "btnCena";
    public static final String COMMAND_BUTTON_COMMENT       = "btnKomentar";
    public static final String COMMAND_BUTTON_KUPCI         = "btnKupci";
    public static final String COMMAND_BUTTON_SHRANI        = "btnShrani";
    public static final String COMMAND_BUTTON_IZBRISI       = "btnBrisi";
    public static final String COMMAND_BUTTON_TISKAJ        = "btnTiskaj";
    public static final String COMMAND_BUTTON_NAREDIRACUN   = "btnNarediRacun";
    public static final String COMMAND_BUTTON_NOVO_NAROCILO = "btnNovoNarocilo";
    public static final String COMMAND_BUTTON_IZVOZI        = "btnIzvozi";
    public static final String COMMAND_BUTTON_SCAN          = "btnScan";
    public static final String COMMAND_BUTTON_PREGLED       = "btnPregled";
    public static final String COMMAND_BUTTON_ZOBRACUN      = "btnZObracun";
    public static final String COMMAND_BUTTON_HITROST_SKENIRANJA      = "btnHitrostSkeniranja";
    public static final String COMMAND_BUTTON_SEPARATION = "btnLocitev";
    public static final String SPACE = "SPACE";

    /**
     * Fixed starting set; it is copied rather than edited, so toggling entries never changes it.
     */
    static String[] commandButtonsBiroboxBase = {COMMAND_BUTTON_KOLICINA, COMMAND_BUTTON_COMMENT, COMMAND_BUTTON_TISKAJ, COMMAND_BUTTON_SHRANI, COMMAND_BUTTON_IZBRISI, COMMAND_BUTTON_NOVO_NAROCILO, COMMAND_BUTTON_IZVOZI, COMMAND_BUTTON_KUPCI, COMMAND_BUTTON_CHOOSE_ARTICLE};
    /**
     * Stays null until getCommandButtonsBirobox first runs; setWithoutButton and setWithButton
     * return early while it is null.
     */
    static String[] commandButtonsBirobox = null;
    static String[] commandButtonsTaxphone = {COMMAND_BUTTON_CHOOSE_ARTICLE, COMMAND_BUTTON_KOLICINA, COMMAND_BUTTON_KUPCI, COMMAND_BUTTON_CENA, COMMAND_BUTTON_NAREDIRACUN, COMMAND_BUTTON_DISCOUNT, COMMAND_BUTTON_IZBRISI, COMMAND_BUTTON_COMMENT, SPACE, COMMAND_BUTTON_UVODNITEKST};

    public static String[] getCommandButtonsBirobox
    (){
        String appWebName = "birobox";
        if (appWebName.contains("taxphone")) {
            return commandButtonsTaxphone;
        }
        // A fresh copy on each call means toggles from earlier calls do not accumulate; only the
        // current settings shape the result.
        commandButtonsBirobox = Arrays.copyOf(commandButtonsBiroboxBase, commandButtonsBiroboxBase.length);
        // The order of these steps sets the final positions. With all nine base entries,
        // separation lands at index 3, after KOLICINA, COMMENT and TISKAJ. A scan entry added
        // afterwards goes to the front and pushes separation to index 4.
        if (GPersistentString.Get("showLocitev").equals("DA")){
            setWithButton(COMMAND_BUTTON_SEPARATION);
        }
        else {
            setWithoutButton(COMMAND_BUTTON_SEPARATION);
        }
        String kameraGum = GPersistentString.Get("kamera");
        if (GPersistentString.Get("kameramode").equals("GUMB") && kameraGum.equals("VKLOPI"))
            setWithButton(COMMAND_BUTTON_SCAN);
        else
            setWithoutButton(COMMAND_BUTTON_SCAN);
        // TISKAJ is already in the base list, so the "DA" branch leaves it where it is and any
        // other value removes it.
        if(GPersistentString.Get("vkljucitiskanje").equals("DA")) {

            setWithButton(COMMAND_BUTTON_TISKAJ);
        } else {
            setWithoutButton(COMMAND_BUTTON_TISKAJ);
        }

        return commandButtonsBirobox;
    }


    public static void setWithoutScanButton() {
        setWithoutButton(COMMAND_BUTTON_SCAN);
    }

    public static void setWithScanButton() {
        setWithButton(COMMAND_BUTTON_SCAN);
    }

    public static void setWithoutTiskaj() {
        setWithoutButton(COMMAND_BUTTON_TISKAJ);
    }
    public static void setWithTiskaj() {
        setWithButton(COMMAND_BUTTON_TISKAJ);
    }


    /**
     * Removes only the first matching entry. An absent identifier leaves the contents unchanged,
     * though a new array is still assigned. Arrays handed out earlier keep their old contents.
     */
    public static void setWithoutButton(String buttonCommand) {
        if (commandButtonsBirobox == null) return;
        List<String> buttonList = new ArrayList<>(Arrays.asList(commandButtonsBirobox));
        buttonList.remove(buttonCommand);
        commandButtonsBirobox = buttonList.toArray(new String[0]);
    }

    /**
     * Skips duplicates, so calling it twice for the same identifier adds one entry. For separation
     * on a two-entry array, min(3, 2) = 2 appends it at the end instead of indexing past the size.
     */
    public static void setWithButton(String buttonCommand) {
        if (commandButtonsBirobox == null) return;
        if (Arrays.asList(commandButtonsBirobox).contains(buttonCommand)) return;

        List<String> buttonList = new ArrayList<>(Arrays.asList(commandButtonsBirobox));
        // the separation button goes at position 3, all others at the front
        if (buttonCommand.equals(COMMAND_BUTTON_SEPARATION)){
            buttonList.add(Math.min(3, buttonList.size()), buttonCommand);
        }
        else buttonList.add(0, buttonCommand);
        commandButtonsBirobox = buttonList.toArray(new String[0]);
    }
}
