package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;

/**
 * The "Konfiguracija" page: the account credential, the tap-the-logo service
 * unlock and, where it is asked here, the usage-mode choice. Button presses are
 * reported through {@link EntryActivityGui.Callbacks}.
 */
class ConfigurationPage {

    /**
     * The tap count is not reset by time, only on reaching six. A correct service code then shows
     * the skip button.
     */
    private static final int TAPS_TO_UNLOCK = 6;
    // The first row is a non-selectable placeholder (see ConfigurationPage.ModeAdapter);
    // the real modes are described by R.array.entry_usage_modes rows starting below it.
    private static final int ROW_PLACEHOLDER = 0;

    /**
     * Mode values index R.array.entry_usage_modes and entry_usage_mode_explanations; the spinner
     * row is one higher because of the placeholder.
     */
    static final int MODE_STANDALONE = 0;
    static final int MODE_VALRINIA = 1;

    private final Activity activity;
    private final EditText taxNumber;
    private final EditText password;
    private final Spinner mode;
    private final Button preskoci;
    private int logoTaps = 0;

    ConfigurationPage(Activity activity, EntryActivityGui.Callbacks callbacks) {
        this.activity = activity;
        this.taxNumber = (EditText) activity.findViewById(R.id.Configuration_Taxnum_EditText);
        this.password  = (EditText) activity.findViewById(R.id.Configuration_Password_EditText);
        this.mode      = (Spinner)  activity.findViewById(R.id.Configuration_Mode_Spinner);

        Button zacni = (Button) activity.findViewById(R.id.Configuration_Zacni_Button);
        zacni.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { callbacks.onZacni(); }
        });
        Button navodila = (Button) activity.findViewById(R.id.Configuration_NavodilaButton);
        navodila.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { EntryActivityGui.openNavodila(activity); }
        });
        this.preskoci = (Button) activity.findViewById(R.id.Configuration_PreskociButton);
        preskoci.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { callbacks.onPreskociKonfiguracijo(); }
        });

        // wireModeExplanation selects the stored mode after attaching its listener, so the
        // explanation text is filled on first show.
        wirePasswordToggle();
        wireModeExplanation();
        wireServiceUnlock();
        prefillFromStoredCredential();
        hideModeOnBirobox();
    }

    private void wireServiceUnlock() {
        View logo = activity.findViewById(R.id.Configuration_Logo);
        if (logo == null) return; // the layout may have no logo
        logo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                logoTaps++;
                if (logoTaps < TAPS_TO_UNLOCK) return;
                logoTaps = 0;
                new ServiceModeDialog().askForServiceCode(activity, new ServiceModeDialog.Callback() {
                    @Override public void onSuccess() { preskoci.setVisibility(View.VISIBLE); }
                });
            }
        });
    }

    /** What the user typed, shaped as the one credential string the flow stores — "taxNumber_password". */
    String credential() {
        // E.g. tax number "12345678" and password "abc" give "12345678_abc".
        return taxNumber.getText().toString() + "_" + password.getText().toString();
    }

    /** Both the tax number and the password are filled in. */
    boolean isFilled() {
        return !taxNumber.getText().toString().isEmpty() && !password.getText().toString().isEmpty();
    }

    /** The mode question is answered. Vacuously true where no question was ever asked. */
    boolean isModeChosen() {
        // Where the mode isn't asked here, the block is hidden and the spinner's selection is
        // ignored.
        return !Provisioning.isAskedHere() || mode.getSelectedItemPosition() != ROW_PLACEHOLDER;
    }

    /** Whether the chosen mode imports from Valrinia; always true where the mode isn't asked here. */
    boolean importsFromValrinia() {
        return !Provisioning.isAskedHere() || mode.getSelectedItemPosition() == rowOf(MODE_VALRINIA);
    }

    private void selectStoredMode() {
        if (!Provisioning.isChosen()) { // no stored choice: show the placeholder
            mode.setSelection(ROW_PLACEHOLDER);
            return;
        }
        // Any stored choice that imports something maps to the Valrinia mode.
        int chosen = Provisioning.importsNothing() ? MODE_STANDALONE : MODE_VALRINIA;
        mode.setSelection(rowOf(chosen));
    }

    /**
     * E.g. MODE_VALRINIA (1) sits on row 2.
     */
    private static int rowOf(int mode) { return mode + 1; } // the placeholder row precedes the modes

    private void wireModeExplanation() {
        TextView explanation = (TextView) activity.findViewById(R.id.Configuration_Mode_Explanation);
        final String[] texts = activity.getResources().getStringArray(R.array.entry_usage_mode_explanations);

        List<String> rows = new ArrayList<>();
        rows.add(activity.getString(R.string.entry_usage_mode_placeholder));
        rows.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.entry_usage_modes)));
        mode.setAdapter(new ModeAdapter(activity, rows));

        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Row 0, the placeholder, gives -1 and an empty explanation; row 1 gives texts[0].
                int modeIndex = position - rowOf(MODE_STANDALONE);
                explanation.setText(modeIndex >= 0 && modeIndex < texts.length ? texts[modeIndex] : "");
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { explanation.setText(""); }
        });
        selectStoredMode();
    }

    /** Password field in "hide characters" (bullet) mode, toggled to plain text and back by this button. */
    private void wirePasswordToggle() {
        final ImageButton toggle = (ImageButton) activity.findViewById(R.id.btn_toggle_password_visibility);
        // A one-element array, because the anonymous listener cannot reassign a captured local.
        final boolean[] visible = {false};
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                visible[0] = !visible[0];
                int flags = InputType.TYPE_CLASS_TEXT
                          | (visible[0] ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                        : InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setInputType(flags);
                toggle.setImageResource(visible[0] ? R.drawable.ic_eye_off : R.drawable.ic_eye);
                password.setSelection(password.getText().length()); // keep the cursor at the end after the type swap
            }
        });
    }

    private void prefillFromStoredCredential() {
        String stored = GPersistentApiKey.Get();
        // Without an underscore both fields stay as laid out. Only the first underscore splits,
        // as the password may hold more of them.
        if (!stored.contains("_")) return;
        String[] parts = stored.split("_", 2);
        taxNumber.setText(parts[0]);
        if (parts.length > 1) password.setText(parts[1]);
    }

    /** Where the mode isn't asked here, hide the mode block. */
    private void hideModeOnBirobox() {
        if (Provisioning.isAskedHere()) return;
        // GONE rather than INVISIBLE, so the hidden block takes no space.
        activity.findViewById(R.id.Configuration_Mode_Block).setVisibility(View.GONE);
    }

    /**
     * The placeholder row is unselectable and collapses in the dropdown.
     */
    private static class ModeAdapter extends ArrayAdapter<String> {

        ModeAdapter(Context context, List<String> labels) {
            super(context, R.layout.spinner_item_field, labels);
            setDropDownViewResource(R.layout.spinner_item_centered);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Only a recycled TextView can be reused as a row; the collapsed
            // placeholder view from getDropDownView cannot.
            View recycled = convertView instanceof TextView ? convertView : null;
            TextView row = (TextView) super.getView(position, recycled, parent);
            // Only the closed spinner shows the placeholder, in a muted colour; real modes use the
            // normal field colour.
            int color = position == ROW_PLACEHOLDER ? R.color.grayblue : R.color.tina_lightblue;
            row.setTextColor(ContextCompat.getColor(getContext(), color));
            return row;
        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // getDropDownView receives recycled rows exactly like getView — the
            // collapsed placeholder below must not become the row of the list.
            if (position != ROW_PLACEHOLDER) {
                View recycled = convertView instanceof TextView ? convertView : null;
                return super.getDropDownView(position, recycled, parent);
            }
            // A TextView or null gets a new plain view. A recycled blank view is reused. Zero
            // height keeps the placeholder out of sight in the open list.
            View blank = convertView instanceof TextView || convertView == null
                    ? new View(getContext()) : convertView;
            blank.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return blank;
        }

        /**
         * Blocks picking the placeholder by touch; selectStoredMode can still set it in code.
         */
        @Override public boolean isEnabled(int position) { return position != ROW_PLACEHOLDER; }
    }
}
