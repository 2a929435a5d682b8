package si.valrinia.POS_local.ellypos;

/**
 * One entry of the cloud's terminal list. Nothing reads its fields yet.
 */
public class EllyTerminalModel {
}
