/*
 * Declares an empty public final class in the pricing package, with no members.
 */
package si.valrinia.POS_local.pricing;

public final
class BundlePricer$$ExternalSyntheticBackportWithForwarding0 {

}
