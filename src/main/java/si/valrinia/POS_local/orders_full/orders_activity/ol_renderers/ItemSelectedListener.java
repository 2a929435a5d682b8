package si.valrinia.POS_local.orders_full.orders_activity.ol_renderers;

/** Told when an order line is selected. */
public interface ItemSelectedListener {
    void onItemSelected();
}
