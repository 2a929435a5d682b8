/*
 * Builds one row of the export order list for a single order and handles that row's touches and
 * highlight. set() inflates either a compact row, when Product.isBirobox() holds, or a full row,
 * and stores the row's container in layout. Both kinds of row get a gesture detector that reports
 * double and single taps to the callbacks given at construction. paintPurple and paintWhite
 * recolour that container and its children, so they rely on set() having run first.
 */
package si.valrinia.POS_local.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.listview.IListViewItem_View;
import si.valrinia.POS_local.common.listview.TriConsumer;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;

public class ExportListViewItem_View implements IListViewItem_View<OrderViewModel> {
    OrderViewModel item;
    Context ctx;
    LinearLayout layout;
    /**
     * Both callbacks receive this object, the row position and the inflated row. The double-tap
     * callback fires on a double tap; the other fires only on a confirmed single tap.
     */
    TriConsumer<IListViewItem_View<OrderViewModel>, Integer, View> onDoubleClick;
    TriConsumer<IListViewItem_View<OrderViewModel>, Integer, View> onClick;

    public ExportListViewItem_View(Context context, OrderViewModel itemModel,
    							   TriConsumer<IListViewItem_View<OrderViewModel>, Integer, View> onDoubleClick,
    							   TriConsumer<IListViewItem_View<OrderViewModel>, Integer, View> onClick){
        item = itemModel;
        ctx = context;
        this.onDoubleClick = onDoubleClick;
        this.onClick = onClick;
    }
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View set(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not used.
        if (Product.isBirobox())
            return setCompact(position, parent);
        final View yourButtonView = ViewGroup.inflate(ctx, R.layout.listviewitem_order, null);
        setGestureDetector(yourButtonView, item, position);

        TextView textView = yourButtonView.findViewById(R.id.tvDate_listviewitem_received_post);
        textView.setText(item.getDate().toString());

        textView = yourButtonView.findViewById(R.id.tvBuyer_listviewitem_received_post);
        textView.setText(buyerName());

        textView = yourButtonView.findViewById(R.id.tvSum_listviewitem_received_post);
        // Only the text "EUR" is swapped for the € sign; the rest of the total is shown as the
        // model gives it.
        textView.setText(item.getTotal().replace("EUR", "€"));

        textView = yourButtonView.findViewById(R.id.tvComment_listviewitem_received_post);
        textView.setText(item.getComment());

        layout = yourButtonView.findViewById(R.id.container_listviewitem_received_post);

        textView = yourButtonView.findViewById(R.id.tvInvoiceNumber);
        // Without an invoice number the label stays as inflated. The prefix depends only on the
        // document type being exactly "dobavnica".
        if(item.getInvoiceNumber() != null){
        	String prefix = "dobavnica".equals(item.getDocumentType()) ? "Dobavnica #" : "Račun #";
        	textView.setText(prefix + item.getInvoiceNumber());
        }

        // Each checkmark is hidden with INVISIBLE, so hidden marks still take up space and the
        // full row keeps its shape.
        determineExportedCheckmark(yourButtonView);
        determineFiscallizedCheckmark(yourButtonView);
        determineStornoedCheckmark(yourButtonView);
        return yourButtonView;
    }

    private View setCompact(final int position, ViewGroup parent) {
        final View rowView = View.inflate(ctx, R.layout.listviewitem_order_compact, null);
        setGestureDetector(rowView, item, position);

        layout = rowView.findViewById(R.id.container_listviewitem_received_post);

        var date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(item.getDate());
        var title = (TextView) rowView.findViewById(R.id.tvTitle);
        // With an invoice number the title reads "Naročilo #42 · " followed by the date formatted
        // as dd.MM.yyyy HH:mm in the default locale. Without one, the title is the date alone.
        title.setText(item.getInvoiceNumber() != null ? documentLabel() + " · " + date : date);

        ((TextView) rowView.findViewById(R.id.tvSum_listviewitem_received_post))
                .setText(item.getTotal().replace("EUR", "€"));

        var details = joinPresent(buyerName(), item.getComment());
        ((TextView) rowView.findViewById(R.id.tvDetails)).setText(details);

        var exported = item.getExported();
        var stornoed = item.getIsStornoed();
        rowView.findViewById(R.id.exportedCheckmark).setVisibility(exported ? View.VISIBLE : View.GONE);
        rowView.findViewById(R.id.stornoedCheckmark).setVisibility(stornoed ? View.VISIBLE : View.GONE);
        // The compact row uses GONE, so hidden marks take no space. The details line disappears
        // only when it has no text and neither mark is shown.
        rowView.findViewById(R.id.detailsRow)
                .setVisibility(details.isEmpty() && !exported && !stornoed ? View.GONE : View.VISIBLE);

        rowView.findViewById(R.id.btnPreview).setOnClickListener(v -> openPreview());

        return rowView;
	}

