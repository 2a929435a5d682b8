/*
 * Lists operators in a RecyclerView and offers actions for each row. reload() refills the shared
 * operators list from the store, either all operators or only active ones as toggled by the
 * button, and notifies the adapter, which binds a name, a details line and at most one badge per
 * row. Tapping a row opens a dialog whose actions depend on the record: edit opens
 * OperaterFormActivity for a result, the toggle flips deactivation, and delete is offered only for
 * local operators and refused when documents were issued. Each write to the store is followed by
 * reload, as is a RESULT_OK from the form.
 */
package si.valrinia.POS_local.sifranti.operaterji;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/**
 * The operators list.
 *
 * Each row shows one badge: "Neaktiven" for a deactivated operator, otherwise
 * "Lokalno" for a local one.
 */
public class OperaterjiActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult tell the form's result apart from any other.
     */
    private static final int REQUEST_FORM = 5233;

    /**
     * The click handler tells actions apart by comparing these labels, so they must stay distinct.
     */
    private static final String ACTION_EDIT = "Uredi";
    private static final String ACTION_HIDE = "Označi kot neaktivnega";
    private static final String ACTION_SHOW = "Označi kot aktivnega";
    private static final String ACTION_DELETE = "Izbriši";

    private static final String BADGE_LOCAL = "Lokalno";
    private static final String BADGE_HIDDEN = "Neaktiven";
    /**
     * Appears in the details line, never as the row badge.
     */
    private static final String BADGE_ADMIN = "Admin";

    private OperatorAdapter adapter;
    /**
     * Replaced as a whole by each reload; the adapter reads this field directly.
     */
    private List<OperatorRecord> operators = new ArrayList<>();
    /**
     * Starts false, so only active operators are listed at first.
     */
    private boolean includeInactive;
    private Button showInactive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operaterji);

        RecyclerView list = findViewById(R.id.list_operaterji);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OperatorAdapter();
        list.setAdapter(adapter);

        showInactive = findViewById(R.id.btn_operaterji_neaktivni);
        showInactive.setOnClickListener(v -> {
            // Flip first, then reload, which refreshes both the rows and the button text.
            includeInactive = !includeInactive;
            reload();
        });

        ScreenHeader.bind(this, "Operaterji");
        // A null operator makes edit start the form without an id, which means creating.
        ScreenHeader.withAdd(this, () -> edit(null));

        reload();
    }

    private OperatorStore store() {
        return OperatorStore.Factory.getStore(this);
    }

    private void reload() {
        // For example, with includeInactive true the list comes from getAll and the button reads
        // "Skrij neaktivne".
        operators = includeInactive ? store().getAll() : store().getActive();
        showInactive.setText(includeInactive ? "Skrij neaktivne" : "Prikaži neaktivne");
        // The whole list object was replaced, so every row is rebound.
        adapter.notifyDataSetChanged();
    }

    private void onOperatorClicked(OperatorRecord operator) {
        List<String> actions = new ArrayList<>();
        actions.add(ACTION_EDIT);
        // Exactly one of show or hide is offered, matching the current state.
        actions.add(operator.isDeactivated() ? ACTION_SHOW : ACTION_HIDE);
        // Only a local operator can be deleted.
        if (operator.isLocal()) {
            actions.add(ACTION_DELETE);
        }

        new AlertDialog.Builder(this)
                .setTitle(operator.getName())
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    // The action list's length varies, since delete is only present for local
                    // operators, so the tapped position is mapped back to its label.
                    String action = actions.get(which);
                    if (ACTION_EDIT.equals(action)) {
                        edit(operator);
                    } else if (ACTION_DELETE.equals(action)) {
                        confirmDelete(operator);
                    } else {
                        // Anything other than edit or delete is the show/hide entry, which flips
                        // the current state.
                        setDeactivated(operator, !operator.isDeactivated());
                    }
                })
                .show();
    }

    private void setDeactivated(OperatorRecord operator, boolean deactivated) {
        store().setDeactivated(operator.getUsername(), deactivated);
        reload();
    }

    private void edit(OperatorRecord operator) {
        Intent intent = new Intent(this, OperaterFormActivity.class);
        if (operator != null) {
            // Without this extra the form reads 0 and opens in create mode.
            intent.putExtra(OperaterFormActivity.EXTRA_OPERATOR_ID, operator.getId());
        }
        startActivityForResult(intent, REQUEST_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel in the form finishes without RESULT_OK, so the list is not reloaded.
        if (requestCode == REQUEST_FORM && resultCode == RESULT_OK) {
            reload();
        }
    }

    private void confirmDelete(OperatorRecord operator) {
        // Checked before the confirmation dialog; such an operator can only be marked inactive,
        // which keeps issued documents pointing at it.
        if (store().hasIssuedDocuments(operator.getId())) {
            complain("Operater je izdal dokumente in ga ni mogoče izbrisati.\n\n"
                    + "Označite ga kot neaktivnega - izdani dokumenti se tako še vedno navezujejo nanj.");
            return;
        }

        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Izbriši")
                .setMessage("Izbrišem operaterja " + operator.getUsername() + "?")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Izbriši", (dialog, which) -> {
                    // Deletes by id, then reloads so the row disappears.
                    store().delete(operator.getId());
                    reload();
                })
                .create());
    }

    private void complain(String message) {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Opozorilo")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create());
    }

    // ----------------------------------------------------------------- rows

    static class OperatorViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView details;
        final TextView badge;

        OperatorViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_operater_ime);
            details = view.findViewById(R.id.tv_operater_podatki);
            badge = view.findViewById(R.id.tv_operater_znacka);
        }
    }

    /** "username · tax number · Admin". */
    private static String describe(OperatorRecord operator) {
        // For example, username "kasa1" with tax number "12345678" and the admin flag gives "kasa1
        // · 12345678 · Admin"; an empty tax number is skipped with its separator.
        String text = operator.getUsername();
        if (!operator.getTaxNumber().isEmpty()) {
            text += " · " + operator.getTaxNumber();
        }
        if (operator.isAdmin()) {
            text += " · " + BADGE_ADMIN;
        }
        return text;
    }

    /** Deactivated takes precedence over local; empty when neither applies. */
    private static String badgeFor(OperatorRecord operator) {
        // A deactivated local operator shows only "Neaktiven".
        if (operator.isDeactivated()) {
            return BADGE_HIDDEN;
        }
        if (operator.isLocal()) {
            return BADGE_LOCAL;
        }
        // An empty string makes the binder hide the badge view.
        return "";
    }

    private class OperatorAdapter extends RecyclerView.Adapter<OperatorViewHolder> {

        @Override
        public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_operater, parent, false);
            return new OperatorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OperatorViewHolder holder, int position) {
            OperatorRecord operator = operators.get(position);

            holder.name.setText(operator.getName());
            holder.details.setText(describe(operator));

            String badge = badgeFor(operator);
            holder.badge.setText(badge);
            // Visibility is set in both directions because recycled holders may still show a
            // previous row's badge.
            holder.badge.setVisibility(badge.isEmpty() ? View.GONE : View.VISIBLE);

            // Set again on each bind so the listener captures this row's record and not one from a
            // recycled holder.
            holder.itemView.setOnClickListener(v -> onOperatorClicked(operator));
        }

        @Override
        public int getItemCount() {
            return operators.size();
        }
    }
}
