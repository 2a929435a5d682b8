package si.valrinia.POS_local.common.listview;

/** An action that takes three arguments. */
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