    /**
     * Uses the original partner's name, trimmed, when it has non-blank text, so " Ana " gives
     * "Ana". Otherwise it falls back to the order's buyer field.
     */
    private String buyerName(){
        Partner partner = item.getOriginalPartner();
        if(partner != null && partner.getName() != null && !partner.getName().trim().isEmpty())
            return partner.getName().trim();
        return item.getBuyer();
    }

    // "Naročilo #…" label shown in the compact row title.
    private String documentLabel(){
        return "Naročilo #" + item.getInvoiceNumber();
    }

    /**
     * Joins only the non-blank parts, trimmed. ("Ana", " note ") gives "Ana · note", ("Ana", "  ")
     * gives "Ana", and two blanks give an empty string.
     */
    private static String joinPresent(String first, String second){
        var isFirst = first != null && !first.trim().isEmpty();
        var isSecond = second != null && !second.trim().isEmpty();
        if(isFirst && isSecond)
            return first.trim() + " · " + second.trim();
        if(isFirst)
            return first.trim();
        if(isSecond)
            return second.trim();
        return "";
    }

    void setGestureDetector(View yourButtonView, OrderViewModel item, int position){
        final GestureDetector gesture = new GestureDetector(ctx,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent ev) {
                        // Returning true from onDown is what lets the detector go on to recognise
                        // taps in the same gesture.
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent ev) {

                        onDoubleClick.accept(ExportListViewItem_View.this, position, yourButtonView);
                        return super.onDoubleTap(ev);
                    }//: onDoubleTap

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent ev) {
                        // onSingleTapConfirmed fires only after the double-tap window passes, so a
                        // double tap never also triggers the single-tap callback.
                        onClick.accept(ExportListViewItem_View.this, position, yourButtonView);
                        return super.onSingleTapConfirmed(ev);
                    }//: onSingleTap
                });
        final View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned, so the row consumes the touches the detector
                // handles.
                return gesture.onTouchEvent(event);
            }
        };

        yourButtonView.setOnTouchListener(gestureListener);
    }

    private void openPreview(){
        Integer orderId = item.getId();
        // An order without an id opens nothing. Otherwise the id is passed as an int extra under
        // EXTRA_ORDER_ID.
        if(orderId == null)
            return;
        var intent = new Intent(ctx, NarociloPreviewActivity.class);
        intent.putExtra("EXTRA_ORDER_ID", orderId.intValue());
        ctx.startActivity(intent);
    }

    @Override
    public void paintPurple() {
        // Requires set() to have stored layout. The container gets a drawable, while its children
        // get a flat colour.
        layout.setBackground(GGlobals.getPurplebackBlueStroke(ctx));
        PaintInnerViews(layout, Color.parseColor("#D1D7FA"));
    }

    @Override
    public void paintWhite() {
        layout.setBackground(GGlobals.getWhiteback(ctx));
        PaintInnerViews(layout, Color.WHITE);
    }

    void determineStornoedCheckmark(View listViewItem){
        LinearLayout l = listViewItem.findViewById(R.id.stornoedCheckmark);
        if(item.getIsStornoed())
            l.setVisibility(View.VISIBLE);
        else
            l.setVisibility(View.INVISIBLE);
    }

    void determineExportedCheckmark(View listViewItem){
        LinearLayout l = listViewItem.findViewById(R.id.exportedCheckmark);
        if(item.getExported())
            l.setVisibility(View.VISIBLE);
        else
            l.setVisibility(View.INVISIBLE);
    }

    void determineFiscallizedCheckmark(View listViewItem){
        LinearLayout l = listViewItem.findViewById(R.id.fiscallizedCheckmark);

        // The fiscalized mark shows only when getEor() is neither null nor empty.
        if(item.getEor() != null && !item.getEor().equals(""))
            l.setVisibility(View.VISIBLE);
        else
            l.setVisibility(View.INVISIBLE);
    }

    @Override
    public OrderViewModel getItem() {
        return item;
    }

    /**
     * The view must be a ViewGroup or the cast throws.
     */
    void PaintInnerViews(View view, int color) {
        // Paints only the children; the container keeps the drawable set by the caller.
        for(var i = 0 ;  i < ((ViewGroup)view).getChildCount(); i++)
            setBackgroundRecursively(((ViewGroup)view).getChildAt(i), color);
    }
    public void setBackgroundRecursively(View view, int color) {
        // The exportedCheckmark group and all its descendants are skipped, while other groups are
        // painted and descended into. Leaf views are painted except the buyer text and the preview
        // button, which keep their own backgrounds.
        if(view instanceof ViewGroup) {
            if(view.getId() != R.id.exportedCheckmark) {
                ViewGroup vg = (ViewGroup)view;
                view.setBackgroundColor(color);
                for(var i = 0 ;  i < vg.getChildCount(); i++)
                    setBackgroundRecursively(vg.getChildAt(i), color);
            }
        } else if(view.getId() != R.id.tvBuyer_listviewitem_received_post
                && view.getId() != R.id.btnPreview) {
            view.setBackgroundColor(color);
        }
    }

}
