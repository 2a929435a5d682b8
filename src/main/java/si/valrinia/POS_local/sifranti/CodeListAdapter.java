/*
 * Binds code-list rows to RecyclerView items built in code. setRows swaps in the visible rows with
 * a parallel list of their positions in the full list. Each bind reads cells through
 * OrderListHelper by header caption prefix, then fills the title, an optional right-hand value,
 * detail lines and a note, and wires click and long press. Missing columns and null cells read as
 * empty text, so absent data hides parts of an item rather than failing.
 */
package si.valrinia.POS_local.sifranti;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.OnSelectedCallback;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * The rows of a code list as the spec lays them out. Each shown row carries its index into the
 * whole list, which is what the callbacks get.
 */
public class CodeListAdapter extends RecyclerView.Adapter<CodeListAdapter.Holder> {

    /** An extra line under a row, or null/empty for none. */
    public interface RowNote {
        String noteFor(int originalIndex);
    }

    private final CodeListSpec spec;
    private final Row header;
    private final OnSelectedCallback onClick;
    private OnSelectedCallback onLongPress;
    private RowNote rowNote;
    /**
     * Both lists start empty, so getItemCount is zero until setRows is first called.
     */
    private ArrayList<Row> rows = new ArrayList<>();
    private ArrayList<Integer> originalIndices = new ArrayList<>();

    public CodeListAdapter(CodeListSpec spec, Row header, OnSelectedCallback onClick) {
        this.spec = spec;
        this.header = header;
        this.onClick = onClick;
    }

    /**
     * The two lists are stored as given and must be the same length and order: position p shows
     * rows[p] and reports originalIndices[p]. notifyDataSetChanged redraws every item.
     */
    public void setRows(ArrayList<Row> rows, ArrayList<Integer> originalIndices) {
        this.rows = rows;
        this.originalIndices = originalIndices;
        notifyDataSetChanged();
    }

    /**
     * The long-click lambda reads this field at click time, so a listener set later also applies
     * to items already shown.
     */
    public void setOnItemLongPressed(OnSelectedCallback onLongPress) {
        this.onLongPress = onLongPress;
    }

    /**
     * Read at bind time, so a note source set later only shows on items bound afterwards.
     */
    public void setRowNote(RowNote rowNote) {
        this.rowNote = rowNote;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Row row = rows.get(position);
        int original = originalIndices.get(position);

        holder.title.setText(value(row, spec.titleColumn));
        // Wrapping right in a one-element list applies the segment rules to it; its prefix is
        // never added because it is always the first text.
        String right = spec.right == null ? "" : segments(row, Collections.singletonList(spec.right));
        holder.right.setText(right);
        holder.right.setVisibility(right.isEmpty() ? View.GONE : View.VISIBLE);

        // Holders are reused, so the previous row's detail lines are cleared before this row's are
        // added.
        holder.details.removeAllViews();
        for (List<CodeListSpec.Segment> line : spec.lines) {
            String text = segments(row, line);
            // A line whose segments are all empty is skipped, leaving no blank line.
            if (text.isEmpty()) continue;
            TextView detail = new TextView(holder.itemView.getContext());
            detail.setText(text);
            detail.setTextColor(Color.DKGRAY);
            holder.details.addView(detail);
        }

        String note = rowNote == null ? null : rowNote.noteFor(original);
        holder.note.setText(note);
        holder.note.setVisibility(note == null || note.isEmpty() ? View.GONE : View.VISIBLE);

        // The listeners capture original rather than position, so callbacks get the index into the
        // full list.
        holder.itemView.setOnClickListener(v -> onClick.onSelected(original));
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false without a long-press listener leaves the event unconsumed.
            if (onLongPress == null) return false;
            onLongPress.onSelected(original);
            return true;
        });
    }

    /** The segments' values with their prefixes and suffixes; empty values are left out. */
    private String segments(Row row, List<CodeListSpec.Segment> segments) {
        StringBuilder text = new StringBuilder();
        for (CodeListSpec.Segment segment : segments) {
            String value = value(row, segment.column);
            if (value.isEmpty()) continue;
            // A prefix goes in only after earlier text: values "12" then "kos" with prefix " · "
            // give "12 · kos", but if the first value is empty only "kos" shows.
            if (text.length() > 0) text.append(segment.prefix);
            text.append(value).append(segment.suffix);
        }
        return text.toString();
    }

    private String value(Row row, String column) {
        // The first header caption starting with column wins, so a short column name can match an
        // earlier, longer caption. A caption not found (-1), or a row shorter than the header,
        // gives "" instead of the exception OrderListHelper's getters throw.
        int index = OrderListHelper.parseColumnIndex_StartsWith(header, column);
        if (index < 0 || index >= row.columns.size()) return "";
        String value = row.columns.get(index).getValue();
        return value == null ? "" : value.trim();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView right;
        final LinearLayout details;
        final TextView note;

        Holder(Context context) {
            // At density 3, the 12 dp padding below is 36 px on the sides and 18 px on top and
            // bottom.
            super(new LinearLayout(context));
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            root.setPadding(pad, pad / 2, pad, pad / 2);

            LinearLayout top = new LinearLayout(context);
            top.setOrientation(LinearLayout.HORIZONTAL);
            title = new TextView(context);
            title.setTextSize(16);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(Color.BLACK);
            // Zero width with weight 1 lets the title take all leftover width, pushing the
            // right-hand value to the end.
            top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            right = new TextView(context);
            right.setTextSize(16);
            right.setTextColor(Color.BLACK);
            top.addView(right);
            root.addView(top);

            details = new LinearLayout(context);
            details.setOrientation(LinearLayout.VERTICAL);
            root.addView(details);

            note = new TextView(context);
            note.setTypeface(null, Typeface.ITALIC);
            note.setTextColor(Color.parseColor("#1565C0"));
            root.addView(note);
        }
    }
}
