/*
 * Shows a form that creates a new operator or edits an existing one, and writes the result to the
 * operator store. onCreate resolves the record from the intent extra and derives three flags,
 * local, mayChangePassword and mayEditPermissions, from that record and the logged-in operator. It
 * then builds one switch per Permission and fills, hides or locks fields according to those flags.
 * save() takes one of two paths: for non-local operators only the name, deactivated flag, typed
 * password and permissions are written, keyed by username; local operators are validated and
 * inserted or updated as a whole record. Permissions are stored as the set of withheld keys,
 * meaning the switches that are off.
 */
package si.valrinia.POS_local.sifranti.operaterji;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DavcnaStevilka;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/**
 * Create / edit an operator.
 *
 * Local operators ({@link OperatorRecord#isLocal()}) can be edited in full.
 * For other operators the username, tax number and admin flag are read-only.
 */
public class OperaterFormActivity extends AppCompatActivity {

    /**
     * Intent extra carrying the operator id as a long; when it is absent, onCreate reads the
     * default 0 and the form creates a new operator.
     */
    public static final String EXTRA_OPERATOR_ID = "EXTRAOPERATORIDOPERATERFORMACTIVITY";

    private static final String PASSWORD_NEW = "Geslo";
    /**
     * Label used when editing; save skips the password when the field is blank, so the stored one
     * stays.
     */
    private static final String PASSWORD_EDIT = "Novo geslo (pustite prazno, če ostane isto)";

    private EditText name;
    private EditText username;
    private EditText taxNumber;
    private EditText password;
    private SwitchCompat admin;
    private SwitchCompat inactive;
    private View permissionsLabel;
    private LinearLayout permissionsBox;

    // One switch per Permission, built from Permission.values().
    private final Map<Permission, SwitchCompat> permissionSwitches = new LinkedHashMap<>();

    /**
     * Null while creating; otherwise the record found by byId, read again by save and
     * savePermissions.
     */
    private OperatorRecord existing;
    /**
     * True when creating or when the record reports isLocal; it selects the validating path in
     * save and keeps the username and tax number editable.
     */
    private boolean local;
    // Passwords of existing operators may only be changed by a logged-in admin.
    private boolean mayChangePassword;
    // Permissions may only be edited by a logged-in admin.
    private boolean mayEditPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long operatorId = getIntent().getLongExtra(EXTRA_OPERATOR_ID, 0L);
        existing = operatorId == 0L ? null : byId(operatorId);

        if (operatorId != 0L && existing == null) {
            // The requested operator no longer exists.
            Toast.makeText(this, "Operaterja ni več.", Toast.LENGTH_SHORT).show();
            // Returning here matters: otherwise existing == null would make the rest of onCreate
            // build a new-operator form for this id.
            finish();
            return;
        }

        boolean creating = existing == null;
        local = creating || existing.isLocal();
        // For example, a non-admin editing an existing operator gets false, so the password field
        // is hidden and typedPassword returns blank.
        mayChangePassword = creating || isAdminLoggedIn();
        mayEditPermissions = isAdminLoggedIn();

