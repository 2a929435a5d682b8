/*
 * Keeps an ordered list of preset comment strings, held in memory in commentsList and stored as
 * one JSON string under PERSISTENCE_KEY. The list is loaded once in onCreate. Every add, edit,
 * delete and finished drag changes the list in place, writes the whole list back, then refreshes
 * the RecyclerView. The adapter and the drag callback read the same list. Row clicks resolve the
 * row's current adapter position at click time through withPosition. Dragging starts only from
 * each row's handle.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Activity za upravljanje seznama komentarjev.
 *
 * Omogoča:
 * - Pregled seznama komentarjev
 * - Dodajanje novega komentarja
 * - Urejanje obstoječega komentarja
 * - Brisanje komentarja
 * - Sortiranje komentarjev s povlekanjem (drag & drop)
 */
public class SeznamKomentarjevActivity extends AppCompatActivity {

    /**
     * The stored value is a JSON array of strings.
     */
    private static final String PERSISTENCE_KEY = "PRESET_COMMENTS_LIST";

    /**
     * Shared by the adapter and DragCallback and changed in place; it is not replaced after
     * onCreate.
     */
    private ArrayList<String> commentsList;
    private CommentAdapter adapter;
    /**
     * Kept so that row handles can start a drag through it.
     */
    private ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seznam_komentarjev);

        // Must run before the adapter is attached, since getItemCount and binding read this list.
        commentsList = loadComments();

        RecyclerView recyclerView = findViewById(R.id.listViewKomentarji);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new CommentAdapter();
        recyclerView.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(recyclerView);

        ScreenHeader.bind(this, "Seznam komentarjev");
        ScreenHeader.withAdd(this, this::showAddDialog);
    }

    /**
     * Returns an empty list when nothing is stored, when the JSON cannot be parsed, or when Gson
     * yields null, for example for the literal null. A bad stored value stays in storage until the
     * next save overwrites it.
     */
    private ArrayList<String> loadComments() {
        String json = GPersistentString.Get(PERSISTENCE_KEY);
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> loaded = GsonProvider.get().fromJson(json, listType);
            return loaded != null ? loaded : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Rewrites the full list each time, so after a save the stored order matches the on-screen
     * order.
     */
    private void saveComments() {
        String json = GsonProvider.get().toJson(commentsList);
        GPersistentString.Set(PERSISTENCE_KEY, json);
    }

    /**
     * getAdapterPosition returns NO_POSITION while a row is being removed or laid out, and the
     * size check guards against a position the list no longer has. In either case the click is
     * ignored.
     */
    private void withPosition(CommentHolder holder, CommentAction action) {
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION && pos < commentsList.size()) {
            action.run(pos);
        }
    }

    /**
     * Input is trimmed and blank input is ignored. Duplicates are allowed, and the new comment
     * goes to the end of the list.
     */
    private void showAddDialog() {
        showInputDialog("Dodaj komentar", "", comment -> {
            if (comment == null) return;
            String v = comment.trim();
            if (v.isEmpty()) return;
            commentsList.add(v);
            saveComments();
            adapter.notifyDataSetChanged();
        });
    }

    private void showEditDialog(int position) {
        // A blank edit leaves the original comment unchanged rather than clearing it.
        showInputDialog("Uredi komentar", commentsList.get(position), newComment -> {
            if (newComment == null) return;
            String v = newComment.trim();
            if (v.isEmpty()) return;
            commentsList.set(position, v);
            saveComments();
            adapter.notifyDataSetChanged();
        });
    }

    private void showDeleteConfirmation(int position) {
        String komentar = commentsList.get(position);
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("Izbriši komentar")
            .setMessage("Ali res želite izbrisati komentar?\n\n" + "\"" + komentar + "\"")
            .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
            .setPositiveButton("Izbriši", (dialog, which) -> {
                // Removes the index that was captured when the dialog was built.
                commentsList.remove(position);
                saveComments();
                adapter.notifyDataSetChanged();
            })
            .create();
        DialogStyle.show(dlg);
    }

    /**
     * Callers get the raw, untrimmed text only when Ok is pressed; closing the dialog any other
     * way never calls the listener.
     */
    private void showInputDialog(String title, String initialValue, OnInputConfirmedListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(20);
        dialog.setCustomTitle(titleView);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 8, 16, 8);

        EditText editText = new EditText(this);
        editText.setGravity(Gravity.START);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The cursor is placed after the existing text, so typing appends to it.
        if (initialValue != null && !initialValue.isEmpty()) {
            editText.setText(initialValue);
            editText.setSelection(initialValue.length());
        }
        layout.addView(editText);

        Button button = new Button(this);
        button.setText("Ok");
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setBackgroundColor(Color.parseColor("#10279E"));
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(button);

        dialog.setView(layout);
        button.setOnClickListener(s -> {
            // The dialog is dismissed before the listener runs, so the list update happens after
            // the dialog closes.
            dialog.dismiss();
            listener.onConfirmed(editText.getText().toString());
        });

        // Asks for the soft keyboard to open together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private interface OnInputConfirmedListener {
        void onConfirmed(String input);
    }

    private interface CommentAction {
        void run(int position);
    }

    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_komentar, parent, false);
            return new CommentHolder(v);
        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            holder.text.setText(commentsList.get(position));
            holder.edit.setOnClickListener(v -> withPosition(holder, this::edit));
            holder.delete.setOnClickListener(v -> withPosition(holder, this::delete));
            holder.handle.setOnTouchListener((v, event) -> {
                // Starting the drag on ACTION_DOWN makes it begin on touch without a long press,
                // and returning true consumes the touch.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                    return true;
                }
                return false;
            });
        }

        private void edit(int pos) {
            showEditDialog(pos);
        }

        private void delete(int pos) {
            showDeleteConfirmation(pos);
        }

        @Override
        public int getItemCount() {
            return commentsList == null ? 0 : commentsList.size();
        }
    }

    /**
     * Holds the four views of one item_komentar row, looked up once per created row.
     */
    private static class CommentHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final ImageView handle;
        final Button edit;
        final Button delete;

        CommentHolder(View item) {
            super(item);
            text = item.findViewById(R.id.tv_komentar_text);
            handle = item.findViewById(R.id.iv_komentar_rocaj);
            edit = item.findViewById(R.id.btn_uredi_komentar);
            delete = item.findViewById(R.id.btn_izbrisi_komentar);
        }
    }

    /**
     * Allows only up and down drags. The swipe directions are 0, so no swipe is ever triggered.
     */
    private class DragCallback extends ItemTouchHelper.SimpleCallback {

        DragCallback() {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // ItemTouchHelper calls this as the dragged row crosses another, so one drag becomes a
            // chain of swaps. For example, moving A from the top of [A,B,C] to the bottom swaps 0
            // with 1, giving [B,A,C], then 1 with 2, giving [B,C,A].
            int fromPos = source.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) return false;
            Collections.swap(commentsList, fromPos, toPos);
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            saveComments();  // Save new order to persistence
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }
    }
}
