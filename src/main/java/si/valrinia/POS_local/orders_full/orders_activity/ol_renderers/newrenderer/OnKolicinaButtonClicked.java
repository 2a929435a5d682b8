package si.valrinia.POS_local.orders_full.orders_activity.ol_renderers.newrenderer;

/** Told when a line's quantity button is pressed. */
public interface OnKolicinaButtonClicked {
    void onClick(int position);
}