        if (creating) {
            // Only for new operators: the keyboard opens at once and the layout resizes around it,
            // matching the focus request on the name field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        setContentView(R.layout.activity_operater_form);
        ScreenHeader.bind(this, creating ? "Nov operater" : "Uredi operaterja");

        name = findViewById(R.id.et_operater_ime);
        username = findViewById(R.id.et_operater_uporabnisko);
        taxNumber = findViewById(R.id.et_operater_davcna);
        DavcnaStevilka.watch(taxNumber);
        password = findViewById(R.id.et_operater_geslo);
        admin = findViewById(R.id.cb_operater_admin);
        inactive = findViewById(R.id.cb_operater_neaktiven);
        permissionsLabel = findViewById(R.id.tv_operater_pravice_label);
        permissionsBox = findViewById(R.id.ll_operater_pravice);

        // Must run after permissionsBox is looked up and after mayEditPermissions is set, because
        // each switch's enabled state is fixed when it is built; applyWithheld only ticks switches
        // already in the map.
        buildPermissionSwitches();

        if (!creating) {
            name.setText(existing.getNameOrNull());
            username.setText(existing.getUsername());
            taxNumber.setText(existing.getTaxNumber());
            admin.setChecked(existing.isAdmin());
            inactive.setChecked(existing.isDeactivated());
            // The stored withheld keys override the all-on default set while building.
            applyWithheld(store().getWithheldPermissions(existing.getId()));
        }

        // Admins hold every permission, so the switches are hidden for them.
        admin.setOnCheckedChangeListener((a, on) -> showPermissions(!on));
        // The listener only fires on later changes, and setChecked above ran before it was
        // attached, so the initial visibility is set here by hand.
        showPermissions(!admin.isChecked());

        ((TextView) findViewById(R.id.tv_operater_geslo_label))
                .setText(creating ? PASSWORD_NEW : PASSWORD_EDIT);

        if (!mayChangePassword) {
            // Reached only when a non-admin edits an existing operator.
            hidePassword();
        }
        if (!local) {
            // Shown as disabled plain text; the non-local path in save never reads these two
            // fields.
            asText(username);
            asText(taxNumber);
        }
        // The admin flag may only be changed by a logged-in admin, and only for local operators.
        admin.setEnabled(local && isAdminLoggedIn());

        if (creating) {
            name.requestFocus();
        }

        findViewById(R.id.form_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.form_save).setOnClickListener(v -> save());
    }

    /** One switch per known {@link Permission}, all on by default. */
    private void buildPermissionSwitches() {
        // Converts the 8 dp top margin into pixels; at density 2.0 the margin becomes 16 px.
        float density = getResources().getDisplayMetrics().density;
        for (Permission p : Permission.values()) {
            SwitchCompat sw = new SwitchCompat(this);
            sw.setText(p.label);
            // On by default, so a new operator withholds nothing unless an admin switches
            // something off.
            sw.setChecked(true);
            sw.setEnabled(mayEditPermissions);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (8 * density);
            sw.setLayoutParams(lp);

            permissionsBox.addView(sw);
            permissionSwitches.put(p, sw);
        }
    }

    /** Ticks from the withheld set: ON is held, OFF is withheld. */
    private void applyWithheld(Set<String> withheld) {
        for (Map.Entry<Permission, SwitchCompat> e : permissionSwitches.entrySet()) {
            // For example, a withheld set holding one permission's key turns that switch off and
            // leaves the rest on; stored keys that match no Permission are ignored.
            e.getValue().setChecked(!withheld.contains(e.getKey().key));
        }
    }

    /** Keys of the switches that are off. */
    private Set<String> withheldFromSwitches() {
        // Insertion order follows the map, which follows Permission.values().
        Set<String> withheld = new LinkedHashSet<>();
        for (Map.Entry<Permission, SwitchCompat> e : permissionSwitches.entrySet()) {
            if (!e.getValue().isChecked()) {
                withheld.add(e.getKey().key);
            }
        }
        return withheld;
    }

    private void showPermissions(boolean show) {
        // A non-admin viewer never sees the switches, whatever the admin switch says.
        boolean visible = show && mayEditPermissions;
        int vis = visible ? View.VISIBLE : View.GONE;
        permissionsLabel.setVisibility(vis);
        permissionsBox.setVisibility(vis);
    }

    /** Saves the withheld permissions for the operator with the given id. */
    private void savePermissions(long operatorId) {
        // Writes nothing when the viewer is not an admin, or when there is no id yet.
        if (!mayEditPermissions || operatorId == 0L) {
            return;
        }
        // Admin: nothing is withheld, whatever the switches said before.
        Set<String> withheld = admin.isChecked() ? new LinkedHashSet<>() : withheldFromSwitches();
        store().setWithheldPermissions(operatorId, withheld);

        // Editing the logged-in operator reloads their permissions.
        if (GGlobals.vpisaniOperater != null && existing != null
                && GGlobals.vpisaniOperater.username.equalsIgnoreCase(existing.getUsername())) {
            Permissions.loadFor(this, GGlobals.vpisaniOperater.username,
                    GGlobals.vpisaniOperater.admin);
        }
    }

    private boolean isAdminLoggedIn() {
        // False when nobody is logged in.
        return GGlobals.vpisaniOperater != null && GGlobals.vpisaniOperater.admin;
    }

