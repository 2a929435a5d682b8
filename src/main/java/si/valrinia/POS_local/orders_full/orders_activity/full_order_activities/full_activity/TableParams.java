package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity;

/**
 * The name and colour a table was given; a colour of -1 means none.
 */
public class TableParams {
    private String name;
    private int defaultColor;

    public TableParams(String name, int defaultColor) {
        this.name = name;
        this.defaultColor = defaultColor;
    }

    public String getName() {
        return name;
    }

    public int getDefaultColor() {
        return defaultColor;
    }
}
