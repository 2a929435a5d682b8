/*
 * Builds the operator login page: its buttons are wired to the entry callbacks, and the username
 * spinner is filled with the usernames of the active operators in store order. The operator who
 * logged in last is preselected when still listed. populateOperators first asks
 * fetchAndStoreSifrant to set up operators and then reads the active ones, ignoring failures at
 * either step, so the spinner can end up empty.
 */
package si.valrinia.POS_local.entry;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/**
 * The login page: lists the active operators and takes the password.
 */
class OperatorLoginPage {

    private final EntryActivity activity;
    private final Spinner username;
    private final EditText password;

    OperatorLoginPage(final EntryActivity activity, final EntryActivityGui.Callbacks c) {
        this.activity = activity;

        this.username = activity.findViewById(R.id.Login_OperaterUsername_Spinner);
        this.password = activity.findViewById(R.id.Login_OperaterPassword_EditText);

        ((Button) activity.findViewById(R.id.Login_Vstop_Button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { c.onVstop(); }
        });
        Button reimport = (Button) activity.findViewById(R.id.Login_PonovnoNalozi_Button);
        reimport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { c.onGoToImport(); }
        });

        /* No import button when this installation imports nothing. */
        if (Provisioning.importsNothing()) {
            // Hidden rather than left unwired, so the listener set above never fires on such
            // installations.
            reimport.setVisibility(View.GONE);
        }
        ((Button) activity.findViewById(R.id.Login_NavodilaButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { EntryActivityGui.openNavodila(activity); }
        });
        /* Back to the configuration screen. */
        ((TextView) activity.findViewById(R.id.Login_NazajNaKonfiguracijo_Link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { c.onBackToConfiguration(); }
        });

        // Runs after all listeners are set, so the page is usable even when filling the spinner
        // fails.
        populateOperators();
    }

    /**
     * Returns null when the spinner has no items, for example when no operator is active.
     */
    String selectedUsername() {
        Object selected = username.getSelectedItem();
        return selected == null ? null : selected.toString();
    }

    String password() {
        return password.getText().toString();
    }

    void populateOperators() {
        try {
            // Runs before getActive so that operators it stores are listed; its failure is
            // swallowed so the stored operators still load.
            EntryActivity.fetchAndStoreSifrant.setupValriniaOperaters();
        }
        catch (Exception ignore) {
        }

        try {
            List<OperatorRecord> operators = OperatorStore.Factory.getStore(activity).getActive();
            fill(operators);
        }
        catch (Exception ignore) {

        }
    }

    private void fill(List<OperatorRecord> operators) {
        ArrayList<String> list = new ArrayList<>();
        for (OperatorRecord o : operators) {
            list.add(o.getUsername());
        }
        // The list keeps the order of getActive, so an index into the list is also the spinner
        // position used below.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item_field, list);
        adapter.setDropDownViewResource(R.layout.spinner_item_centered);
        username.setAdapter(adapter);

        /* Preselect the operator who logged in last. */
        String last = GPersistentString.Get("last_login_user", "last_login_user");
        if (last.isEmpty()) {
            return;
        }

        // With list ["ana", "1"] and last "1", position 1 is selected; a name not among active
        // operators gives -1 and the first item stays selected.
        int index = list.indexOf(last);
        if (index >= 0) {
            username.setSelection(index);
        }
    }
}