    private void hidePassword() {
        findViewById(R.id.tv_operater_geslo_label).setVisibility(View.GONE);
        password.setVisibility(View.GONE);
    }

    /** Makes a read-only field look like plain text. */
    private void asText(EditText field) {
        field.setEnabled(false);
        // Dropping the background removes the input underline so the field reads as a label.
        field.setBackground(null);
        field.setTextColor(ContextCompat.getColor(this, R.color.tina_middlegrey));
    }

    private void save() {
        // Trimmed, so a name of only spaces is saved as empty.
        String fullName = text(name);

        // Non-local operators: username, tax number and admin flag are left as stored, nothing is
        // validated, and each write is keyed by the existing username.
        if (!local) {
            store().setName(existing.getUsername(), fullName);
            store().setDeactivated(existing.getUsername(), inactive.isChecked());
            savePasswordIfTyped(existing.getUsername());
            savePermissions(existing.getId());
            done();
            return;
        }

        String operatorName = text(username);
        String operatorTax = text(taxNumber);
        // Not trimmed, unlike the other fields, so leading or trailing spaces stay part of the
        // password.
        String operatorPassword = typedPassword();

        // Checks run in order (username, tax present, tax valid, username free, then password for
        // new operators); the first failure shows a dialog and keeps the form open.
        if (operatorName.isEmpty()) {
            complain("Uporabniško ime je obvezno.");
            return;
        }
        // An operator without a tax number cannot issue a receipt.
        if (operatorTax.isEmpty()) {
            complain("Davčna številka je obvezna - brez nje operater ne more izdati računa.");
            return;
        }
        if (!DavcnaStevilka.isValid(operatorTax)) {
            complain("Nepravilna davčna številka.");
            return;
        }
        // The excluded id is 0 for a new operator and the operator's own id on edit, so keeping
        // one's current username is not a clash.
        if (store().usernameTaken(operatorName, existing == null ? 0L : existing.getId())) {
            complain("Operater s tem uporabniškim imenom že obstaja.");
            return;
        }

        long chosenId;
        if (existing == null) {
            if (operatorPassword.isEmpty()) {
                complain("Geslo je obvezno.");
                return;
            }
            OperatorRecord created = OperatorRecord.local(
                    operatorName, operatorPassword, operatorTax, admin.isChecked());
            created.setName(fullName);
            created.setDeactivated(inactive.isChecked());
            // The id returned by insert is what savePermissions needs, so permissions can only be
            // written after the insert.
            chosenId = store().insert(created);
            savePermissions(chosenId);
        } else {
            chosenId = existing.getId();
            // Built without a password; setPassword below is only called when something was typed.
            OperatorRecord updated = OperatorRecord.editedLocal(
                    existing.getId(), operatorName, operatorTax, admin.isChecked());
            updated.setName(fullName);
            updated.setDeactivated(inactive.isChecked());
            // Blank means "unchanged".
            if (!operatorPassword.isEmpty()) {
                updated.setPassword(operatorPassword);
            }
            store().update(updated);
            savePermissions(chosenId);
        }

        // RESULT_OK is what makes the calling list reload.
        done();
    }

    private void savePasswordIfTyped(String forUsername) {
        String typed = typedPassword();
        if (!typed.isEmpty()) {
            store().setPassword(forUsername, typed);
        }
    }

    /** Blank when the password field is hidden. */
    private String typedPassword() {
        // A hidden field counts as blank, which save treats as "unchanged" and which fails the
        // required-password check.
        if (!mayChangePassword) {
            return "";
        }
        return password.getText().toString();
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }

    /** Looks the operator up in the store by id. */
    private OperatorRecord byId(long id) {
        // Linear scan over getAll; returns null when no id matches, which onCreate treats as a
        // removed operator.
        for (OperatorRecord operator : store().getAll()) {
            if (operator.getId() == id) {
                return operator;
            }
        }
        return null;
    }

    private void complain(String message) {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Opozorilo")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create());
    }

    private static String text(EditText field) {
        // Trimming makes input of only whitespace count as empty in the required-field checks.
        return field.getText().toString().trim();
    }

    private OperatorStore store() {
        // Looked up on each call rather than held in a field.
        return OperatorStore.Factory.getStore(this);
    }
}
