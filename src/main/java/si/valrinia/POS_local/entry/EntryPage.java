/*
 * Names the three entry screens that EntryActivityGui.show can display.
 */
package si.valrinia.POS_local.entry;

public enum EntryPage {

    CONFIGURATION,
    IMPORT,
    LOGIN
    ;

}
