/*
 * Turns a list of Row records into list rows. Rows whose first column value is "SEPARATION" become
 * a spacer of three stripes. Other rows use a portrait or landscape layout filled with total
 * price, quantity, comment, article code, name and discount. Column positions are found once, by
 * name, in the global header row when the adapter is built. One selected position is tracked:
 * getView highlights it, and select repaints the previous view white, colours the new one and
 * notifies the listener. NewOrderListRenderer reads and sets currentSelectedItemIndex directly.
 */
package si.valrinia.POS_local.orders_full.orders_activity.ol_renderers.newrenderer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import java.math.BigDecimal;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.orders_full.orders_activity.ol_renderers.ItemSelectedListener;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class OrderListAdapter extends BaseAdapter {
    List<Row> items;
    Context ctx;
    /**
     * 0-based position of the highlighted row; NewOrderListRenderer reads and writes it directly.
     */
    public int currentSelectedItemIndex;
    OnKolicinaButtonClicked kolMinusCalback, kolPlusCallback;

    ItemSelectedListener listener;

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_SEPARATION = 1;

    /**
     * Each index stays -1 when the global header row or its columns are null at construction time.
     */
    private int cachedBarkodaIndex = -1;
    private int cachedCenaZDavkomIndex = -1;
    private int cachedKolicinaIndex = -1;
    private int cachedKomentarIndex = -1;
    private int cachedSifraIndex = -1;
    private int cachedNazivIndex = -1;
    private int cachedPopustIndex = -1;

    public OrderListAdapter(List<Row> orderListRows, Context context, OnKolicinaButtonClicked kolMinusCalback, OnKolicinaButtonClicked kolPlusCallback, ItemSelectedListener lstnr, int initSelectedItemIdx) {
        this.items = orderListRows;
        this.ctx = context;
        this.kolMinusCalback = kolMinusCalback;
        this.kolPlusCallback = kolPlusCallback;
        this.listener = lstnr;
        this.currentSelectedItemIndex = initSelectedItemIdx;
        cacheColumnIndices();
    }

    private void cacheColumnIndices() {
        Row header = GGlobals.sifrantArtiklovHeaderRow;
        if (header == null || header.columns == null) return;

        cachedBarkodaIndex = OrderListHelper.parseColumnIndex(header, "Barkoda");
        cachedCenaZDavkomIndex = OrderListHelper.parseColumnIndex(header, "Cena z davkom");
        cachedKolicinaIndex = OrderListHelper.parseColumnIndex(header, "Količina");
        cachedKomentarIndex = OrderListHelper.parseColumnIndex(header, "Komentar");
        cachedSifraIndex = OrderListHelper.parseColumnIndex(header, "Šifra artikla");
        cachedNazivIndex = OrderListHelper.parseColumnIndex(header, "Naziv");
        cachedPopustIndex = OrderListHelper.parseColumnIndex(header, "Popust");
    }

    /**
     * Keeps the given list itself and asks the ListView to redraw every visible row.
     */
    public void updateItems(List<Row> orderListRows) {
        this.items = orderListRows;
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across updateItems.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the ListView pass in a recycled view only of the same kind, so a
        // separation view is never handed in for an item row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Row item = items.get(position);
        // Only the value of the first column decides the type.
        if (item.columns.get(0).getValue().equals("SEPARATION")) {
            return VIEW_TYPE_SEPARATION;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi;
        int viewType = getItemViewType(position);


        // The orientation counts only when a new view is inflated; a recycled view keeps the
        // layout it was first inflated with.
        int orientation = ctx.getResources().getConfiguration().orientation;

        if (viewType == VIEW_TYPE_SEPARATION)
        {
            // Separation views have fixed content, so a recycled one is returned unchanged.
            vi = convertView != null ? convertView : prepareSeparation();
        }
        else
        {
            if(convertView == null) {
                if(orientation == Configuration.ORIENTATION_PORTRAIT) {

                    convertView = ViewGroup.inflate(ctx, R.layout.listviewitem_seznam, null);
                }
                else {

                    convertView = ViewGroup.inflate(ctx, R.layout.listviewitem_seznam_land, null);
                }

            }

            vi = convertView;

            prepareView(position, convertView);

            // A recycled view may still carry the selected look from the row it showed before.
            if (position != currentSelectedItemIndex) {
                convertView.findViewById(R.id.container_listviewitem_orderitems)
                        .setBackground(GGlobals.getWhiteback(ctx));
                PaintInnerViews(convertView, Color.WHITE);
            }
        }

        // The listener is set again on every call because a recycled view may now show a different
        // position.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(v, position);
            }
        });

        // Rendering the selected row calls select, which also updates previousSelection and fires
        // the listener during layout.
        if (position == currentSelectedItemIndex)
            select(vi, position);

        return vi;
    }
    private View prepareSeparation() {
        LinearLayout separation = new LinearLayout(ctx);
        separation.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        separation.setOrientation(LinearLayout.VERTICAL);

        TextView tvh1 = new TextView(ctx);
        tvh1.setBackgroundColor(GGlobals.NEARLYWHITE);
        // Each stripe is 20 pixels high, so a separation is 60 pixels tall: a white stroke between
        // two near-white bands.
        tvh1.setHeight((int) (20f));

        TextView tvh2 = new TextView(ctx);
        tvh2.setBackgroundColor(GGlobals.WHITESTROKE);
        tvh2.setHeight((int) (20f));

        TextView tvh3 = new TextView(ctx);
        tvh3.setBackgroundColor(GGlobals.NEARLYWHITE);
        tvh3.setHeight((int) (20f));

        separation.addView(tvh1);
        separation.addView(tvh2);
        separation.addView(tvh3);
        // The tag is how notSeparation tells spacer views from item rows.
        separation.setTag("SEPARATION");
        return separation;
    }
    private void prepareView(int position, View convertView) {
        // Retrieve column values from the current item using cached indices
        items.get(position).columns.get(cachedBarkodaIndex).getValue();
        // The cell lookups need valid cached indices; a -1 index makes get throw.
        String _CenaZDavkom = items.get(position).columns.get(cachedCenaZDavkomIndex).getValue();
        String _Kolicina = items.get(position).columns.get(cachedKolicinaIndex).getValue();
        String _Komentar = items.get(position).columns.get(cachedKomentarIndex).getValue();
        String _SifraArtikla = items.get(position).columns.get(cachedSifraIndex).getValue();
        String _Naziv = items.get(position).columns.get(cachedNazivIndex).getValue();
        String _Popust = items.get(position).columns.get(cachedPopustIndex).getValue();

        // Calculate total item price
        BigDecimal orderItemPrice = GGlobals.parseItemPrice(_CenaZDavkom);
        // Total is unit price times quantity; for example "2.50" and "3" give 7.50, shown as "7.50
        // €". String.format uses the default locale, so the separator may be a comma. A
        // non-numeric quantity makes the BigDecimal constructor throw.
        BigDecimal total = orderItemPrice.multiply(new BigDecimal(_Kolicina));

        // Update price TextView
        TextView tvCena = convertView.findViewById(R.id.tvCena);

        tvCena.setTextColor(Color.parseColor("#8A8FA8"));

        tvCena.setText(String.format("%.2f", total) + " €");

        // Update quantity TextView
        TextView tvKolicina = convertView.findViewById(R.id.tvKolicina);
        tvKolicina.setText(_Kolicina);

        // Update comment TextView
        TextView tvKomentar = convertView.findViewById(R.id.tvKomentar);
        tvKomentar.setText(_Komentar);

        // An empty or null comment is hidden so it takes no space in the row.
        if (_Komentar == null || _Komentar.isEmpty()) {
            tvKomentar.setVisibility(View.GONE);
        } else {
            tvKomentar.setVisibility(View.VISIBLE);
        }

        // Update SifraArtikla TextView
        TextView tvSifra = convertView.findViewById(R.id.tvSifra);
        tvSifra.setText(_SifraArtikla);

        // Update Naziv TextView
        TextView tvNaziv = convertView.findViewById(R.id.tvNaziv);
        tvNaziv.setText(_Naziv);

        // Update Popust TextView
        TextView tvPopust = convertView.findViewById(R.id.tvPopust);
        // Any discount above zero, for example "10", is shown as "- 10 %" in green; a null or
        // non-numeric value makes parseDouble throw.
        if(Double.parseDouble(_Popust) > 0.0f)
        {
            tvPopust.setText("- " + _Popust + " %");
            tvPopust.setTextColor(Color.parseColor("#009900"));
        }
        else{
            tvPopust.setText("");
        }


        TextView tvObrPopust = convertView.findViewById(R.id.tvObrPopust);
        TextView tvKoncnaSPopustom = convertView.findViewById(R.id.tvKoncnaSPopustom);
        if(Double.parseDouble(_Popust) > 0.0f)
        {
            // The discount is worked out in double, not BigDecimal. With total 7.50 and discount
            // 10, izracunPopusta is 0.75 and koncnaCenaSPopustom is 6.75, shown as "6.75 € = " and
            // " - 0.75 €".
            double izracunPopusta = total.doubleValue() * Double.parseDouble(_Popust) / 100.0;

            double koncnaCenaSPopustom = total.doubleValue() - izracunPopusta;

            int color = Color.parseColor("#009900");

            tvCena.setTextColor(color);



            tvKoncnaSPopustom.setText(String.format("%.2f", koncnaCenaSPopustom) + " € = ");
            tvObrPopust.setText(" - " + String.format("%.2f", izracunPopusta) + " €");
            tvObrPopust.setTextColor(color);


        }
        else{
            tvObrPopust.setText("");
            tvKoncnaSPopustom.setText("");
        }
    }

    /**
     * The view last highlighted by select; after recycling it may show a different position.
     */
    View previousSelection = null;

    private void select(View v, int position)
    {
        // Reset the previously selected row to the unselected (white) look
        if(previousSelection != null)
        {
            if(notSeparation(previousSelection))
            {
                previousSelection.findViewById(R.id.container_listviewitem_orderitems)
                        .setBackground(GGlobals.getWhiteback(v.getContext()));
                PaintInnerViews(previousSelection, Color.WHITE);
            }
        }

        // Highlight the newly selected row
        if(notSeparation(v))
        {
            v.findViewById(R.id.container_listviewitem_orderitems)
                    .setBackground(GGlobals.getPurplebackBlueStroke(v.getContext()));
            PaintInnerViews(v, Color.parseColor("#D1D7FA"));
        }

        previousSelection = v;

        // Updated after repainting, then the listener is told on every select, whether it came
        // from a click or from getView.
        currentSelectedItemIndex = position;
        listener.onItemSelected();
    }

    private boolean notSeparation(View v)
    {
        // Views with no tag count as item rows.
        return v.getTag() == null || !v.getTag().equals("SEPARATION");
    }



    /**
     * Paints only the children of ll, not ll itself, so the container's drawable background set by
     * the caller stays. ll must be a ViewGroup or the cast throws ClassCastException.
     */
    void PaintInnerViews(View ll, @ColorInt int color)
    {
        for(int i = 0; i < ((ViewGroup)ll).getChildCount(); i++)
        {
            setBackgroundRecursively(((ViewGroup)ll).getChildAt(i), color);
        }
    }
    /**
     * Gives the view and every descendant the same background colour, depth first.
     */
    public void setBackgroundRecursively(View view, @ColorInt int color) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            view.setBackgroundColor(color);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setBackgroundRecursively(viewGroup.getChildAt(i), color);
            }
        } else {
            view.setBackgroundColor(color);
        }
    }
    public void OnClick(OrderViewModel o, int position, View v) {

    }
}
