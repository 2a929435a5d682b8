/*
 * Backs a RecyclerView of saved documents, binding each one to a DocumentRow with a title, a euro
 * total, a date-and-buyer line, status flags and a checked state. Selection is kept as a set of
 * document ids rather than positions, so it survives reloading the list; setItems drops ids that
 * are no longer present. Tapping a row reports the document through the callback, while tapping
 * the checkbox toggles its id in the set. Documents with a null id are shown but can never be
 * selected.
 */
package si.valrinia.POS_local.export.cumulative;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import si.valrinia.POS_local.common.OrderViewModel;

public class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.DocumentHolder> {

    public interface OnDocumentSelected {
        void onDocument(OrderViewModel document);
    }

    private final ArrayList<OrderViewModel> items = new ArrayList<>();
    /**
     * A LinkedHashSet keeps ids unique, so calling selectAll again never duplicates an entry.
     */
    private final Set<Integer> selectedIds = new LinkedHashSet<>();
    /**
     * Passed to every DocumentRow created in onCreateViewHolder.
     */
    private final boolean selectable;
    private final OnDocumentSelected onDocumentSelected;

    public DocumentListAdapter(boolean selectable, OnDocumentSelected onDocumentSelected) {
        this.selectable = selectable;
        this.onDocumentSelected = onDocumentSelected;
    }

    public void setItems(List<OrderViewModel> documents) {
        items.clear();
        items.addAll(documents);
        // Ids of documents no longer in the list are removed from the selection; for example,
        // selected {3, 7} with a new list holding ids 3 and 9 leaves {3}.
        selectedIds.retainAll(idsOf(documents));
        notifyDataSetChanged();
    }

    /**
     * Returns selected documents in list order, not in the order they were checked.
     */
    public List<OrderViewModel> getSelected() {
        List<OrderViewModel> selected = new ArrayList<>();
        for (OrderViewModel document : items) {
            if (document.getId() != null && selectedIds.contains(document.getId()))
                selected.add(document);
        }
        return selected;
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        selectedIds.addAll(idsOf(items));
        notifyDataSetChanged();
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    @Override
    public DocumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DocumentRow rowView = new DocumentRow(parent.getContext(), selectable);
        rowView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new DocumentHolder(rowView);
    }

    @Override
    public void onBindViewHolder(DocumentHolder holder, int position) {
        OrderViewModel document = items.get(position);
        // The checked state is derived from the id set each time a row is bound, so a recycled row
        // does not keep a previous document's check.
        holder.rowView.bind(titleOf(document), totalOf(document), detailsOf(document),
                document.getExported(), isFiscalized(document), document.getIsStornoed(),
                document.getId() != null && selectedIds.contains(document.getId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String titleOf(OrderViewModel document) {
        // Any document type other than exactly "dobavnica" is titled as a Račun; without an
        // invoice number only the prefix ending in "#" is shown.
        String noun = "dobavnica".equals(document.getDocumentType()) ? "Dobavnica #" : "Račun #";
        return document.getInvoiceNumber() == null
                ? noun
                : noun + document.getInvoiceNumber();
    }

    private String totalOf(OrderViewModel document) {
        // The currency code is swapped for the euro sign, so "12,50 EUR" becomes "12,50 €"; a null
        // total shows as empty.
        return document.getTotal() == null
                ? ""
                : document.getTotal().replace("EUR", "€");
    }

    /**
     * Joins the date and the trimmed buyer with a middle dot, leaving out whichever one is empty.
     */
    private String detailsOf(OrderViewModel document) {
        String buyer = document.getBuyer() == null ? "" : document.getBuyer().trim();
        String date = dateOf(document);
        if (buyer.isEmpty()) return date;
        if (date.isEmpty()) return buyer;
        return date + " · " + buyer;
    }

    private String dateOf(OrderViewModel document) {
        String dateString = document.getDateString();
        if (dateString == null) return "";
        // Stored dates are reformatted from "yyyy-MM-dd HH:mm:ss" to "d.M.yyyy HH:mm", so a day of
        // 05 and a month of 03 print as 5 and 3; a string that fails to parse is shown unchanged.
        try {
            Date date = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateString);
            return new SimpleDateFormat("d.M.yyyy HH:mm", Locale.getDefault()).format(date);
        } catch (Exception ignore) {
            return dateString;
        }
    }

    private boolean isFiscalized(OrderViewModel document) {
        // A document counts as fiscalized when getEor returns a non-empty value.
        return document.getEor() != null && !document.getEor().equals("");
    }

    private Set<Integer> idsOf(List<OrderViewModel> documents) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (OrderViewModel document : documents) {
            if (document.getId() != null) ids.add(document.getId());
        }
        return ids;
    }

    class DocumentHolder extends RecyclerView.ViewHolder {
        final DocumentRow rowView;

        DocumentHolder(DocumentRow itemView) {
            super(itemView);
            rowView = itemView;
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is resolved at click time, and clicks that arrive while the
                    // position is NO_POSITION are ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    onDocumentSelected.onDocument(items.get(position));
                }
            });
            rowView.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    Integer id = items.get(position).getId();
                    // remove returns false when the id was not selected, so this one line toggles
                    // the id: unselected ids are added and selected ones removed. No notify call
                    // is made here.
                    if (id != null && !selectedIds.remove(id)) selectedIds.add(id);
                }
            });
        }
    }
}
