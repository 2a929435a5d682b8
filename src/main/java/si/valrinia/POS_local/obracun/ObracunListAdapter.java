/*
 * Shows a list of settlement reports in a RecyclerView. Each row shows a title, a formatted date,
 * the invoice range, the delivery-note range and the export flag. Tapping a row passes the Obracun
 * at that position to the OnObracunSelected callback.
 */
package si.valrinia.POS_local.obracun;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ObracunListAdapter extends RecyclerView.Adapter<ObracunListAdapter.ObracunHolder>
{
    public interface OnObracunSelected
    {
        void onObracun(Obracun obracun);
    }

    class ObracunHolder extends RecyclerView.ViewHolder
    {
        final ObracunRow row;

        ObracunHolder(final ObracunRow row)
        {
            super(row);
            this.row = row;

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns NO_POSITION while the adapter is being updated,
                    // and such taps are dropped so they don't index outside items.
                    int index = getAdapterPosition();
                    if (index == RecyclerView.NO_POSITION)
                        return;

                    // The item is looked up at tap time, so the callback gets the Obracun now at
                    // that position even after setItems has replaced the list.
                    onObracunSelected.onObracun(items.get(index));
                }
            });
        }
    }
    /**
     * The adapter owns this list; setItems copies into it, so later changes to the caller's list
     * are not shown.
     */
    private final ArrayList<Obracun> items;
    private final OnObracunSelected onObracunSelected;

    public ObracunListAdapter(final OnObracunSelected onObracunSelected)
    {
        items = new ArrayList<>();
        this.onObracunSelected = onObracunSelected;
    }
    public void setItems(List<Obracun> newItems)
    {
        items.clear();
        items.addAll(newItems);
        // Redraws every row, because the whole content may have changed.
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public ObracunHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        ObracunRow row = new ObracunRow(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ObracunHolder(row);
    }
    @Override
    public void onBindViewHolder(@NonNull ObracunHolder holder, int position)
    {
        Obracun obracun = items.get(position);

        String title = "ZObračun #" + obracun.getNumber();
        String date = dateOf(obracun);
        String invoices = range(obracun.getStartingInvoiceNumber(), obracun.getEndInvoiceNumber());
        String deliveryNotes = range(obracun.getStartingDobavnicaNumber(),
                obracun.getEndDobavnicaNumber());

        holder.row.bind(title, date, invoices, deliveryNotes, obracun.isExported());
    }
    @Override
    public int getItemCount()
    {
        return items.size();
    }
    /**
     * Gives an empty string when either end is null or both are "0"; "5" and "12" give "5-12",
     * while "0" and "3" still give "0-3".
     */
    private String range(String start, String end)
    {
        if (start == null || end == null)
            return "";
        if (start.equals("0") && end.equals("0"))
            return "";

        return start + "-" + end;
    }
    /**
     * Rewrites the stored "yyyy-MM-dd HH:mm:ss" text as day.month.year hours:minutes, without
     * leading zeros on day and month; text that can't be parsed is shown as stored, and a null
     * date as an empty string.
     */
    private String dateOf(Obracun obracun)
    {
        String raw = obracun.getDateString();
        if (raw == null)
            return "";

        try
        {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = input.parse(raw);

            SimpleDateFormat output = new SimpleDateFormat("d.M.yyyy HH:mm", Locale.getDefault());
            return output.format(date);
        }
        catch (Exception ignored) { }

        return raw;
    }
}
